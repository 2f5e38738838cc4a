/*
 * Builds and runs a modal JavaFX form that edits an existing Product in place. Fields are
 * prefilled from the product, and a tax dropdown drives a reason label and a live VAT preview. On
 * OK the entries are validated, then written onto that same Product object and sent through the
 * WebSocket client. A refused entry shows an error alert and the same dialog reopens with the
 * typed text kept, looping until an entry is accepted or the user cancels. Both tax tables are
 * shared by the preview, the save and the reverse lookup that picks the starting dropdown choice.
 */
package com.hotel.client.util;

import com.hotel.client.model.Category;
import com.hotel.client.model.Product;
import com.hotel.client.websocket.PosWebSocketClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ProductDialogUtil {

    // Tax categories and their rates
    private static final Map<String, Double> TAX_RATES = Map.of(
            "A - Exempt (0%)", 0.0,
            "B - Standard (16%)", 0.16,
            "C - Zero Rated (0%)", 0.0,
            "D - Non-VAT (0%)", 0.0,
            "E - Reduced (8%)", 0.08
    );

    /**
     * B has no entry, so lookups for the standard rate yield an empty reason and the label is
     * hidden.
     */
    private static final Map<String, String> TAX_REASONS = Map.of(
            "A - Exempt (0%)", "Exempt - Medical/Basic comodities",
            "C - Zero Rated (0%)", "Zero Rated - Exported commodities",
            "D - Non-VAT (0%)", "Non-VAT - Below threshold",
            "E - Reduced (8%)", "Reduced rate - Special category"
    );

    /**
     * Blocks until the dialog is cancelled or an entry is accepted; refreshCallback may be null
     * and runs only after an update is sent.
     */
    public static void showEditProductDialog(Product existingProduct, List<Category> cachedCategories, PosWebSocketClient client, Runnable refreshCallback) {

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Update Product");


        // Get current tax rate string from product
        String currentTaxRate = getTaxRateFromProduct(existingProduct);

        String baseName = existingProduct.getName();

        TextField nameField = new TextField(baseName);

        TextField barcodeField = new TextField(existingProduct.getBarcode());
        TextField priceField = new TextField(String.valueOf(existingProduct.getPrice()));
        TextField addStockField = new TextField("0"); // quantity to add
        TextField buyingPriceField = new TextField(existingProduct.getBuyingPrice() != null ? String.valueOf(existingProduct.getBuyingPrice()) : "0.0");
        TextField wholesalePriceField = new TextField(existingProduct.getWholesalePrice() != null ? String.valueOf(existingProduct.getWholesalePrice()) : "0.0");

        // Tax Rate Dropdown
        ComboBox<String> taxRateComboBox = new ComboBox<>();
        taxRateComboBox.getItems().addAll(TAX_RATES.keySet());
        taxRateComboBox.setValue(currentTaxRate);
        taxRateComboBox.setPrefWidth(200);
        taxRateComboBox.setTooltip(new Tooltip("Select the applicable tax rate for this product"));

        // ✅ Tax Reason display (updates when tax category changes)
        Label taxReasonLabel = new Label();
        taxReasonLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px; -fx-padding: 5 0 0 0;");
        taxRateComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            String reason = TAX_REASONS.getOrDefault(newVal, "");
            taxReasonLabel.setText(reason);
            taxReasonLabel.setVisible(!reason.isEmpty());
        });
        taxRateComboBox.setValue(currentTaxRate);

        // ✅ VAT Preview (updates when price or tax rate changes)
        Label vatPreviewLabel = new Label();
        vatPreviewLabel.setStyle("-fx-text-fill: #4caf50; -fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 5 0 0 0;");

        // Function to update VAT preview
        Runnable updateVatPreview = () -> {
            try {
                double price = Double.parseDouble(priceField.getText().trim());
                String selectedRate = taxRateComboBox.getValue();
                // An unknown key falls back to 16%, the same default the save uses.
                double taxRate = TAX_RATES.getOrDefault(selectedRate, 0.16);

                // Calculate VAT: price - (price / (1 + taxRate))
                double vatAmount = price - (price / (1 + taxRate));

                // The price is read as tax-inclusive, so the VAT is the part above the net price:
                // 116 at 16% gives 116 - 100 = 16.00, and 108 at 8% gives 8.00.
                if (taxRate == 0.0) {
                    vatPreviewLabel.setText("💰 VAT: EXEMPT (0%)");
                    vatPreviewLabel.setStyle("-fx-text-fill: #27ae60; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else {
                    vatPreviewLabel.setText(String.format("💰 VAT at %.0f%%: KES %.2f per unit",
                            taxRate * 100, vatAmount));
                    vatPreviewLabel.setStyle("-fx-text-fill: #e67e22; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            } catch (NumberFormatException e) {
                // Empty or non-numeric price text lands here, and the previous colour style is
                // kept.
                vatPreviewLabel.setText("💰 Enter price to see VAT");
            }
        };

        // Listen for price changes
        priceField.textProperty().addListener((obs, oldVal, newVal) -> updateVatPreview.run());

        // Listen for tax rate changes
        taxRateComboBox.valueProperty().addListener((obs, oldVal, newVal) -> updateVatPreview.run());

        // Initial VAT preview
        updateVatPreview.run();

        // Category dropdown (populated from cache)
        ComboBox<String> categoryComboBox = new ComboBox<>();
        Map<String, Long> categoryMap = new HashMap<>();
        // If two categories share a name, the later one wins, so each name is listed once and maps
        // to a single id.
        cachedCategories.forEach(c -> categoryMap.put(c.getName(), c.getId()));
        categoryComboBox.getItems().addAll(categoryMap.keySet());

        // With a null id or no matching id the dropdown stays empty, and OK is refused until a
        // category is chosen.
        if (existingProduct.getCategoryId() != null) {
            categoryMap.forEach((name, id) -> {
                if (id.equals(existingProduct.getCategoryId())) {
                    categoryComboBox.setValue(name);
                }
            });
        }

        // --- Price Calculator Button ---
        Button priceCalcBtn = new Button("🧮");
        priceCalcBtn.setStyle("-fx-background-color:#f39c12; -fx-text-fill:white; -fx-padding:5 8; -fx-background-radius:6;");
        priceCalcBtn.setTooltip(new Tooltip("Open Price Calculator"));
        HBox priceBox = new HBox(10, priceField, priceCalcBtn);

        // Passes the live text fields themselves rather than their current values.
        priceCalcBtn.setOnAction(e -> PriceCalculatorUtil.showPriceCalculator(priceField, wholesalePriceField, buyingPriceField));

        // --- Grid Layout ---
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(20);
        grid.setPadding(new Insets(20));

        grid.add(new Label("Name:"), 0, 0);
        grid.add(nameField, 1, 0);

        grid.add(new Label("Barcode:"), 0, 1);
        grid.add(barcodeField, 1, 1);

        grid.add(new Label("Price (KES):"), 0, 2);
        grid.add(priceBox, 1, 2);

        grid.add(new Label("Buying Price:"), 0, 3);
        grid.add(buyingPriceField, 1, 3);

        grid.add(new Label("Wholesale Price:"), 0, 4);
        grid.add(wholesalePriceField, 1, 4);

        grid.add(new Label("Add Stock:"), 0, 5);
        grid.add(addStockField, 1, 5);

        // ✅ Tax Rate Dropdown with preview
        VBox taxBox = new VBox(5);
        taxBox.getChildren().addAll(taxRateComboBox, taxReasonLabel, vatPreviewLabel);
        grid.add(new Label("Tax Rate:"), 0, 6);
        grid.add(taxBox, 1, 6);

        grid.add(new Label("Category:"), 0, 7);
        grid.add(categoryComboBox, 1, 7);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefSize(500, 580);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK with an entry that is refused opens the dialog again, with what was typed
        boolean[] refused = {false};
        // Returns null in every case; the dialog result is unused, and all work happens here as
        // side effects.
        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                // Set before any check, so every early return and every caught exception leaves it
                // true and reopens the dialog; only a fully accepted entry clears it further down.
                refused[0] = true;
                try {
                    String name = nameField.getText().trim();
                    String barcode = barcodeField.getText().trim();
                    String selectedCategoryName = categoryComboBox.getValue();
                    String selectedTaxRate = taxRateComboBox.getValue();

                    if (name.isEmpty() || barcode.isEmpty()) {
                        showError("Missing Fields", "Please fill all required fields.");
                        return null;
                    }

                    if (name.length() < 3) {
                        showError("Invalid Name", "Name must be at least 3 characters long.");
                        return null;
                    }

                    if (selectedCategoryName == null || selectedCategoryName.isBlank()) {
                        showError("Missing Category", "Please select a category for this product.");
                        return null;
                    }

                    // Any unparsable number, including an empty field, throws
                    // NumberFormatException and is caught below with the flag still set.
                    double price = Double.parseDouble(priceField.getText().trim());
                    double buyingPrice = Double.parseDouble(buyingPriceField.getText().trim());
                    double wholesalePrice = Double.parseDouble(wholesalePriceField.getText().trim());
                    int additionalStock = Integer.parseInt(addStockField.getText().trim());

                    // Equal prices are refused too, for example buying 50 with selling 50.
                    if (buyingPrice >= price) {
                        showError("Invalid Prices", "Buying price must be lower than selling price.");
                        return null;
                    }

                    // A positive wholesale price must lie strictly between buying and selling price
                    if (wholesalePrice > 0 && (wholesalePrice <= buyingPrice || wholesalePrice >= price)) {
                        // With buying 50 and selling 100, wholesale 80 passes, 50 or 100 is
                        // refused, and 0 skips this check.
                        showError("Invalid Prices", "Wholesale price should be between buying price and selling price.");
                        return null;
                    }

                    double taxRate = TAX_RATES.getOrDefault(selectedTaxRate, 0.16);

                    // Determine tax exempt AND set tax reason
                    boolean isTaxExempt = (taxRate == 0.0 || taxRate == 0.08); // 0% and 8% rates are flagged as exempt
                    // A standard-rate product gets an empty reason because B has no entry.
                    String taxReason = TAX_REASONS.getOrDefault(selectedTaxRate, "");

                    System.out.println("🔍 Tax Debug - Selected: " + selectedTaxRate);
                    System.out.println("   Tax Rate: " + taxRate);
                    System.out.println("   isTaxExempt: " + isTaxExempt);
                    System.out.println("   taxReason: " + taxReason);

                    // Checked before the product is touched, so a refused save leaves the Product
                    // object unchanged.
                    if (client == null || !client.isOpen()) {
                        showError("Not Connected", "Not connected to the server. The product was not updated.");
                        return null;
                    }
                    // From here on the entry counts as accepted, so a later exception shows its
                    // alert but does not reopen the dialog.
                    refused[0] = false;

                    // ✅ UPDATE EXISTING PRODUCT (not creating new)
                    // Update the existing product object
                    existingProduct.setName(name);
                    existingProduct.setBarcode(barcode);
                    existingProduct.setPrice(price);
                    existingProduct.setBuyingPrice(buyingPrice);
                    existingProduct.setWholesalePrice(wholesalePrice);
                    // Stock is incremented, not replaced; the default entry of 0 keeps it
                    // unchanged.
                    existingProduct.setStock(existingProduct.getStock() + additionalStock); // Increment stock

                    // ✅ IMPORTANT: Set category
                    existingProduct.setCategoryId(categoryMap.get(selectedCategoryName));
                    existingProduct.setCategoryName(selectedCategoryName);

                    // ✅ IMPORTANT: Set tax detail
                    existingProduct.setTaxExempt(isTaxExempt);
                    existingProduct.setTaxReason(taxReason);

                    // SEND UPDATE, NOT CREATE
                    if (client != null && client.isOpen()) {
                        // Sends the same object the caller passed in, so the caller's reference
                        // already carries the edits.
                        client.sendUpdateProduct(existingProduct);
                        System.out.println("✅ Product updated: " + name + " | Tax Rate: " + selectedTaxRate);

                        // Refresh parent if callback provided
                        if (refreshCallback != null) {
                            refreshCallback.run();
                        }
                    }

                } catch (NumberFormatException e) {
                    showError("Invalid Input", "Please enter valid numbers for prices and stock.");
                } catch (Exception e) {
                    // Any other failure, including one raised while sending, shows only its
                    // message.
                    showError("Error", e.getMessage());
                }
            }
            return null;
        });

        // A do-while shows the dialog at least once; showAndWait blocks until it closes, and the
        // flag set by the converter decides whether it reappears with the same field contents.
        do {
            refused[0] = false;
            dialog.showAndWait();
        } while (refused[0]);
    }

    /**
     * ✅ Determine tax rate display string from existing product
     */
    private static String getTaxRateFromProduct(Product product) {
        // Reverses the save logic by substring match on the reason, with Reduced checked first:
        // "Zero Rated - Exported commodities" yields C, while an exempt product with a null or
        // unmatched reason gets A.
        if (product.isTaxExempt()) {
            // Try to get specific category from tax reason
            String reason = product.getTaxReason();
            if (reason != null) {
                if (reason.contains("Reduced")) return "E - Reduced (8%)";
                if (reason.contains("Zero Rated")) return "C - Zero Rated (0%)";
                if (reason.contains("Non-VAT")) return "D - Non-VAT (0%)";
                if (reason.contains("Medical") || reason.contains("Educational")) return "A - Exempt (0%)";
            }
            return "A - Exempt (0%)"; // Default for exempt
        }
        // Any non-exempt product opens on B, whatever its reason.
        return "B - Standard (16%)"; // Default for non-exempt
    }

    /**
     * Blocks until dismissed, so a refused dialog reopens only after the alert closes.
     */
    private static void showError(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
        alert.setTitle(title);
        alert.showAndWait();
    }
}
