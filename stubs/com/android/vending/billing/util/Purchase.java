// Stand-in for the in-app billing helper (not served): one purchase of a SKU.
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
