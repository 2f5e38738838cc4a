/*
 * Runs a point-of-sale screen: scanned barcodes are matched against an in-memory product list,
 * then added to a cart whose lines are display strings such as "Tea - KES 120.00 x2". These
 * strings are the source of truth: totals, receipts and Sale records are all rebuilt by parsing
 * them back, so formatCartItem and parseCartItem must stay in step. onCheckout locks the cart,
 * collects payment in a dialog, and then either saves and prints offline, sends the sales over the
 * WebSocket client with a receipt callback, or starts a mobile-money request. Font preferences are
 * read once, cached, and can be pushed down a node tree recursively.
 */
package com.hotel.client.controller;
import com.hotel.client.model.Product;
import com.hotel.client.model.Sale;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.OfflineSalesStorage;
import com.hotel.client.util.PreferencesService;
import com.hotel.client.util.ReceiptPrinter;
import com.hotel.client.websocket.PosWebSocketClient;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * MainController handles all POS operations: adding to cart, checkout, and user
 * feedback. It also handles network events via PosWebSocketClient.
 */
public class MainController {

    @FXML
    private ListView<String> cartListView;
    /**
     * Holds the cart total as plain "%.2f" text, and calculateTotal reads it back as a number.
     */
    @FXML
    private Label totalLabel;

    @FXML
    private TextField scanBarcodeField;
    /**
     * Lazily filled by getPreferredFont; null means the preferences must be read again.
     */
    private Font cachedFont;

    /** Observable list of cart items for display */
    private final ObservableList<String> cartItems = FXCollections.observableArrayList();

    /** Parallel list storing the price multiplied by quantity for persistence */
    private final List<Double> cartPrices = new ArrayList<>();
    /**
     * Local catalogue searched by handleScannedBarcode, whose stock counts are decremented in
     * place on every scan.
     */
    private List<Product> productList = new ArrayList<>();

    /** WebSocket client for communication with the backend server */
    private PosWebSocketClient client;

    /** Prevents repeated checkouts while one is in progress */
    private boolean cartLocked = false;

    // ========== LIFECYCLE MANAGEMENT ==========
    private static volatile boolean servicesRunning = false;
    /**
     * Static, so it is shared by every controller instance, like servicesRunning; only its
     * shutdown is handled here.
     */
    private static ExecutorService cartThreadPool;

    @FXML
    private TextField paidAmountField;
    @FXML
    private Label changeLabel;

    private PreferencesService prefs = new PreferencesService();

    /**
     * Picks which refresh method handleScannedBarcode calls after a scan.
     */
    private boolean tableViewMode = false; // Main panel mode: true=TableView, false=TileView

