/*
 * Saves, loads and deletes a list of products as a pretty-printed JSON array in the user's
 * Documents folder, printing errors rather than throwing them.
 */
package com.hotel.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.model.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatchStorage {
    private static final File FILE = new File(System.getProperty("user.home") + "/Documents/batch_products.json");
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void saveBatch(List<Product> batch) {
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(FILE, batch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<Product> loadBatch() {
        try {
            if (FILE.exists()) {
                Product[] arr = mapper.readValue(FILE, Product[].class);
                // Arrays.asList gives a fixed-size list, unlike the mutable ArrayList returned
                // when the file is missing or unreadable.
                return Arrays.asList(arr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static void clearBatch() {
        if (FILE.exists()) FILE.delete();
    }
}
