// Stand-in for an in-app billing purchase (Purchase of Google's "TrivialDrive" IabHelper): only the product id
// the app reads.
package com.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
