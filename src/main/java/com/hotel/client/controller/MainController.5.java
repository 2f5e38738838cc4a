/*
 * Runs a point-of-sale checkout screen. Cart lines held in cartItems, with index-aligned prices in
 * cartPrices, are turned into Sale records, paid through a payment dialog and sent to a server
 * through the PosWebSocketClient. Both checkout entry points lock the cart, register customer-list
 * callbacks on the client, request the first page of customers and open a modal picker.
 * sendCustomerSales collects the payment mode and amount and checks them. For cash it sends the
 * sales; for M-Pesa it sends a payment request. In both cases one callback prints the receipt and
 * calls clearAfterCheckout once the server returns a receipt number.
 */
package com.hotel.client.controller;
import com.hotel.client.model.Customer;
import com.hotel.client.model.Sale;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.ReceiptPrinter;
import com.hotel.client.websocket.PosWebSocketClient;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * JavaFX controller whose FXML fields pageLabel, paidAmountField and changeLabel must be injected
 * before any handler runs, since the checkout paths write to all three.
 */
public class MainController {

    // ---------------- Fields ----------------


    private volatile String currentClientId = null;



    /**
     * Static, so parked carts are shared by every instance of this controller; a concurrent queue
     * lets other threads add entries while the FX thread iterates it in clearAfterCheckout.
     */
    private static final ConcurrentLinkedQueue<SavedCart> savedCartsQueue =
            new ConcurrentLinkedQueue<>();

    /**
     * Display strings for the cart; sendCustomerSales parses these strings, not cartPrices, into
     * Sale objects.
     */
    private final ObservableList<String> cartItems = FXCollections.observableArrayList();
    /**
     * One price per cart line, kept index-aligned with cartItems; both lists are cleared together
     * and copied together into a SavedCart.
     */
    private final List<Double> cartPrices = new ArrayList<>();

    /**
     * A 300 ms timer; the 5-second timer in clearAfterCheckout is a local of the same name that
     * shadows this field.
     */
    private PauseTransition pause = new PauseTransition(Duration.millis(300));
    private PosWebSocketClient client;
    // ---------------- FXML ----------------


    @FXML
    private Label pageLabel;



    /**
     * Set true when a customer picker opens. Reset to false on each early exit of
     * sendCustomerSales and after a completed sale. It stays true while a cash or M-Pesa request
     * waits for the server's reply.
     */
    private boolean cartLocked = false;


    @FXML
    private TextField paidAmountField;

    @FXML
    private Label changeLabel;
    /**
     * Backs the picker table, so any change here shows in the open table at once.
     */
    ObservableList<Customer> customerList = FXCollections.observableArrayList();
    /**
     * Single-element array so lambdas can read and change the current page; starts at page 1 and
     * is sent with each page request.
     */
    private final int[] currentPageCust = {1};
    /**
     * Reset to false each time a customer page response is handled.
     */
    private final boolean[] loadingCust = {false};

    /**
     * Snapshot of a parked cart; the constructor copies both lists so later cart edits leave the
     * snapshot unchanged, and stamps a random UUID and the save time in milliseconds.
     */
    private static class SavedCart {
        String cartId;
        List<String> items;
        List<Double> prices;
        String customerName;
        String notes;
        long savedTime;

        SavedCart(List<String> items, List<Double> prices, String customerName, String notes) {
            this.cartId = UUID.randomUUID().toString();
            this.items = new ArrayList<>(items);
            this.prices = new ArrayList<>(prices);
            this.customerName = customerName;
            this.notes = notes;
            this.savedTime = System.currentTimeMillis();
        }

        /**
         * Recomputed on each call, e.g. prices 120.0 and 35.5 give 155.5; an empty list gives 0.0,
         * and a null element would throw when unboxed.
         */
        double getTotal() {
            double total = 0.0;
            for (Double price : prices) {
                total += price;
            }
            return total;
        }

