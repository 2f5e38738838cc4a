/*
 * Holds one line of received goods: product id and name, quantity, and unit and line cost kept as
 * BigDecimal so money values are not rounded as binary fractions.
 */
package com.hotel.client.model;

import java.math.BigDecimal;

public class GoodsReceivedItem {
    private int productId;
    private String productName;
    private int quantity;
    private BigDecimal unitCostPrice;
    /**
     * Stored as set; nothing in this class works it out from quantity and unitCostPrice, so
     * whoever fills the item keeps the two in step.
     */
    private BigDecimal totalLineCost;

    public int getProductId() { return productId; }
    public void setProductId(int productId) { this.productId = productId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public BigDecimal getUnitCostPrice() { return unitCostPrice; }
    public void setUnitCostPrice(BigDecimal unitCostPrice) { this.unitCostPrice = unitCostPrice; }
    public BigDecimal getTotalLineCost() { return totalLineCost; }
    public void setTotalLineCost(BigDecimal totalLineCost) { this.totalLineCost = totalLineCost; }
}
