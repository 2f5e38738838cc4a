package com.hotel.client.util;

import com.hotel.client.model.Vendor;

/** Carries the vendor chosen on the vendors screen over to the goods-received screen. */
public class VendorSelectionHolder {
    private static Vendor selectedVendor;

    public static Vendor getSelectedVendor() { return selectedVendor; }
    public static void setSelectedVendor(Vendor vendor) { selectedVendor = vendor; }
    public static void clearSelectedVendor() { selectedVendor = null; }
}
