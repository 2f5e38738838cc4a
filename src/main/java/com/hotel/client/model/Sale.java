/*
 * One sale line: product, price and quantity; the vat, revenue, cost and profit figures; receipt
 * and payment details; the customer; and the tax-exempt state. Jackson binds it through the empty
 * constructor and setters and ignores unknown fields. The four-argument constructor builds a fresh
 * line at the till and files the cashier name under clientIdentifier.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;

/** One line of a sale (product x quantity). The id holds the product id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sale {
    private long id;
    private String productName;
    private double price;
    private int quantity;
    private double vat;
    private double revenue;
    private double costPrice;
    /**
     * Boxed Double, unlike the other money fields, so a line without a profit figure holds null
     * instead of 0.
     */
    private Double profit;
    // Serializers named here so the local files written without JavaTimeModule still work
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime timestamp;
    /**
     * Left null by the four-argument constructor; the tests read it back after the line has been
     * sent, or take it from the stored sale.
     */
    private String receiptNumber;
    private String paymentMethod;
    /**
     * Holds the cashier name passed as the fourth constructor argument.
     */
    private String clientIdentifier;
    private String customerName;
    private String barcode;
    /**
     * When the receipt.showTaxExemptIndicator preference is on, this flag puts an asterisk after
     * the name on the printed receipt; the receipt text never reads taxReason.
     */
    private boolean taxExempt;
    private String taxReason;

    public Sale() {
    }

    /**
     * Sets only name, price, quantity and clientIdentifier. The id, vat, revenue, timestamp,
     * receipt number, payment method and the rest stay at 0, false or null until set.
     */
    public Sale(String productName, double price, int quantity, String cashierName) {
        this.productName = productName;
        this.price = price;
        this.quantity = quantity;
        this.clientIdentifier = cashierName;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public double getVat() { return vat; }
    public void setVat(double vat) { this.vat = vat; }
    public double getRevenue() { return revenue; }
    public void setRevenue(double revenue) { this.revenue = revenue; }
    public double getCostPrice() { return costPrice; }
    public void setCostPrice(double costPrice) { this.costPrice = costPrice; }
    public Double getProfit() { return profit; }
    public void setProfit(Double profit) { this.profit = profit; }
    public LocalDateTime getTimestamp() { return timestamp; }
    public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
    public String getReceiptNumber() { return receiptNumber; }
    public void setReceiptNumber(String receiptNumber) { this.receiptNumber = receiptNumber; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public String getClientIdentifier() { return clientIdentifier; }
    public void setClientIdentifier(String clientIdentifier) { this.clientIdentifier = clientIdentifier; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public boolean isTaxExempt() { return taxExempt; }
    public void setTaxExempt(boolean taxExempt) { this.taxExempt = taxExempt; }
    public String getTaxReason() { return taxReason; }
    public void setTaxReason(String taxReason) { this.taxReason = taxReason; }
}
