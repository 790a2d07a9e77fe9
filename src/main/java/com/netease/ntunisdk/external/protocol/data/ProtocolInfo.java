package com.netease.ntunisdk.external.protocol.data;

/**
 * One protocol: its sort ("license", "privacy", ...), its HTML text, the url that the links of
 * other protocols name it by, and the texts it sets on the dialog.
 */
public class ProtocolInfo {
    public String sort;
    public String url;
    public String text;
    public GlobalInfo globalInfo;
}
