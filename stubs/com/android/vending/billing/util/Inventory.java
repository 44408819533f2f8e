// Stand-in for the in-app billing helper (not served): the purchases owned; the store answers unpaid, so there are none.
package com.android.vending.billing.util;

public class Inventory {
    public Purchase getPurchase(String sku) { return null; }
}
