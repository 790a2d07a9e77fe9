/*
 * The order that checkOrder takes and checkOrderDone hands back to the game. Status and error
 * reason are stored and read unchecked, and the status is 0 until set.
 */
package com.netease.ntunisdk.base;

public class OrderInfo {
    private int orderStatus;
    private String orderErrReason;

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }
}
