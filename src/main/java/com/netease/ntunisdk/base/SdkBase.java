/*
 * Each plug-in extends this class and fills in the abstract lifecycle and channel calls. The first
 * instance built registers itself with SdkMgr as the global one. Properties are stored as strings
 * in one map, so integer and feature values are kept as decimal text and parsed again when read.
 * Every result call forwards to the listener the game set.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What every channel plug-in shares: its properties, features and login state, and the result
 * calls that hand each result to the listener that the game sets.
 */
public abstract class SdkBase {
    /**
     * The context exactly as the constructor received it; it is not narrowed to the application
     * context.
     */
    protected Context myCtx;
    protected boolean hasInit;
    /**
     * Every property is kept here as text, integers included; a key that was never set reads as
     * null from the map.
     */
    private final Map<String, String> props = new HashMap<>();
    /**
     * 1 means logged in; resetCommonProp puts it back to 0, and any other value also counts as
     * logged out.
     */
    private int loginStat;
    private OnResultListener resultListener;

    public SdkBase(Context context) {
        myCtx = context;
        // Only the first SdkBase created registers itself, so later plug-ins share its properties
        // through SdkMgr unless the game calls setInst.
        if (SdkMgr.getInst() == null) {
            SdkMgr.setInst(this);
        }
    }

    public void setResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    public String getPropStr(String key) {
        // A missing key gives the empty string, not null.
        return getPropStr(key, "");
    }

    public String getPropStr(String key, String defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    public int getPropInt(String key, int defaultValue) {
        // parseInt(null) also throws NumberFormatException, so an unset key gives defaultValue, as
        // do "abc", " 12" with a space, and "3000000000", which overflows int.
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        // Stored as decimal text, so 1 becomes "1" and both getPropInt and getPropStr read the
        // same entry.
        props.put(key, String.valueOf(value));
    }

    /**
     * A feature is a property of 1 or 0, so setFeature("FEATURE_HAS_SHARE", true) and
     * setPropInt("FEATURE_HAS_SHARE", 1) say the same.
     */
    public void setFeature(String feature, boolean on) {
        setPropInt(feature, on ? 1 : 0);
    }

    public void setUserInfo(String key, String value) {
        setPropStr(key, value);
    }

    public void setLoginStat(int stat) {
        loginStat = stat;
    }

    public boolean hasLogin() {
        // Only the value 1 counts, so after setLoginStat(2) this returns false.
        return loginStat == 1;
    }

    /**
     * Clears what a login set: the login state, UIN and SESSION.
     */
    public void resetCommonProp() {
        loginStat = 0;
        // Only these keys are cleared; features and all other properties outlive a logout reset.
        props.remove("UIN");
        props.remove("SESSION");
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract String getChannel();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract void share(ShareInfo shareInfo);

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void extendFunc(String json);

    public abstract boolean hasPlatform(String platform);

    public abstract void openManager();

    public abstract void upLoadUserInfo();

    public abstract void sdkOnActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void sdkOnResume();

    /**
     * This hook and the ones below do nothing by default, so a plug-in overrides only what its
     * channel supports; a query it does not override never reaches its Finished call.
     */
    public void sdkOnPause() {
    }

    public void setFloatBtnVisible(boolean isShown) {
    }

    public void queryFriendList() {
    }

    public void queryAvailablesInvitees() {
    }

    public void queryFriendListInGame() {
    }

    public void queryMyAccount() {
    }

    public void exit() {
    }

    /**
     * The channel that handles this share itself, or null when the share has no special channel.
     */
    protected String specialShareChannel(ShareInfo shareInfo) {
        return null;
    }

    public void loginDone(int code) {
        // Each result call checks for a listener first, so a result that arrives before
        // setResultListener is dropped, not queued.
        if (resultListener != null) resultListener.loginDone(code);
    }

    public void logoutDone(int code) {
        if (resultListener != null) resultListener.logoutDone(code);
    }

    public void shareFinished(boolean success) {
        // InstagramShare reports each of its failures through this call, with false.
        if (resultListener != null) resultListener.shareFinished(success);
    }

    public void queryFriendListFinished(List<AccountInfo> friends) {
        if (resultListener != null) resultListener.queryFriendListFinished(friends);
    }

    public void queryAvailablesInviteesFinished(List<AccountInfo> invitees) {
        if (resultListener != null) resultListener.queryAvailablesInviteesFinished(invitees);
    }

    public void queryFriendListInGameFinished(List<AccountInfo> friends) {
        if (resultListener != null) resultListener.queryFriendListInGameFinished(friends);
    }

    public void queryMyAccountFinished(AccountInfo account) {
        if (resultListener != null) resultListener.queryMyAccountFinished(account);
    }

    public void extendFuncCall(String json) {
        if (resultListener != null) resultListener.extendFuncCall(json);
    }

    public void checkOrderDone(OrderInfo orderInfo) {
        if (resultListener != null) resultListener.checkOrderDone(orderInfo);
    }

    public void protocolFinish(int code) {
        // ProtocolManager's agreement result reaches the game this way.
        if (resultListener != null) resultListener.protocolFinish(code);
    }
}
