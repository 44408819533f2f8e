// Stand-in for the in-app billing helper (not served): the purchases owned; with billing unavailable there are none.
package com.android.vending.billing.util;

public class Inventory {
    public Purchase getPurchase(String sku) { return null; }
}
