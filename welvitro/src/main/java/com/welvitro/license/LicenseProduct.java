/*
 * Maps each product to the fixed token that licence codes use, and maps a token back to its
 * product.
 */
package com.welvitro.license;

/**
 * The products a licence can be for. The token is what a licence code and the stored licence
 * name the product by.
 */
public enum LicenseProduct {
    /** The free edition: fixed seats, no licence code needed. */
    FREE_FIXED("free-fixed"),
    /** The professional edition with fixed seats. */
    REVIEWER_FIXED("reviewer-fixed"),
    /** The enterprise edition with fixed seats. */
    COLLAB_FIXED("collab-fixed"),
    /** The enterprise edition with floating seats. */
    COLLAB_FLOATING("collab-floating");

    private final String productToken;

    LicenseProduct(String productToken) {
        this.productToken = productToken;
    }

    public String getProductToken() {
        return productToken;
    }

    /** The product with the given token, null if there is none. */
    public static LicenseProduct fromToken(String token) {
        // Matching is exact and case-sensitive; a null token matches nothing because equals(null)
        // is false, so the method also returns null for it.
        for (LicenseProduct product : values()) {
            if (product.productToken.equals(token)) {
                return product;
            }
        }
        return null;
    }
}
