package com.dorbero.transcriber.billing;

/**
 * An item the user owns, identified by its SKU.
 */
public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() { return mSku; }
}
