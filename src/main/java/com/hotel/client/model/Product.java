/*
 * Product data with price, stock, barcode, category and organization ids, plus a VAT model held in
 * two linked fields, taxExempt and effectiveVatRate. Every constructor sets the rate to 0.16,
 * except the tax-info constructor, which uses 0.0 when exempt. setTaxExempt and
 * setEffectiveVatRate each update the other field, while setTaxStatus changes only taxExempt. The
 * display, percentage and VAT methods treat exempt or a zero rate as no VAT, but getTaxCategory
 * looks only at the rate.
 */
package com.hotel.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// The computed tax getters are written to JSON too, so reading it back skips what it doesn't know
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
    private int id;
    private String name;
    private double price;
    private int stock;
    private String barcode;
    /**
     * The primitive organizationId reads 0 when a constructor doesn't take it, whereas categoryId
     * and both extra prices are boxed and stay null.
     */
    private long organizationId;
    private Long categoryId;
    private String categoryName;
    private Double buyingPrice;
    private Double wholesalePrice;
    
    // Tax-related fields
    private boolean taxExempt;           // Whether product is VAT-exempt
    private String taxReason;            // Reason for exemption/standard rate
    private String taxStatus;            // e.g. "EXEMPT"
    private double effectiveVatRate;     // VAT rate as a fraction (e.g. 0.16)

    /**
     * Leaves every other field at its default: name, barcode and taxReason null, price and stock
     * 0.
     */
    public Product() {
        this.taxExempt = false;
        this.effectiveVatRate = 0.16;
    }

    // Constructor with category ID (without org/prices)
    public Product(int id, String name, double price, int stock, String barcode, Long categoryId) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.barcode = barcode;
        this.categoryId = categoryId;
        this.taxExempt = false;
        this.effectiveVatRate = 0.16;
    }

    // Constructor with organization ID + category ID (without prices)
    public Product(int id, String name, double price, int stock, String barcode, long organizationId, Long categoryId) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.barcode = barcode;
        this.organizationId = organizationId;
        this.categoryId = categoryId;
        this.taxExempt = false;
        this.effectiveVatRate = 0.16;
    }

    // Basic constructor
    public Product(int id, String name, double price, int stock, String barcode) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.barcode = barcode;
        this.taxExempt = false;
        this.effectiveVatRate = 0.16;
    }

    // Constructor with organization, category and prices
    public Product(int id, String name, double price, int stock, String barcode,
                   long organizationId, Long categoryId, Double buyingPrice, Double wholesalePrice) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.barcode = barcode;
        this.organizationId = organizationId;
        this.categoryId = categoryId;
        this.buyingPrice = buyingPrice;
        this.wholesalePrice = wholesalePrice;
        this.taxExempt = false;
        this.effectiveVatRate = 0.16;
    }

    // Constructor with tax information
    public Product(int id, String name, double price, int stock, String barcode,
                   long organizationId, Long categoryId, Double buyingPrice, Double wholesalePrice,
                   boolean taxExempt, String taxReason) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.barcode = barcode;
        this.organizationId = organizationId;
        this.categoryId = categoryId;
        this.buyingPrice = buyingPrice;
        this.wholesalePrice = wholesalePrice;
        this.taxExempt = taxExempt;
        this.taxReason = taxReason;
        // The only constructor that takes an exemption flag; the rate follows it, 0.0 when exempt
        // and 0.16 otherwise.
        this.effectiveVatRate = taxExempt ? 0.0 : 0.16;
    }

    // Getters and Setters
    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public Double getBuyingPrice() {
        return buyingPrice;
    }

    public void setBuyingPrice(Double buyingPrice) {
        this.buyingPrice = buyingPrice;
    }

    public Double getWholesalePrice() {
        return wholesalePrice;
    }

    public void setWholesalePrice(Double wholesalePrice) {
        this.wholesalePrice = wholesalePrice;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    public int getStock() { return stock; }
    public void setStock(int stock) { this.stock = stock; }

    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }

    // Tax-related getters/setters
    public boolean isTaxExempt() {
        return taxExempt;
    }

    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
        // Because this setter and setEffectiveVatRate overwrite each other's field, the last one
        // called wins: e.g. setEffectiveVatRate(0.08) then setTaxExempt(false) leaves the rate at
        // 0.16.
        this.effectiveVatRate = taxExempt ? 0.0 : 0.16;
    }

    public String getTaxReason() {
        return taxReason;
    }

    public void setTaxReason(String taxReason) {
        this.taxReason = taxReason;
    }

    public String getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
        // A null status leaves taxExempt unchanged; any other value, e.g. "TAXABLE", sets it false
        // without touching effectiveVatRate.
        if (taxStatus != null) {
            this.taxExempt = "EXEMPT".equalsIgnoreCase(taxStatus);
        }
    }

    public double getEffectiveVatRate() {
        return effectiveVatRate;
    }

    public void setEffectiveVatRate(double effectiveVatRate) {
        this.effectiveVatRate = effectiveVatRate;
        // Exact equality: only a rate of exactly 0.0 marks the product exempt, so 0.08 sets
        // taxExempt false.
        this.taxExempt = effectiveVatRate == 0.0;
    }

    /**
     * Get tax display text for UI
     * Shows: "💰 TAXABLE (16% VAT)" or "Exempt (Medical/Educational)" etc.
     */
    public String getTaxDisplayText() {
        if (this.taxExempt || this.effectiveVatRate == 0.0) {
            // Handle different exemption reasons
            if (taxReason != null && taxReason.contains("Reduced")) {
                return "8% (Reduced Rate)";
            } else if (taxReason != null && taxReason.contains("Medical")) {
                return "Exempt (Medical/Educational)";
            } else if (taxReason != null && taxReason.contains("Zero Rated")) {
                return "Zero Rated (0%)";
            }
            // Fallback label, e.g. reason "Export" gives "✅ EXEMPT: Export", while a null or empty
            // reason gives just "✅ EXEMPT".
            return "✅ EXEMPT" + (taxReason != null && !taxReason.isEmpty() ? ": " + taxReason : "");
        } else {
            // %.0f rounds the percentage to a whole number, e.g. 0.16 gives "💰 TAXABLE (16% VAT)"
            // and 0.08 gives "💰 TAXABLE (8% VAT)".
            return String.format("💰 TAXABLE (%.0f%% VAT)", this.effectiveVatRate * 100);
        }
    }

    /**
     * Get tax rate as percentage string
     */
    public String getTaxRatePercentage() {
        if (this.taxExempt || this.effectiveVatRate == 0.0) {
            return "0%";
        }
        // Same rounding as the display text, e.g. 0.16 yields "16%".
        return String.format("%.0f%%", this.effectiveVatRate * 100);
    }

    /**
     * Calculate VAT amount for a given quantity
     */
    public double calculateVat(int quantity) {
        // Treats price as VAT-inclusive and extracts the VAT from the gross, e.g. price 116,
        // quantity 1, rate 0.16: 116 / 1.16 is about 100, so the VAT is about 16; quantity 0 gives
        // 0.
        double subtotal = price * quantity;
        if (taxExempt || effectiveVatRate == 0.0) {
            return 0.0;
        }
        double subtotalExcl = subtotal / (1 + effectiveVatRate);
        return subtotal - subtotalExcl;
    }

    /**
     * Get tax category classification
     */
    public String getTaxCategory() {
        // The rate is compared exactly, so 0.08 is Reduced and any other nonzero rate, e.g. 0.1,
        // is reported as "B - Standard (16%)".
        if (effectiveVatRate == 0.0) {
            if (taxReason != null) {
                // Reasons are checked in the order Medical, Zero Rated, Non-VAT, Reduced; a null
                // reason or one matching none falls through to "A - Exempt".
                if (taxReason.contains("Medical")) return "A - Exempt";
                if (taxReason.contains("Zero Rated")) return "C - Zero Rated";
                if (taxReason.contains("Non-VAT")) return "D - Non-VAT";
                if (taxReason.contains("Reduced")) return "E - Reduced";
            }
            return "A - Exempt";
        } else if (effectiveVatRate == 0.08) {
            return "E - Reduced (8%)";
        } else {
            return "B - Standard (16%)";
        }
    }

    @Override
    public String toString() {
        // taxReason is added only when the product is exempt and a reason is set; barcode,
        // category and the extra prices are left out.
        return "Product{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", stock=" + stock +
                ", taxExempt=" + taxExempt +
                ", effectiveVatRate=" + effectiveVatRate +
                (taxExempt && taxReason != null ? ", taxReason='" + taxReason + '\'' : "") +
                '}';
    }
}
