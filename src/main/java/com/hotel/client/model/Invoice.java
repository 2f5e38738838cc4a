/*
 * Carries one invoice line: its product figures (price, quantity, vat, revenue), the customer, and
 * the payment status with amount paid, balance and due date. Jackson fills it through the empty
 * constructor and setters and skips unknown fields. The only logic is the fallback in the
 * line-total getter.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** One invoice line item; the invoice screen groups rows by invoiceNumber. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice {
    private String invoiceNumber;
    private String productName;
    private double price;
    private int quantity;
    private double vat;
    private double revenue;
    private double lineTotal;
    /**
     * The timestamp and dueDate fields are java.time types, so the Jackson mapper reading invoices
     * needs java.time support registered.
     */
    private LocalDateTime timestamp;
    private String customerName;
    private String status;
    /**
     * amountPaid and balance are both kept as received; neither is worked out here from the other
     * or from the line total.
     */
    private double amountPaid;
    private double balance;
    private LocalDate dueDate;

    public Invoice() {
    }

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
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
    /**
     * A stored lineTotal of exactly 0 counts as unset and the total becomes price times quantity:
     * price 120.0 and quantity 3 give 360.0. Any nonzero stored value is returned as is, even if
     * it differs from that product.
     */
    public double getLineTotal() { return lineTotal != 0 ? lineTotal : price * quantity; }
    public void setLineTotal(double lineTotal) { this.lineTotal = lineTotal; }
    public LocalDateTime getTimestamp() { return timestamp; }
    public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public double getAmountPaid() { return amountPaid; }
    public void setAmountPaid(double amountPaid) { this.amountPaid = amountPaid; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }
}
