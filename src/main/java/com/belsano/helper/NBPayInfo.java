/*
 * A plain holder the game fills before pay(). The strings start as "" and the amount at 0, so
 * getters return those values for fields that were never set, while a setter stores a null exactly
 * as given.
 */
package com.belsano.helper;

/**
 * What the game fills in for a payment. The amount is in fen.
 */
public class NBPayInfo {
    private String cpOrderId = "";
    private String goodsId = "";
    private String goodsName = "";
    private String goodsDesc = "";
    /**
     * The amount is a whole number of fen: 6.48 yuan is 648.
     */
    private int orderAmount = 0;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    @Override
    public String toString() {
        // Lists all five fields in declaration order.
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName=" + goodsName
                + ", goodsDesc=" + goodsDesc + ", orderAmount=" + orderAmount + "}";
    }
}
