// Stand-in for the store's in-app billing helper (one owned SKU); no store is reached.
package com.raltarix.lightspeed.billingutils;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
