package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A goods-received note (GRN); its lines travel beside it as GoodsReceivedItem. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoodsReceived {
    private long vendorId;

    public long getVendorId() { return vendorId; }
    public void setVendorId(long vendorId) { this.vendorId = vendorId; }
}
