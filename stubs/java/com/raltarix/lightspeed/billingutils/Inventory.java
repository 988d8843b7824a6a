// Stand-in for the store's in-app billing helper (owned SKUs and listings of one query).
package com.raltarix.lightspeed.billingutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
