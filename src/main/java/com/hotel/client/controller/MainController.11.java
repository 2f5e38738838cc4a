/*
 * JavaFX controller logic for a point-of-sale screen. It covers customer lookup for invoices and
 * checkout, payment and checkout dialog results, product cards and product table cells that add
 * goods to the cart, removable cart list cells, and a debounced barcode scanner field. Customer
 * lookups go through the websocket client, with paging state held in currentPageCust, loadingCust
 * and totalPagecust, and results collected in customerList. Table cells keep each row's quantity
 * and wholesale choice in quantityMap and wholesaleMap, keyed by Product. The cartLocked flag
 * decides whether cart items may be removed.
 */
package com.hotel.client.controller;
import com.hotel.client.model.Customer;
import com.hotel.client.model.Product;
import com.hotel.client.websocket.PosWebSocketClient;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Holds the screen state that the handlers below share. Nearly every method is a listener or
 * factory body that takes its controls as parameters, so each one only works on what it is given
 * plus these fields.
 */
public class MainController {

    @FXML
    private DatePicker salesDatePicker;
    @FXML
    private TextField salesTimeField;

    /**
     * Its text is switched between the show and hide labels by toggleFilterVisibility, so it
     * always matches the category pane's visibility.
     */
    @FXML private Button toggleFilterButton;

    /**
     * Set to false, with selectedCategory set to null, whenever resetProductFilter returns to the
     * plain paged product list.
     */
    private boolean categoryMode = false;
    private String selectedCategory = null;

    @FXML
    private Label clockLabel;

    /**
     * Shared 300 ms debounce timer for the scanner field. Each text change restarts it, so only
     * the text present 300 ms after the last keystroke gets handled.
     */
    private PauseTransition pause = new PauseTransition(Duration.millis(300));
    private PosWebSocketClient client;
    /**
     * One-based product page. resetProductFilter puts it back to 1 before it requests products
     * again.
     */
    private int currentPage = 1;
    private ScrollPane categoryScrollPane;

    /**
     * While true, a cart cell's remove button, and the Delete key that fires it, shows an alert
     * and removes nothing.
     */
    private boolean cartLocked = false;


    /**
     * Stays 0 until resetProductFilter sets it to 50.
     */
    private int pageSize;

    @FXML
    private TableView<Product> productTableView;

    /**
     * Spinner quantities per product, kept outside the cells because table cells are reused for
     * other rows as the table scrolls. Lookups depend on Product's equals and hashCode, and a
     * missing entry counts as 1.
     */
    private Map<Product, Integer> quantityMap = new HashMap<>();
    /**
     * Wholesale checkbox state per product, for the same cell-reuse reason. A missing entry counts
     * as false, which means retail.
     */
    private Map<Product, Boolean> wholesaleMap = new HashMap<>();

    /**
     * Emptied on every customer search keystroke and refilled page by page from the server.
     */
    ObservableList<Customer> customerList = FXCollections.observableArrayList();
    /**
     * One-element final arrays, so lambdas and listeners that capture them can still change the
     * value. The page starts at 1 and each search resets it to 1.
     */
    private final int[] currentPageCust = {1};
    /**
     * Set to true when the next page is requested. While it is true, further scroll events send
     * nothing.
     */
    private final boolean[] loadingCust = {false}; // Prevent multiple simultaneous requests
    /**
     * Upper bound for infinite scrolling. At its default of 0, no further page is ever requested.
     */
    private int totalPagecust;


