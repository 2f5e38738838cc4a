/*
 * Writes the cart, given as parallel lists of product names and prices, as a JSON array of
 * name/price objects; it also reads the file back and deletes it. All three methods synchronize on
 * the class, so within one process a save, load and clear never interleave. Every failure is
 * logged instead of thrown.
 */
package com.hotel.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists the in-progress shopping cart to ~/Documents/cart.json.
 */
public class CartStorage {
    private static final Logger LOGGER = Logger.getLogger(CartStorage.class.getName());
    private static final Path FILE = Path.of(System.getProperty("user.home"), "Documents", "cart.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JSON record for one cart line; the public fields and the no-argument constructor let Jackson
     * read and write it.
     */
    public static class CartItem {
        public String product;
        public double price;
        public CartItem() {}
        public CartItem(String product, double price) { this.product = product; this.price = price; }
    }

    public static synchronized void saveCart(List<String> cartItems, List<Double> cartPrices) {
        try {
            Objects.requireNonNull(cartItems, "cartItems");
            Objects.requireNonNull(cartPrices, "cartPrices");

            // Refuse to save when items and prices don't line up.
            if (cartItems.size() != cartPrices.size()) {
                LOGGER.warning("Cart items/prices size mismatch: " + cartItems.size()
                        + " vs " + cartPrices.size() + " — skipping save.");
                // Returning early leaves the previous file untouched.
                return;
            }

            List<CartItem> list = new ArrayList<>(cartItems.size());
            for (int i = 0; i < cartItems.size(); i++) {
                // A null name or price throws here and is caught by the outer handler, so the save
                // is logged as failed and nothing is written.
                String product = Objects.requireNonNull(cartItems.get(i), "cart item");
                Double price = Objects.requireNonNull(cartPrices.get(i), "cart item price");
                // A NaN or infinite price aborts the whole save. For example, prices [2.5, NaN]
                // leave the old file in place.
                if (!Double.isFinite(price)) {
                    LOGGER.warning("Non-finite cart price at index " + i + " — skipping save.");
                    return;
                }
                list.add(new CartItem(product, price));
            }

            Path dir = FILE.getParent();
            Files.createDirectories(dir);

            // Atomic replace: write to a sibling temp file, then move on top.
            Path temp = Files.createTempFile(dir, "cart-", ".tmp");
            // The temp file sits in the same directory, so readers see either the old cart or the
            // complete new one, never a half-written file. Where an atomic move is unsupported,
            // the plain replace still overwrites the target.
            try {
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), list);
                try {
                    Files.move(temp, FILE,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                try {
                    // After a successful move the temp file is gone and this does nothing; it only
                    // removes leftovers when writing or moving failed.
                    Files.deleteIfExists(temp);
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Could not remove temp cart file " + temp, e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not save cart at " + FILE, e);
        }
    }

    public static synchronized void clearCart() {
        try {
            Files.deleteIfExists(FILE);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not clear cart at " + FILE, e);
        }
    }

    public static synchronized List<CartItem> loadCart() {
        try {
            // A missing file means an empty cart, not an error.
            if (Files.notExists(FILE)) return new ArrayList<>();
            CartItem[] arr = MAPPER.readValue(FILE.toFile(), CartItem[].class);
            List<CartItem> out = new ArrayList<>(arr.length);
            // JSON null entries are dropped, so an array holding null and one object loads as one
            // item.
            for (CartItem c : arr) if (c != null) out.add(c);
            return out;
        } catch (Exception e) {
            // A corrupt or unreadable file also yields an empty, mutable cart.
            LOGGER.log(Level.SEVERE, "Could not load cart at " + FILE + " — starting with an empty cart.", e);
            return new ArrayList<>();
        }
    }
}
