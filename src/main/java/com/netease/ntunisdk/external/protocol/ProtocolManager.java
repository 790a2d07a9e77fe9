package com.netease.ntunisdk.external.protocol;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.external.protocol.data.ProtocolInfo;
import com.netease.ntunisdk.external.protocol.view.ProtocolDialog;

/**
 * The user-agreement flow. The game creates it with its activity, the protocol type (1: long
 * logo, 2: envoy logo, 3: links that name a sub protocol open it in the app), the base protocol
 * and the sub protocols that its links name, then calls showBaseProtocolDialog. The result comes
 * to the game through SdkBase.protocolFinish; an acceptance also sets COMPACT_ACCEPTED to 1.
 */
public class ProtocolManager {
    private final Activity mActivity;
    private final int mProtocolType;
    private final ProtocolInfo mBaseProtocol;
    private final ProtocolInfo[] mSubProtocols;
    private ProtocolDialog mDialog; //当前显示的对话框

    public ProtocolManager(Activity activity, int protocolType, ProtocolInfo baseProtocol, ProtocolInfo... subProtocols) {
        mActivity = activity;
        mProtocolType = protocolType;
        mBaseProtocol = baseProtocol;
        mSubProtocols = subProtocols;
    }

    public int getProtocolType() {
        return mProtocolType;
    }

    //基础协议：同意、拒绝两个按钮
    public void showBaseProtocolDialog() {
        showDialog(mBaseProtocol, ProtocolDialog.BOTTTOM_TWO_BUTTON);
    }

    //链接指向的子协议：一个确认按钮
    public void showSubProtocolDialog(String url) {
        ProtocolInfo info = findSubProtocol(url);
        if (info != null) {
            showDialog(info, ProtocolDialog.BOTTTOM_ONE_BUTTON);
        }
    }

    public boolean isClickProtocolLink(String url) {
        return findSubProtocol(url) != null;
    }

    public void acceptProtocol() {
        SdkMgr.getInst().setPropInt("COMPACT_ACCEPTED", 1);
        exit();
    }

    public void exit() {
        mDialog = null;
    }

    /**
     * For the game's Activity.onConfigurationChanged: rebuilds the open dialog for the new screen.
     */
    public void onConfigurationChanged() {
        if (mDialog != null) {
            mDialog.onConfigurationChanged();
        }
    }

    private ProtocolInfo findSubProtocol(String url) {
        if (url != null && mSubProtocols != null) {
            for (ProtocolInfo info : mSubProtocols) {
                if (url.equals(info.url)) {
                    return info;
                }
            }
        }
        return null;
    }

    private void showDialog(ProtocolInfo info, int botttomBtnCount) {
        Spanned text = Html.fromHtml(info.text);
        mDialog = new ProtocolDialog(mActivity, info, this);
        mDialog.setContentText(text);
        mDialog.setUrlSpans(text.getSpans(0, text.length(), URLSpan.class));
        mDialog.initDialog(botttomBtnCount);
        mDialog.show();
    }
}
