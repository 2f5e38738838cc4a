/*
 * Holds what the SCU returned for one fiscal receipt as plain mutable fields, filled through the
 * three-argument constructor or through setters in any order. No call order is required, and any
 * field never set stays null. toMap is the one place where fields are given external key names;
 * resultCode and resultMessage are stored but not included there. toString gives a short summary
 * for logs.
 */
package com.hotel.client.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Model representing a fiscal receipt received from the eTIMS/KRA SCU.
 */
public class KraReceipt {

    private String receiptNumber;       // etimsReceiptNumber
    private String signature;           // Digital signature
    private String qrCodeUrl;           // QR code data from SCU
    private String etimsInvoiceUrl;     // Invoice URL provided by SCU
    private String resultCode;          // SCU result code
    private String resultMessage;       // SCU result message
    private String receiptSignature;    // Receipt signature from SCU
    private String internalData;        // Internal data from SCU
    private String scuId;               // SCU identifier
    private String serialNumber;        // Device serial number from SCU
    private String invoiceNumber;       // Invoice number from SCU

    /**
     * Leaves every field null, so callers fill the receipt through the setters.
     */
    public KraReceipt() {}

    /**
     * Sets only these three fields; the other eight stay null until their setters run.
     */
    public KraReceipt(String receiptNumber, String signature, String qrCodeUrl) {
        this.receiptNumber = receiptNumber;
        this.signature = signature;
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getReceiptNumber() { return receiptNumber; }
    public void setReceiptNumber(String receiptNumber) { this.receiptNumber = receiptNumber; }

    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }

    public String getQrCodeUrl() { return qrCodeUrl; }
    public void setQrCodeUrl(String qrCodeUrl) { this.qrCodeUrl = qrCodeUrl; }

    public String getEtimsInvoiceUrl() { return etimsInvoiceUrl; }
    public void setEtimsInvoiceUrl(String etimsInvoiceUrl) { this.etimsInvoiceUrl = etimsInvoiceUrl; }

    public String getResultCode() { return resultCode; }
    public void setResultCode(String resultCode) { this.resultCode = resultCode; }

    public String getResultMessage() { return resultMessage; }
    public void setResultMessage(String resultMessage) { this.resultMessage = resultMessage; }

    public String getReceiptSignature() { return receiptSignature; }
    public void setReceiptSignature(String receiptSignature) { this.receiptSignature = receiptSignature; }

    public String getInternalData() { return internalData; }
    public void setInternalData(String internalData) { this.internalData = internalData; }

    public String getScuId() { return scuId; }
    public void setScuId(String scuId) { this.scuId = scuId; }

    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }

    /**
     * Converts to a Map of eTIMS fields, always marked as enabled and synced.
     */
    public Map<String, Object> toMap() {
        // A new HashMap is built on every call and always holds eleven entries. It accepts null
        // values, so unset fields appear as keys mapped to null rather than being left out.
        Map<String, Object> map = new HashMap<>();
        map.put("etimsEnabled", true);
        map.put("etimsSynced", true);
        // Fields are renamed on export, such as receiptNumber to "etimsReceiptNumber" and
        // qrCodeUrl to "qrCode", so readers of the map must use these keys, not the field names.
        map.put("etimsReceiptNumber", receiptNumber);
        map.put("signature", signature);
        map.put("qrCode", qrCodeUrl);
        map.put("etimsInvoiceUrl", etimsInvoiceUrl);
        // signature and receiptSignature are separate fields, and both are exported under their
        // own keys.
        map.put("receiptSignature", receiptSignature);
        map.put("internalData", internalData);
        map.put("scuId", scuId);
        map.put("serialNumber", serialNumber);
        map.put("invoiceNumber", invoiceNumber);
        return map;
    }

    @Override
    public String toString() {
        // Only four fields appear in the summary, so a logged receipt does not show its signature,
        // result code or other fields.
        return "KraReceipt{" +
                "receiptNumber='" + receiptNumber + '\'' +
                ", receiptSignature='" + receiptSignature + '\'' +
                ", qrCodeUrl='" + qrCodeUrl + '\'' +
                ", scuId='" + scuId + '\'' +
                '}';
    }
}
