/*
 * Records one payment against an invoice: amount, method, who received it, notes and the payment
 * time. It has no ignore-unknown annotation, so how extra JSON fields are treated depends on the
 * mapper's own settings.
 */
package com.hotel.client.model;

import java.time.LocalDateTime;

/** One payment made against an invoice. */
public class PaymentHistory {
    private long id;
    private String invoiceNumber;
    private double amountPaid;
    private String paymentMethod;
    private String receivedBy;
    private String notes;
    /**
     * A java.time value, so the mapper that reads payments needs java.time support to bind it.
     */
    private LocalDateTime paymentDate;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
    public double getAmountPaid() { return amountPaid; }
    public void setAmountPaid(double amountPaid) { this.amountPaid = amountPaid; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public String getReceivedBy() { return receivedBy; }
    public void setReceivedBy(String receivedBy) { this.receivedBy = receivedBy; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public LocalDateTime getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDateTime paymentDate) { this.paymentDate = paymentDate; }
}