    /**
     * Result of parseCartItem. A line with no quantity suffix parses with qty 1.
     */
    private static class ParsedItem {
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
     * Stops all background services and threads.
     */
    public void stopNetworkServices() {
        // Guard on the static flag, so a second call, or a call from another instance, returns at
        // once.
        if (!servicesRunning) {
            return;
        }

        System.out.println("\ud83d\uded1 Stopping network services...");
        // Cleared before the pool is shut down, so code that checks the flag sees the stop before
        // threads are interrupted.
        servicesRunning = false;

        if (cartThreadPool != null && !cartThreadPool.isShutdown()) {
            // shutdownNow interrupts running tasks. The wait below gives them up to one second to
            // finish.
            cartThreadPool.shutdownNow();
            try {
                if (!cartThreadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    cartThreadPool.shutdownNow(); // Force again if needed
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait is interrupted, so callers higher up
                // can still see it.
                cartThreadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("\u2705 Services stopped");
    }

    /**
     * Handles a scanned barcode input
     *
     * @param scannedBarcode The barcode string detected
     */
    private void handleScannedBarcode(String scannedBarcode) {
        // An empty scan does nothing and leaves the field as it is. A null argument would throw
        // here.
        if (scannedBarcode.isEmpty())
            return;

        // Uses the first product whose barcode equals the scan exactly; products with a null
        // barcode never match.
        Product matched = productList.stream()
                .filter(p -> scannedBarcode.equals(p.getBarcode()))
                .findFirst()
                .orElse(null);

        if (matched != null) {
            if (matched.getStock() > 0) {
                // Stock is reduced on the local Product before the cart is updated, and the
                // refreshed view then shows the new count.
                matched.setStock(matched.getStock() - 1);
                addToCart(matched.getName(), matched.getPrice(), 1);
                // Refresh the main panel display based on current mode
                if (tableViewMode) {
                    refreshTableView();
                } else {
                    refreshTileView();
                }
            } else {
                // Deferred with runLater so the blocking alert runs after the current event
                // handler.
                Platform.runLater(() -> showAlert("Out of stock", "The product is out of stock."));
            }
        } else {
            // If product not found, ask the backend server for it
            client.searchProductBybarcode(scannedBarcode);
        }

        // The field is cleared on every path, including a lookup that was passed on to the server.
        scanBarcodeField.clear();
    }

    /**
     * Walks the scene graph depth-first. A node that is both Labeled and a Parent, such as a
     * button, gets the font itself and then its children get it too.
     */
    public void applyFont(Node node, Font font) {
        if (node instanceof Labeled) {
            ((Labeled) node).setFont(font);
        } else if (node instanceof TextInputControl) {
            ((TextInputControl) node).setFont(font);
        }

        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                applyFont(child, font);
            }
        }
    }

    public Font getPreferredFont() {
        if (cachedFont == null) {
            String fontName = prefs.get("fontName", Font.getDefault().getName());
            // Integer.parseInt throws NumberFormatException if the stored "fontSize" value is not
            // a whole number; the default is 14.
            int fontSize = Integer.parseInt(prefs.get("fontSize", "14"));
            cachedFont = Font.font(fontName, fontSize);
        }
        return cachedFont;
    }

    // Call this if user changes font settings at runtime
    public void reloadFontPreferences() {
        // Only clears the cache. Nodes already styled keep their font until applyFont is called
        // again with getPreferredFont().
        cachedFont = null; // Force reload
    }

    /** Displays a reusable warning alert dialog */
    private void showAlert(String title, String content) {
        // showAndWait blocks until the user closes the dialog, so the callers' following steps
        // wait for it.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Adds a product to the cart or updates quantity if it already exists.
     *
     * @param productName Name of the product
     * @param price       Unit price
     * @param qty         Quantity to add
     */
    public void addToCart(String productName, double price, int qty) {
        // Adding is refused while onCheckout holds the lock, so the cart cannot change under a
        // payment dialog.
        if (cartLocked) {
            showAlert("Checkout in progress", "Cannot add items while checkout is processing.");
            return;
        }

        // Check if product already exists in cart
        for (int i = 0; i < cartItems.size(); i++) {
            String item = cartItems.get(i);
            // Lines are matched by name prefix only. If a product's price has changed, the merged
            // line is rewritten with the new price.
            if (item.startsWith(productName + " - KES ")) {
                // Parse quantity properly from existing item
                ParsedItem parsed = parseCartItem(item);
                if (parsed != null) {
                    int currentQty = parsed.qty;
                    int newQty = currentQty + qty;

                    // Update UI text
                    String updatedItem = formatCartItem(productName, price, newQty);
                    // Example: existing "Tea - KES 120.00 x2" plus qty 1 gives newQty 3, the line
                    // "Tea - KES 120.00 x3" and a stored line total of 360.0.
                    cartItems.set(i, updatedItem);

                    // Update the price in parallel list (overwrite existing value)
                    if (i < cartPrices.size()) {
                        cartPrices.set(i, price * newQty);
                    } else {
                        cartPrices.add(price * newQty);
                    }

                    updateTotal();
                    // Both lists are saved after every change, so the stored cart follows each
                    // add.
                    CartStorage.saveCart(cartItems, cartPrices);
                    cartListView.refresh();
                    return;
                }
            }
        }

        // Add new item
        String newItem = formatCartItem(productName, price, qty);
        // A new line is appended at the end, and its line total goes to the same index in
        // cartPrices.
        cartItems.add(newItem);
        cartPrices.add(price * qty);

        updateTotal();
        CartStorage.saveCart(cartItems, cartPrices);
        cartListView.refresh();
    }

    /**
     * Formats cart display string: "Name - KES price xQty"
     */
    private String formatCartItem(String name, double price, int qty) {
        // Example: ("Tea", 120.0, 2) gives "Tea - KES 120.00 x2"; the price is always written with
        // two decimals.
        return String.format("%s - KES %.2f x%d", name, price, qty);
    }

    /**
     * Parses a cart item string into name, price, and quantity components.
     * Expected Format: "Name - KES Price xQty" OR "Name - KES Price"
     */
    private ParsedItem parseCartItem(String item) {
        // Splitting on the literal " - KES " gives the name on the left. Fewer than two parts
        // means the line is not a cart line and null is returned.
        String[] parts = item.split(" - KES ");
        if (parts.length < 2)
            return null;

        String name = parts[0];
        String right = parts[1];

        double price;
        int qty = 1;

        // Only the right-hand side is checked for "x", so a name containing "x" does not affect
        // this branch.
        if (right.contains("x")) {
            // Quantity exists in string, parse it
            String[] priceQty = right.split("x");
            // "120.00 x2" splits into "120.00 " and "2"; trimming gives price 120.0 and qty 2.
            // Non-numeric text throws NumberFormatException to the caller.
            price = Double.parseDouble(priceQty[0].trim());
            qty = Integer.parseInt(priceQty[1].trim());
        } else {
            // No 'x', assume quantity 1
            price = Double.parseDouble(right.trim());
        }

        return new ParsedItem(name, price, qty);
    }

    /**
     * Recalculates and displays the current total value of the cart by parsing
     * each cart item string.
     */
    private void updateTotal() {
        // The total is rebuilt from the display strings, not from cartPrices, so it always matches
        // what the list shows.
        double total = 0;
        for (String item : cartItems) {
            ParsedItem parsed = parseCartItem(item);
            if (parsed != null) {
                total += parsed.price * parsed.qty;
            }
        }
        // Written without a currency prefix; calculateTotal strips any non-numeric characters
        // anyway.
        totalLabel.setText(String.format("%.2f", total));
        totalLabel.setStyle("-fx-font-size: 22px; -fx-text-fill: green; -fx-font-weight: bold;");
    }

    /**
     * Converts cart items into Sale objects for persistence and receipt
     * generation.
     * Handles cases where quantity might be missing.
     */
    private List<Sale> parseCartToSales(List<String> cartItems, String cashierName) {
        // Lines with the same product name become one Sale: quantities are added, and the price of
        // the first line is kept.
        List<Sale> sales = new ArrayList<>();

        for (String item : cartItems) {
            ParsedItem parsed = parseCartItem(item);
            if (parsed == null)
                continue;

            // Linear search per line, so the merge costs quadratic time in the number of distinct
            // cart lines.
            Sale existing = sales.stream()
                    .filter(s -> s.getProductName().equals(parsed.name))
                    .findFirst()
                    .orElse(null);

            if (existing != null) {
                existing.setQuantity(existing.getQuantity() + parsed.qty);
            } else {
                Sale sale = new Sale(parsed.name, parsed.price, parsed.qty, cashierName);
                // Every Sale starts as "CASH"; onCheckout later replaces this with the chosen
                // payment type.
                sale.setPaymentMethod("CASH"); // Default
                sales.add(sale);
            }
        }

        return sales;
    }

    /**
     * Calculates the current total amount from the UI label
     * Handles various formats: "KES 100.00", "100.00", "Total: 100.00"
     */
    private double calculateTotal() {
        // Keeps only digits and dots: "KES 100.00" and "Total: 100.00" both become "100.00". An
        // empty label or one with extra dots fails to parse and falls to the recompute below.
        try {
            // Get text from label and remove all non-numeric characters except decimal
            // point
            String totalText = totalLabel.getText().replaceAll("[^\\d.]", "").trim();
            return Double.parseDouble(totalText);
        } catch (NumberFormatException e) {
            // Fallback - recalculate from cart items if label parsing fails
            double total = 0.0;
            // Same sum as updateTotal, used when the label text cannot be read as a number.
            for (String item : cartItems) {
                ParsedItem parsed = parseCartItem(item);
                if (parsed != null) {
                    total += parsed.price * parsed.qty;
                }
            }
            return total;
        }
    }

    /**
     * Handles checkout process - shows custom payment dialog and sends sales
     */
    @FXML
    public void onCheckout() {
        // Missing login becomes "Unknown". After the empty-cart check, the cart is locked, and
        // every early return below must clear cartLocked again.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername)
                .orElse("Unknown");

        // Validate cart
        if (cartItems.isEmpty()) {
            // Returns before the lock is taken, so an empty cart never needs unlocking.
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        // Use the safe total calculation
        double total = calculateTotal();

        // Get custom date if set
        LocalDateTime customDate = getCustomSalesDate();

        // Pre-fill amount paid field if user has typed it in the main window
        double amountPaid = 0.0;
        // A value typed in the main window pre-fills the dialog. Bad input is ignored and leaves
        // 0.0, which falls back to the exact total.
        double change = 0.0;
        try {
            if (!paidAmountField.getText().isEmpty()) {
                amountPaid = Double.parseDouble(paidAmountField.getText());
                change = amountPaid - total;
            }
        } catch (NumberFormatException ignored) {
        }

        // Lock cart to prevent duplicate checkouts
        cartLocked = true;

        // Parse cart into Sale objects - need this for display
        List<Sale> sales = parseCartToSales(cartItems, cashierName);

        // Calculate final total from sales
        double finalTotal = sales.stream()
                .mapToDouble(s -> s.getPrice() * s.getQuantity())
                .sum();

        // -----------------------
        // Payment Dialog
        // -----------------------
        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        // From here on, finalTotal is the sum of price times quantity over the merged Sale list,
        // and it drives the change and sufficiency checks.
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment and customer details:");

        // Customer name field
        Label customerLabel = new Label("Customer Name (Optional):");
        TextField customerField = new TextField();
        customerField.setPromptText("Enter customer name");

        // Payment amount fields
        Label amountLabel = new Label("Amount Paid:");
        TextField amountField = new TextField();
        amountField.setPromptText("Enter amount received");

        if (amountPaid > 0) {
            amountField.setText(String.format("%.2f", amountPaid));
        } else {
            // With no usable pre-typed amount, the field starts at the exact total, so the first
            // change shown is 0.00.
            amountField.setText(String.format("%.2f", finalTotal)); // Start with exact amount
        }

        // Change display (read-only)
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Example: with finalTotal 350.0, "500" shows "Change: KES 150.00" in green, "300" shows
        // "Insufficient: -KES 50.00" in red, and an empty field counts as 0.
        Consumer<String> updateChangeDisplay = textValue -> {
            try {
                double paid = textValue.isEmpty() ? 0 : Double.parseDouble(textValue);
                double calculatedChange = paid - finalTotal;
                if (calculatedChange >= 0) {
                    changeDisplay.setText(String.format("Change: KES %.2f", calculatedChange));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");
                } else {
                    changeDisplay.setText(String.format("Insufficient: -KES %.2f", Math.abs(calculatedChange)));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
                }
            } catch (NumberFormatException e) {
                changeDisplay.setText("Invalid amount");
                changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
            }
        };

        // Run once so the label matches the pre-filled amount before any typing.
        updateChangeDisplay.accept(amountField.getText());

        // Update change calculation when amount changes
        amountField.textProperty().addListener((observable, oldValue,
                newValue) -> _lambda$onCheckout$50(updateChangeDisplay, observable, oldValue, newValue));

        // Payment mode selection
        ComboBox<String> paymentCombo = new ComboBox<>();
        // The mode chosen here ("Cash" or "M-Pesa") decides how the sale is sent. It is separate
        // from the payment-type radio buttons below, which only label the Sale records.
        paymentCombo.getItems().addAll("Cash", "M-Pesa");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // React to payment mode changes
        paymentCombo.valueProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$onCheckout$51(amountField, finalTotal,
                        updateChangeDisplay, observable, oldValue, newValue));

        // Payment type radio buttons
        Label radioLabel = new Label("Payment Type:");
        // Radio texts are stored as-is as the Sale payment method, so "CASH", "MPESA" and "BANK"
        // are the values that reach the sales.
        ToggleGroup paymentGroup = new ToggleGroup();
        RadioButton cashRadio = new RadioButton("CASH");
        cashRadio.setToggleGroup(paymentGroup);
        cashRadio.setSelected(true);
        RadioButton mpesaRadio = new RadioButton("MPESA");
        mpesaRadio.setToggleGroup(paymentGroup);
        RadioButton bankRadio = new RadioButton("BANK");
        bankRadio.setToggleGroup(paymentGroup);

        HBox radioBox = new HBox(10, cashRadio, mpesaRadio, bankRadio);
        radioBox.setPadding(new Insets(5, 0, 0, 0));

        // Create dialog layout
        VBox dialogContent = new VBox(10);
        // Order of children is the on-screen order, top to bottom.
        dialogContent.getChildren().addAll(
                customerLabel, customerField,
                new Separator(),
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay,
                radioLabel, radioBox);
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);
        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // Delegates to _lambda$onCheckout$52, whose map must supply "paymentMode", "amountPaid"
        // and "customerName" for the reads below.
        paymentDialog.setResultConverter(buttonType -> {
            return _lambda$onCheckout$52(okButton, amountField, paymentCombo, customerField, buttonType);
        });

        // Blocks until the dialog closes. An empty Optional is treated as cancel.
        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();

        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return; // User cancelled
        }

        Map<String, Object> paymentData = paymentChoice.get();
        String paymentMode = (String) paymentData.get("paymentMode");
        // The cast unboxes a Double, so a missing or null "amountPaid" entry would throw
        // NullPointerException here.
        double amountReceived = (Double) paymentData.get("amountPaid");
        String customerName = (String) paymentData.get("customerName");
        // May be negative for the non-Cash mode, since only Cash is checked for underpayment.
        double finalChange = amountReceived - finalTotal;

        // Check if amount is sufficient (For Cash mode only)
        if ("Cash".equals(paymentMode) && amountReceived < finalTotal) {
            // Cash needs at least the total. Overpayment is allowed and becomes change.
            showAlert("Insufficient Payment",
                    String.format("Amount paid (KES %.2f) is less than total (KES %.2f).",
                            amountReceived, finalTotal));
            cartLocked = false;
            return;
        }

        // Use the selected radio button for payment method in sales
        RadioButton selectedRadio = (RadioButton) paymentGroup.getSelectedToggle();
        // Falls back to "CASH" if no radio is selected.
        String paymentMethod = "CASH";
        if (selectedRadio != null) {
            paymentMethod = selectedRadio.getText();
        }

        // Set payment method on each sale object
        for (Sale sale : sales) {
            // Every Sale gets the same method and customer, overriding the "CASH" default from
            // parseCartToSales.
            sale.setPaymentMethod(paymentMethod);
            sale.setCustomerName(customerName);
        }

        // -----------------------
        // Send sales according to payment mode
        // -----------------------
        Consumer<String> onSalesSavedCallback = receiptNumber -> Platform.runLater(() -> {
            // Generate receipt with payment details
            String receipt = ReceiptPrinter.generateReceipt(sales, total, receiptNumber, amountReceived, finalChange,
                    customDate);

            // Add customer name to receipt if provided
            if (customerName != null && !customerName.isEmpty()) {
                // The online receipt is built with total, the value read by calculateTotal, plus
                // the receipt number sent back by the server and customDate.
                receipt = addCustomerNameToReceipt(receipt, customerName);
            }

            ReceiptPrinter.printReceipt(receipt);

            // Update change label
            changeLabel.setText(String.format("%.2f", finalChange));

            // The date line appears in the confirmation only when a custom sales date is set.
            String dateInfo = (customDate != null)
                    ? "\nSale Date: " + customDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    : "";
            // customerName.isEmpty() is called directly here, so this message relies on the dialog
            // giving a non-null name.
            showAlert("Checkout Complete",
                    String.format(
                            "Receipt %s saved and printed.\nCustomer: %s\nAmount Paid: KES %.2f\nChange: KES %.2f%s",
                            receiptNumber, customerName.isEmpty() ? "N/A" : customerName,
                            amountReceived, finalChange, dateInfo));

            // Clear cart and reset
            clearAfterCheckout(total);
        });

        // The connection state is checked only after the dialog, so a link lost while the dialog
        // was open still goes offline.
        if (!client.isOpen()) {
            // Offline mode: save sales locally and print receipt
            System.out.println("\u26a0\ufe0f Connection lost. Saving sales offline...");
            // Sales are written locally before printing, so a failure in printing does not lose
            // them.
            OfflineSalesStorage.saveOfflineSales(sales);

            // The offline receipt has a null receipt number and no custom date, and uses
            // finalTotal.
            String receipt = ReceiptPrinter.generateReceipt(sales, finalTotal, null, amountReceived, finalChange);

            // Add customer name to offline receipt
            if (customerName != null && !customerName.isEmpty()) {
                receipt = addCustomerNameToReceipt(receipt, customerName);
            }

            ReceiptPrinter.printReceipt(receipt);

            // Update change label
            changeLabel.setText(String.format("%.2f", finalChange));

            // The blocking alert comes before clearAfterCheckout, so the cart stays visible until
            // it is dismissed.
            showAlert("Offline Mode", String.format(
                    "Sales saved locally.\nCustomer: %s\nAmount Paid: KES %.2f\nChange: KES %.2f",
                    customerName.isEmpty() ? "N/A" : customerName,
                    amountReceived,
                    finalChange));

            clearAfterCheckout(finalTotal);
            return;
        }

        // Send according to payment mode
        if ("Cash".equals(paymentMode)) {
            // CASH payment (immediate)
            client.setOnSalesSaved(onSalesSavedCallback);

            // The receipt, the confirmation and the clearing of the cart all happen in
            // onSalesSavedCallback when the server reports a receipt number. cartLocked is not
            // reset in this branch.
            client.sendSales(sales, null, customDate);
        } else {
            // M-Pesa payment (requires phone number)
            if (amountReceived != finalTotal) {
                // Non-Cash payments must be exactly the total; an exact double comparison is used.
                showAlert("M-Pesa Amount Mismatch", "For M-Pesa payments, amount must equal total. Please enter "
                        + finalTotal);
                cartLocked = false;
                return;
            }

            // The phone number is passed on as typed, with no format check.
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("M-Pesa Payment");
            dialog.setHeaderText("Enter customer's phone number");
            dialog.setContentText("Phone:");

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(phone -> {
                try {
                    // The callback and pending sales are set before the request is sent, so a
                    // reply that arrives quickly already finds them.
                    client.setOnSalesSaved(onSalesSavedCallback);
                    client.setPendingSales(sales);
                    // This only starts the payment. The cart is unlocked just below, before any
                    // result comes back, so items can be added while the payment is pending.
                    client.sendMpesaRequest(phone, finalTotal);

                    // Reset cart lock
                    cartLocked = false;

                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Payment Initiated");
                    alert.setHeaderText(null);
                    alert.setContentText("M-Pesa payment request sent to " + phone +
                            " for KES "
                            + String.format("%.2f", finalTotal) +
                            "\nCustomer: " + (customerName.isEmpty() ? "Not provided" : customerName));
                    alert.showAndWait();

                } catch (Exception e) {
                    // Any failure while sending unlocks the cart and shows an error, so the
                    // cashier can retry.
                    System.err.println("Error sending M-Pesa request: " + e.getMessage());
                    e.printStackTrace();

                    cartLocked = false;
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle("Payment Error");
                    errorAlert.setHeaderText(null);
                    errorAlert.setContentText("Failed to send M-Pesa payment request. Please try again.");
                    errorAlert.showAndWait();
                }
            });

            // If user cancels the phone dialog, unlock the cart
            if (!result.isPresent()) {
                // ifPresent skips a cancelled phone dialog, so the unlock for that case has to be
                // done here.
                cartLocked = false;
            }
        }
    }

