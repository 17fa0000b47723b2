/*
 * Collects the results of one inventory query: IabHelper fills it with purchases and SKU details,
 * and callers look them up, erase purchases or list them.
 */
package com.minelor.spartanwar.google.billing.v3.data;

import com.minelor.spartanwar.google.billing.v3.Purchase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owned purchases (keyed by order id) and product details (keyed by SKU).
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

    public Inventory() {
    }

    public void addPurchase(Purchase purchase) {
        // Keyed by order id, so a later purchase with the same order id replaces the earlier one.
        mPurchases.put(purchase.getOrderId(), purchase);
    }

    public void erasePurchase(String orderId) {
        mPurchases.remove(orderId);
    }

    public Purchase getPurchase(String orderId) {
        return mPurchases.get(orderId);
    }

    public boolean hasPurchase(String orderId) {
        return mPurchases.containsKey(orderId);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy in insertion order, so the caller can change the list without touching
        // the inventory.
        return new ArrayList<Purchase>(mPurchases.values());
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuDetails.containsKey(sku);
    }

    public Set<String> getAllSkuSet() {
        // Returns a HashSet copy, so its iteration order is not the insertion order that the map
        // keeps.
        return new HashSet<String>(mSkuDetails.keySet());
    }

    @Override
    public String toString() {
        return "Inventory(purchases: " + mPurchases.values() + ", skus: " + mSkuDetails.keySet() + ")";
    }
}
