/*
 * Drives a point-of-sale product browser: it wires callbacks on a PosWebSocketClient, then renders
 * the product pages, announcements and category radio buttons that the server pushes back. Every
 * product response goes through displayProducts, which replaces or appends to productList
 * depending on currentPage and then shows the tile grid, the table or a filtered search view.
 * Typing in the search field is debounced on a single background scheduler thread. Server searches
 * are tracked by lastSearchKeyword, inFlightSearchKeyword and awaitingSearchResponse, so a reply
 * for an outdated keyword is discarded and the current keyword is sent again. In category mode,
 * searches instead filter the cached rows locally.
 */
package com.hotel.client.controller;
import com.hotel.client.model.Category;
import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.model.Product;
import com.hotel.client.util.AppState;
import com.hotel.client.util.NetworkDiscovery;
import com.hotel.client.util.ProductDialogUtil;
import com.hotel.client.websocket.PosWebSocketClient;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class MainController {
    /**
     * One thread runs every debounced search task, so at most one search body executes at a time;
     * those tasks touch JavaFX nodes only through Platform.runLater.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the latest scheduled search so that a newer keystroke or an arriving search reply can
     * cancel it before it fires.
     */
    private ScheduledFuture<?> pendingSearch; // Track scheduled search
    @FXML private TilePane productGrid;
    @FXML private HBox categoryFilterContainer;
    /**
     * Set by onCategoryFilterChanged; while true, searches filter productList locally instead of
     * asking the server.
     */
    private boolean categoryMode = false;
    private String selectedCategory = null;
    private final ToggleGroup categoryToggleGroup = new ToggleGroup();
    private List<Category> cachedCategories = new java.util.ArrayList<>();
    /**
     * Counts consecutive empty local category searches; reaching 10 shows a hint and resets it to
     * 0, and clearing the search field also resets it.
     */
    private int failedSearchCount = 0;
    private boolean searchOnlyMode = false;
    /**
     * True from the moment a search is decided on until its results are shown, so displayProducts
     * keeps the grid empty rather than showing unfiltered rows in between.
     */
    private boolean searchRequestPending = false;

    private List<Product> productList = new ArrayList<>(); // Stores all received products

    @FXML private TextField searchField;

    private PosWebSocketClient client;

    @FXML private Label connectionStatusLabel;

    private boolean isLoadingMore = false;
    private int currentPage = 1;
    private int totalPages = 1;
    private boolean searchMode = false;
    /**
     * lastSearchKeyword is the keyword the user currently wants, while inFlightSearchKeyword is
     * the one actually sent to the server; they are volatile because the scheduler thread reads
     * and writes them alongside the FX thread.
     */
    private volatile String lastSearchKeyword = null;
    private volatile boolean awaitingSearchResponse = false;
    private volatile String inFlightSearchKeyword;

    private ScrollPane categoryScrollPane;


    @FXML private Label tickerLabel;
    @FXML private StackPane tickerContainer;

    /**
     * Static, so the flag is shared by all controller instances; here it is set to true only by
     * restartNetworkServices.
     */
    private static volatile boolean servicesRunning = false;

    // =========================
    // Ports
    // =========================
    private static int cartReceiverPort = 9990;
    /**
     * Both ports are static and restartNetworkServices reassigns them to the same values, so every
     * instance sees the same pair.
     */
    private static int discoveryPort = 8880;

    /**
     * pageSize stays 0 until the first pagination metadata arrives, which is why search requests
     * fall back to 50.
     */
    private int totalItems;
    private int pageSize;
    private int mytotalPages;

    @FXML private TableView<Product> productTableView;
    private boolean tableViewMode = false;
    /**
     * Per-product quantity and wholesale choices: page 1 resets them to 1 and false, while later
     * pages and search results only add missing entries, so lookups rely on Product equality.
     */
    private Map<Product, Integer> quantityMap = new HashMap<>();
    private Map<Product, Boolean> wholesaleMap = new HashMap<>();

    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;
        updateConnectionStatus();
        // Product pages go to displayProducts, which itself hops to the FX thread for its UI work.
        client.setOnProductListReceived(this::displayProducts);
        // Non-blank text shows the label and container and starts the ticker; a null or blank
        // announcement hides both, and setManaged(false) also removes their space from the layout.
        client.setOnAnnouncement(msg -> Platform.runLater(() -> {
            if (msg != null && !msg.isBlank()) {
                tickerContainer.setVisible(true);
                tickerContainer.setManaged(true);
                tickerLabel.setVisible(true);
                tickerLabel.setManaged(true);
                startTicker(msg);
            } else {
                tickerLabel.setVisible(false);
                tickerLabel.setManaged(false);
                tickerContainer.setVisible(false);
                tickerContainer.setManaged(false);
            }
        }));


        // Single-product replies go to whichever listener AppState currently holds; with none
        // registered, the product is dropped.
        client.onProductFetchReceived(product -> Platform.runLater(() -> {
            Consumer<Product> listener = AppState.getProductFetchListener();
            if (listener != null) listener.accept(product);
        }));
        refreshData(); // Fetch products on startup
        // Each category list rebuilds the radio row from scratch with "All" preselected and
        // refills cachedCategories, which the edit dialog receives.
        client.setOnCategoriesReceived(categories -> Platform.runLater(() -> {
            cachedCategories.clear();
            categoryFilterContainer.getChildren().clear();
            RadioButton allBtn = new RadioButton("All");
            allBtn.setStyle("-fx-font-size: 13px;");
            allBtn.setToggleGroup(categoryToggleGroup);
            allBtn.setSelected(true);
            allBtn.setOnAction(e -> onAllCategoryAction(e));
            categoryFilterContainer.getChildren().add(allBtn);
            for (Category cat : categories) {
                cachedCategories.add(cat);
                RadioButton radio = new RadioButton(cat.getName());
                radio.setStyle("-fx-font-size: 13px;");
                radio.setToggleGroup(categoryToggleGroup);
                radio.setOnAction(e -> onCategoryAction(e));
                categoryFilterContainer.getChildren().add(radio);
            }
            // Force layout/clip refresh so radio labels aren't cut off after data changes
            categoryFilterContainer.requestLayout();
            if (categoryScrollPane != null) categoryScrollPane.requestLayout();
        }));
        // Sent only after the categories listener above is registered, so the reply always has a
        // handler.
        client.sendRequestCategories();
        // Update connection status when connected
        client.setOnOpen(this::updateConnectionStatus);
        client.setOnClose(this::updateConnectionStatus);
    }

    /**
     * Switches to category mode for the selected radio's text, restarts paging at page 1 and
     * clears the grid before asking the server; with a closed client the grid simply stays empty.
     */
    private void onCategoryFilterChanged() {
        RadioButton selected = (RadioButton) categoryToggleGroup.getSelectedToggle();
        categoryMode = true;
        selectedCategory = selected.getText();
        currentPage = 1;
        productGrid.getChildren().clear();
        if (client != null && client.isOpen()) {
            client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
        }
        refreshStatusBar();
    }

    /**
     * Wrapped in runLater because it is also registered as the socket's open and close callback.
     */
    public void updateConnectionStatus() {
        Platform.runLater(() -> {
            if (client != null && client.isOpen()) {
                connectionStatusLabel.setText("Online");
                connectionStatusLabel.setStyle("-fx-background-color: red; -fx-text-fill: white; -fx-padding: 5px;");
            } else {
                connectionStatusLabel.setText("Offline");
                connectionStatusLabel.setStyle("-fx-background-color: grey; -fx-text-fill: white; -fx-padding: 5px;");
            }
        });
    }


    /**
     * Builds one tile holding name, price, stock, a read-only barcode field, a quantity box
     * defaulting to "1", a wholesale checkbox and a Select button.
     */
    private VBox createProductCard(Product p, Font customFont) {

        VBox productBox = new VBox(5);

        String baseStyle = "-fx-padding: 10; -fx-border-color: #ccc; -fx-border-radius: 5;";

        // A stock of 0 or below, e.g. -2, gets the tinted background, while any positive stock
        // stays white.
        if (p.getStock() <= 0) {
            productBox.setStyle(baseStyle + " -fx-background-color: #FFA50033;"); // light orange
        } else {
            productBox.setStyle(baseStyle + " -fx-background-color: white;");
        }

        productBox.setEffect(new DropShadow(2, Color.rgb(220,220,220)));

        // Product name
        Label nameLabel = new Label(p.getName());
        nameLabel.getStyleClass().add("product-card-name");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(200);

        // Price
        Label priceLabel = new Label("KES " + p.getPrice());
        priceLabel.getStyleClass().add("product-card-price");

        // Stock
        Label stockLabel = new Label("Stock: " + p.getStock());
        stockLabel.getStyleClass().add("product-card-stock");

        // Barcode (small, subtle)
        TextField barcodeField = new TextField("Code: " + p.getBarcode());
        barcodeField.getStyleClass().add("product-card-barcode");
        barcodeField.setEditable(false);
        barcodeField.setFocusTraversable(false);
        barcodeField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");

        // Quantity input (default value = 1)
        TextField quantityField = new TextField("1");
        quantityField.setPrefWidth(50);
        quantityField.setStyle("-fx-alignment: center;");

        // Wholesale checkbox
        CheckBox wholesaleCheckBox = new CheckBox("Wsale Price");
        wholesaleCheckBox.getStyleClass().add("product-card-wholesale");
        // The handler receives priceLabel and the product so the shown price can be switched for
        // this card only.
        wholesaleCheckBox.setOnAction(
                e -> updatePriceForWholesale(wholesaleCheckBox, p, priceLabel, e));

        // Select button
        Button selectBtn = new Button("Select");
        selectBtn.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                "-fx-background-radius: 5; -fx-cursor: hand;");
        // Select reads the quantity field at click time, so the value the user typed is used
        // rather than the "1" default.
        selectBtn.setOnAction(e -> onSelectProduct(
                quantityField, wholesaleCheckBox, p, stockLabel, e));

        HBox actionBox = new HBox(5, quantityField, selectBtn);
        actionBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);


        // Assemble card
        productBox.getChildren().addAll(
                nameLabel,
                priceLabel,
                stockLabel,
                barcodeField,
                wholesaleCheckBox,
                actionBox
        );

        productBox.setMaxWidth(220);

        applyFont(productBox, customFont);

        // Click to edit product dialog
        productBox.setOnMouseClicked(event -> onProductCardClicked(p, event));
        return productBox;
    }


    private void openProductDialog(Product product) {
        // The completion callback re-requests currentPage rather than page 1, keeping the user's
        // position after an edit.
        ProductDialogUtil.showEditProductDialog(product, cachedCategories, client, () -> requestProducts(currentPage));
    }


    /**
     * Single sink for every product response: plain pages, category pages and search results all
     * arrive here on the socket's thread.
     */
    private void displayProducts(List<Product> products, PaginationMetadata metadata) {
        // Set page/pagination state fields for correct paging logic
        this.pageSize = metadata.getSize();
        this.totalItems = metadata.getTotal();
        // Example: a total of 120 with size 50 gives ceil(2.4) = 3 pages, and a total of 100 gives
        // exactly 2.
        this.mytotalPages = (int) Math.ceil((double) totalItems / pageSize);
        this.totalPages= this.mytotalPages;

        final Font customFont = getPreferredFont();
        // Sorts the received list in place before the UI hop: out-of-stock rows (key 0) come first
        // and in-stock rows (key 1) after, and since List.sort is stable, server order holds
        // within each group.
        products.sort(Comparator.comparingInt(p -> p.getStock() > 0 ? 1 : 0));

        Platform.runLater(() -> {
            // A reply that arrives while a search is in flight, after the user has left search
            // mode or changed the keyword, is stale. Everything is cleared and, if a search is
            // still wanted, the current keyword is sent at once. Example: "cola" is in flight and
            // the user types "colas"; the reply is dropped and "colas" is scheduled at 0 ms.
            if (inFlightSearchKeyword != null
                    && (!searchMode || !inFlightSearchKeyword.equals(lastSearchKeyword))) {
                inFlightSearchKeyword = null;
                awaitingSearchResponse = false;
                productList.clear();
                productGrid.getChildren().clear();
                productTableView.getItems().clear();
                searchRequestPending = searchMode;
                if (searchMode && lastSearchKeyword != null) {
                    scheduleSearch(lastSearchKeyword, getPreferredFont(), 0);
                }
                isLoadingMore = false;
                showLoadingIndicator(false);
                updateSearchOnlyView();
                refreshStatusBar();
                return;
            }

            // Page 1: replace cache. Later pages: append.
            if (currentPage == 1) {
                // Page 1 also resets every quantity to 1 and every wholesale flag to false, so
                // stale choices from the previous list do not survive.
                productList.clear();
                productList.addAll(products);
                quantityMap.clear();
                wholesaleMap.clear();
                for (Product product : products) {
                    quantityMap.put(product, 1);
                    wholesaleMap.put(product, false);
                }
            } else {
                productList.addAll(products);
                for (Product product : products) {
                    if (!quantityMap.containsKey(product)) quantityMap.put(product, 1);
                    if (!wholesaleMap.containsKey(product)) wholesaleMap.put(product, false);
                }
            }

            // Server-side search path, used only outside category mode with a non-blank keyword.
            if (searchMode && lastSearchKeyword != null && !lastSearchKeyword.trim().isEmpty() && !categoryMode) {
                // The awaited reply is the search result: flags clear, the debounce is cancelled,
                // and productList is shown whole because the server has already filtered it.
                if (awaitingSearchResponse) {
                    awaitingSearchResponse = false;
                    inFlightSearchKeyword = null;
                    searchRequestPending = false;
                    if (pendingSearch != null) pendingSearch.cancel(false);
                    displayProductResults(productList, customFont);
                } else if (searchRequestPending) {
                    // Keep grid empty until the debounced search response arrives.
                    productGrid.getChildren().clear();
                    productTableView.getItems().clear();
                } else if (currentPage == 1) {
                    if (client != null && client.isOpen()) {
                        awaitingSearchResponse = true;
                        inFlightSearchKeyword = lastSearchKeyword;
                        searchRequestPending = true;
                        client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize > 0 ? pageSize : 50);
                        return;
                    }
                    // With no open connection, the page just cached is filtered locally instead.
                    searchRequestPending = false;
                    displayProductResults(filterProductsByName(lastSearchKeyword), customFont);
                }
            } else if (searchMode && lastSearchKeyword != null && categoryMode) {
                searchRequestPending = false;
                displayProductResults(filterProductsByName(lastSearchKeyword), customFont);
            } else if (tableViewMode) {
                refreshTableView();
            } else if (currentPage == 1) {
                refreshTileView();
            } else {
                // Later pages in tile mode append cards for the new rows only, instead of
                // rebuilding the whole grid.
                for (Product p : products) {
                    productGrid.getChildren().add(createProductCard(p, customFont));
                }
            }
            // Reached by every path except the early search send above.
            isLoadingMore = false;
            showLoadingIndicator(false);
            updateSearchOnlyView();
            refreshStatusBar();
        });
    }

    /**
     * Case-insensitive substring match on name or barcode using Locale.ROOT, so "cola" matches
     * "Coca-Cola 1L"; a null name or barcode simply fails that half of the test.
     */
    private List<Product> filterProductsByName(String keyword) {
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        return productList.stream()
                .filter(product ->
                        (product.getName() != null && product.getName().toLowerCase(Locale.ROOT).contains(lowerKeyword)) ||
                        (product.getBarcode() != null && product.getBarcode().toLowerCase(Locale.ROOT).contains(lowerKeyword))
                )
                .collect(Collectors.toList());
    }

    /**
     * Seeds quantity 1 and wholesale false for rows not seen before, then shows the list in
     * whichever view is active; a prefTileWidth of -1 lets tiles use their computed width.
     */
    private void displayProductResults(List<Product> products, Font customFont) {
        for (Product product : products) {
            quantityMap.putIfAbsent(product, 1);
            wholesaleMap.putIfAbsent(product, false);
        }
        if (tableViewMode) {
            productTableView.setItems(FXCollections.observableArrayList(products));
        } else {
            productGrid.getChildren().clear();
            productGrid.setTileAlignment(javafx.geometry.Pos.TOP_LEFT);
            productGrid.setPrefTileWidth(-1);
            productGrid.setPrefColumns(4);
            for (Product p : products) {
                productGrid.getChildren().add(createProductCard(p, customFont));
            }
        }
        updateSearchOnlyView();
    }

    @FXML
    private void onSearch(KeyEvent event) {
        if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
            return;
        }

        String keyword = searchField.getText().trim();

        currentPage = 1; // Always show starting page of results upon changing search text
        productGrid.getChildren().clear();
        productTableView.getItems().clear(); // Clear table too

        // One or two characters end search mode without searching. awaitingSearchResponse stays
        // true while an earlier request is out, so its late reply is caught as stale.
        if (keyword.length() < 3 && !keyword.isEmpty()) {
            searchMode = false;
            lastSearchKeyword = null;
            searchRequestPending = false;
            awaitingSearchResponse = inFlightSearchKeyword != null;
            if (searchOnlyMode) {
                // Already in search-only view; nothing to reload
            } else if (categoryMode) {
                if (tableViewMode) refreshTableView();
                else refreshTileView();
            } else if (client != null && client.isOpen()) {
                requestProducts(currentPage);
            }
            updateSearchOnlyView();
            return;
        }

        // Clearing the field also resets the empty-result hint count and, outside category mode,
        // reloads page 1 from the server.
        if (keyword.isEmpty()) {
            searchMode = false;
            lastSearchKeyword = null;
            searchRequestPending = false;
            awaitingSearchResponse = inFlightSearchKeyword != null;
            failedSearchCount = 0;
            if (searchOnlyMode) {
                // Stay in search-only view
            } else if (categoryMode) {
                if (tableViewMode) refreshTableView();
                else refreshTileView();
            } else {
                refreshData();
            }
            updateSearchOnlyView();
            return;
        }

        // Three or more characters, e.g. "sug", start a search 300 ms out; each further keystroke
        // cancels it and schedules a new one.
        searchRequestPending = true;
        searchMode = true;
        lastSearchKeyword = keyword;
        // If a request is already out, the flag stays set so the scheduled task skips sending; the
        // stale reply then triggers a fresh send from displayProducts.
        awaitingSearchResponse = inFlightSearchKeyword != null;
        updateSearchOnlyView();
        scheduleSearch(keyword, getPreferredFont());
        refreshStatusBar();
    }

    /**
     * Enter submits with no debounce delay, but only for keywords of at least three characters;
     * shorter ones are left to onSearch.
     */
    @FXML
    private void onSearchSubmit(ActionEvent event) {
        String keyword = searchField.getText().trim();
        if (keyword.length() < 3) {
            return;
        }
        currentPage = 1;
        searchRequestPending = true;
        searchMode = true;
        lastSearchKeyword = keyword;
        awaitingSearchResponse = inFlightSearchKeyword != null;
        updateSearchOnlyView();
        scheduleSearch(keyword, getPreferredFont(), 0);
    }




    private void scheduleSearch(String keyword, Font customFont) {
        scheduleSearch(keyword, customFont, 300);
    }

    private void scheduleSearch(String keyword, Font customFont, long delayMillis) {
        // cancel(false) does not interrupt a task that is already running, so the keyword check
        // inside the task covers that case.
        if (pendingSearch != null && !pendingSearch.isDone()) pendingSearch.cancel(false);
        pendingSearch = scheduler.schedule(() -> {
            // Drops the task if the user has typed something else since it was scheduled.
            if (!keyword.equals(lastSearchKeyword)) return;

            // Outside category mode only one server search may be out at a time; if one is
            // awaited, this task sends nothing.
            if (!categoryMode) {
                // Search on the server unless a search response is already awaited.
                if (awaitingSearchResponse) return;
                if (client != null && client.isOpen()) {
                    searchMode = true;
                    lastSearchKeyword = keyword;
                    awaitingSearchResponse = true;
                    inFlightSearchKeyword = keyword;
                    searchRequestPending = true;
                    // pageSize is 0 before any metadata arrives, so 50 is used until then.
                    int searchPageSize = pageSize > 0 ? pageSize : 50;
                    client.sendSearchProducts(keyword, currentPage, searchPageSize);
                } else {
                    // With no open connection, the pending flags are cleared on the FX thread so
                    // the view leaves its waiting state.
                    Platform.runLater(() -> {
                        awaitingSearchResponse = false;
                        inFlightSearchKeyword = null;
                        searchRequestPending = false;
                        updateSearchOnlyView();
                    });
                }
            } else {
                // Category filter mode: filter the cached rows locally.
                Platform.runLater(() -> {
                    // Rechecks on the FX thread against both the stored keyword and the field's
                    // live text, since either may have changed after scheduling.
                    if (keyword.equals(lastSearchKeyword) && keyword.equals(searchField.getText().trim())) {
                        List<Product> filtered = filterProductsByName(keyword);
                        searchMode = true;
                        lastSearchKeyword = keyword;
                        searchRequestPending = false;
                        awaitingSearchResponse = false;

                        if (!filtered.isEmpty()) {
                            failedSearchCount = 0;
                            for (Product product : filtered) {
                                if (!quantityMap.containsKey(product)) quantityMap.put(product, 1);
                                if (!wholesaleMap.containsKey(product)) wholesaleMap.put(product, false);
                            }
                            if (tableViewMode) {
                                productTableView.setItems(FXCollections.observableArrayList(filtered));
                            } else {
                                productGrid.getChildren().clear();
                                productGrid.setTileAlignment(javafx.geometry.Pos.TOP_LEFT);
                                productGrid.setPrefTileWidth(-1);
                                productGrid.setPrefColumns(4);
                                for (Product p : filtered) {
                                    productGrid.getChildren().add(createProductCard(p, customFont));
                                }
                            }
                            updateSearchOnlyView();
                        } else {
                            if (tableViewMode) {
                                productTableView.getItems().clear();
                            }
                            productGrid.getChildren().clear();
                            failedSearchCount++;
                            updateSearchOnlyView();
                            // After ten empty local searches in a row, a non-blocking hint
                            // suggests switching to "All", and the counter restarts at 0.
                            if (failedSearchCount >= 10) {
                                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                alert.setTitle("Hint");
                                alert.setHeaderText(null);
                                alert.setContentText("No results found.\nYou might be in a category — try switching filter to 'All' to see more products.");
                                alert.show();
                                failedSearchCount = 0;
                            }
                        }
                    }
                });
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Refresh the product data from the server
     */
    public void refreshData() {
        System.out.println("MainController: Refreshing product data...");
        // Resetting to page 1 makes the reply replace productList rather than append to it.
        currentPage = 1; // Reset to first page

        if (client == null) {
            showAlert("Connection Error", "WebSocket client is null. Cannot refresh data.");
            return;
        }

        // A closed client is asked to reconnect instead, and no fetch request is sent on this
        // call.
        if (client.isOpen()) {
            client.sendGetFreshProductsRequest();
        } else {
            System.err.println("WebSocket client not connected. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * The success alert follows any refreshData call that returns normally; the error alert covers
     * only exceptions thrown from it.
     */
    @FXML
    private void onRefresh() {
        try {
            refreshData();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Connection Refresh");
            alert.setHeaderText(null);
            alert.setContentText("Successfully reconnected to the server!");
            alert.showAndWait();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Connection Error");
            alert.setHeaderText(null);
            alert.setContentText("Failed to reconnect to the server.");
            alert.showAndWait();
        }
    }



    /**
     * Restart network services.
     * Uses FIXED ports.
     */
    public void restartNetworkServices() {
        System.out.println("🔄 Restarting network services...");

        // Services are stopped first and given a 100 ms pause before being started again on the
        // same ports.
        stopNetworkServices();

        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag instead of swallowing it, and the restart carries on.
            Thread.currentThread().interrupt();
        }

        // Fixed ports (will not change)
        cartReceiverPort = 9990;
        discoveryPort = 8880;

        System.out.println("🔢 Using fixed ports - Cart: "
                + cartReceiverPort + ", Discovery: " + discoveryPort);

        // NetworkDiscovery is given both ports, discovery port first, before either service is
        // started.
        NetworkDiscovery.setPorts(discoveryPort, cartReceiverPort);

        startCartReceiver(cartReceiverPort);
        startDiscoveryResponder(discoveryPort);

        // Set only after both start calls have returned.
        servicesRunning = true;
        System.out.println("✅ Services restarted");
    }
}
