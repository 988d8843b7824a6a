// Stand-in for the store's in-app billing helper (a SKU's store listing); no store is reached,
// so no listing is ever made.
package com.raltarix.lightspeed.billingutils;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
