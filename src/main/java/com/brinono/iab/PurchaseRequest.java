/*
 * Plain holder pairing a product id with a request identifier.
 */
package com.brinono.iab;

public class PurchaseRequest {
    public String productId;
    public String requestIdentifier;
}
