/*
 * Jackson-bound row pairing a product's quantity and BigDecimal unit and line cost with a vendor
 * name; unknown fields are ignored.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VendorProductSummary {
    private String productName;
    /**
     * Boxed Integer, so a reply without a quantity leaves null, not 0, and code that unboxes it
     * must handle that.
     */
    private Integer quantity;
    private BigDecimal unitCostPrice;
    private BigDecimal totalLineCost;
    private String vendorName;

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public BigDecimal getUnitCostPrice() { return unitCostPrice; }
    public void setUnitCostPrice(BigDecimal unitCostPrice) { this.unitCostPrice = unitCostPrice; }
    public BigDecimal getTotalLineCost() { return totalLineCost; }
    public void setTotalLineCost(BigDecimal totalLineCost) { this.totalLineCost = totalLineCost; }
    public String getVendorName() { return vendorName; }
    public void setVendorName(String vendorName) { this.vendorName = vendorName; }
}
