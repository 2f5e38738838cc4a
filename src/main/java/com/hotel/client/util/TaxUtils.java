package com.hotel.client.util;

import com.hotel.client.model.Product;

public class TaxUtils {

    /** The product's name, marked when it is VAT-exempt. */
    public static String getDisplayName(Product product) {
        return product.isTaxExempt() ? product.getName() + " (TAX EXEMPT)" : product.getName();
    }
}
