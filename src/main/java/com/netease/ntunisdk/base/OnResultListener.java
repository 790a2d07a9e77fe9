package com.netease.ntunisdk.base;

import java.util.List;

/**
 * Set by the game with SdkBase.setResultListener; each result call of the channel SDK hands its
 * result here. A game overrides only the results it waits for.
 */
public interface OnResultListener {
    default void loginDone(int code) {}

    default void logoutDone(int code) {}

    default void shareFinished(boolean success) {}

    default void queryFriendListFinished(List<AccountInfo> friends) {}

    default void queryAvailablesInviteesFinished(List<AccountInfo> invitees) {}

    default void queryFriendListInGameFinished(List<AccountInfo> friends) {}

    default void queryMyAccountFinished(AccountInfo account) {}

    default void extendFuncCall(String json) {}

    default void checkOrderDone(OrderInfo orderInfo) {}

    default void protocolFinish(int code) {}
}
