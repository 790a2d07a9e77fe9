/*
 * A plain holder for one account, which the friend, invitee and own-account queries hand to
 * OnResultListener. Each field is set by its setter and read back by its getter, with no checks;
 * inGame is false until set.
 */
package com.netease.ntunisdk.base;

public class AccountInfo {
    private String accountId;
    private String nickname;
    private String icon;
    private String remark;
    private boolean inGame;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isInGame() {
        return inGame;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    @Override
    public String toString() {
        // icon and remark are left out of this text, so two accounts that differ only in them log
        // the same.
        return "AccountInfo{accountId=" + accountId + ", nickname=" + nickname + ", inGame=" + inGame + "}";
    }
}
