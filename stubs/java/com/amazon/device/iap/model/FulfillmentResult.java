// Stand-in for Amazon in-app purchasing: how a receipt was fulfilled.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
