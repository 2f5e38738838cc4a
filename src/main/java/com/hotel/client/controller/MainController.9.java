/*
 * Runs the point-of-sale main screen. It holds the live cart, a process-wide FIFO queue of parked
 * carts, the product paging state and a status bar that refreshes once a second. A parked cart
 * moves from the cartItems/cartPrices lists into a SavedCart snapshot on savedCartsQueue. That
 * queue can be written to disk and read back through QueueStorage under QUEUE_LOCK, and it is
 * shown in dialogs and in the queue button's tooltip. Page requests go out through
 * PosWebSocketClient with currentPage already advanced, while a loading placeholder is added to
 * whichever view is active. UI changes from other threads are posted with Platform.runLater.
 */
package com.hotel.client.controller;
import com.hotel.client.model.Product;
import com.hotel.client.model.SavedCartSerializable;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.QueueStorage;
import com.hotel.client.websocket.PosWebSocketClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;
import javafx.util.Pair;

import org.kordamp.ikonli.javafx.FontIcon;

public class MainController {

    @FXML
    private Button queueButton;

    /**
     * Static, so every MainController instance and any static caller share one queue.
     * ConcurrentLinkedQueue keeps insertion order, so iteration always runs from the oldest cart
     * to the newest, and size() walks the whole queue on each call.
     */
    private static final ConcurrentLinkedQueue<SavedCart> savedCartsQueue =
            new ConcurrentLinkedQueue<>();

    @FXML
    private Button restoreCartButton;

    @FXML
    private Label statusPageLabel;

    @FXML
    private Label statusProductsLabel;

    @FXML
    private TilePane productGrid;

    @FXML
    private ScrollPane scrollPane;

    /**
     * When true and selectedCategory is non-null, loadNextPage asks for the next page of that
     * category, ahead of any search.
     */
    private boolean categoryMode = false;
    private String selectedCategory = null;
    private boolean searchRequestPending = false;
    /**
     * Both this list and cartPrices are copied into a SavedCart and cleared together when a cart
     * is parked. The saved total is the sum of cartPrices alone.
     */
    private final ObservableList<String> cartItems = FXCollections.observableArrayList();
    private final List<Double>cartPrices = new ArrayList<>();

    private List<Product> productList = new ArrayList<>();

    private PauseTransition pause = new PauseTransition(Duration.millis(300));

    private PosWebSocketClient client;

    // Infinite scroll variables
    private boolean isLoadingMore = false;
    /**
     * One-based page index. loadNextPage increments it before sending, so the first
     * scroll-triggered load asks for page 2.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private boolean searchMode = false;
    /**
     * These search fields are volatile, so a write made on one thread is visible to reads on
     * others without locking.
     */
    private volatile String lastSearchKeyword = null;
    private volatile boolean awaitingSearchResponse = false;
    private volatile String inFlightSearchKeyword;

    // ================ STATIC FIELDS FOR DISCOVERY ================
    private static volatile boolean servicesRunning = false;

    /**
     * Shown in the status bar as "Cart: 9990 | Discovery: 8880" unless these values are changed.
     */
    private static int cartReceiverPort = 9990;
    private static int discoveryPort = 8880;

    // Used to synchronize saveQueueToDisk and loadQueueFromDisk
    private static final Object QUEUE_LOCK = new Object();

    @FXML private TableView<Product> productTableView;

    @FXML private Label statusQueueLabel;
    @FXML private Label statusNetworkLabel;
    @FXML private Label statusDiscoveryLabel;
    @FXML private Label statusPortsLabel;
    @FXML private Label statusMemoryLabel;
    @FXML private FontIcon networkIcon;

    /**
     * Fires updateStatusBar every second once startStatusBarUpdates has been called.
     */
    private Timeline statusTimeline;
    /**
     * Chooses between the TableView and the TilePane for infinite scroll, for the loading
     * placeholder and for the status bar's "Table"/"Tile" wording.
     */
    private boolean tableViewMode = false;

    // ================ SAVED CART INNER CLASS ================
    private static class SavedCart {
        String cartId;
        List<String> items;
        List<Double> prices;
        String customerName;
        String notes;
        long savedTime;

