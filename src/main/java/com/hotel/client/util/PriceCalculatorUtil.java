/*
 * Opens a modal JavaFX price calculator that starts from the caller's buying price and shows extra
 * inputs for the chosen business type. On Calculate it writes a selling price and a wholesale
 * price into the caller's fields. The combo box handler swaps which extra fields are visible. The
 * Calculate handler reads the fields, applies either the general markup-and-VAT formula or the
 * hotel food-cost formula, and closes the dialog only when all parsing succeeds.
 */
package com.hotel.client.util;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class PriceCalculatorUtil {

    public static void showPriceCalculator(TextField priceField, TextField wholesaleField, TextField buyingPriceField) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Price Calculator");

        // Fields
        ComboBox<String> businessType = new ComboBox<>();
        businessType.getItems().addAll("Agrovet", "Bookshop", "Hotel", "Other");
        // The value is set before the handler below is registered, so the dialog opens with no
        // extra fields shown.
        businessType.setValue("Other");

        // Works on a copy of the buying price text; the caller's buying price field is never
        // written.
        TextField buyingPrice = new TextField(buyingPriceField.getText());
        TextField profitMargin = new TextField("30");
        TextField vat = new TextField("16");
        TextField extraCosts = new TextField("0");

        // Agrovet & hotel specific fields
        TextField spoilageRisk = new TextField("5");
        TextField seasonalMarkup = new TextField("10");
        TextField prepCost = new TextField("0");
        TextField laborCost = new TextField("0");
        TextField foodCostRatio = new TextField("40");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(15));

        int row = 0;
        grid.add(new Label("Business Type:"), 0, row); grid.add(businessType, 1, row++);
        grid.add(new Label("Buying Price:"), 0, row); grid.add(buyingPrice, 1, row++);
        grid.add(new Label("Profit Margin (%):"), 0, row); grid.add(profitMargin, 1, row++);
        grid.add(new Label("VAT (%):"), 0, row); grid.add(vat, 1, row++);
        grid.add(new Label("Extra Costs:"), 0, row); grid.add(extraCosts, 1, row++);

        // Dynamic fields
        VBox dynamicBox = new VBox(8);
        grid.add(dynamicBox, 1, row++);

        businessType.setOnAction(e -> {
            // Clearing first stops fields from a previous selection from stacking up, and the
            // hidden fields keep their text for a later switch back.
            dynamicBox.getChildren().clear();
            switch (businessType.getValue()) {
                case "Agrovet":
                    dynamicBox.getChildren().addAll(
                            new Label("Spoilage Risk (%)"), spoilageRisk,
                            new Label("Seasonal Markup (%)"), seasonalMarkup
                    );
                    break;
                case "Hotel":
                    dynamicBox.getChildren().addAll(
                            new Label("Preparation Cost"), prepCost,
                            new Label("Labor Cost"), laborCost,
                            new Label("Food Cost Ratio (%)"), foodCostRatio
                    );
                    break;
                default:
                    break;
            }
        });

        Button calculateBtn = new Button("Calculate");
        grid.add(calculateBtn, 1, row);
        calculateBtn.setStyle("-fx-background-color:#2ecc71; -fx-text-fill:white; -fx-padding:5 15; -fx-background-radius:6;");
        calculateBtn.setOnAction(e -> {
            try {
                double bp = Double.parseDouble(buyingPrice.getText());
                double margin = Double.parseDouble(profitMargin.getText()) / 100.0;
                double tax = Double.parseDouble(vat.getText()) / 100.0;
                double extras = Double.parseDouble(extraCosts.getText());

                double baseCost = bp + extras;
                double profit = baseCost * margin;
                // Margin applies to cost, and VAT applies to cost plus margin: buying 100 with
                // extras 0, 30% and 16% gives 100 + 30 + 20.80 = 150.80.
                double selling = baseCost + profit + ((baseCost + profit) * tax);

                // Business-specific
                if ("Agrovet".equals(businessType.getValue())) {
                    // Agrovet adds spoilage and seasonal percentages of base cost on top of the
                    // taxed price: with the defaults 5% and 10%, 150.80 becomes 165.80.
                    selling += baseCost * Double.parseDouble(spoilageRisk.getText()) / 100.0;
                    selling += baseCost * Double.parseDouble(seasonalMarkup.getText()) / 100.0;
                }
                if ("Hotel".equals(businessType.getValue())) {
                    double totalCost = bp + Double.parseDouble(prepCost.getText()) + Double.parseDouble(laborCost.getText());
                    // Hotel discards the earlier result and prices by food-cost ratio: a buying
                    // price of 100 with zero prep and labor at 40% gives 250.00.
                    selling = totalCost / (Double.parseDouble(foodCostRatio.getText()) / 100.0);
                }

                priceField.setText(String.format("%.2f", selling));
                // Wholesale is always 90% of the selling price, so 150.80 gives 135.72.
                wholesaleField.setText(String.format("%.2f", selling * 0.9));
                dialog.close();
            } catch (NumberFormatException ex) {
                showAlert("Invalid input", "Please enter valid numeric values.");
            }
        });

        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setPrefViewportHeight(400);
        scrollPane.setPrefViewportWidth(400);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        dialog.getDialogPane().setContent(scrollPane);


        // A cancel-type button lets the dialog be dismissed without calculating; showAndWait then
        // blocks the caller until it closes.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    private static void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
