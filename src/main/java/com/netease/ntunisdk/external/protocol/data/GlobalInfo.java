package com.netease.ntunisdk.external.protocol.data;

/**
 * Texts that a protocol sets on the dialog in place of the layout's own: the title and the
 * confirm, accept and reject buttons. An empty one keeps the layout's text.
 */
public class GlobalInfo {
    public String title;
    public String confirm;
    public String accept;
    public String reject;
}