        /**
         * Both lists are copied, so later edits to the caller's lists never reach the queued cart.
         * A fresh random id and the current epoch-millisecond time are assigned, and
         * loadQueueFromDisk overwrites both.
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
         * Sums prices with no rounding, and an empty list gives 0.0. For example, 120.0 + 330.5
         * gives 450.5, which the %.2f formats print as 450.50.
         */
        double getTotal() {
            double total = 0;
            for (Double price : prices) total += price;
            return total;
        }

        @Override
        public String toString() {
            // Only the first 8 characters of the id are printed, which is enough to tell carts
            // apart in log output.
            return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}",
                    cartId.substring(0, 8), customerName, items.size(), getTotal());
        }
    }
    // Helper method for text truncation
    private String truncate(String str, int length) {
        // Null gives an empty string. A longer string keeps its first length-3 characters plus
        // "...", so truncate("Grand Ballroom", 10) returns "Grand B...".
        if (str == null) return "";
        if (str.length() <= length) return str;
        return str.substring(0, length - 3) + "...";
    }

    // ================ QUEUE UI METHODS ================
    @FXML
    private void onViewSavedQueue() {
        // Returning here stops an empty dialog from opening.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("\ud83d\udccb Saved Carts Queue");
        dialog.setHeaderText("Carts waiting: " + savedCartsQueue.size());

        ListView<String> listView = new ListView<>();
        ObservableList<String> cartList = FXCollections.observableArrayList();

        // Entries are numbered from 1 in queue order, for example "1. Guest - 3 items - KES 450.00
        // (2m 5s ago)". A bracketed note is appended only when notes is non-empty.
        int position = 1;
        for (SavedCart cart : savedCartsQueue) {
            String timeAgo = formatWaitTime(System.currentTimeMillis() - cart.savedTime);
            String entry = String.format("%d. %s - %d items - KES %.2f (%s ago)%s",
                    position++,
                    cart.customerName,
                    cart.items.size(),
                    cart.getTotal(),
                    timeAgo,
                    cart.notes.isEmpty() ? "" : " [" + cart.notes + "]"
            );
            cartList.add(entry);
        }

        listView.setItems(cartList);
        listView.setPrefHeight(200);

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER);

        Button restoreFirstBtn = new Button("Restore First in Queue");
        // Each button hands the dialog along with its event to its handler.
        restoreFirstBtn.setOnAction(e -> _lambda$onViewSavedQueue$124(dialog, e));

        Button clearBtn = new Button("Clear Queue");
        clearBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white;");
        clearBtn.setOnAction(e -> _lambda$onViewSavedQueue$125(dialog, e));

        buttonBox.getChildren().addAll(restoreFirstBtn, clearBtn);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Saved carts (FIFO - First In, First Out):"),
                listView,
                buttonBox
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(500);
        // CLOSE is the only dialog button, so the dialog yields no value. showAndWait blocks the
        // caller until the dialog is dismissed.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        dialog.showAndWait();
    }

    /**
     * Integer division drops fractions. Under a minute only seconds are printed; otherwise minutes
     * plus the remaining seconds, with no hour unit. So 125000 ms gives "2m 5s" and 3700000 ms
     * gives "61m 40s".
     */
    private String formatWaitTime(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + "m " + seconds + "s";
    }

    @FXML
    private void onViewQueue() {
        // Same empty check as onViewSavedQueue, but with a hint about saving. A non-empty queue is
        // handed to showCartQueueSelection.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty",
                    "No saved carts in queue.\n\n" +
                            "Use 'Save Cart' to save your current cart for later.");
            return;
        }
        showCartQueueSelection();
    }

    // ================ STATIC REFERENCE ================
    private static MainController instance;

    /**
     * Lets code without a controller reference refresh the button. It posts to the JavaFX thread
     * and calls updateQueueButton through instance; when instance is null it only logs, and the
     * button catches up on the next refresh.
     */
    private static void refreshQueueButton() {
        Platform.runLater(() -> {
            if (instance != null) {
                instance.updateQueueButton();
                System.out.println("\ud83d\udd04 Queue button updated via static reference");
            } else {
                System.out.println("\ud83d\udcdd Queue updated while POS inactive (instance null)");
            }
        });
    }

    /**
     * The body is posted with runLater, so callers on any thread can use it. When called from
     * refreshQueueButton, which is already on the FX thread, this adds a second queued hop.
     */
    private void updateQueueButton() {
        Platform.runLater(() -> {
            if (queueButton != null) {
                int count = savedCartsQueue.size();

                // A non-empty queue turns the button orange, shows the count and builds a tooltip
                // listing the carts. An empty queue reverts the button to blue with a fixed
                // tooltip.
                if (count > 0) {
                    queueButton.setText("\ud83d\udccb Queue (" + count + ")");
                    queueButton.setStyle("-fx-background-color: #e67e22; -fx-text-fill: white; -fx-font-weight: bold;");

                    StringBuilder tooltipText = new StringBuilder("Queued Carts:\n");
                    int i = 1;
                    for (SavedCart cart : savedCartsQueue) {
                        // Names containing "(" get a different icon. showQueueRestoredNotification
                        // applies a similar parenthesis test to count network carts.
                        String icon = cart.customerName.contains("(") ? "\ud83d\udce1" : "\ud83d\udcbe";
                        // Names longer than 20 characters are cut to 17 characters plus "...", so
                        // a name never takes more than 20 characters on a tooltip line.
                        tooltipText.append(String.format("%s %d. %s - KES %.2f\n",
                                icon, i++, cart.customerName.length() > 20 ?
                                        cart.customerName.substring(0, 17) + "..." : cart.customerName,
                                cart.getTotal()));
                        // i is incremented inside the format call, so after the fifth entry it
                        // reads 6 and the loop stops. With 8 carts the tooltip lists five and ends
                        // with "... and 3 more".
                        if (i > 5) { // Show first 5 only
                            if (savedCartsQueue.size() > 5) {
                                tooltipText.append("   ... and " + (savedCartsQueue.size() - 5) + " more");
                            }
                            break;
                        }
                    }
                    Tooltip tooltip = new Tooltip(tooltipText.toString());
                    tooltip.setShowDelay(Duration.millis(100));
                    queueButton.setTooltip(tooltip);
                } else {
                    queueButton.setText("\ud83d\udccb Queue (0)");
                    queueButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white;");
                    queueButton.setTooltip(new Tooltip("No queued carts"));
                }
            }

            // The restore button mirrors the same count, dropping the number entirely when the
            // queue is empty.
            if (restoreCartButton != null) {
                int count = savedCartsQueue.size();
                restoreCartButton.setText(count > 0 ?
                        "\ud83d\udccb Saved (" + count + ")" : "\ud83d\udccb Saved");
            }
        });
    }

    @FXML
    private void onSaveCartToQueue() {
        // An empty cart is rejected before any dialog is built.
        if (cartItems.isEmpty()) {
            showAlert("Empty Cart", "Cannot save an empty cart to queue.");
            return;
        }

        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("Save Cart to Queue");
        dialog.setHeaderText("Save current cart for later");

        Label customerLabel = new Label("Customer Name (Optional):");
        TextField customerField = new TextField();
        customerField.setPromptText("Enter customer name");

        Label notesLabel = new Label("Notes (Optional):");
        TextField notesField = new TextField();
        notesField.setPromptText("e.g., Waiting for payment, On hold, etc.");

        VBox content = new VBox(10);
        content.getChildren().addAll(
                customerLabel, customerField,
                notesLabel, notesField
        );
        content.setPadding(new Insets(10));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(300);

        ButtonType saveButton = new ButtonType("Save to Queue", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        // The converter turns the clicked button and both fields into the dialog's result.
        // Cancelling yields an empty Optional, so the ifPresent block below never runs.
        dialog.setResultConverter(buttonType -> _lambda$onSaveCartToQueue$128(saveButton, customerField, notesField, buttonType)
        );

        Optional<Pair<String, String>> result = dialog.showAndWait();

        result.ifPresent(data -> {
            String customerName = data.getKey();
            String notes = data.getValue();

            // An empty customer name becomes "Guest". The lists are copied here and again inside
            // the SavedCart constructor.
            SavedCart savedCart = new SavedCart(
                    new ArrayList<>(cartItems),
                    new ArrayList<>(cartPrices),
                    customerName.isEmpty() ? "Guest" : customerName,
                    notes
            );

            // The cart is added at the tail, so the oldest saved cart stays at the head for FIFO
            // restore.
            savedCartsQueue.add(savedCart);

            // Clear current cart
            cartItems.clear();
            // The live cart is emptied only after the snapshot is queued. updateTotal then
            // refreshes the displayed total, and CartStorage.clearCart also clears the stored
            // cart.
            cartPrices.clear();
            updateTotal();

            // Clear cart file
            CartStorage.clearCart();

            // Read after the add, so the third cart saved onto an empty queue reports position 3.
            int queueSize = savedCartsQueue.size();
            showAlert("\u2705 Cart Saved",
                    "Cart saved to queue.\n" +
                            "Customer: " + savedCart.customerName + "\n" +
                            "Items: " + savedCart.items.size() + "\n" +
                            "Total: KES " + String.format("%.2f", savedCart.getTotal()) + "\n\n" +
                            "Position in queue: " + queueSize + "\n" +
                            "Click the 'Queue' button to view all queued carts.");

            updateQueueButton();
        });
    }

// ================ QUEUE PERSISTENCE METHODS ================
    private void saveQueueToDisk() {
        // The static lock makes saving and loading exclusive across all instances, so a save never
        // runs in the middle of a load's clear-and-rebuild.
        synchronized(QUEUE_LOCK) {
            try {
                // Convert SavedCart objects to serializable versions
                List<SavedCartSerializable> serializableQueue = new ArrayList<>();
                // Each cart is converted with its original id and saved time, so a later load can
                // restore them unchanged.
                for (SavedCart cart : savedCartsQueue) {
                    serializableQueue.add(new SavedCartSerializable(
                            cart.cartId,
                            cart.items,
                            cart.prices,
                            cart.customerName,
                            cart.notes,
                            cart.savedTime
                    ));
                }

                // Convert to ConcurrentLinkedQueue for QueueStorage
                ConcurrentLinkedQueue<SavedCartSerializable> tempQueue =
                        new ConcurrentLinkedQueue<>(serializableQueue);

                // Use the QueueStorage utility
                QueueStorage.saveQueue(tempQueue);

                System.out.println("\ud83d\udcbe Queue saved to " + QueueStorage.getQueueFilePath() +
                        " (" + savedCartsQueue.size() + " carts)");

            } catch (Exception e) {
                // Failures are logged and swallowed, and the in-memory queue is left as it was.
                System.err.println("\u274c Failed to save queue to disk: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void loadQueueFromDisk() {
        synchronized(QUEUE_LOCK) {
            try {
                // Load the list using QueueStorage utility
                List<SavedCartSerializable> loadedList =
                        QueueStorage.loadQueue(SavedCartSerializable[].class);

                // Clear current queue
                savedCartsQueue.clear();

                // Convert serializable carts back to SavedCart objects
                for (SavedCartSerializable serializable : loadedList) {
                    // The queue was cleared just before this loop, so loaded carts replace the
                    // current ones rather than join them. If loadQueue throws, the clear is never
                    // reached and the existing queue stays.
                    SavedCart cart = new SavedCart(
                            serializable.getItems(),
                            serializable.getPrices(),
                            serializable.getCustomerName(),
                            serializable.getNotes()
                    );
                    // Restore original values
                    cart.cartId = serializable.getCartId();
                    // Overwriting the constructor's fresh id and timestamp keeps wait times
                    // measured from the original save. A cart saved ten minutes before a restart
                    // still shows about "10m" waiting.
                    cart.savedTime = serializable.getSavedTime();

                    savedCartsQueue.add(cart);
                }

                System.out.println("\ud83d\udcc2 Loaded queue from " + QueueStorage.getQueueFilePath() +
                        " (" + savedCartsQueue.size() + " carts)");

                // Update UI on JavaFX thread
                Platform.runLater(() -> {
                    // Runs on the FX thread after loading. The notification appears only when at
                    // least one cart came back.
                    updateQueueButton();

                    // Show notification if carts were restored
                    if (!savedCartsQueue.isEmpty()) {
                        showQueueRestoredNotification();
                    }
                });

            } catch (Exception e) {
                System.err.println("\u274c Failed to load queue from disk: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void showQueueRestoredNotification() {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("\ud83d\udccb Queue Restored");
            alert.setHeaderText("Previous session queue restored");

            // Count network vs manual carts
            long networkCarts = savedCartsQueue.stream()
                    .filter(c -> c.customerName.contains("(") && c.customerName.contains(")"))
                    .count();
            // Network carts are those whose name contains both "(" and ")"; the rest count as
            // saved carts. So 5 carts with 2 such names report 2 network and 3 saved.
            long localCarts = savedCartsQueue.size() - networkCarts;

            String content = String.format(
                    "Found %d saved cart(s) from your last session:\n" +
                            "\u2022 Network carts: %d\n" +
                            "\u2022 Saved carts: %d\n\n" +
                            "Click the '\uD83D\uDCCB Queue (%d)' button to view them.\n\n" +
                            "Location: %s",
                    savedCartsQueue.size(),
                    networkCarts,
                    localCarts,
                    savedCartsQueue.size(),
                    QueueStorage.getQueueFilePath()
            );

            alert.setContentText(content);

            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setStyle("-fx-background-color: #f0f8ff; -fx-border-color: #3498db; -fx-border-width: 2px;");

            // Auto-hide after 5 seconds
            alert.show();
            // show() returns at once, unlike showAndWait, so this five-second pause starts while
            // the alert is open. This local pause is separate from the pause field.
            PauseTransition pause = new PauseTransition(Duration.seconds(5));
            pause.setOnFinished(e -> _lambda$showQueueRestoredNotification$132(alert, e));
            pause.play();
        });
    }

    private void startStatusBarUpdates() {
        statusTimeline = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> _lambda$startStatusBarUpdates$134(e))
        );
        // Repeats until stopped. KeyFrame handlers run on the FX thread, so updateStatusBar can
        // set labels directly.
        statusTimeline.setCycleCount(Timeline.INDEFINITE);
        statusTimeline.play();
    }

    private void updateStatusBar() {
        if (statusQueueLabel != null) {
            statusQueueLabel.setText("Queue: " + savedCartsQueue.size());
        }

        if (statusNetworkLabel != null && networkIcon != null) {
            // A null client counts as disconnected; the icon turns green or red to match.
            boolean connected = client != null && client.isOpen();
            statusNetworkLabel.setText("Network: " + (connected ? "Connected" : "Disconnected"));

            if (connected) {
                networkIcon.setIconColor(Color.web("#2ecc71"));
            } else {
                networkIcon.setIconColor(Color.web("#e74c3c"));
            }
        }

        // Reads the paging fields directly, for example "Page: 3/7".
        if (statusPageLabel != null) {
            statusPageLabel.setText(String.format("Page: %d/%d",
                    currentPage, totalPages));
        }

        if (statusProductsLabel != null) {
            String viewType = tableViewMode ? "Table" : "Tile";
            // Counts productList entries, not the rows or tiles currently displayed.
            statusProductsLabel.setText(String.format("%s: %d", viewType, productList.size()));
        }

        if (statusDiscoveryLabel != null) {
            statusDiscoveryLabel.setText("Discovery: " + (servicesRunning ? "On" : "Off"));
        }

        if (statusPortsLabel != null) {
            statusPortsLabel.setText("Cart: " + cartReceiverPort + " | Discovery: " + discoveryPort);
        }

        if (statusMemoryLabel != null) {
            Runtime runtime = Runtime.getRuntime();
            // Integer division gives whole megabytes. Used memory is the allocated heap minus its
            // free part, and the total is the currently allocated heap.
            long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            long totalMemory = runtime.totalMemory() / (1024 * 1024);
            statusMemoryLabel.setText(String.format("Mem: %dMB/%dMB", usedMemory, totalMemory));
        }
    }

    /**
     * Lets callers off the FX thread request a status bar refresh.
     */
    private void refreshStatusBar() {
        Platform.runLater(() -> {
            updateStatusBar();
        });
    }

    private void setupInfiniteScroll() {
        // The mode is read at call time, and a listener is attached only to the view active then.
        if (tableViewMode) {
            setupTableViewInfiniteScroll();
        } else {
            setupTileViewInfiniteScroll();
        }
    }
    private void setupTileViewInfiniteScroll() {
        scrollPane.vvalueProperty().addListener((obs, oldVal, newVal) -> {
            _lambda$setupTileViewInfiniteScroll$136(obs, oldVal, newVal);
        });
    }

    private void setupTableViewInfiniteScroll() {
        Platform.runLater(() -> {
            // runLater defers the lookup until pending layout work has run, because lookupAll only
            // finds the scroll bar once the table's skin has created it. If it is still absent, no
            // listener is attached.
            ScrollBar tableViewScrollBar = findScrollBar(productTableView, ".scroll-bar:vertical");
            if (tableViewScrollBar != null) {
                tableViewScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                    _lambda$setupTableViewInfiniteScroll$137(obs, oldVal, newVal);
                });
            }
        });
    }

    /**
     * Returns the first node matching the selector that is a ScrollBar, or null when none matches.
     */
    private ScrollBar findScrollBar(Control control, String styleClass) {
        for (Node node : control.lookupAll(styleClass)) {
            if (node instanceof ScrollBar) {
                return (ScrollBar) node;
            }
        }
        return null;
    }


    private void loadNextPage() {
        // isLoadingMore is set before the request, and currentPage is advanced before sending, so
        // a view on page 2 requests page 3.
        isLoadingMore = true;
        currentPage++;

        showLoadingIndicator(true);

        // A category selection takes priority over a search, and a search over the plain product
        // list. Every request asks for 50 items.
        if (categoryMode && selectedCategory != null) {
            client.sendGetProductsByCategory(selectedCategory, currentPage, 50);
        } else if (searchMode && lastSearchKeyword != null) {
            // The search flags and the in-flight keyword are recorded before the request is sent.
            awaitingSearchResponse = true;
            inFlightSearchKeyword = lastSearchKeyword;
            searchRequestPending = true;
            client.sendSearchProducts(lastSearchKeyword, currentPage, 50);
        } else {
            client.sendGetProductsRequest(currentPage, 50);
        }
    }

    private void showLoadingIndicator(boolean show) {
        Platform.runLater(() -> {
            if (tableViewMode) {
                // For table view
                if (show) {
                    // The table placeholder is a bare Product whose name is "Loading more
                    // products...". The existence check keeps repeated calls from adding
                    // duplicates, and removal matches on that same name.
                    boolean exists = productTableView.getItems().stream()
                            .anyMatch(item -> item instanceof Product &&
                                    "Loading more products...".equals(item.getName()));

                    if (!exists) {
                        Product loadingProduct = new Product();
                        loadingProduct.setName("Loading more products...");
                        productTableView.getItems().add(loadingProduct);
                    }
                } else {
                    productTableView.getItems().removeIf(item ->
                            item instanceof Product &&
                                    "Loading more products...".equals(item.getName()));
                }
            } else {
                // For tile view
                if (show) {
                    // The tile placeholder is a Label identified by the id "loadingLabel", which
                    // is used both to avoid duplicates and to remove it.
                    boolean exists = productGrid.getChildren().stream()
                            .anyMatch(node -> node instanceof Label &&
                                    "loadingLabel".equals(node.getId()));

                    if (!exists) {
                        Label loadingLabel = new Label("Loading more products...");
                        loadingLabel.setId("loadingLabel");
                        loadingLabel.setStyle(
                                "-fx-text-fill: #666; -fx-font-style: italic; " +
                                        "-fx-padding: 10; -fx-alignment: center;"
                        );
                        // Lets the label grow to the available width instead of its text width.
                        loadingLabel.setMaxWidth(Double.MAX_VALUE);
                        productGrid.getChildren().add(loadingLabel);
                    }
                } else {
                    productGrid.getChildren().removeIf(node ->
                            node instanceof Label &&
                                    "loadingLabel".equals(node.getId()));
                }
            }
        });
    }
    private void refreshTileView() {
        // Clearing the grid also removes any loading label before the cards are rebuilt from
        // productList.
        productGrid.getChildren().clear();

        // Make sure TilePane layout is correct
        productGrid.setTileAlignment(Pos.TOP_LEFT);
        // -1 is JavaFX's computed-size value, so tile width follows the children's preferred
        // widths.
        productGrid.setPrefTileWidth(-1); // Auto width
        productGrid.setPrefColumns(4); // 4 columns

        Font customFont = getPreferredFont();

        // One card per product, in list order. The preferred font is fetched once and shared by
        // every card.
        for (Product p : productList) {
            productGrid.getChildren().add(createProductCard(p, customFont));
        }
    }

}
