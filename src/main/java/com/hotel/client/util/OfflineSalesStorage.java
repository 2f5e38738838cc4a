package com.hotel.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.model.Sale;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfflineSalesStorage {

    private static final File FILE = new File(System.getProperty("user.home") + "/Documents/offline_sales.json");
    private static final ObjectMapper mapper = new ObjectMapper();

    // ✅ Save new sales to local storage; false when they could not be stored
    public static boolean saveOfflineSales(List<Sale> sales) {
        try {
            List<Sale> existing = loadOfflineSales();
            existing.addAll(sales);
            FILE.getParentFile().mkdirs();
            mapper.writerWithDefaultPrettyPrinter().writeValue(FILE, existing);
            System.out.println("💾 Saved " + sales.size() + " sale(s) offline.");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ✅ Load all stored offline sales; a stored file that can't be read throws, so no save writes over it
    public static List<Sale> loadOfflineSales() {
        try {
            if (FILE.exists()) {
                Sale[] salesArray = mapper.readValue(FILE, Sale[].class);
                return new ArrayList<>(Arrays.asList(salesArray));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Stored offline sales can't be read: " + FILE, e);
        }
        return new ArrayList<>();
    }

    // ✅ Clear stored offline sales
    public static void clearOfflineSales() {
        if (FILE.exists()) {
            FILE.delete();
        }
    }
}
