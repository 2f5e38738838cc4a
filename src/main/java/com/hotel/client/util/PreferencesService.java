/*
 * Keeps application preferences as string key/value pairs in a properties file under the user's
 * home folder. It loads them once when constructed and writes them back only when save() is
 * called. Typed getters parse the stored text and fall back to the caller's default when a key is
 * missing or unparseable, while the setters change only the in-memory copy. The receipt helpers
 * build on these getters: line width feeds the item-name limit, the paper label and the settings
 * summary. A legacy width key is carried over to the newer key on first read or through
 * migrateIfNeeded.
 */
package com.hotel.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

public class PreferencesService {

    private static final String FOLDER_PATH = System.getProperty("user.home") + File.separator + ".ricoom";
    private static final String CONFIG_FILE = FOLDER_PATH + File.separator + "config.properties";
    private final Properties properties = new Properties();

    /**
     * Creates the folder and an empty file first so the load below always has a file to read; any
     * I/O failure is printed and leaves the properties empty, so every getter then returns its
     * default.
     */
    public PreferencesService() {
        try {
            File dir = new File(FOLDER_PATH);
            if (!dir.exists()) dir.mkdirs();

            File file = new File(CONFIG_FILE);
            if (!file.exists()) file.createNewFile();

            try (InputStream input = new FileInputStream(CONFIG_FILE)) {
                properties.load(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ===============================
    // === BASIC READ/WRITE METHODS ===
    // ===============================

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so a stored
        // "yes" reads as false even when the default is true.
        return Boolean.parseBoolean(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key parses the default's own text; a present but non-numeric value such as
            // "abc" lands in the catch and also yields the default.
            return Integer.parseInt(properties.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(properties.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void set(String key, String value) {
        // A null value is skipped, leaving any existing entry for the key in place.
        if (value != null) properties.setProperty(key, value);
    }

    public void set(String key, int value) {
        properties.setProperty(key, String.valueOf(value));
    }

    public void set(String key, boolean value) {
        properties.setProperty(key, String.valueOf(value));
    }

    public void set(String key, double value) {
        properties.setProperty(key, String.valueOf(value));
    }

    // ===============================
    // === CENTRALIZED RECEIPT LOGIC ===
    // ===============================

    /**
     * ✅ Receipt line width, migrating the legacy "receipt.width" key when present.
     */
    public int getReceiptLineWidth() {
        int width = getInt("receipt.lineWidth", 48);
        String legacyWidth = get("receipt.width", null);
        // Applies only when the old key exists and the new one is absent: receipt.width=32 with no
        // receipt.lineWidth returns 32 and saves it under the new key, while an unparseable old
        // value keeps the default 48.
        if (legacyWidth != null && get("receipt.lineWidth", null) == null) {
            try {
                width = Integer.parseInt(legacyWidth);
                set("receipt.lineWidth", width);
                save();
            } catch (NumberFormatException ignored) {}
        }
        return width;
    }

    /**
     * ✅ Determines max item name length based on line width.
     */
    public int getItemNameMax() {
        int width = getReceiptLineWidth();
        int explicitMax = getInt("receipt.itemNameMax", -1);
        // A positive explicit limit wins; otherwise width 48 gives 22 characters and any other
        // width, such as 32, gives 14.
        if (explicitMax > 0) return explicitMax;
        return (width == 48) ? 22 : 14;
    }

    /**
     * ✅ Whether condensed font should be used.
     */
    public boolean useCondensedFont() {
        return getBoolean("receipt.condensedFont", false);
    }

    public String getReceiptPaperSize() {
        int width = getReceiptLineWidth();
        // Every width other than 48 is labelled as 58mm paper.
        return width == 48 ? "80mm (48 columns)" : "58mm (32 columns)";
    }

    public String getReceiptSettingsSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("Receipt Settings:\n");
        sb.append("- Width: ").append(getReceiptLineWidth()).append(" columns\n");
        sb.append("- Paper: ").append(getReceiptPaperSize()).append("\n");
        sb.append("- Item Name Max: ").append(getItemNameMax()).append(" chars\n");
        sb.append("- Condensed Font: ").append(useCondensedFont() ? "Yes" : "No").append("\n");
        sb.append("- Double Receipt: ").append(getBoolean("doubleReceiptPrint", false) ? "Yes" : "No");
        return sb.toString();
    }

    public void migrateIfNeeded() {
        // Unlike getReceiptLineWidth, this also stores the derived item-name limit, which
        // getItemNameMax then reads as an explicit value.
        if (properties.containsKey("receipt.width") && !properties.containsKey("receipt.lineWidth")) {
            String oldWidth = properties.getProperty("receipt.width");
            try {
                int width = Integer.parseInt(oldWidth);
                set("receipt.lineWidth", width);
                int itemNameMax = (width == 48) ? 22 : 14;
                set("receipt.itemNameMax", itemNameMax);
                save();
                System.out.println("✅ Migrated receipt settings: width=" + width + ", itemNameMax=" + itemNameMax);
            } catch (NumberFormatException e) {
                System.err.println("⚠️ Failed to migrate receipt.width: " + oldWidth);
            }
        }
    }

    public void save() {
        try (OutputStream output = new FileOutputStream(CONFIG_FILE)) {
            // Rewrites the whole file from the in-memory properties, so set and remove calls
            // persist only if this runs afterward.
            properties.store(output, "POS Preferences");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Set<String> getAllKeys() {
        return properties.stringPropertyNames();
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public boolean contains(String key) {
        return properties.containsKey(key);
    }

    public boolean isPrintBarcodeOnReceipt() {
        return getBoolean("receipt.printBarcode", true); // default = yes
    }

    public void setPrintBarcodeOnReceipt(boolean value) {
        set("receipt.printBarcode", String.valueOf(value));
    }

}