        @Override
        public String toString() {
            // A UUID string is always 36 characters, so taking the first 8 cannot go out of range.
            return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}",
                    cartId.substring(0, 8), customerName, items.size(), getTotal());
        }
    }
    /**
     * Resets the cart after a sale in a fixed order: unlock, empty both lists, recompute the
     * total, clear stored cart data, reset the change and paid fields, and drop the client id.
     * Then it reminds the cashier about any parked carts.
     */
    private void clearAfterCheckout(double total) {
        cartLocked = false;
        cartItems.clear();
        cartPrices.clear();
        updateTotal();
        CartStorage.clearCart();

        changeLabel.setText("0.00");
        paidAmountField.clear();

        currentClientId = null;
        updateQueueButton();
        // The reminder appears only when parked carts exist, and it is queued with runLater so it
        // opens after the current UI work finishes.
        if (!savedCartsQueue.isEmpty()) {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("📋 Queued Carts Waiting");
                alert.setHeaderText("You have " + savedCartsQueue.size() + " queued cart(s)");

                StringBuilder preview = new StringBuilder();
                int count = 0;
                for (SavedCart cart : savedCartsQueue) {
                    // count++ >= 3 lets entries 0, 1 and 2 through and breaks on the fourth; with
                    // 5 parked carts, three lines are shown followed by "... and 2 more".
                    if (count++ >= 3) break;
                    // The icon depends on whether the name contains "("; a SavedCart with a null
                    // customerName would throw here.
                    String icon = cart.customerName.contains("(") ? "📡" : "💾";
                    preview.append(icon).append(" ").append(cart.customerName)
                            .append(" - KES ").append(String.format("%.2f", cart.getTotal()))
                            .append("\n");
                }

                if (savedCartsQueue.size() > 3) {
                    preview.append("... and ").append(savedCartsQueue.size() - 3).append(" more");
                }

                alert.setContentText("Click the 'Queue' button to view and restore.\n\n" + preview.toString());
                // show() rather than showAndWait(), so the reminder does not block the cleared
                // screen.
                alert.show();

                // Handle the alert after 5 seconds
                PauseTransition pause = new PauseTransition(Duration.seconds(5));
                pause.setOnFinished(event -> _lambda$clearAfterCheckout$56(alert, event));
                pause.play();
            });
        }
    }
    private void updatecustPageLabel(int currentPage, int totalPages) {
        // For example, page 2 of 7 reads "Page 2 of 7".
        pageLabel.setText("Page " + currentPage + " of " + totalPages);
    }

    /**
     * Set from each page response's metadata; only written inside the customer-list callbacks.
     */
    private int totalPagecust;


    @FXML
    private void onCustomerCheckout() {
        // An empty cart returns before the lock is taken, so cartLocked stays unchanged.
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        cartLocked = true;

        // Setup search field
        TextField searchField = new TextField();
        searchField.setPromptText("Search customers...");
        searchField.setOnKeyReleased(event -> _lambda$onCustomerCheckout$58(searchField, event));

        // Search results replace the list; an empty result leaves the list cleared.
        client.setOnCustomerSearchResult(customers -> Platform.runLater(() -> {
            customerList.clear();
            if (!customers.isEmpty()) customerList.addAll(customers);
        }));

        // Page responses append rather than replace, so pages pile up as more are loaded.
        client.setOnCustomersListReceived((customers, metadata) -> Platform.runLater(() -> {
            if (!customers.isEmpty()) customerList.addAll(customers);
            // Ceiling of total over page size: 120 customers at size 50 gives 2.4, rounded up to 3
            // pages.
            totalPagecust = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
            updatecustPageLabel(currentPageCust[0], totalPagecust);
            loadingCust[0] = false;
        }));

        // Sent only after both callbacks are registered, so the reply already has a handler; asks
        // for 50 customers per page.
        client.sendGetCustomersRequest(currentPageCust[0], 50);

        // Create TableView
        TableView<Customer> table = new TableView<>(customerList);

        TableColumn<Customer, Long> idCol = new TableColumn<>("ID");
        // PropertyValueFactory reads each value through a getter found by name, so these strings
        // must match Customer's property names.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Customer, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Customer, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));

        TableColumn<Customer, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));

        List<TableColumn<Customer, ?>> columns = List.of(idCol, nameCol, phoneCol, emailCol);
        table.getColumns().addAll(columns);

        // Handle customer select
        table.setOnMouseClicked(event -> _lambda$onCustomerCheckout$63(table, event));

        // Listen to the table's vertical scroll bar
        Platform.runLater(() -> {
            // Deferred because lookup finds the vertical scroll bar only after the table's skin is
            // built; if it is still absent, no scroll listener is attached.
            ScrollBar scrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.valueProperty().addListener((obs, oldVal, newVal) ->
                        _lambda$onCustomerCheckout$64(obs, oldVal, newVal));
            }
        });

        // Add spacing between search field and table
        VBox container = new VBox(10, searchField, table);
        showCustomerTablePopup(container);
    }

    // Popup showing the given content
    private void showCustomerTablePopup(Node content) {
        // Application-modal but opened with show(), so onCustomerCheckout returns at once while
        // the popup stays open.
        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setTitle("Select Customer");

        VBox root = new VBox(10, content);
        root.setPadding(new Insets(10));

        Scene scene = new Scene(root, 500, 400);
        popupStage.setScene(scene);
        popupStage.show();
    }

    private void sendCustomerSales(long customerId, String customerName) {
        // A null logged-in username is recorded as "Unknown" on the sales.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername).orElse("Unknown");

        // When no line can be parsed, the flow stops and the lock is released.
        List<Sale> sales = parseCartToSales(cartItems, cashierName);
        if (sales.isEmpty()) {
            showAlert("Error", "Could not process any items in the cart.");
            cartLocked = false;
            return;
        }

        // Total is price times quantity over all sales, e.g. 2 × 150.0 + 1 × 80.0 = 380.0.
        double total = sales.stream().mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();
        LocalDateTime customDate = getCustomSalesDate();

        double amountPaid = 0;
        // Text that is not a number leaves amountPaid at 0, so the dialog then pre-fills the total
        // instead.
        try {
            if (!paidAmountField.getText().isEmpty()) {
                amountPaid = Double.parseDouble(paidAmountField.getText());
            }
        } catch (NumberFormatException ex) {
            // Will be handled by payment dialog
        }

        // Create payment dialog
        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment details for " + customerName + ":");

        // Customer name field
        Label customerLabel = new Label("Customer Name:");
        TextField customerField = new TextField(customerName);
        customerField.setPromptText("Enter customer name");
        customerField.setEditable(true);

        // Amount paid field
        Label amountLabel = new Label("Amount Paid:");
        TextField amountField = new TextField();
        amountField.setPromptText("Enter amount received");
        // Pre-fills a positive amount already typed on the main screen; otherwise it pre-fills the
        // exact total.
        if (amountPaid > 0) {
            amountField.setText(String.format("%.2f", amountPaid));
        } else {
            // Pre-fill with total amount as default
            amountField.setText(String.format("%.2f", total));
        }

        // Change display
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Update change when amount changes
        Consumer<String> updateChangeDisplay = (textValue) -> {
            try {
                double paid = textValue.isEmpty() ? 0 : Double.parseDouble(textValue);
                double calculatedChange = paid - total;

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

        // Run once up front so the label matches the pre-filled amount before any edit.
        updateChangeDisplay.accept(amountField.getText());
        amountField.textProperty().addListener((obs, oldVal, newVal) ->
                _lambda$sendCustomerSales$68(updateChangeDisplay, obs, oldVal, newVal));

        // Payment mode
        ComboBox<String> paymentCombo = new ComboBox<>();
        paymentCombo.getItems().addAll("Cash", "M-Pesa");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // React to payment mode changes
        paymentCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                _lambda$sendCustomerSales$69(amountField, total, updateChangeDisplay, obs, oldVal, newVal));

        // Add payment method radio buttons
        Label radioLabel = new Label("Payment Type:");
        // The radio buttons are separate from the Mode combo; only the selected radio's text
        // becomes the sales' payment method.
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

        // Arrange vertically
        VBox dialogContent = new VBox(10);
        dialogContent.getChildren().addAll(
                customerLabel, customerField,
                new Separator(),
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay,
                radioLabel, radioBox
        );
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // The converted map must hold the keys "paymentMode" and "amountPaid", which are read
        // right after the dialog closes.
        paymentDialog.setResultConverter(button ->
                _lambda$sendCustomerSales$70(okButton, amountField, paymentCombo, button));

        // Blocks until the dialog closes; Cancel or closing the window gives an empty result,
        // which releases the lock.
        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();
        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return;
        }

        String paymentMode = (String) paymentChoice.get().get("paymentMode");
        double amountReceived = (double) paymentChoice.get().get("amountPaid");
        double finalChange = amountReceived - total;

        // Validation
        if ("Cash".equals(paymentMode) && amountReceived < total) {
            showAlert("Insufficient Payment", String.format(
                    "Amount paid (KES %.2f) is less than total (KES %.2f).",
                    amountReceived, total));
            cartLocked = false;
            return;
        }

        // Get selected payment radio
        RadioButton selectedRadio = (RadioButton) paymentGroup.getSelectedToggle();
        // Falls back to "CASH" when no radio is selected.
        String paymentMethod = "CASH";
        if (selectedRadio != null) {
            paymentMethod = selectedRadio.getText();
        }

        // Set customer name and payment method in sales
        for (Sale sale : sales) {
            sale.setPaymentMethod(paymentMethod);
            sale.setCustomerName(customerName);
        }

        // Shared by both payment modes and run on the FX thread. It builds the receipt with the
        // server's receipt number, appends the customer id, prints it, shows the change and then
        // clears the cart.
        Consumer<String> onSalesSavedCallback = serverReceiptNumber -> Platform.runLater(() -> {
            String receipt = ReceiptPrinter.generateReceipt(
                    sales,
                    total,
                    serverReceiptNumber,
                    amountReceived,
                    finalChange,
                    customDate
            );

            receipt = addCustomerNameToReceipt(receipt, "Customer ID: " + customerId);
            ReceiptPrinter.printReceipt(receipt);

            changeLabel.setText(String.format("%.2f", finalChange));

            String successMsg = String.format(
                    "Receipt %s saved and printed for customer %d.\nAmount Paid: KES %.2f\nChange: KES %.2f",
                    serverReceiptNumber, customerId, amountReceived, finalChange
            );

            showAlert("Checkout Complete", successMsg);
            clearAfterCheckout(total);
        });

        // The callback is registered before sending, so even an immediate reply finds it.
        if ("Cash".equals(paymentMode)) {
            client.setOnSalesSaved(onSalesSavedCallback);
            client.sendSales(sales, customerId, customDate);
        } else if ("M-Pesa".equals(paymentMode)) {
            // The received amount must equal the total exactly, e.g. 380.00 for a total of 380.0.
            if (amountReceived != total) {
                showAlert("M-Pesa Amount Mismatch",
                        "For M-Pesa payments, amount must equal total. Please enter " + total);
                cartLocked = false;
                return;
            }

            // Cancelling the phone prompt releases the lock without sending anything.
            TextInputDialog phoneDialog = new TextInputDialog();
            phoneDialog.setTitle("M-Pesa Payment");
            phoneDialog.setHeaderText("Enter customer's phone number");
            phoneDialog.setContentText("Phone:");

            Optional<String> phoneResult = phoneDialog.showAndWait();
            if (phoneResult.isPresent()) {
                try {
                    // Registers the receipt callback and hands the sales to the client as pending
                    // before sending the payment request for the total.
                    client.setOnSalesSaved(onSalesSavedCallback);
                    client.setPendingSales(sales);
                    client.sendMpesaRequest(phoneResult.get(), total);

                    // Confirms only that the request went out; the cart stays locked until the
                    // saved-sales callback clears it.
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Payment Initiated");
                    alert.setHeaderText(null);
                    alert.setContentText("M-Pesa payment request sent for KES " +
                            String.format("%.2f", total));
                    alert.showAndWait();

                } catch (Exception e) {
                    System.err.println("Error sending M-Pesa request: " + e.getMessage());
                    e.printStackTrace();
                    cartLocked = false;

                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle("Payment Error");
                    errorAlert.setHeaderText(null);
                    errorAlert.setContentText("Failed to send M-Pesa payment request.");
                    errorAlert.showAndWait();
                }
            } else {
                cartLocked = false;
            }
        }
    }
    @FXML
    private void onCustomerCheckoutForInvoice() {
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        cartLocked = true;

        // Setup search field
        TextField searchField = new TextField();
        searchField.setPromptText("Search customers...");
        searchField.setOnKeyReleased(event -> _lambda$onCustomerCheckoutForInvoice$73(searchField, event));

        // Unlike the plain checkout, the list is always cleared and refilled, even when the result
        // is empty.
        client.setOnCustomerSearchResult(customers -> Platform.runLater(() -> {
            customerList.clear();
            customerList.addAll(customers);
        }));

        client.setOnCustomersListReceived((customers, metadata) -> Platform.runLater(() -> {
            if (!customers.isEmpty()) customerList.addAll(customers);
            totalPagecust = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
            updatecustPageLabel(currentPageCust[0], totalPagecust);
            loadingCust[0] = false;
        }));

        // Uses the same shared page counter and page size of 50 as the plain checkout.
        client.sendGetCustomersRequest(currentPageCust[0], 50);

        // Create TableView
        TableView<Customer> table = new TableView<>(customerList);

        TableColumn<Customer, Long> idCol = new TableColumn<>("ID");
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Customer, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Customer, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));

        TableColumn<Customer, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));

        List<TableColumn<Customer, ?>> columns = List.of(idCol, nameCol, phoneCol, emailCol);
        table.getColumns().addAll(columns);

        // Handle customer select
        table.setOnMouseClicked(event -> _lambda$onCustomerCheckoutForInvoice$78(table, event));

        // Listen to the table's vertical scroll bar
        Platform.runLater(() -> {
            ScrollBar scrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.valueProperty().addListener((obs, oldVal, newVal) ->
                        _lambda$onCustomerCheckoutForInvoice$79(obs, oldVal, newVal));
            }
        });

        // Add spacing between search field and table
        VBox container = new VBox(10, searchField, table);
        showCustomerTablePopup(container);
    }
}
