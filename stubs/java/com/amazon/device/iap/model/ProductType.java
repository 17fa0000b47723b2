// Stand-in for Amazon in-app purchasing: the kinds of products.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
