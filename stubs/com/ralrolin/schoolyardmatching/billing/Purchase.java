// Part of the stand-in for the store's in-app billing client (billing services are not rebuilt):
// one owned item. The stand-in never makes one.
package com.ralrolin.schoolyardmatching.billing;

public class Purchase {
    private String mSku;
    private int mPurchaseState;

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
