/*
 * Runs a point-of-sale cart screen. Cart lines are kept as display strings in cartItems, with a
 * parallel cartPrices list at the same indexes; removals, restores and totals all work on both
 * lists, and updateAndSave recalculates the total, persists the cart and redraws the list after
 * each change. A static queue of SavedCart snapshots lets carts be parked and restored later.
 * Forwarding finds other terminals on a background thread, asks the user to pick a target, and
 * sends the cart as one JSON line over a TCP socket. Network work runs off the JavaFX thread, and
 * every UI update from it is passed back through Platform.runLater.
 */
package com.hotel.client.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.CalculatorApp;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.NetworkDiscovery;
import com.hotel.client.websocket.PosWebSocketClient;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class MainController {

    /**
     * Static, so every controller instance shares the same parked carts; iteration follows
     * insertion order, which is the numbering shown in the restore dialog.
     */
    private static final ConcurrentLinkedQueue<SavedCart> savedCartsQueue = new ConcurrentLinkedQueue<>();

    /**
     * Snapshot of a parked cart. Items and prices are copied into new lists, so later edits to the
     * live cart do not change a saved entry.
     */
    private static class SavedCart {
        String cartId;
        List<String> items;
        List<Double> prices;
        String customerName;
        String notes;
        long savedTime;

        SavedCart(List<String> items, List<Double> prices, String customerName, String notes) {
            // A random UUID gives each snapshot an id; toString shows only its first 8 characters,
            // which is always in range because a UUID string is 36 characters long.
            this.cartId = UUID.randomUUID().toString();
            this.items = new ArrayList<>(items);
            this.prices = new ArrayList<>(prices);
            this.customerName = customerName;
            this.notes = notes;
            // Save time in epoch milliseconds, later subtracted from the current time to show how
            // long the cart has waited.
            this.savedTime = System.currentTimeMillis();
        }

        /**
         * Sums the stored per-line prices; a snapshot with no prices totals 0.0.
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
            return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}",
                    cartId.substring(0, 8), customerName, items.size(), getTotal());
        }
    }

    @FXML private ListView<String> cartListView;
    @FXML private Label totalLabel;
    @FXML private TextField phoneField;

    /**
     * Display strings for the cart; index i here matches index i in cartPrices, and the removal
     * code keeps both in step.
     */
    private final ObservableList<String> cartItems = FXCollections.observableArrayList();
    private final List<Double> cartPrices = new ArrayList<>();

    private PosWebSocketClient client;

    /**
     * Default port offered in the forward dialog and shown in its "This Computer" entry;
     * discoveryPort is passed to the network scan.
     */
    private static int cartReceiverPort = 9990;
    private static int discoveryPort = 8880;

    @FXML private TextField paidAmountField;
    @FXML private Label changeLabel;

    /**
     * Holds the name, price and quantity that parseCartItem reads back out of a cart display
     * string; null from the parser means the line could not be read.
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


    private VBox createLabeledField(String label, Node field) {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");
        VBox box = new VBox(5, lbl, field);
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    @FXML
    private void onOpenCalculator(ActionEvent actionEvent) {
        CalculatorApp.showCalculator();
    }

    @FXML
    private void onCheckPayment() {
        // Blank or whitespace-only input sends nothing and only logs to standard output.
        String phone = phoneField.getText().trim();
        if (!phone.isEmpty()) {
            client.sendCheckRecentPayment(phone);
        } else {
            System.out.println("Phone number is required.");
        }
    }

    @FXML
    private void onPaidAmountChanged() {
        try {
            // Both values must parse as plain numbers; any text around the total, or an empty paid
            // field, throws NumberFormatException and the change shows 0.00.
            String totalStr = totalLabel.getText();
            double total = Double.parseDouble(totalStr);
            double paid = Double.parseDouble(paidAmountField.getText());
            double change = paid - total;
            // Underpayment is clamped to zero: total 450 and paid 500 give 50.00, while paid 400
            // gives 0.00 rather than -50.00.
            changeLabel.setText(String.format("%.2f", Math.max(change, 0)));
        } catch (NumberFormatException e) {
            changeLabel.setText("0.00");
        }
    }

    @FXML
    private void onAccountSettings() {}

    @FXML
    private void onThemeSettings() {}

    private void removeCartItem(int index) {
        // Indexes outside the list are ignored, so a stale or -1 selection index is harmless.
        if (index < 0 || index >= cartItems.size()) return;
        String item = cartItems.get(index);
        ParsedItem parsed = parseCartItem(item);
        if (parsed == null) {
            cartItems.remove(index);
            // The size check removes a price only if cartPrices actually reaches this index, so a
            // shorter price list does not throw.
            if (index < cartPrices.size()) cartPrices.remove(index);
            updateAndSave();
            return;
        }
        // A single unit, or an unreadable line, is removed without asking; only quantities above
        // one open the choice dialog.
        if (parsed.qty == 1) {
            cartItems.remove(index);
            if (index < cartPrices.size()) cartPrices.remove(index);
            updateAndSave();
        } else {
            showQuantityRemovalDialog(index, parsed);
        }
    }

    private void showQuantityRemovalDialog(int index, ParsedItem parsed) {
        ChoiceDialog<String> dialog = new ChoiceDialog<>("Remove One", Arrays.asList("Remove One", "Remove Some", "Remove All"));
        dialog.setTitle("Remove Quantity");
        dialog.setHeaderText("How would you like to remove items?");
        dialog.setContentText(parsed.name + "\nCurrent quantity: " + parsed.qty);

        // Closing the dialog without a choice leaves the cart unchanged.
        Optional<String> choice = dialog.showAndWait();
        if (choice.isPresent()) {
            switch (choice.get()) {
                case "Remove One":
                    // Decrements the parsed copy, then writes it back as a new display string and
                    // price through updateCartItem.
                    parsed.qty--;
                    updateCartItem(index, parsed);
                    updateAndSave();
                    break;
                case "Remove Some":
                    askForQuantityToRemove(index, parsed);
                    break;
                case "Remove All":
                    cartItems.remove(index);
                    if (index < cartPrices.size()) cartPrices.remove(index);
                    updateAndSave();
                    break;
            }
        }
    }

    private void askForQuantityToRemove(int index, ParsedItem parsed) {
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle("Remove Quantity");
        dialog.setHeaderText("How many items to remove from " + parsed.name + "?");

        ButtonType removeButton = new ButtonType("Remove", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(removeButton, ButtonType.CANCEL);

        Spinner<Integer> spinner = new Spinner<>();
        // Range is 1 to qty-1 starting at 1: for qty 5 the user can remove 1 to 4, and removing 3
        // leaves 2. This dialog is reached only with qty of at least 2, so the range is never
        // empty.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, parsed.qty - 1, 1);
        spinner.setValueFactory(valueFactory);
        spinner.setEditable(true);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Current quantity: " + parsed.qty),
                new HBox(10, new Label("Quantity to remove:"), spinner)
        );
        dialog.getDialogPane().setContent(content);

        // The value this call returns becomes the Optional read below; an empty Optional leaves
        // the cart unchanged.
        dialog.setResultConverter(buttonType -> _lambda$askForQuantityToRemove$109(removeButton, spinner, buttonType));

        Optional<Integer> result = dialog.showAndWait();
        result.ifPresent(quantityToRemove -> {
            // Removing the whole quantity deletes the line and its price instead of writing a
            // zero-quantity item.
            if (quantityToRemove == parsed.qty) {
                cartItems.remove(index);
                if (index < cartPrices.size()) cartPrices.remove(index);
            } else {
                parsed.qty -= quantityToRemove;
                updateCartItem(index, parsed);
            }
            updateAndSave();
        });
    }

    private void updateCartItem(int index, ParsedItem parsed) {
        // The display string is rebuilt from the same name and price with the new quantity.
        cartItems.set(index, formatCartItem(parsed.name, parsed.price, parsed.qty));
        if (index < cartPrices.size()) {
            // Divides the parsed price by qty+1 and multiplies by the new qty, so the stored price
            // is scaled to the quantity left. Example: price 300 with qty now 2 gives 100 per unit
            // and a stored price of 200.
            double pricePerUnit = parsed.price / (parsed.qty + 1);
            cartPrices.set(index, pricePerUnit * parsed.qty);
        }
    }

    /**
     * Order matters: the total is recalculated first, then both lists are persisted, then the
     * ListView is refreshed so in-place set() changes are redrawn.
     */
    private void updateAndSave() {
        updateTotal();
        CartStorage.saveCart(cartItems, cartPrices);
        cartListView.refresh();
    }

    @FXML
    private void onForwardCart() {
        if (cartItems.isEmpty()) {
            showAlert("Cart Empty", "Cannot forward empty cart.");
            return;
        }

        Alert loadingAlert = new Alert(Alert.AlertType.INFORMATION);
        loadingAlert.setTitle("Searching");
        loadingAlert.setHeaderText("Scanning network for other POS terminals...");
        loadingAlert.setContentText("Please wait...");
        // show() rather than showAndWait() keeps the FX thread free while the scan runs; the alert
        // is closed from runLater in both the success and the error path.
        loadingAlert.show();

        new Thread(() -> {
            try {
                // Discovery blocks, with 2000 passed as its timeout, so it runs on a separate
                // thread to keep the UI responsive.
                List<String> computers = NetworkDiscovery.discoverComputers(discoveryPort, 2000);
                Platform.runLater(() -> {
                    loadingAlert.close();
                    if (computers.isEmpty()) {
                        showAlert("No Computers Found",
                                "No other POS terminals found on the network.\n" +
                                        "Make sure they're running and on the same network.");
                    } else {
                        showComputerSelectionDialog(computers);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    loadingAlert.close();
                    showAlert("Discovery Error", "Failed to scan network: " + e.getMessage());
                });
            }
        }).start();
    }

    private void showComputerSelectionDialog(List<String> computers) {
        Dialog<Pair<String, Integer>> dialog = new Dialog<>();
        dialog.setTitle("Select Computer");
        dialog.setHeaderText("Found " + computers.size() + " computer(s)");

        List<String> allOptions = new ArrayList<>();
        // The local machine is always the first option, so a cart can be forwarded even when the
        // scan finds nothing else.
        allOptions.add("This Computer (localhost:" + cartReceiverPort + ")");
        allOptions.addAll(computers);

        ListView<String> listView = new ListView<>(FXCollections.observableArrayList(allOptions));
        listView.setPrefHeight(200);

        TextField portField = new TextField(String.valueOf(cartReceiverPort));
        portField.setPromptText("Port (default: " + cartReceiverPort + ")");

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Select a computer to forward cart to:"),
                listView,
                new Label("Port on target computer:"),
                portField,
                new Label("⚠️  Target must be listening on this port")
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);

        ButtonType forwardButton = new ButtonType("Forward", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(forwardButton, ButtonType.CANCEL);

        // The value this call returns becomes the target pair below; cancelling yields an empty
        // Optional and nothing is sent.
        dialog.setResultConverter(dialogButton -> _lambda$showComputerSelectionDialog$114(forwardButton, listView, portField, dialogButton));

        Optional<Pair<String, Integer>> result = dialog.showAndWait();
        // The pair key is used as the target host and the value as the port.
        result.ifPresent(pair -> forwardCartToComputer(pair.getKey(), pair.getValue()));
    }

    private String parseIPFromSelection(String selection) {
        // Any entry containing "This Computer" maps to the loopback address; every other entry is
        // returned unchanged apart from trimming.
        if (selection.contains("This Computer")) {
            return "127.0.0.1";
        }
        return selection.trim();
    }

    private void forwardCartToComputer(String ipAddress, int port) {
        try {
            // The JSON is built on the calling thread from the current cart state, so later edits
            // to the cart do not change what is sent.
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode cartData = mapper.createObjectNode();
            cartData.put("type", "CART_FORWARD");
            cartData.put("cartId", UUID.randomUUID().toString());
            // Falls back to "Unknown" when no user is logged in.
            cartData.put("sender", SessionData.loggedInUsername != null ? SessionData.loggedInUsername : "Unknown");
            cartData.put("senderIp", getLocalIPAddress());
            cartData.put("timestamp", System.currentTimeMillis());

            ArrayNode itemsArray = mapper.createArrayNode();
            for (String item : cartItems) {
                ParsedItem parsed = parseCartItem(item);
                // Lines that cannot be parsed are left out, so the delivered count reported below
                // can be smaller than the number of cart lines.
                if (parsed != null) {
                    ObjectNode itemNode = mapper.createObjectNode();
                    itemNode.put("name", parsed.name);
                    itemNode.put("price", parsed.price);
                    itemNode.put("quantity", parsed.qty);
                    itemsArray.add(itemNode);
                }
            }
            cartData.set("items", itemsArray);

            String jsonData = mapper.writeValueAsString(cartData);

            new Thread(() -> {
                try (Socket socket = new Socket()) {
                    // The connect attempt is limited to 3000 ms; running out of time raises
                    // SocketTimeoutException, which is handled by the catch below.
                    socket.connect(new InetSocketAddress(ipAddress, port), 3000);

                    try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

                        // The protocol is one line each way: the whole JSON document goes out as a
                        // single line, and one reply line is read back.
                        out.println(jsonData);
                        String response = in.readLine();

                        // Only the exact reply CART_RECEIVED produces a success message; any other
                        // reply, or a connection closed without a line, shows nothing.
                        if ("CART_RECEIVED".equals(response)) {
                            Platform.runLater(() -> {
                                showAlert("Success",
                                        "Cart sent to " + ipAddress + "\n" +
                                                itemsArray.size() + " items delivered");
                            });
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Platform.runLater(() -> {
                        showAlert("Timeout", "No response from " + ipAddress);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        showAlert("Failed", "Could not send cart: " + e.getMessage());
                    });
                }
            }).start();

        } catch (Exception e) {
            // Reached only by failures while building or serialising the JSON, because failures on
            // the socket thread are reported inside that thread.
            showAlert("Error", "Failed to prepare cart: " + e.getMessage());
        }
    }

    private String getLocalIPAddress() {
        try {
            // Returns the address the local host name resolves to, or "Unknown" if the lookup
            // throws.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    @FXML
    private void onRestoreCartFromQueue() {
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        // Carts whose customer name holds parentheses count as network carts
        long networkCarts = savedCartsQueue.stream()
                .filter(c -> c.customerName.contains("(") && c.customerName.contains(")"))
                .count();
        // Every cart that is not a network cart is counted as local, so the two counts always add
        // up to the queue size.
        long localCarts = savedCartsQueue.size() - networkCarts;

        if (!cartItems.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Current Cart Not Empty");
            alert.setHeaderText("You have items in your current cart");
            alert.setContentText("Saved carts: " + savedCartsQueue.size() +
                    " (Network: " + networkCarts + ", Local: " + localCarts + ")\n\n" +
                    "What would you like to do with the current cart?");

            ButtonType saveToQueueButton = new ButtonType("Save Current to Queue", ButtonBar.ButtonData.YES);
            ButtonType discardButton = new ButtonType("Discard Current", ButtonBar.ButtonData.NO);
            ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

            // Replacing the default buttons means dismissing the dialog or choosing Cancel leaves
            // both the current cart and the queue unchanged.
            alert.getButtonTypes().setAll(saveToQueueButton, discardButton, cancelButton);

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent()) {
                if (result.get() == saveToQueueButton) {
                    // onSaveCartToQueue runs before the selection dialog is built, so whatever it
                    // does to the queue shows in the list.
                    onSaveCartToQueue();
                    showCartQueueSelection();
                } else if (result.get() == discardButton) {
                    showCartQueueSelection();
                }
            }
        } else {
            showCartQueueSelection();
        }
    }

    private void showCartQueueSelection() {
        // Checked again because this method is also reached directly and after saving, not only
        // through the empty check in onRestoreCartFromQueue.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        Dialog<SavedCart> dialog = new Dialog<>();
        dialog.setTitle("📋 Saved Carts Queue");
        dialog.setHeaderText("Select a cart to restore (" + savedCartsQueue.size() + " in queue)");

        ListView<String> listView = new ListView<>();
        ObservableList<String> cartList = FXCollections.observableArrayList();
        int position = 1;

        for (SavedCart cart : savedCartsQueue) {
            String timeAgo = formatWaitTime(System.currentTimeMillis() - cart.savedTime);
            // Uses the same parentheses test as the network count: the antenna icon marks network
            // carts and the disk icon marks local ones.
            String icon = cart.customerName.contains("(") && cart.customerName.contains(")") ? "📡" : "💾";

            // Names longer than 30 characters are cut to 27 plus "...", giving 30 characters, and
            // notes are appended only when non-empty, so customerName and notes must be non-null.
            String entry = String.format("%s %d. %s - %d items - KES %.2f (%s ago)%s",
                    icon,
                    position++,
                    cart.customerName.length() > 30 ?
                            cart.customerName.substring(0, 27) + "..." :
                            cart.customerName,
                    cart.items.size(),
                    cart.getTotal(),
                    timeAgo,
                    cart.notes.isEmpty() ? "" : " - " + cart.notes);

            cartList.add(entry);
        }

        listView.setItems(cartList);
        listView.setPrefHeight(200);
        // Preselects the first cart so there is a selection as soon as the dialog opens.
        listView.getSelectionModel().select(0);

        TextArea previewArea = new TextArea();
        previewArea.setEditable(false);
        previewArea.setPrefHeight(250);
        previewArea.setWrapText(true);
        previewArea.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: 12px;");
        previewArea.setPromptText("Select a cart to preview items");

        listView.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) ->
                _lambda$showCartQueueSelection$121(previewArea, obs, oldVal, newVal));

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Select cart to restore:"),
                listView,
                new Label("Preview:"),
                previewArea
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);

        ButtonType restoreButton = new ButtonType("Restore Selected", ButtonBar.ButtonData.OK_DONE);
        ButtonType removeButton = new ButtonType("Remove Selected", ButtonBar.ButtonData.OTHER);
        ButtonType removeAllButton = new ButtonType("Remove All", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(restoreButton, removeButton, removeAllButton, ButtonType.CANCEL);

        // The value this call returns, using the four buttons and the list selection, is the cart
        // handed to ifPresent below; an empty result restores nothing.
        dialog.setResultConverter(buttonType -> _lambda$showCartQueueSelection$122(restoreButton, listView, removeButton,
                removeAllButton, dialog, buttonType));

        Optional<SavedCart> result = dialog.showAndWait();

        result.ifPresent(selectedCart -> {
            if (!cartItems.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Current Cart Not Empty");
                alert.setHeaderText("Replace current cart?");
                alert.setContentText("Your current cart has " + cartItems.size() + " items. What would you like to do?");

                ButtonType replaceButton = new ButtonType("Replace", ButtonBar.ButtonData.YES);
                ButtonType addButton = new ButtonType("Add to Current", ButtonBar.ButtonData.NO);
                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

                alert.getButtonTypes().setAll(replaceButton, addButton, cancelButton);

                Optional<ButtonType> choice = alert.showAndWait();
                if (choice.isPresent()) {
                    if (choice.get() == replaceButton) {
                        // Replace discards the current lines and copies in the saved strings, then
                        // rebuilds prices as price times quantity from each parsed line; only
                        // lines that parse add a price.
                        cartItems.clear();
                        cartPrices.clear();
                        cartItems.addAll(selectedCart.items);
                        cartPrices.clear();
                        for (String item : selectedCart.items) {
                            ParsedItem parsed = parseCartItem(item);
                            if (parsed != null) {
                                cartPrices.add(parsed.price * parsed.qty);
                            }
                        }
                        // remove() uses object identity because SavedCart does not override
                        // equals, so only this exact snapshot leaves the queue.
                        savedCartsQueue.remove(selectedCart);
                        updateTotal();
                        CartStorage.saveCart(cartItems, cartPrices);
                        cartListView.refresh();
                        showAlert("Cart Restored", "Cart for " + selectedCart.customerName + " restored.\nItems: " + selectedCart.items.size() + "\nTotal: KES " + String.format("%.2f", selectedCart.getTotal()));
                    } else if (choice.get() == addButton) {
                        for (String item : selectedCart.items) {
                            ParsedItem parsed = parseCartItem(item);
                            if (parsed != null) {
                                // Adding goes through addToCart line by line instead of copying
                                // strings, so saved items are added to the current cart through
                                // the same path as new items.
                                addToCart(parsed.name, parsed.price, parsed.qty);
                            }
                        }
                        savedCartsQueue.remove(selectedCart);
                        showAlert("Items Added", "Items from " + selectedCart.customerName + " added to current cart.");
                    }
                }
            } else {
                // With an empty current cart the saved cart is restored straight away, following
                // the same steps as Replace.
                cartItems.clear();
                cartPrices.clear();
                cartItems.addAll(selectedCart.items);
                cartPrices.clear();
                for (String item : selectedCart.items) {
                    ParsedItem parsed = parseCartItem(item);
                    if (parsed != null) {
                        cartPrices.add(parsed.price * parsed.qty);
                    }
                }
                savedCartsQueue.remove(selectedCart);
                updateTotal();
                CartStorage.saveCart(cartItems, cartPrices);
                cartListView.refresh();
                showAlert("Cart Restored", "Cart for " + selectedCart.customerName + " restored.\nItems: " + selectedCart.items.size() + "\nTotal: KES " + String.format("%.2f", selectedCart.getTotal()));
            }

            // Runs after every outcome, including cancelling the replace prompt, so the queue
            // button matches the current queue.
            updateQueueButton();
        });
    }
}