    /**
     * Adds customer name to receipt after the receipt number line
     */
    private String addCustomerNameToReceipt(String receipt, String customerName) {
        // A blank or whitespace-only name leaves the receipt unchanged.
        if (customerName == null || customerName.trim().isEmpty()) {
            return receipt;
        }

        // Every line is written back with "\n", so the result always ends in a newline even if the
        // input did not.
        String[] lines = receipt.split("\n");
        StringBuilder modifiedReceipt = new StringBuilder();

        boolean inserted = false;
        for (String line : lines) {
            modifiedReceipt.append(line).append("\n");

            // Insert customer name after the first "Receipt No:" line
            if (!inserted && line.trim().startsWith("Receipt No:")) {
                // Example: "Receipt No: 42\nTea..." becomes "Receipt No: 42\nCustomer:
                // Ann\nTea...\n". Only the first such line gets a customer line.
                modifiedReceipt.append("Customer: ").append(customerName).append("\n");
                inserted = true;
            }
        }

        // If we didn't find "Receipt No:", just append customer name at the end
        if (!inserted) {
            // Offline receipts, which have a null receipt number, may lack this line, so the name
            // is added at the end instead.
            modifiedReceipt.append("Customer: ").append(customerName).append("\n");
        }

        return modifiedReceipt.toString();
    }

}