    /**
     * On a double-click, the invoice is generated first and the window holding the customer table
     * is closed afterwards. A double-click with no row selected does nothing.
     */
    private void handleInvoiceCustomerClick(TableView customerTableView, MouseEvent event) {
        if (event.getClickCount() == 2) {
            Customer selected = (Customer) customerTableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                generateInvoiceForCustomer(selected);

                // Close popup
                Stage popup = (Stage) customerTableView.getScene().getWindow();
                popup.close();
            }
        }
    }


    /**
     * Runs on every key event, so typing "ab" clears the list and sends two requests. An empty or
     * all-blank field goes back to page 1 of the default list, 50 customers per page.
     */
    private void searchCustomersForInvoice(TextField customerSearchField, KeyEvent event) {

        String keyword = customerSearchField.getText().trim();
        customerList.clear();
        currentPageCust[0] = 1;
        if (keyword.isEmpty()) {
            client.sendGetCustomersRequest(currentPageCust[0], 50);
        } else {
            // Send search to server
            client.sendSearchCustomer(keyword);
        }
    }



    /**
     * Dialog result converter. It returns a map only for the OK button and a parseable amount.
     * Cancel returns null. An amount like "abc" or an empty field makes parseDouble throw, which
     * shows an alert and also returns null.
     */
    private Map buildPaymentResult(ButtonType okButton, TextField amountField, ComboBox paymentCombo, ButtonType buttonType) {
        if (buttonType == okButton) {

            try {
                double paidAmount = Double.parseDouble(amountField.getText());
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                result.put("amountPaid", paidAmount);
                return result;
            } catch (NumberFormatException e) {
                showAlert("Invalid Amount", "Please enter a valid amount.");
                return null;
            }
        }
        return null;
    }


    /**
     * M-Pesa locks the amount to the exact total, formatted to two decimals. Any other mode
     * unlocks the field, and if the amount still equals the total, suggests 100 more. Example:
     * total 250 becomes "250.00" under M-Pesa, and switching to cash parses 250.0, which matches,
     * so the field shows "350.00". The change display is refreshed in both branches.
     */
    private static void onPaymentModeChanged(
            TextField amountField,
            double total,
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue obs,
            String oldVal,
            String newVal
    ) {
        if ("M-Pesa".equals(newVal)) {
            amountField.setText(String.format("%.2f", total));
            amountField.setEditable(false);
            updateChangeDisplay.accept(amountField.getText());
        } else {
            amountField.setEditable(true);
            // The comparison works because the field was written with two decimals, so a total
            // that is already at two decimals parses back exactly.
            if (Double.parseDouble(amountField.getText()) == total) {
                amountField.setText(String.format("%.2f", total + 100));
            }
            updateChangeDisplay.accept(amountField.getText());
        }
    }
    /**
     * Passes every edit of the amount text straight to the change display, so it updates as the
     * cashier types.
     */
    private static void onPaymentChangeFieldUpdated(
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue observable,
            String oldValue,
            String newValue
    ) {
        updateChangeDisplay.accept(newValue);
    }

    /**
     * Infinite scroll. When the observed scroll value reaches 0.9 or more, nothing is loading and
     * pages remain, the next page of 50 is requested. Example: on page 2 of 5, a value of 0.92
     * requests page 3 and sets the loading flag.
     */
    private void loadMoreCustomersOnScroll(javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
        if (!loadingCust[0] && newVal.doubleValue() >= 0.9 && currentPageCust[0] < totalPagecust) {
            loadingCust[0] = true;
            currentPageCust[0]++;
            client.sendGetCustomersRequest(currentPageCust[0], 50);
        }
    }


    /**
     * A double-click on a selected customer sends that customer's id and name. A single click, or
     * a double-click with no row selected, is ignored.
     */
    private void sendCustomerSalesOnDoubleClick(TableView customerTableView, MouseEvent event) {
        if (event.getClickCount() == 2) {
            Customer selected = (Customer) customerTableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                sendCustomerSales(selected.getId(), selected.getName());
            }
        }
    }

    /**
     * Same reset-and-query flow as the invoice search, run against the checkout customer field.
     */
    private void searchCustomersForCheckout(TextField customerNameField, KeyEvent event) {
        String keyword = customerNameField.getText().trim();
        customerList.clear();
        currentPageCust[0] = 1;

        if (keyword.isEmpty()) {
            client.sendGetCustomersRequest(currentPageCust[0], 50); // load default customers if no search
        } else {
            client.sendSearchCustomer(keyword);  // send search request if text entered
        }
    }


    /**
     * The event argument goes unused; this exists only to fit an action-handler shape.
     */
    private static void closeAfterCheckoutAlert(Alert alert, ActionEvent e) {
        alert.close();
    }

    /**
     * Works like buildPaymentResult and also records the customer field text, trimmed, so a blank
     * field is stored as an empty string.
     */
    private Map buildCheckoutResult(ButtonType okButton, TextField amountField, ComboBox paymentCombo, TextField customerField, ButtonType buttonType) {
        if (buttonType == okButton) {
            try {
                double paidAmount = Double.parseDouble(amountField.getText());
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                result.put("amountPaid", paidAmount);
                result.put("customerName", customerField.getText().trim());
                return result;
            } catch (NumberFormatException e) {
                showAlert("Invalid Amount", "Please enter a valid amount.");
                return null;
            }
        }
        return null;
    }

    /**
     * Same M-Pesa lock and cash suggestion as onPaymentModeChanged, applied to the checkout's
     * final total.
     */
    private static void onCheckoutPaymentModeChanged(
            TextField amountField,
            double finalTotal,
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue obs,
            String oldVal,
            String newVal
    ) {
        if ("M-Pesa".equals(newVal)) {
            amountField.setText(String.format("%.2f", finalTotal));
            amountField.setEditable(false);
            updateChangeDisplay.accept(amountField.getText());
        } else {
            amountField.setEditable(true);
            if (Double.parseDouble(amountField.getText()) == finalTotal) {
                amountField.setText(String.format("%.2f", finalTotal + 100)); // Suggest a default cash amount
            }
            updateChangeDisplay.accept(amountField.getText());
        }
    }

    private static void onCheckoutChangeFieldUpdated(
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue observable,
            String oldValue,
            String newValue
    ) {
        updateChangeDisplay.accept(newValue);
    }



    /**
     * Single clicks are ignored, so only a double-click on a card opens the product dialog.
     */
    private void openProductOnDoubleClick(Product p, MouseEvent event) {
        if (event.getClickCount() == 2) {  // Detect double-click
            openProductDialog(p);   // Open the product dialog
        }

    }

    /**
     * Quantity falls back to 1 for text that is not a number or for values below 1: "x" and "0"
     * both become 1. Stock is checked and lowered on the Product object before the item goes to
     * the cart. Example: stock 5 with quantity 3 leaves 2 and updates the label, while quantity 6
     * shows the out-of-stock alert and changes nothing.
     */
    private void addProductFromCard(TextField quantityField, CheckBox wholesaleCheckBox, Product p, Label stockLabel, ActionEvent e) {
        int qty = 1;
        try {
            qty = Integer.parseInt(quantityField.getText());
            if (qty < 1) qty = 1;
        } catch (NumberFormatException ex) {
            qty = 1;
        }
        // The price is chosen at click time from the card's checkbox, so toggling wholesale later
        // does not reprice items already in the cart.
        double priceToUse = wholesaleCheckBox.isSelected() ? p.getWholesalePrice().doubleValue() : p.getPrice();
        if (p.getStock() >= qty) {
            p.setStock(p.getStock() - qty);
            addToCart(p.getName(), priceToUse, qty);
            stockLabel.setText("Stock: " + p.getStock());
        } else {
            showAlert("Out of Stock", "Please re-stock this product!");
        }
    }

    /**
     * String concatenation prints the raw double, so a price of 150 shows as "KES 150.0", not with
     * two decimals.
     */
    private static void updateCardPrice(CheckBox wholesaleCheckBox, Product p, Label priceLabel, ActionEvent e) {
        double priceToShow = wholesaleCheckBox.isSelected() ? p.getWholesalePrice().doubleValue() : p.getPrice();
        priceLabel.setText("KES " + priceToShow);
    }

    private void onCategoryFilterAction(ActionEvent ev) {
        onCategoryFilterChanged();
    }


    /**
     * Leaves category mode and returns to the first page of 50 before asking for products again.
     */
    private void resetProductFilter(ActionEvent e) {
        categoryMode = false;
        selectedCategory = null;
        pageSize =50;
        currentPage = 1;
        requestProducts(currentPage);
    }

    /**
     * Formats the current local time with the given formatter each time the handler runs.
     */
    private void updateClockLabel(DateTimeFormatter formatter, ActionEvent e) {
        clockLabel.setText(LocalTime.now().format(formatter));
    }


    /**
     * Enter adds the selected product the same way the Add button does. With no selection, nothing
     * happens.
     */
    private void onTableEnterPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Get the selected row
            if (productTableView.getSelectionModel().getSelectedItem() != null) {
                Product product = productTableView.getSelectionModel().getSelectedItem();
                addProductFromTable(product);
            }
        }
    }

    /**
     * Row factory. Double-clicks on empty filler rows are skipped because those rows have no item.
     */
    private TableRow createProductRow(TableView p) {
        TableRow<Product> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && !row.isEmpty()) {
                // Double-click opens product dialog
                Product product = row.getItem();
                openProductDialog(product);
            }
        });
        return row;
    }


    /**
     * Each cell owns one Add button. The product is read from the row when the button is clicked,
     * not captured up front, because the cell may have moved to another row since it was created.
     */
    private TableCell createAddToCartCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final Button addButton = new Button("Add");

            {
                addButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                        "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                addButton.setOnAction(event -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        addProductFromTable(product);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = (Product) getTableRow().getItem();
                    // Both branches set the style, because a reused cell may still carry the grey
                    // disabled look from a product that had no stock.
                    if (product.getStock() <= 0) {
                        addButton.setDisable(true);
                        addButton.setStyle("-fx-background-color: #cccccc; -fx-text-fill: #666666; " +
                                "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                    } else {
                        addButton.setDisable(false);
                        addButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                                "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                    }
                    setGraphic(addButton);
                }
            }
        };
    }

    /**
     * The checkbox listener writes to wholesaleMap for whatever product the row holds at that
     * moment.
     */
    private TableCell createWholesaleCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    Product product = (Product) getTableRow().getItem();
                    if (product != null) {
                        wholesaleMap.put(product, newVal);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = (Product) getTableRow().getItem();
                    // setSelected here fires the listener above, which stores the same value back
                    // for this row's product, so the map and the checkbox stay in step.
                    checkBox.setSelected(wholesaleMap.getOrDefault(product, false));
                    setGraphic(checkBox);
                }
            }
        };
    }

    /**
     * The spinner accepts 1 to 100 and starts at 1, so a quantity above 100 cannot be entered
     * here. Its listener stores each change in quantityMap for the current row's product.
     */
    private TableCell createQuantityCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final Spinner<Integer> spinner = new Spinner<>(1, 100, 1);

            {
                spinner.setEditable(true);
                spinner.setMaxWidth(60);
                spinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                    Product product = (Product) getTableRow().getItem();
                    if (product != null) {
                        quantityMap.put(product, newVal);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = (Product) getTableRow().getItem();
                    int currentQty = quantityMap.getOrDefault(product, 1);
                    // Restores the quantity saved for this product, because the spinner may still
                    // show the value from a different row this cell displayed before.
                    spinner.getValueFactory().setValue(currentQty);
                    setGraphic(spinner);
                }
            }
        };
    }

    /**
     * Closes the queue alert. The event argument goes unused.
     */
    private static void closeQueueAlert(Alert alert, ActionEvent e) {
        alert.close();
    }

    /**
     * Enables or disables the date and time inputs together. Turning sales on with no date chosen
     * fills in today's date.
     */
    private void onSalesEnabledChanged(javafx.beans.value.ObservableValue obs, Boolean oldVal, Boolean newVal) {
        if (salesDatePicker != null) {
            salesDatePicker.setDisable(!newVal);
        }
        if (salesTimeField != null) {
            salesTimeField.setDisable(!newVal);
        }
        if (newVal && salesDatePicker.getValue() == null) {
            salesDatePicker.setValue(LocalDate.now());
        }
    }


    /**
     * Ctrl+Delete clears the whole cart. Consuming the event stops other handlers from acting on
     * the same key press.
     */
    private void onCartKeyPressed(KeyEvent event) {
        if (event.isControlDown() && event.getCode() == KeyCode.DELETE) {
            onClearCart();
            event.consume();
        }
    }

    /**
     * The ListView argument goes unused; every call returns a new CartItemCell.
     */
    private javafx.scene.control.ListCell createCartItemCell(ListView cartListView) {
        return new CartItemCell();
    }

    // ==================== UTILITY MODELS ====================
    private static class ParsedItem {
        /**
         * Plain holder with no behaviour. The fields are set once by the constructor and read
         * directly.
         */
        String name;
        double price;
        int qty;

        ParsedItem(String name, double price, int qty) {
            this.name = name;
            this.price = price;
            this.qty = qty;
        }
    }

    /**
     * The label, button and layout are built once per cell and reused for every item the cell
     * displays. Only the label text and the remove action change in updateItem.
     */
    private class CartItemCell extends ListCell<String> {
        private final HBox content;
        private final Label itemLabel;
        private final Button removeButton;
        private Font customFont;

        public CartItemCell() {
            customFont = getPreferredFont();

            itemLabel = new Label();
            itemLabel.setFont(customFont);
            itemLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(itemLabel, Priority.ALWAYS);

            // The hover handlers below swap only the background color, darker on enter and back to
            // the base red on exit. The rest of the style string must stay identical in all three
            // places or the button will change shape on hover.
            removeButton = new Button("✕");
            removeButton.setStyle(
                    "-fx-background-color: #e74c3c; " +
                            "-fx-text-fill: white; " +
                            "-fx-font-weight: bold; " +
                            "-fx-background-radius: 50%; " +
                            "-fx-min-width: 24px; " +
                            "-fx-min-height: 24px; " +
                            "-fx-padding: 0;"
            );
            removeButton.setCursor(Cursor.HAND);
            removeButton.setTooltip(new Tooltip("Remove item"));

            removeButton.setOnMouseEntered(event ->
                    removeButton.setStyle(
                            "-fx-background-color: #c0392b; " +
                                    "-fx-text-fill: white; " +
                                    "-fx-font-weight: bold; " +
                                    "-fx-background-radius: 50%; " +
                                    "-fx-min-width: 24px; " +
                                    "-fx-min-height: 24px; " +
                                    "-fx-padding: 0;"
                    )
            );

            removeButton.setOnMouseExited(event ->
                    removeButton.setStyle(
                            "-fx-background-color: #e74c3c; " +
                                    "-fx-text-fill: white; " +
                                    "-fx-font-weight: bold; " +
                                    "-fx-background-radius: 50%; " +
                                    "-fx-min-width: 24px; " +
                                    "-fx-min-height: 24px; " +
                                    "-fx-padding: 0;"
                    )
            );

            // The label is set to grow horizontally, which pushes the remove button to the right
            // edge, 10 px from the text.
            content = new HBox(10, itemLabel, removeButton);
            content.setAlignment(Pos.CENTER_LEFT);
            content.setPadding(new javafx.geometry.Insets(5));

            setGraphic(content);
            // The Delete key fires the remove button, so it goes through the same cartLocked check
            // as a click.
            setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.DELETE) {
                    removeButton.fire();
                }
            });
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells drop their graphic so that reused filler rows show no stray remove
            // button.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                itemLabel.setText(item);
                // The action is set again on every update, and getIndex is read at click time, so
                // it always removes the row this cell currently shows.
                removeButton.setOnAction(event -> {
                    if (!cartLocked) {
                        removeCartItem(getIndex());
                    } else {
                        showAlert("Checkout in progress", "Cannot remove items while checkout is processing.");
                    }
                });
                setGraphic(content);
            }
        }
    }

    // ==================== UTILITY MODELS ====================
    private static class SavedCart {
        /**
         * A random UUID string, whose first 8 characters toString prints as a short id.
         */
        String cartId;
        List<String> items;
        List<Double> prices;
        String customerName;
        String notes;
        long savedTime;

        /**
         * The item and price lists are copied, so later changes to the caller's lists do not alter
         * the saved cart. savedTime is in epoch milliseconds.
         */
        SavedCart(List<String> items, List<Double> prices, String customerName, String notes) {
            this.cartId = UUID.randomUUID().toString();
            this.items = new ArrayList<>(items);
            this.prices = new ArrayList<>(prices);
            this.customerName = customerName;
            this.notes = notes;
            this.savedTime = System.currentTimeMillis();
        }

        /**
         * Sums every price with no quantity factor. An empty list gives 0.
         */
        double getTotal() {
            double total = 0;
            for (Double price : prices) total += price;
            return total;
        }

        /**
         * Example output: SavedCart{id=1a2b3c4d, customer=Ann, items=3, total=450.00}.
         */
        @Override
        public String toString() {
            return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}",
                    cartId.substring(0, 8), customerName, items.size(), getTotal());
        }
    }
    /**
     * Visibility and managed are flipped together, so a hidden category pane also gives its layout
     * space back to the other controls.
     */
    private void toggleFilterVisibility(ActionEvent e) {
        boolean visible = !categoryScrollPane.isVisible();
        categoryScrollPane.setVisible(visible);
        categoryScrollPane.setManaged(visible);
        toggleFilterButton.setText(visible ? "Hide Filters ⏶" : "Show Filters ⏷");
    }

    /**
     * Each change replaces the timer's finish handler with one that captures the newest text. Only
     * the text from the last change inside the 300 ms window is trimmed and handled, so a fast
     * scanner burst produces a single lookup.
     */
    private void onScannerTextChanged(javafx.beans.value.ObservableValue obs, String oldText, String newText){

        pause.setOnFinished(event -> {
            String barcode = newText.trim();
             handleScannedBarcode(barcode);
        });
            pause.playFromStart();
    }

    // Re-applies the search bar width whenever the observed width changes
    private void onSearchBarWidthChanged(javafx.beans.value.ObservableValue observable, Number oldWidth, Number newWidth) {
        applySearchBarWidth();
    }

}
