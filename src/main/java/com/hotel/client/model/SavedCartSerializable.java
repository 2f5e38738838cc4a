/*
 * Holds a parked cart as written to the queue file: an id, a list of item strings, a separate list
 * of prices, the customer, notes and the save time. Jackson-style binding uses the empty
 * constructor and setters. Nothing in the class keeps the two lists the same length.
 */
package com.hotel.client.model;

import java.util.List;

/** A parked cart as kept in the queue file. */
public class SavedCartSerializable {
    private String cartId;
    private List<String> items;
    private List<Double> prices;
    private String customerName;
    private String notes;
    /**
     * A plain long whose unit and clock are set by whoever fills the cart.
     */
    private long savedTime;

    public SavedCartSerializable() {
    }

    /**
     * Keeps the list references it is given rather than copies, so later changes the caller makes
     * to those lists show up in this cart.
     */
    public SavedCartSerializable(String cartId, List<String> items, List<Double> prices,
                                 String customerName, String notes, long savedTime) {
        this.cartId = cartId;
        this.items = items;
        this.prices = prices;
        this.customerName = customerName;
        this.notes = notes;
        this.savedTime = savedTime;
    }

    public String getCartId() { return cartId; }
    public void setCartId(String cartId) { this.cartId = cartId; }
    public List<String> getItems() { return items; }
    public void setItems(List<String> items) { this.items = items; }
    public List<Double> getPrices() { return prices; }
    public void setPrices(List<Double> prices) { this.prices = prices; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public long getSavedTime() { return savedTime; }
    public void setSavedTime(long savedTime) { this.savedTime = savedTime; }
}
