/*
 * Plain data holder for a goods-received reply: a type string, pagination metadata, a list of
 * GoodsReceived records and a map from String keys to lists of VendorProductSummary, each read and
 * written through a getter and setter with no checks.
 */
package com.hotel.client.model;

import java.util.List;
import java.util.Map;

public class GetGoodsReceivedResponse {

    private String type;

    private PaginationMetadata metadata;

    private List<GoodsReceived> goodsReceived;

    /**
     * The setters keep the given list and map references as they are, so later changes by the
     * caller show through the getters.
     */
    private Map<String, List<VendorProductSummary>> vendorSummary;

    // Getters and Setters
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public PaginationMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(PaginationMetadata metadata) {
        this.metadata = metadata;
    }

    public List<GoodsReceived> getGoodsReceived() {
        return goodsReceived;
    }

    public void setGoodsReceived(List<GoodsReceived> goodsReceived) {
        this.goodsReceived = goodsReceived;
    }

    public Map<String, List<VendorProductSummary>> getVendorSummary() {
        return vendorSummary;
    }

    public void setVendorSummary(Map<String, List<VendorProductSummary>> vendorSummary) {
        this.vendorSummary = vendorSummary;
    }
}
