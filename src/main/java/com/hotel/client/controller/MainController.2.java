package com.hotel.client.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.model.Product;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.PreferencesService;
import com.hotel.client.util.SessionSwitcher;
import com.hotel.client.websocket.PosWebSocketClient;

import java.awt.Toolkit;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MainController {
    /* =========================
       SCHEDULERS & STATE
       ========================= */
    private ScheduledFuture<?> pendingSearch;

    // Current client being served
    private volatile String currentClientId = null;

    // Queue for saved carts
    private static final ConcurrentLinkedQueue<SavedCart> savedCartsQueue = new ConcurrentLinkedQueue<>();

    @FXML private TilePane productGrid;
    @FXML private ScrollPane scrollPane;
    @FXML private Label userLabel;
    @FXML private ListView<String> cartListView;

    private boolean categoryMode = false;
    private String  selectedCategory = null;

    @FXML private TextField phoneField;

    @FXML private ToggleButton searchOnlyToggleButton;
    @FXML private ToggleButton paymentLookupToggleButton;
    @FXML private Button checkPaymentButton;
    @FXML private VBox searchModeEmptyState;
    @FXML private Label searchModeTitleLabel;
    @FXML private Label searchModeDescriptionLabel;

    private boolean searchOnlyMode = false;
    private boolean searchRequestPending = false;

    private final ObservableList<String> cartItems = FXCollections.observableArrayList();
    private final List<Double> cartPrices = new ArrayList<>();

    private List<Product> productList = new ArrayList<>();
    private PauseTransition pause = new PauseTransition(Duration.millis(300));

    @FXML private TextField searchField;
    @FXML private VBox rootPane;

    private PosWebSocketClient client;

    private boolean isLoadingMore = false;
    private int currentPage = 1;

    // Search mode state
    private boolean searchMode = false;
    private volatile String lastSearchKeyword = null;
    private volatile boolean awaitingSearchResponse = false;
    private volatile String inFlightSearchKeyword;

    // ====== Cart Lock Management ======
    private boolean cartLocked = false;

    // ====== TICKER fields ======
    @FXML private Label tickerLabel;
    @FXML private StackPane tickerContainer;
    private boolean tickerVisible = true;
    private TranslateTransition tickerAnimation;

    // ====== PAYMENT CALCULATION ======
    @FXML private TextField paidAmountField;
    @FXML private Label changeLabel;

    private static final Object QUEUE_LOCK = new Object();
    private static MainController instance;

    private PreferencesService prefs = new PreferencesService();

    private static final Set<String> processedCartIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // ====== VIEW TOGGLE FUNCTIONALITY ======
    @FXML private Button toggleViewButton;
    @FXML private TableView<Product> productTableView;
    @FXML private TableColumn<Product, String> nameColumn;
    @FXML private TableColumn<Product, Double> priceColumn;
    @FXML private TableColumn<Product, Integer> stockColumn;
    @FXML private TableColumn<Product, String> barcodeColumn;
    @FXML private TableColumn<Product, Void> quantityColumn;
    @FXML private TableColumn<Product, Void> wholesaleColumn;
    @FXML private TableColumn<Product, Void> actionColumn;

    private boolean tableViewMode = false;
    private Map<Product, Integer> quantityMap = new HashMap<>();
    private Map<Product, Boolean> wholesaleMap = new HashMap<>();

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

        double getTotal() {
            double total = 0;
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

    private void processIncomingCartWithQueue(String jsonData) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode cartData = mapper.readTree(jsonData);

            if (!cartData.has("type") || !"CART_FORWARD".equals(cartData.get("type").asText())) {
                return;
            }

            final String cartId = cartData.has("cartId") ?
                    cartData.get("cartId").asText() : UUID.randomUUID().toString();
            final String sender = cartData.get("sender").asText();
            final String senderIp = cartData.has("senderIp") ?
                    cartData.get("senderIp").asText() : "Unknown";
            final JsonNode items = cartData.get("items");

            if (processedCartIds.contains(cartId)) {
                System.out.println("🔄 Ignoring duplicate cart: " + cartId);
                return;
            }

            processedCartIds.add(cartId);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    processedCartIds.remove(cartId);
                }
            }, 5 * 60 * 1000);

            List<String> cartItemStrings = new ArrayList<>();
            List<Double> cartItemPrices = new ArrayList<>();

            for (JsonNode item : items) {
                String name = item.get("name").asText();
                double price = item.get("price").asDouble();
                int quantity = item.get("quantity").asInt();

                String itemString = formatCartItem(name, price, quantity);
                cartItemStrings.add(itemString);
                cartItemPrices.add(price * quantity);
            }

            final String customerName = sender + " (" + senderIp + ")";
            final String notes = "Received from network at " +
                    LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

            final SavedCart networkCart = new SavedCart(cartItemStrings, cartItemPrices, customerName, notes);

            final int queueSize;
            synchronized (QUEUE_LOCK) {
                savedCartsQueue.add(networkCart);
                queueSize = savedCartsQueue.size();
                saveQueueToDisk();
                System.out.println("📥 Cart added. Queue size: " + queueSize);
            }

            final String senderName = sender;
            final int itemCount = cartItemStrings.size();
            final double total = networkCart.getTotal();

            refreshQueueButton();

            Platform.runLater(() -> {
                if (instance != null) {
                    boolean canAcceptNow = canAcceptNewCart(senderName);

                    if (canAcceptNow) {
                        showAlert("📥 Network Cart Received",
                                "Cart received from " + senderName + "\n" +
                                        "Items: " + itemCount + "\n" +
                                        "Total: KES " + String.format("%.2f", total) + "\n\n" +
                                        "Queue now has " + queueSize + " cart(s)");
                    } else {
                        // Show queued notification
                        showQueueNotification("📥 Cart Queued",
                                "Cart from " + senderName + " has been queued.\n" +
                                        "Position: " + queueSize +
                                        "\nQueue now has " + queueSize + " cart(s)");
                    }
                } else {
                    System.out.println("📝 Cart received while POS inactive: " +
                            senderName + " - " + itemCount + " items");
                }
            });

        } catch (Exception e) {
            System.err.println("❌ Error processing cart data: " + e.getMessage());
            e.printStackTrace();

            Platform.runLater(() -> {
                if (instance != null) {
                    showAlert("Cart Error", "Failed to process incoming cart: " + e.getMessage());
                }
            });
        }
    }

    private void showQueueNotification(String title, String message) {
        Platform.runLater(() -> {
            // Create an informational alert
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);

            // Customize the dialog
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setStyle("-fx-background-color: #f0f8ff; " +
                    "-fx-border-color: #3498db; " +
                    "-fx-border-width: 2px;");

            // Auto-close after 4 seconds
            PauseTransition pause = new PauseTransition(Duration.seconds(4));
            pause.setOnFinished(event -> alert.close());

            alert.show();
            pause.play();

            // Play a notification sound
            Toolkit.getDefaultToolkit().beep();
        });
    }

    private boolean canAcceptNewCart(String clientId) {
        // Check all conditions
        if (cartLocked) {
            System.out.println("🔒 Cart locked (checkout in progress), queueing incoming cart");
            return false;
        }

        if (!cartItems.isEmpty()) {
            System.out.println("👤 Currently serving a customer, queueing incoming cart");
            return false;
        }

        if (currentClientId != null && !currentClientId.isEmpty()) {
            if (clientId.equals(currentClientId)) {
                return true; // Same client returning
            }
            return false; // Different client while serving someone
        }

        return true; // Available, no current client
    }

    @FXML
    private void onViewPendingCarts() {
        showCartQueueSelection();
    }

    private void setupTableView() {
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        stockColumn.setCellValueFactory(new PropertyValueFactory<>("stock"));
        barcodeColumn.setCellValueFactory(new PropertyValueFactory<>("barcode"));

        // Quantity column with spinner
        quantityColumn.setCellFactory(column -> new TableCell<Product, Void>() {
            private final Spinner<Integer> quantitySpinner = new Spinner<>(1, 100, 1);

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    Product product = getTableView().getItems().get(getIndex());
                    quantitySpinner.setValueFactory(
                            new SpinnerValueFactory.IntegerSpinnerValueFactory(
                                    1, Math.max(1, product.getStock()),
                                    quantityMap.getOrDefault(product, 1)
                            )
                    );
                    quantitySpinner.valueProperty().addListener((obs, oldV, newV) -> {
                        quantityMap.put(product, newV);
                    });
                    setGraphic(quantitySpinner);
                }
            }
        });

        // Wholesale column with checkbox
        wholesaleColumn.setCellFactory(column -> new TableCell<Product, Void>() {
            private final CheckBox wholesaleCheckbox = new CheckBox();

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    Product product = getTableView().getItems().get(getIndex());
                    wholesaleCheckbox.setSelected(
                            wholesaleMap.getOrDefault(product, false)
                    );
                    wholesaleCheckbox.setOnAction(e -> {
                        wholesaleMap.put(product, wholesaleCheckbox.isSelected());
                    });
                    setGraphic(wholesaleCheckbox);
                }
            }
        });

        // Action column with Add to Cart button
        actionColumn.setCellFactory(column -> new TableCell<Product, Void>() {
            private final Button addButton = new Button("Add");

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    Product product = getTableView().getItems().get(getIndex());
                    addButton.setOnAction(e -> addProductFromTable(product));
                    setGraphic(addButton);
                }
            }
        });

        // Set column widths
        nameColumn.setPrefWidth(200);
        priceColumn.setPrefWidth(100);
        stockColumn.setPrefWidth(80);
        barcodeColumn.setPrefWidth(150);
        quantityColumn.setPrefWidth(80);
        wholesaleColumn.setPrefWidth(100);
        actionColumn.setPrefWidth(80);

        productTableView.setRowFactory(tv -> new TableRow<Product>() {
            @Override
            protected void updateItem(Product item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setOnMouseClicked(event -> {
                        if (event.getClickCount() == 2) {
                            addProductFromTable(item);
                        }
                    });
                }
            }
        });

        productTableView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                Product selected = productTableView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    addProductFromTable(selected);
                }
            }
        });
    }

    private void addProductFromTable(Product product) {
        if (product == null) return;

        int quantity = quantityMap.getOrDefault(product, 1);
        boolean wholesale = wholesaleMap.getOrDefault(product, false);

        if (quantity < 1) {
            quantity = 1;
            quantityMap.put(product, 1);
        }

        double priceToUse = wholesale ? product.getWholesalePrice() : product.getPrice();

        if (product.getStock() >= quantity) {
            product.setStock(product.getStock() - quantity);
            addToCart(product.getName(), priceToUse, quantity);
            refreshTableView();
        } else {
            showAlert("Out of Stock",
                    "Insufficient stock for " + product.getName() +
                            ". Available: " + product.getStock() +
                            ", Requested: " + quantity);
        }
    }

    @FXML
    private void onToggleView() {
        tableViewMode = !tableViewMode;
        prefs.set("view.tableViewMode", String.valueOf(tableViewMode));
        prefs.save();
        updateViewMode();

        currentPage = 1;
        productList.clear();
        quantityMap.clear();
        wholesaleMap.clear();
        productGrid.getChildren().clear();
        productTableView.getItems().clear();

        String keyword = searchField.getText() == null ? "" : searchField.getText().trim();
        if (client != null && client.isOpen() && (!searchOnlyMode || keyword.length() >= 3)) {
            if (categoryMode && selectedCategory != null) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, 50);
            } else if (searchMode && lastSearchKeyword != null) {
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, 50);
            } else {
                client.sendGetProductsRequest(currentPage, 50);
            }
        }

        isLoadingMore = false;
        Platform.runLater(this::setupInfiniteScroll);

        refreshStatusBar();
    }

    @FXML
    private void onClearCart() {
        cartLocked = false;
        if (!cartItems.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Clear Cart");
            alert.setHeaderText("Clear entire cart?");
            alert.setContentText("This will remove all " + cartItems.size() + " items from the cart.");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                cartItems.clear();
                cartPrices.clear();
                updateTotal();
                CartStorage.clearCart();
                cartListView.refresh();

                // Clear payment fields
                paidAmountField.clear();
                changeLabel.setText("0.00");
            }
        } else {
            showAlert("Cart Empty", "The cart is already empty.");
        }
    }

    private void updateViewMode() {
        if (tableViewMode) {
            // Switch to table view
            productGrid.setVisible(false);
            productGrid.setManaged(false);
            productTableView.setVisible(true);
            productTableView.setManaged(true);
            toggleViewButton.setText("Tile View");
        } else {
            // Switch to tile view
            productGrid.setVisible(true);
            productGrid.setManaged(true);
            productTableView.setVisible(false);
            productTableView.setManaged(false);
            toggleViewButton.setText("Table View");
        }

        updateSearchOnlyView();
    }

    @FXML
    private void onToggleSearchOnlyMode() {
        searchOnlyMode = searchOnlyToggleButton.isSelected();
        searchOnlyToggleButton.setText(searchOnlyMode ? "Browse catalog" : "Search only");
        prefs.set("view.searchOnlyMode", searchOnlyMode);
        prefs.save();

        if (pendingSearch != null) {
            pendingSearch.cancel(false);
        }
        searchRequestPending = false;
        searchField.clear();
        productGrid.getChildren().clear();
        productTableView.getItems().clear();
        searchMode = false;
        searchRequestPending = false;
        lastSearchKeyword = null;
        currentPage = 1;
        isLoadingMore = false;
        updateSearchOnlyView();

        if (searchOnlyMode) {
            searchField.requestFocus();
            return;
        }

        if (client != null && client.isOpen()) {
            if (categoryMode && selectedCategory != null) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, 50);
            } else {
                client.sendGetProductsRequest(currentPage, 50);
            }
        }
    }

    @FXML
    private void onTogglePaymentLookup() {
        boolean showLookup = paymentLookupToggleButton.isSelected();
        phoneField.setVisible(showLookup);
        phoneField.setManaged(showLookup);
        checkPaymentButton.setVisible(showLookup);
        checkPaymentButton.setManaged(showLookup);
        paymentLookupToggleButton.setText(showLookup ? "Hide payment lookup" : "Payment lookup");

        if (showLookup) {
            phoneField.requestFocus();
        } else {
            phoneField.clear();
        }
    }

    private void updateSearchOnlyView() {
        String keyword = searchField != null && searchField.getText() != null
                ? searchField.getText().trim()
                : "";
        boolean hasSearchTerm = keyword.length() >= 3;
        boolean hasResults = tableViewMode
                ? productTableView != null && !productTableView.getItems().isEmpty()
                : productGrid != null && productGrid.getChildren().stream()
                .anyMatch(node -> !"loadingLabel".equals(node.getId()));
        boolean showProducts = !searchOnlyMode || (hasSearchTerm && hasResults);

        if (scrollPane != null) {
            boolean showTileResults = showProducts && !tableViewMode;
            scrollPane.setVisible(showTileResults);
            scrollPane.setManaged(showTileResults);
        }

        if (productTableView != null) {
            boolean showTableResults = showProducts && tableViewMode;
            productTableView.setVisible(showTableResults);
            productTableView.setManaged(showTableResults);
        }

        if (searchModeEmptyState != null) {
            boolean showHint = searchOnlyMode && (!hasSearchTerm || !hasResults);
            searchModeEmptyState.setVisible(showHint);
            searchModeEmptyState.setManaged(showHint);

            if (hasSearchTerm && !hasResults) {
                searchModeTitleLabel.setText(searchRequestPending
                        ? "Searching products..."
                        : "No matching products");
                searchModeDescriptionLabel.setText(searchRequestPending
                        ? "Searching by product name or barcode."
                        : "Try another name or barcode, or switch to Browse catalog.");
            } else if (searchOnlyMode && !keyword.isEmpty() && !hasSearchTerm) {
                searchModeTitleLabel.setText("Keep typing to search");
                searchModeDescriptionLabel.setText("Enter at least 3 characters or scan a barcode.");
            } else {
                searchModeTitleLabel.setText("Ready to find a product");
                searchModeDescriptionLabel.setText("Search by name or scan a barcode. Matching products will appear here.");
            }
        }
    }

    private void refreshTableView() {
        ObservableList<Product> tableItems = FXCollections.observableArrayList(productList);
        productTableView.setItems(tableItems);
    }

    /* =========================
       FXML HANDLERS
       ========================= */
    @FXML
    private void handleSwitchAccount() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        SessionSwitcher.switchToLogin(stage);
    }

    public void startTicker(String message) {
        tickerLabel.setText(message);

        if (tickerAnimation != null) {
            tickerAnimation.stop();
        }

        tickerLabel.applyCss();
        tickerLabel.layout();

        double textWidth = tickerLabel.getLayoutBounds().getWidth();
        double containerWidth = tickerContainer.getWidth();

        if (textWidth <= 0) {
            textWidth = 200;
        }

        double speed = 50;
        double durationSeconds = (containerWidth + textWidth + 50) / speed;

        tickerAnimation = new TranslateTransition(Duration.seconds(durationSeconds), tickerLabel);
        tickerAnimation.setFromX(containerWidth);
        tickerAnimation.setToX(-textWidth - 50);
        tickerAnimation.setCycleCount(TranslateTransition.INDEFINITE);
        tickerAnimation.play();
    }

    @FXML
    private void onToggleTicker() {
        tickerVisible = !tickerVisible;
        tickerContainer.setVisible(tickerVisible);
        tickerContainer.setManaged(tickerVisible);

        if (!tickerVisible && tickerAnimation != null) {
            tickerAnimation.pause();
        } else if (tickerVisible && tickerAnimation != null) {
            tickerAnimation.play();
        }
    }

    private void startClock() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        Timeline clock = new Timeline(
                new KeyFrame(Duration.ZERO, e -> {
                }),
                new KeyFrame(Duration.seconds(1))
        );
        clock.setCycleCount(Animation.INDEFINITE);
        clock.play();
    }

    public void updateUserLabel() {
        userLabel.setText("Hi " +
                (SessionData.loggedInUsername != null ? SessionData.loggedInUsername : "--") + "!");
    }
}
