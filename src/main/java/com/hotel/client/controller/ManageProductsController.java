/*
 * Runs the product management screen. It shows one server page of products in a table, lets the
 * user page through them or filter by category, low stock or keyword, and add, edit, delete,
 * batch-add, import and export products. Requests go out through the WebSocket client, and product
 * list replies return through loadProducts. That method updates the paging fields and quick stats,
 * then refills the table's list on the JavaFX thread. The mode flags, currentPage and pageSize
 * decide which request the paging buttons resend. setWebSocketClient must follow initialize, since
 * it installs the reply callbacks and sends the first requests.
 */
package com.hotel.client.controller;

import com.hotel.client.model.Category;
import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.model.Product;
import com.hotel.client.util.AppState;
import com.hotel.client.util.BatchStorage;
import com.hotel.client.util.PriceCalculatorUtil;
import com.hotel.client.util.TaxUtils;
import com.hotel.client.websocket.PosWebSocketClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.kordamp.ikonli.javafx.FontIcon;

public class ManageProductsController {
    /**
     * A single background thread, used only for the debounced search. Tasks scheduled here run off
     * the JavaFX thread, so they must not touch controls directly.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the last scheduled search so that a newer keystroke can cancel it before it fires. It
     * is null until the first search.
     */
    private ScheduledFuture<?> pendingSearch;
    /**
     * Caps how many products one batch may hold, both when importing a file and when adding rows
     * in the batch dialog. The import alert spells out 200 in its text, so that message must
     * change along with this value.
     */
    private static final int MAX_BATCH_SIZE = 200;

    @FXML
    private TableView<Product> productTable;
    @FXML
    private TableColumn<Product, String> nameColumn;
    @FXML
    private TableColumn<Product, String> priceColumn;
    @FXML
    private TableColumn<Product, String> stockColumn;
    @FXML
    private TableColumn<Product, String> barcodeColumn;
    @FXML
    private TableColumn<Product, Void> actionColumn;

    @FXML
    private Label pageLabel;
    @FXML
    private Button previousButton;
    @FXML
    private Button nextButton;
    @FXML
    private TextField categoryNameField;
    @FXML
    private VBox stockValueContainer;

    /**
     * Holds id and name copies of the categories last received. They feed the category pickers in
     * the add, edit and batch dialogs and turn category names into ids during import. The list is
     * empty until the first categories reply arrives, so anything built before then has no
     * categories to offer.
     */
    private List<Category> cachedCategories = new ArrayList<>();

    @FXML
    private VBox categoryFilterContainer;

    @FXML
    private Label quickTotalProductsLabel;
    @FXML
    private Label quickTotalValueLabel;
    @FXML
    private Label quickLowStockLabel;
    @FXML
    private Label barcodedProductsLabel;
    @FXML
    private Label analyticsTotalStockValueLabel;
    @FXML
    private Label analyticsTotalCategoriesLabel;
    @FXML
    private HBox quickStatsHBox;

    /**
     * When set, paging resends the low stock request using the selector's threshold. It is checked
     * after category and search mode.
     */
    private boolean lowStockMode = false;
    /**
     * The rows bound to the table. They are always replaced as a whole with setAll, either from a
     * UI handler or inside Platform.runLater.
     */
    private ObservableList<Product> productList = FXCollections.observableArrayList();
    /**
     * An unfiltered copy of the last page received, kept for the local barcode lookup and the stat
     * detail dialogs. It holds only the current server page, so every figure derived from it
     * covers that page alone.
     */
    private List<Product> rawProductList = new ArrayList<>();
    private PosWebSocketClient client;
    /**
     * Items per server page: 50 for the full list and 20 in category mode. loadProducts overwrites
     * it with whatever size each reply reports.
     */
    private int pageSize = 50;
    private int totalItems;
    /**
     * Derived in loadProducts from the reply's total and size. The paging buttons and the page
     * label read it.
     */
    private int totalPages;
    /**
     * A one-based page number. Every filter or search change resets it to 1.
     */
    private int currentPage = 1;
    @FXML
    private TextField searchField;
    @FXML
    private CheckBox lowStockFilter;
    @FXML
    private ComboBox<Integer> thresholdSelector;
    /**
     * Groups the category radio buttons so that exactly one of them, All Categories included, is
     * selected at any time.
     */
    private final ToggleGroup categoryToggleGroup = new ToggleGroup();
    /**
     * Together with selectedCategory, makes paging resend the by-category request. The paging
     * handlers check it before search and low stock mode.
     */
    private boolean categoryMode = false;
    private String selectedCategory = null;
    @FXML
    private TextField barcodeField;
    private boolean searchMode = false;
    /**
     * The keyword of the active search, or null when not searching. It is reused when paging and
     * when loadProducts re-requests search results.
     */
    private String lastSearchKeyword = null;
    /**
     * Set when loadProducts has re-sent a search and is waiting for its reply, so that the next
     * list is shown as the search result instead of triggering yet another request. It is volatile
     * because loadProducts may run off the JavaFX thread.
     */
    private volatile boolean awaitingSearchResponse = false;

    /**
     * Maps each tax band's display label to its rate. The labels are the combo box entries in the
     * add and edit dialogs, and the rate decides the tax exempt flag. Map.of fixes no iteration
     * order, so the order of the combo box entries is not guaranteed.
     */
    private static final Map<String, Double> TAX_RATES = Map.of(
            "A - Exempt (0%)", 0.0,
            "B - Standard (16%)", 0.16,
            "C - Zero Rated (0%)", 0.0,
            "D - Non-VAT (0%)", 0.0,
            "E - Reduced (8%)", 0.08
    );

    /**
     * The reason text stored on a product for each non-standard band. Band B has no entry, so
     * standard-rated products get an empty reason and a hidden reason label. getTaxRateFromProduct
     * and the tax column both match words inside these strings, so rewording them changes how
     * saved products are read back.
     */
    private static final Map<String, String> TAX_REASONS = Map.of(
            "A - Exempt (0%)", "Exempt - Medical/Basic commodities",
            "C - Zero Rated (0%)", "Zero Rated - Exported commodities etc",
            "D - Non-VAT (0%)", "Non-VAT - Below threshold",
            "E - Reduced (8%)", "Reduced rate - Special category"
    );

    /**
     * The FXML loader calls this after injecting the fields and before setWebSocketClient has run.
     * Nothing here can reach the server yet, so the listeners that might fire early check the
     * client first.
     */
    @FXML
    public void initialize() {
        // The threshold choices for the low stock filter. calculateStockValues and the LOW detail
        // dialog read the same value and fall back to 3 when it is empty.
        thresholdSelector.getItems().addAll(2, 3, 5, 10, 15);
        thresholdSelector.setValue(3); // default = 3

        // Deferred until the current UI work has finished. The handlers attach to whatever cards
        // quickStatsHBox holds at that moment.
        Platform.runLater(() -> {
            setupQuickStatClickHandlers();
        });

        // Starts disabled because the low stock checkbox starts unchecked. The listener below
        // keeps the two in step from then on.
        thresholdSelector.setDisable(true);

        // A threshold change triggers a refetch only while the low stock filter is on, starting
        // again from page 1 at the current page size. A cleared value counts as 3.
        thresholdSelector.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (lowStockFilter.isSelected()) {
                int threshold = (newValue != null) ? newValue : 3;
                currentPage = 1;

                if (client != null && client.isOpen()) {
                    client.sendGetLowStockProducts(threshold, currentPage, pageSize);
                }
            }
        });

        // threshold selector is only usable while the low stock filter is on
        lowStockFilter.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            thresholdSelector.setDisable(!isSelected);
        });

        AppState.setCurrentController("ManageProductsController");
        AppState.setCurrentMode(AppState.Mode.PRODUCT_MANAGEMENT);

        // Name cells show the TaxUtils display name here. setupTableColumns, called at the end of
        // this method, replaces this factory with one that shows the plain name.
        nameColumn.setCellValueFactory(data -> {
            Product p = data.getValue();
            String displayName = TaxUtils.getDisplayName(p);
            return new SimpleStringProperty(displayName);
        });
        // The price is shown as the raw double after the currency prefix, so 120.0 displays as KES
        // 120.0 and is not padded to two decimals.
        priceColumn.setCellValueFactory(data -> new SimpleStringProperty("KES " + data.getValue().getPrice()));
        stockColumn.setCellValueFactory(data -> new SimpleStringProperty(String.valueOf(data.getValue().getStock())));
        barcodeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getBarcode()));
        setupActionColumn();

        // The table observes productList, so every setAll on that list redraws the rows.
        productTable.setItems(productList);
        // Of the three resize policy calls, only the last one stays in effect. Under it, columns
        // share the table width and the last column takes up the slack.
        productTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        productTable.setColumnResizePolicy(param -> true);

        // A preferred and minimum height of zero, combined with vertical grow, lets the parent
        // VBox give the table whatever height remains instead of a fixed size.
        productTable.setPrefHeight(0);
        productTable.setMinHeight(0);
        VBox.setVgrow(productTable, Priority.ALWAYS);
        productTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // scanner data handler
        AppState.setProductFetchListener(product -> {
            // The fetch listener may be called off the JavaFX thread, so the table update is
            // posted with runLater. A found product replaces the whole visible list with that
            // single row and selects it. A null product means the lookup found nothing.
            Platform.runLater(() -> {
                if (product != null) {
                    productList.setAll(List.of(product));
                    productTable.getSelectionModel().select(product);
                    productTable.scrollTo(product);
                } else {
                    showAlert("Not Found", "No product found with that barcode.");
                }
            });
        });

        // Handle barcode input field for manual entry
        barcodeField.setOnAction(event -> {
            // Empty input after trimming is ignored, so pressing Enter in a blank field sends
            // nothing.
            String barcode = barcodeField.getText().trim();
            if (barcode.isEmpty()) {
                return;
            }

            // First try to find in local list
            Product match = rawProductList.stream()
                    .filter(p -> barcode.equalsIgnoreCase(p.getBarcode()))
                    .findFirst()
                    .orElse(null);

            // The local match ignores case and searches only rawProductList, which is the current
            // page. Any other barcode goes to the server, or raises an alert when there is no
            // connection.
            if (match != null) {
                productList.setAll(List.of(match));
                productTable.getSelectionModel().select(match);
                productTable.scrollTo(match);
            } else {
                // If not found locally, search from server
                if (client != null && client.isOpen()) {
                    client.searchProductByBarcode(barcode);
                } else {
                    showAlert("Connection Error", "Client not connected to server.");
                }
            }
        });

        // The quick stats show zeros until the first product page arrives.
        updateStockSummaryLabels(0, 0, 0, 0, 0);

        // Runs after the cell factories above, so the name factory it installs is the one that
        // stays.
        setupTableColumns();

    }

    /**
     * Call this once, after initialize. It wires every server reply this screen handles and sends
     * the opening requests. The product list callback is registered before the first page request
     * so that the reply reaches loadProducts.
     */
    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;

        this.client.setOnProductListReceived(this::loadProducts);

        requestProducts(currentPage);

        // Categories listener
        client.setOnCategoriesReceived(categories -> {
            // Rebuilds the category filter from scratch on every reply. The cache and the radio
            // buttons are cleared, All Categories is added and selected, then one button per
            // category is added in the order received. Choosing All leaves category mode and
            // returns to 50 items from page 1.
            Platform.runLater(() -> {
                cachedCategories.clear();
                categoryFilterContainer.getChildren().clear();

                RadioButton allBtn = new RadioButton("All Categories");
                allBtn.getStyleClass().add("radio-button");
                allBtn.setToggleGroup(categoryToggleGroup);
                allBtn.setSelected(true);
                allBtn.setOnAction(e -> {
                    categoryMode = false;
                    selectedCategory = null;
                    pageSize = 50;
                    currentPage = 1;
                    requestProducts(currentPage);
                });
                categoryFilterContainer.getChildren().add(allBtn);

                for (Category cat : categories) {
                    Long id = cat.getId();
                    String name = cat.getName();
                    // Only the id and name are kept, which is all that the dialogs and importers
                    // read.
                    cachedCategories.add(new Category(id, name));

                    RadioButton radio = new RadioButton(cat.getName());
                    radio.getStyleClass().add("radio-button");
                    radio.setToggleGroup(categoryToggleGroup);
                    // Every category button shares one handler, which reads the selected toggle's
                    // text. The request therefore carries the category name, not its id.
                    radio.setOnAction(e -> onCategoryFilterChanged());
                    categoryFilterContainer.getChildren().add(radio);
                }

                // Sets the category count shown in the analytics panel, through runLater.
                updateCategoriesCount(categories.size());
            });
        });

        // category stock breakout
        client.setOnStockValueByCategoryReceived(stockValues -> {
            // Each reply replaces the breakout with one card per category showing its value, built
            // in the map's iteration order. The total builds up in a one-element array because a
            // lambda can only capture effectively final locals. For example, values 1500.0 and
            // 250.5 give a total label of KES 1750.50.
            Platform.runLater(() -> {
                stockValueContainer.getChildren().clear();
                stockValueContainer.setSpacing(15);
                stockValueContainer.setPadding(new Insets(10));
                stockValueContainer.setAlignment(Pos.CENTER_LEFT);

                stockValueContainer.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 8;");

                double[] totalAnalyticsValue = {0.0};

                stockValues.forEach((cat, value) -> {
                    totalAnalyticsValue[0] += value;

                    VBox categoryBox = new VBox(3);
                    categoryBox.setAlignment(Pos.CENTER);
                    categoryBox.setPadding(new Insets(8));
                    categoryBox.setStyle(
                            "-fx-background-color: #ffffff; " +
                                    "-fx-background-radius: 10; " +
                                    "-fx-border-color: #ddd; " +
                                    "-fx-border-radius: 10; " +
                                    "-fx-effect: dropshadow(two-pass-box, rgba(0,0,0,0.05), 4, 0, 0, 1);"
                    );

                    Label categoryLabel = new Label(cat);
                    categoryLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-font-size: 13px;");
                    Label valueLabel = new Label(String.format("KES %.2f", value));
                    valueLabel.setStyle("-fx-text-fill: #4caf50; -fx-font-size: 13px; -fx-font-weight: bold;");

                    categoryBox.getChildren().addAll(categoryLabel, valueLabel);
                    stockValueContainer.getChildren().add(categoryBox);
                });

                // Update Key Metrics analytics totals
                analyticsTotalStockValueLabel.setText(String.format("KES %.2f", totalAnalyticsValue[0]));
                analyticsTotalCategoriesLabel.setText(String.valueOf(stockValues.size()));
            });
        });

        // Both requests are sent only after their callbacks are installed above, so the replies
        // have somewhere to go.
        client.sendRequestCategories();
        client.sendRequestStockValueByCategory();
    }

    // stock summary metrics
    private void updateStockSummaryLabels(double totalValue, int totalProducts,
                                          int lowStockCount, int barcodedCount, int categoriesCount) {
        // Posted to the JavaFX thread because the caller, reached through loadProducts, may run on
        // another thread.
        Platform.runLater(() -> {
            quickTotalProductsLabel.setText(String.valueOf(totalProducts));
            quickTotalValueLabel.setText(String.format("KES %.2f", totalValue));
            quickLowStockLabel.setText(String.valueOf(lowStockCount));
            barcodedProductsLabel.setText(String.valueOf(barcodedCount));
        });
    }

    /**
     * Also posted with runLater, so callers on any thread reach the label on the JavaFX thread.
     */
    private void updateCategoriesCount(int count) {
        Platform.runLater(() -> {
            analyticsTotalCategoriesLabel.setText(String.valueOf(count));
        });
    }

    /**
     * Computes the quick stats for one page. Stock value is the sum of price times stock over all
     * rows. Low stock counts rows at or below the selected threshold, which counts as 3 when
     * empty. Barcoded counts rows whose barcode is neither empty nor a generated No_barcode code.
     * For example, price 100 with stock 2 plus price 50 with stock 10 gives KES 700.00, and with
     * threshold 3 only the first row counts as low.
     */
    private void calculateStockValues(List<Product> products) {
        double totalStockValue = 0;
        int totalProducts = products.size();
        int lowStockCount = 0;
        int barcodedCount = 0;
        int currentThreshold = (thresholdSelector.getValue() != null) ? thresholdSelector.getValue() : 3;

        for (Product product : products) {
            double productValue = product.getPrice() * product.getStock();
            totalStockValue += productValue;

            if (product.getStock() <= currentThreshold) {
                lowStockCount++;
            }

            // Codes from generateUniqueBarcode start with No_barcode, so products carrying a
            // generated placeholder are not counted as barcoded.
            if (product.getBarcode() != null && !product.getBarcode().isEmpty()
                    && !product.getBarcode().startsWith("No_barcode")) {
                barcodedCount++;
            }
        }

        updateStockSummaryLabels(totalStockValue, totalProducts, lowStockCount, barcodedCount, cachedCategories.size());
    }

    //connect controller with client method
    public void setOnCategoriesReceived(Consumer<List<Category>> cb) {
        // Passes the callback straight to the client, through the same setter that
        // setWebSocketClient uses for the radio buttons. client must already be set.
        client.setOnCategoriesReceived(cb);
    }

    /**
     * Does the same for the per-category stock values. client must already be set.
     */
    public void setOnStockValueByCategoryReceived(Consumer<Map<String, Double>> cb) {
        client.setOnStockValueByCategoryReceived(cb);
    }

    // restock request
    @FXML
    private void onToggleLowStock() {
        // Turning the filter on makes low stock the active mode, clears the search and category
        // flags, and asks for page 1 at the current page size. Turning it off returns to the full
        // list at 50 per page, from page 1.
        int threshold = thresholdSelector.getValue() != null ? thresholdSelector.getValue() : 3;

        if (lowStockFilter.isSelected()) {
            lowStockMode = true;
            searchMode = false;
            categoryMode = false;
            currentPage = 1;
            // pageSize stays the same
            if (client != null && client.isOpen()) {
                client.sendGetLowStockProducts(threshold, currentPage, pageSize);
            }
        } else {
            lowStockMode = false;
            System.out.println("📦 Showing all products again.");
            currentPage = 1;
            pageSize = 50; // restore for normal fetches
            requestProducts(currentPage);
        }
    }

    /**
     * The single entry point for every product list reply, whatever request produced it. It takes
     * the paging values from the metadata, sorts and caches the page, recomputes the stats, and
     * then decides what to show.
     */
    private void loadProducts(List<Product> products, PaginationMetadata metadata) {
        // Update pagination
        currentPage = metadata.getPage();
        pageSize = metadata.getSize();
        totalItems = metadata.getTotal();
        // Example: a total of 123 at size 50 gives ceil(2.46), which is 3 pages.
        totalPages = (int) Math.ceil((double) totalItems / pageSize);

        // Out-of-stock products first
        products.sort(Comparator.comparingInt(p -> p.getStock() > 0 ? 1 : 0));

        // Update raw product list
        rawProductList.clear();
        // The cache is filled after sorting, so it holds out-of-stock rows first. The sort key is
        // 0 for stock at or below zero and 1 otherwise, and List.sort keeps the server's order
        // within each group.
        rawProductList.addAll(products);

        // Calculate stats
        calculateStockValues(products);

        // Search handling
        if (searchMode && lastSearchKeyword != null && !lastSearchKeyword.trim().isEmpty()) {
            // A search reply is recognised as the list that arrives while awaitingSearchResponse
            // is set. A list that arrives during a search with the flag clear is not shown.
            // Instead, the keyword is re-sent for the current page and the flag is set, so the
            // next list is the one shown. With no connection, the received page is filtered
            // locally by name, ignoring case.
            if (awaitingSearchResponse) {
                awaitingSearchResponse = false;
                Platform.runLater(() -> {
                    productList.setAll(products);
                    updatePageLabel();
                });
                return;
            } else if (client != null && client.isOpen()) {
                // The flag is set before sending, so the reply, which may arrive on another
                // thread, already finds it true.
                awaitingSearchResponse = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
                System.out.println("🔎 ManageProductsController: re-requested server search for: " + lastSearchKeyword);
                return;
            } else {
                // This offline path matches names only, so a keyword that appears only in a
                // barcode finds nothing here.
                String kw = lastSearchKeyword.toLowerCase();
                List<Product> filtered = products.stream()
                        .filter(p -> p.getName() != null && p.getName().toLowerCase().contains(kw))
                        .toList();
                Platform.runLater(() -> {
                    productList.setAll(filtered);
                    updatePageLabel();
                });
                return;
            }
        }

        // With no active search, the page is shown as received, after sorting.
        Platform.runLater(() -> {
            productList.setAll(products);
            updatePageLabel();
        });
    }

    /**
     * Fetches the unfiltered list at the current pageSize. client must already be set, because
     * this method does not check for null.
     */
    private void requestProducts(int page) {
        client.sendGetProductsRequest(page, pageSize);
    }

    /**
     * Steps back one page and resends the active mode's request, checking the modes in this order:
     * category, search, low stock, then all products. Nothing happens on page 1 or when there is
     * only one page.
     */
    @FXML
    private void onPreviousPage() {
        if (totalPages > 1 && currentPage > 1) {
            currentPage--;
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else if (lowStockMode) {
                client.sendGetLowStockProducts(thresholdSelector.getValue(), currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    /**
     * Uses the same mode order as onPreviousPage, and does nothing on the last page. currentPage
     * is advanced before the request, and loadProducts later overwrites it with the page the
     * server reports.
     */
    @FXML
    private void onNextPage() {
        if (currentPage < totalPages) {
            currentPage++;
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else if (lowStockMode) {
                client.sendGetLowStockProducts(thresholdSelector.getValue(), currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    /**
     * Must run on the JavaFX thread, which is why loadProducts calls it inside runLater. Previous
     * is disabled on page 1, and Next is disabled when the current page equals the page count.
     */
    private void updatePageLabel() {
        pageLabel.setText("Page " + currentPage + " of " + totalPages);
        previousButton.setDisable(currentPage == 1);
        nextButton.setDisable(currentPage == totalPages);
    }

    /**
     * Enters category mode for the selected button's name, with a page size of 20, from page 1.
     * The search and low stock flags are left as they were, but paging checks category mode before
     * either of them.
     */
    private void onCategoryFilterChanged() {
        RadioButton selected = (RadioButton) categoryToggleGroup.getSelectedToggle();
        categoryMode = true;
        selectedCategory = selected.getText();

        int categoryPageSize = 20;
        pageSize = categoryPageSize;
        currentPage = 1;

        if (client != null && client.isOpen()) {
            client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
        }
    }

    @FXML
    private void onAddProduct() {
        showAddProductDialog();
    }

    /**
     * Builds the single product dialog and blocks until it closes. Validation runs in an event
     * filter on the Add button, so consuming the event keeps the dialog open for correction. A
     * press that is not consumed sends the product and closes the dialog.
     */
    private void showAddProductDialog() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Add New Product");

        TextField nameField = new TextField();
        // This local field hides the barcodeField member within this method, so the screen's
        // scanner entry box is left untouched.
        TextField barcodeField = new TextField();
        TextField priceField = new TextField();
        TextField buyingPriceField = new TextField();
        TextField wholesalePriceField = new TextField();
        TextField stockField = new TextField();

        // Increase field widths for better visibility
        nameField.setPrefWidth(250);
        barcodeField.setPrefWidth(230);  // Wider for full barcode text
        priceField.setPrefWidth(150);
        buyingPriceField.setPrefWidth(150);
        wholesalePriceField.setPrefWidth(150);
        stockField.setPrefWidth(150);

        // Generate barcode button
        Button generateBarcodeButton = new Button("Generate");
        // Fills the field with a generated placeholder code, which the stats then treat as having
        // no barcode.
        generateBarcodeButton.setOnAction(e -> {
            String newBarcode = generateUniqueBarcode();
            barcodeField.setText(newBarcode);
        });

        // calculate price button
        Button priceCalcBtn = new Button("🧮 Calculate Price");
        priceCalcBtn.setStyle("-fx-background-color:#f39c12; -fx-text-fill:white; -fx-padding:5 10; -fx-background-radius:6;");

        // Layout barcode field with button
        HBox barcodeBox = new HBox(10, barcodeField, generateBarcodeButton);

        // Category ComboBox
        ComboBox<String> categoryComboBox = new ComboBox<>();
        categoryComboBox.setPromptText("Select category");
        categoryComboBox.setPrefWidth(200);

        // Maps category names to ids for the lookup on submit. If two cached categories share a
        // name, the later id wins. HashMap key order sets the order of the combo box entries.
        Map<String, Long> categoryMap = new HashMap<>();
        cachedCategories.forEach(c -> categoryMap.put(c.getName(), c.getId()));
        categoryComboBox.getItems().addAll(categoryMap.keySet());

        // Tax Rate ComboBox
        ComboBox<String> taxRateComboBox = new ComboBox<>();
        taxRateComboBox.setPromptText("Select Tax Rate");
        taxRateComboBox.getItems().addAll(TAX_RATES.keySet());
        // Standard 16% is preselected. The reason listener is attached after this line, so it
        // reacts only to later changes of value.
        taxRateComboBox.setValue("B - Standard (16%)");

        taxRateComboBox.setPrefWidth(200);

        // After creating taxRateComboBox, add listener
        Label taxReasonLabel = new Label();
        taxReasonLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px; -fx-padding: 5 0 0 0;");

        // Shows the reason for the chosen band. The label is hidden for band B, which has no
        // reason entry.
        taxRateComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            String reason = TAX_REASONS.getOrDefault(newVal, "");
            taxReasonLabel.setText(reason);
            taxReasonLabel.setVisible(!reason.isEmpty());
        });

        // Initial set
        taxRateComboBox.setValue("B - Standard (16%)");

        // Layout
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(20);
        grid.setPadding(new Insets(20));


        // Add controls with proper spacing
        grid.add(new Label("Name:"), 0, 0);
        grid.add(nameField, 1, 0);

        grid.add(new Label("Barcode:"), 0, 1);
        grid.add(barcodeBox, 1, 1);

        grid.add(new Label("Buying Price (KES):"), 0, 2);
        grid.add(buyingPriceField, 1, 2);

        HBox priceBox = new HBox(10, priceField, priceCalcBtn);
        grid.add(new Label("Price (KES):"), 0, 3);
        grid.add(priceBox, 1, 3);

        grid.add(new Label("Wholesale Price (KES):"), 0, 4);
        grid.add(wholesalePriceField, 1, 4);

        grid.add(new Label("Stock:"), 0, 5);
        grid.add(stockField, 1, 5);

        VBox taxBox = new VBox(5);
        taxBox.getChildren().addAll(taxRateComboBox, taxReasonLabel);
        grid.add(new Label("Tax Rate:"), 0, 6);
        grid.add(taxBox, 1, 6);

        grid.add(new Label("Category:"), 0, 7);
        grid.add(categoryComboBox, 1, 7);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefSize(500, 550);

        ButtonType addButtonType = new ButtonType("Add Product", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(addButtonType, ButtonType.CANCEL);

        // The calculator receives the selling, wholesale and buying price fields, in that order.
        priceCalcBtn.setOnAction(e -> PriceCalculatorUtil.showPriceCalculator(
                priceField,
                wholesalePriceField,
                buyingPriceField
        ));



        // lookupButton returns the button created for addButtonType, which exists only once the
        // button types have been added above.
        Button addButton = (Button) dialog.getDialogPane().lookupButton(addButtonType);

        // The checks run in this order: name and barcode present, name at least 3 characters,
        // numbers parse, prices consistent, category chosen. Each failure shows an alert and
        // consumes the event, so the dialog stays open. For example, name Tea, barcode 123, buying
        // 80, price 100, wholesale 90, stock 10 and a chosen category pass every check.
        addButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                String name = nameField.getText().trim();
                String barcode = barcodeField.getText().trim();
                String selectedCategoryName = categoryComboBox.getValue();
                String selectedTaxRate = taxRateComboBox.getValue();

                // Validate required fields
                if (name.isEmpty() || barcode.isEmpty()) {
                    showAlert("Missing Fields", "Please fill all required fields.");
                    event.consume();
                    return;
                }

                if (name.length() < 3) {
                    showAlert("Invalid Name", "Name must be at least 3 characters long.");
                    event.consume();
                    return;
                }

                // Parse numeric fields
                double price = Double.parseDouble(priceField.getText().trim());
                // A blank or non-numeric price or stock field throws NumberFormatException. The
                // catch at the end handles it with an alert and keeps the dialog open.
                double buyingPrice = Double.parseDouble(buyingPriceField.getText().trim());
                double wholesalePrice = Double.parseDouble(wholesalePriceField.getText().trim());
                int stock = Integer.parseInt(stockField.getText().trim());

                // Validate prices
                if (!validatePrices(buyingPrice, price, wholesalePrice)) {
                    event.consume();
                    return;
                }

                // Validate category selection
                if (selectedCategoryName == null || selectedCategoryName.isBlank()) {
                    showAlert("Missing Category", "Please select a category for this product.");
                    event.consume();
                    return;
                }

                // Always found when the name comes from the combo box, because its items are the
                // keys of this map.
                Long selectedCategoryId = categoryMap.get(selectedCategoryName);

                // Get selected tax rate from form
                double taxRate = TAX_RATES.getOrDefault(selectedTaxRate, 0.16);
                // The 0% and 8% bands are both flagged tax exempt, and only the reason text tells
                // the reduced band apart. For example, E gives rate 0.08, exempt true and the
                // Reduced reason, which the tax column shows as 8% (Reduced). A null selection
                // falls back to 0.16, which is not exempt.
                boolean isTaxExempt = (taxRate == 0.0 || taxRate == 0.08);

                // Determine tax reason (optional)
                String taxReason = TAX_REASONS.getOrDefault(selectedTaxRate, "");

                // Create product with tax information
                Product newProduct = new Product(
                        0,
                        name,
                        price,
                        stock,
                        barcode,
                        selectedCategoryId,
                        selectedCategoryId,
                        buyingPrice,
                        wholesalePrice
                );

                // Set tax information
                newProduct.setTaxExempt(isTaxExempt);
                newProduct.setTaxReason(taxReason);

                // Send to server
                if (client != null && client.isOpen()) {
                    // The current page is requested again right after the add is sent, so the
                    // table shows the server's answer to that list request.
                    client.sendAddProduct(newProduct);
                    System.out.println("✅ Product added: " + name + " | Tax Rate: " + selectedTaxRate);
                    requestProducts(currentPage);
                }

            } catch (NumberFormatException ex) {
                // The event is consumed so the user can fix the numbers without losing the other
                // inputs.
                showAlert("Invalid Input", "Please enter valid numbers for prices and stock.");
                event.consume();
            }
        });

        dialog.showAndWait();
    }

    //generate barcode helper method
    private String generateUniqueBarcode() {
        // Builds a code from the No_barcode prefix, the current epoch milliseconds and a random
        // four-digit number from 1000 to 9999. With T as the milliseconds and 4321 as the suffix,
        // the result is No_barcode, then the digits of T, then 4321. The prefix marks the code as
        // a placeholder for the stats and detail dialogs.
        long timestamp = System.currentTimeMillis();
        int randomSuffix = new Random().nextInt(9000) + 1000;
        return "No_barcode" + timestamp + randomSuffix;
    }

    @FXML
    private void onBatchAddProducts() {
        showBatchAddDialog();
    }

    @FXML
    private void onImportBatchProducts() {
        // Lets the user pick a file, parses it according to its extension, and hands at most
        // MAX_BATCH_SIZE products to the batch dialog through BatchStorage rather than sending
        // them straight away. Any file or parse error is reported in an alert.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Excel or CSV File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Excel Files", "*.xlsx", "*.xls"),
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );

        File file = fileChooser.showOpenDialog(null);
        if (file == null) {
            return;
        }

        List<Product> importedProducts = new ArrayList<>();

        try {
            // The extension test is case-sensitive. Only a lower-case .csv ending goes to the CSV
            // reader, and every other name is opened as a workbook.
            if (file.getName().endsWith(".csv")) {
                importedProducts = importFromCSV(file);
            } else {
                importedProducts = importFromExcel(file);
            }

            // An empty result ends without any message. This covers a file with only a header row,
            // or one whose rows were all skipped by the parser.
            if (importedProducts.isEmpty()) {
                return;
            }

            if (importedProducts.size() <= MAX_BATCH_SIZE) {
                // showBatchAddDialog loads the batch from storage, so the batch must be saved
                // first. The dialog blocks, so the success alert appears only after it closes.
                BatchStorage.saveBatch(importedProducts);

                // Open the batch dialog
                showBatchAddDialog();

                // Show success
                showAlert("Success", importedProducts.size() + " products imported!");
            } else {
                // An oversized file is rejected as a whole, and nothing is saved to the batch.
                showAlert("Batch Too Large",
                        "You can only import up to 200 products at a time.\n" +
                                "This file contains " + importedProducts.size() + " products.");
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Import Error", "Failed to import products: " + e.getMessage());
        }
    }

    @FXML
    private void onDownloadTemplate() {
        // Writes a CSV whose header and column order match what importFromCSV reads. The importer
        // skips only the first row, so the sample row becomes a product if the template is
        // imported unchanged. Its category is resolved only if a category with that exact name
        // exists.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Product Template");
        fileChooser.setInitialFileName("product_template.csv");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );

        File file = fileChooser.showSaveDialog(null);
        if (file == null) return;

        // PrintWriter(File) uses the platform default charset and does not throw on write errors.
        // A failure to create the file surfaces as an exception, which the catch below handles.
        try (PrintWriter writer = new PrintWriter(file)) {
            // Write headers
            writer.println("Name,Barcode,Price,Buying,Wholesale,Stock,Category");

            // Write a sample row
            writer.println("Sample Product,8901234560000,100,80,90,10,Sample Category");

            showAlert("Template Downloaded",
                    "CSV template has been saved to:\n" + file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to create template: " + e.getMessage());
        }
    }

    /**
     * Reads a header row, then one product per line. Fields are split on every comma with no quote
     * handling. String.split drops trailing empty fields, so a line with an empty category has
     * fewer than 7 parts and is skipped. For example, Tea,123,100,80,90,10,Drinks gives price
     * 100.0, stock 10 and category Drinks.
     */
    private List<Product> importFromCSV(File file) throws IOException {
        List<Product> products = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            boolean firstRow = true;

            while ((line = br.readLine()) != null) {
                if (firstRow) {
                    firstRow = false; //skip header row
                    continue;
                }

                String[] cols = line.split(",");
                if (cols.length < 7) continue;

                Product p = new Product();
                p.setName(cols[0].trim());
                p.setBarcode(cols[1].trim());
                // A number that fails to parse becomes 0 instead of rejecting the row. The batch
                // dialog's price checks then apply to those zeros.
                p.setPrice(safeParseDouble(cols[2]));
                p.setBuyingPrice(safeParseDouble(cols[3]));
                p.setWholesalePrice(safeParseDouble(cols[4]));
                p.setStock(safeParseInt(cols[5]));
                // The name is kept exactly as read. The id is resolved below only on an exact,
                // case-sensitive match against cachedCategories; with no match the id is left
                // unset here.
                p.setCategoryName(cols[6].trim());

                // Resolve category ID
                cachedCategories.stream()
                        .filter(c -> c.getName().equals(p.getCategoryName()))
                        .findFirst()
                        .ifPresent(c -> p.setCategoryId(c.getId()));

                products.add(p);
            }
        }

        return products;
    }

    // lenient parsing helpers, fall back to 0 on bad input
    private double safeParseDouble(String str) {
        // Double.parseDouble also ignores surrounding whitespace. For example, " 7.5 " gives 7.5,
        // while abc or an empty column gives 0.0.
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0.0;
        }
    }

    private int safeParseInt(String str) {
        // Accepts whole numbers only. 10 gives 10, but 10.0 fails parseInt and gives 0.
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the first sheet of an xls or xlsx workbook, and WorkbookFactory detects which format
     * from the stream. The first row is treated as a header. Each later row becomes a product,
     * using the same column order as the CSV template. The sheet iterator visits only rows that
     * exist in the file, so gaps between rows are skipped.
     */
    private List<Product> importFromExcel(File file) throws IOException {
        List<Product> products = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(file);
             Workbook workbook = WorkbookFactory.create(fis)) {

            Sheet sheet = workbook.getSheetAt(0);
            boolean firstRow = true;

            for (Row row : sheet) {
                if (firstRow) {
                    firstRow = false; // skip headers
                    continue;
                }

                Product p = new Product();
                p.setName(getCellString(row.getCell(0)));
                p.setBarcode(getCellString(row.getCell(1)));
                p.setPrice(getCellDouble(row.getCell(2)));
                p.setBuyingPrice(getCellDouble(row.getCell(3)));
                p.setWholesalePrice(getCellDouble(row.getCell(4)));
                p.setStock(getCellInt(row.getCell(5)));
                p.setCategoryName(getCellString(row.getCell(6)));

                //  map category
                cachedCategories.stream()
                        .filter(c -> c.getName().equals(p.getCategoryName()))
                        .findFirst()
                        .ifPresent(c -> p.setCategoryId(c.getId()));

                products.add(p);
            }
        }

        return products;
    }

    //excel parsing  helpers
    private String getCellString(Cell cell) {
        // Returns the text form of a cell. Numeric cells use the pattern 0, so a barcode stored as
        // the number 8901234560000 comes back as 8901234560000 rather than in exponent form, while
        // a fractional value is rounded to a whole number. Formula cells return the formula text
        // itself, not its result. A missing cell gives an empty string.
        if (cell == null) return "";
        switch (cell.getCellType()) {
            case STRING -> { return cell.getStringCellValue().trim(); }
            case NUMERIC -> { return new DecimalFormat("0").format(cell.getNumericCellValue()); }
            case BOOLEAN -> { return String.valueOf(cell.getBooleanCellValue()); }
            case FORMULA -> { return cell.getCellFormula(); }
            default -> { return ""; }
        }
    }

    // numeric cell value, 0 when missing or unparsable
    private double getCellDouble(Cell cell) {
        // Missing cells, unparsable text and every other cell type, formula cells included, give
        // 0.0.
        if (cell == null) return 0.0;
        switch (cell.getCellType()) {
            case STRING -> {
                try {
                    return Double.parseDouble(cell.getStringCellValue());
                } catch (Exception e) {
                    return 0.0;
                }
            }
            case NUMERIC -> { return cell.getNumericCellValue(); }
            default -> { return 0.0; }
        }
    }

    // integer cell value, truncated from the numeric value
    private int getCellInt(Cell cell) {
        // For example, a stock cell holding 4.9 becomes 4, and -1.5 becomes -1.
        return (int) getCellDouble(cell);
    }

    //--------------batch editing----------------------------

    private void showBatchAddDialog() {
        // Edits a list of unsaved products, shown as rows of fields. activeBatchList is the model:
        // each field writes straight into its product, and the whole list is saved to BatchStorage
        // on every change. Closing or cancelling therefore keeps the work for next time. The list
        // starts from the stored batch, or from a single blank product when none is stored.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Batch Add Products");

        VBox rowsContainer = new VBox(5);
        rowsContainer.setPadding(new Insets(10));

        // Holds the products in row order. The submit filter validates and sends exactly these,
        // and removing a row takes the product out of both this list and the row container.
        ObservableList<Product> activeBatchList = FXCollections.observableArrayList();

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 5, 0));
        Label nameLabel = new Label("Name");
        Label barcodeLabel = new Label("Barcode");
        Label priceLabel = new Label("Price");
        Label buyingLabel = new Label("Buying");
        Label wholesaleLabel = new Label("Wholesale");
        Label stockLabel = new Label("Stock");
        Label categoryLabel = new Label("Category");
        Label actionLabel = new Label("");

        // Define column widths to match fields
        nameLabel.setPrefWidth(140);
        barcodeLabel.setPrefWidth(160);  // Wider for barcode + button
        priceLabel.setPrefWidth(110);    // Wider for price + button
        buyingLabel.setPrefWidth(80);
        wholesaleLabel.setPrefWidth(80);
        stockLabel.setPrefWidth(60);
        categoryLabel.setPrefWidth(120);
        actionLabel.setPrefWidth(30);

        // The headers follow the order in which fields are added to each row: name, barcode,
        // buying, price, wholesale, stock, category, and then the remove button.
        header.getChildren().addAll(nameLabel, barcodeLabel, buyingLabel, priceLabel,
                wholesaleLabel, stockLabel, categoryLabel, actionLabel);

        ScrollPane scrollPane = new ScrollPane(rowsContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefViewportHeight(400);

        // Builds one row bound to the given product. Every listener changes that product and saves
        // a copy of the whole list, so storage is written on every keystroke.
        Consumer<Product> addRowToUI = (product) -> {
            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER_LEFT);

            TextField nameField = new TextField(product.getName());
            nameField.setPromptText("Name");
            nameField.setPrefWidth(140);
            nameField.textProperty().addListener((obs, oldV, newV) -> {
                product.setName(newV);
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            TextField barcodeField = new TextField(product.getBarcode());
            barcodeField.setPromptText("Barcode");
            barcodeField.setPrefWidth(110);
            barcodeField.textProperty().addListener((obs, oldV, newV) -> {
                product.setBarcode(newV);
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            Button genBarcodeBtn = new Button("⚙");
            genBarcodeBtn.setTooltip(new Tooltip("Generate Unique Barcode"));
            genBarcodeBtn.setPrefWidth(40);
            genBarcodeBtn.setOnAction(e -> {
                String newCode = generateUniqueBarcode();
                barcodeField.setText(newCode);
            });

            HBox barcodeBox = new HBox(2, barcodeField, genBarcodeBtn);
            barcodeBox.setPrefWidth(160);

            // Zero or missing prices start as empty fields so that the prompt text shows. The
            // product keeps its own value until the field is edited.
            TextField buyingPriceField = new TextField(product.getBuyingPrice() != null && product.getBuyingPrice() > 0
                    ? String.valueOf(product.getBuyingPrice())
                    : "");
            buyingPriceField.setPromptText("Buy");
            buyingPriceField.setPrefWidth(80);
            // Text that does not parse sets the price to 0.0 rather than keeping the previous
            // value. This includes an emptied field or a half-typed value such as a lone minus
            // sign.
            buyingPriceField.textProperty().addListener((obs, oldV, newV) -> {
                try {
                    product.setBuyingPrice(Double.parseDouble(newV));
                } catch (Exception ignored) {
                    product.setBuyingPrice(0.0);
                }
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            TextField wholesalePriceField = new TextField(product.getWholesalePrice() != null && product.getWholesalePrice() > 0
                    ? String.valueOf(product.getWholesalePrice())
                    : "");
            wholesalePriceField.setPromptText("Whl");
            wholesalePriceField.setPrefWidth(80);
            wholesalePriceField.textProperty().addListener((obs, oldV, newV) -> {
                try {
                    product.setWholesalePrice(Double.parseDouble(newV));
                } catch (Exception ignored) {
                    product.setWholesalePrice(0.0);
                }
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            TextField priceField = new TextField(product.getPrice() > 0 ? String.valueOf(product.getPrice()) : "");
            priceField.setPromptText("Sell");
            priceField.setPrefWidth(70);
            priceField.textProperty().addListener((obs, oldV, newV) -> {
                try {
                    product.setPrice(Double.parseDouble(newV));
                } catch (Exception ignored) {
                    product.setPrice(0.0);
                }
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            Button priceCalcBtn = new Button("⚙");
            priceCalcBtn.setPrefWidth(35);
            priceCalcBtn.setTooltip(new Tooltip("Open Price Calculator"));

            HBox priceBox = new HBox(5, priceField, priceCalcBtn);
            priceBox.setAlignment(Pos.CENTER_LEFT);

            priceCalcBtn.setOnAction(e -> PriceCalculatorUtil.showPriceCalculator(
                    priceField,
                    wholesalePriceField,
                    buyingPriceField
            ));

            // Stock of 0 also shows as an empty field, and an entry that does not parse stores 0.
            TextField stockField = new TextField(product.getStock() > 0 ? String.valueOf(product.getStock()) : "");
            stockField.setPromptText("Qty");
            stockField.setPrefWidth(60);
            stockField.textProperty().addListener((obs, oldV, newV) -> {
                try {
                    product.setStock(Integer.parseInt(newV));
                } catch (Exception ignored) {
                    product.setStock(0);
                }
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            ComboBox<String> categoryComboBox = new ComboBox<>();
            categoryComboBox.setPrefWidth(120);
            // The choices come from cachedCategories at the moment the row is built, so a row
            // built before categories arrive has an empty list.
            categoryComboBox.getItems().addAll(cachedCategories.stream().map(Category::getName).toList());
            categoryComboBox.setValue(product.getCategoryName());
            // The id changes only when the chosen name matches a cached category; otherwise the
            // previous id stays.
            categoryComboBox.valueProperty().addListener((obs, oldV, newV) -> {
                product.setCategoryName(newV);
                cachedCategories.stream()
                        .filter(c -> c.getName().equals(newV))
                        .findFirst()
                        .ifPresent(c -> product.setCategoryId(c.getId()));
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            Button removeBtn = new Button("✖");
            removeBtn.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
            // Removes the row node and its product together, then saves the shorter list.
            removeBtn.setOnAction(e -> {
                rowsContainer.getChildren().remove(row);
                activeBatchList.remove(product);
                BatchStorage.saveBatch(new ArrayList<>(activeBatchList));
            });

            row.getChildren().addAll(nameField, barcodeBox, buyingPriceField, priceBox,
                    wholesalePriceField, stockField, categoryComboBox, removeBtn);
            rowsContainer.getChildren().add(row);
        };

        // A stored batch is shown row by row in its saved order. The checks on buying and
        // wholesale price fill missing values with 0.0 before the row reads them.
        List<Product> cachedBatch = BatchStorage.loadBatch();
        if (cachedBatch != null && !cachedBatch.isEmpty()) {
            activeBatchList.addAll(cachedBatch);
            for (Product p : cachedBatch) {
                if (Double.valueOf(p.getPrice()) == null) p.setPrice(0.0);
                if (p.getBuyingPrice() == null) p.setBuyingPrice(0.0);
                if (p.getWholesalePrice() == null) p.setWholesalePrice(0.0);
                if (Integer.valueOf(p.getStock()) == null) p.setStock(0);
                addRowToUI.accept(p);
            }
        } else {
            // With no stored batch, the list starts with one blank product with zero prices and
            // stock. It is not saved until one of its fields changes.
            Product initial = new Product();
            initial.setPrice(0.0);
            initial.setBuyingPrice(0.0);
            initial.setWholesalePrice(0.0);
            initial.setStock(0);
            activeBatchList.add(initial);
            addRowToUI.accept(initial);
        }

        Button addRowBtn = new Button("+ Add Another Product");
        addRowBtn.setOnAction(e -> {
            // Caps the list at MAX_BATCH_SIZE rows, so a batch imported at exactly 200 cannot grow
            // any further.
            if (activeBatchList.size() >= MAX_BATCH_SIZE) {
                showAlert("Limit Reached", "You can only have up to " + MAX_BATCH_SIZE + " products in a batch.");
                return;
            }

            Product newP = new Product();
            newP.setPrice(0.0);
            newP.setBuyingPrice(0.0);
            newP.setWholesalePrice(0.0);
            newP.setStock(0);
            activeBatchList.add(newP);
            addRowToUI.accept(newP);
            // A Vvalue of 1.0 scrolls to the bottom so the new row is in view.
            scrollPane.setVvalue(1.0);
        });

        VBox layout = new VBox(10, header, scrollPane, addRowBtn);
        layout.setPadding(new Insets(10));
        layout.setPrefSize(950, 550);  // Wider dialog

        dialog.getDialogPane().setContent(layout);

        ButtonType submitBtnType = new ButtonType("Save All Products", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(submitBtnType, ButtonType.CANCEL);

        Button submitBtn = (Button) dialog.getDialogPane().lookupButton(submitBtnType);
        // Validates every row before anything is sent, stops at the first failing row and names it
        // by its one-based position. Consuming the event keeps the dialog open. For example, row 2
        // with buying 100 and selling 100 fails with Row 2 Error, because buying must be strictly
        // below selling.
        submitBtn.addEventFilter(ActionEvent.ACTION, event -> {
            if (activeBatchList.isEmpty()) {
                showAlert("No Products", "The batch is empty. Please add at least one product.");
                event.consume();
                return;
            }

            for (int i = 0; i < activeBatchList.size(); i++) {
                Product p = activeBatchList.get(i);
                String name = p.getName();
                String barcode = p.getBarcode();
                Long catId = p.getCategoryId();
                Double buyingPrice = p.getBuyingPrice();
                Double sellingPrice = p.getPrice();
                Double wholesalePrice = p.getWholesalePrice();

                // A category id of null or 0 counts as missing. That includes imported rows whose
                // category name matched no cached category.
                if (name == null || name.isBlank() || barcode == null || barcode.isBlank() || catId == null || catId == 0) {
                    showAlert("Row " + (i + 1) + " Error", "Name, Barcode, and Category are required.");
                    event.consume();
                    return;
                }

                if (name.length() < 3) {
                    showAlert("Row " + (i + 1) + " Error", "Name must be at least 3 characters.");
                    event.consume();
                    return;
                }

                if (buyingPrice != null && sellingPrice != null) {
                    if (buyingPrice >= sellingPrice) {
                        showAlert("Row " + (i + 1) + " Error",
                                "Buying price (" + buyingPrice + ") must be lower than selling price (" + sellingPrice + ").");
                        event.consume();
                        return;
                    }

                    // A wholesale price of 0 means none and is allowed. A positive wholesale price
                    // must lie strictly between buying and selling. For example, with buying 80
                    // and selling 100, 90 passes while 80 and 100 fail.
                    if (wholesalePrice != null && wholesalePrice > 0 &&
                            (wholesalePrice <= buyingPrice || wholesalePrice >= sellingPrice)) {
                        showAlert("Row " + (i + 1) + " Error",
                                "Wholesale price should be between buying price and selling price.");
                        event.consume();
                        return;
                    }
                }
            }

            // Each product is sent as its own message, then the stored batch is cleared and the
            // page is refreshed. When offline, the event is consumed, so the dialog stays open and
            // the stored batch is kept.
            if (client != null && client.isOpen()) {
                for (Product p : activeBatchList) {
                    client.sendAddProduct(p);
                }
                System.out.println("✅ Batch sent: " + activeBatchList.size() + " products.");
                BatchStorage.clearBatch();
                requestProducts(currentPage);
            } else {
                showAlert("Connection Error", "Client is not connected. Products remain saved locally in batch cache.");
                event.consume();
            }
        });

        dialog.showAndWait();
    }

    //----end of batch ------

    private void setupActionColumn() {
        // Each cell owns one edit button and one delete button, built once when the cell is
        // created and reused as the cell is recycled across rows.
        actionColumn.setCellFactory(col -> new TableCell<>() {
            private final HBox actionBox = new HBox(8);
            private final Button editBtn = new Button();
            private final Button deleteBtn = new Button();

            {
                actionBox.setAlignment(Pos.CENTER);

                // EDIT BUTTON
                editBtn.setStyle("-fx-background-color: #2ecc71;\n" +
                        "-fx-background-radius: 4;\n" +
                        "-fx-cursor: hand;\n" +
                        "-fx-min-width: 32;\n" +
                        "-fx-min-height: 32;\n" +
                        "-fx-max-width: 32;\n" +
                        "-fx-max-height: 32;\n");

                FontIcon editIcon = new FontIcon("fas-pen");
                editIcon.setIconSize(16);
                editIcon.setIconColor(Color.WHITE);
                editBtn.setGraphic(editIcon);

                editBtn.setOnAction(event -> {
                    // The row's current item is read at click time, so a recycled cell acts on
                    // whichever product it shows now.
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        showEditProductDialog(product);
                    }
                });

                // DELETE BUTTON
                deleteBtn.setStyle("-fx-background-color: #e74c3c;\n" +
                        "-fx-background-radius: 4;\n" +
                        "-fx-cursor: hand;\n" +
                        "-fx-min-width: 32;\n" +
                        "-fx-min-height: 32;\n" +
                        "-fx-max-width: 32;\n" +
                        "-fx-max-height: 32;\n");

                FontIcon deleteIcon = new FontIcon("fas-trash-alt");
                deleteIcon.setIconSize(16);
                deleteIcon.setIconColor(Color.WHITE);
                deleteBtn.setGraphic(deleteIcon);

                deleteBtn.setOnAction(event -> {
                    // Looks up the product by the cell's index in the table items. The server is
                    // asked to delete it only after the user presses OK, and the current page is
                    // then requested again.
                    Product product = getTableView().getItems().get(getIndex());
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("Delete Product");
                    confirm.setHeaderText(null);
                    Label content = new Label("Are you sure you want to delete: " + product.getName() + "?");
                    FontIcon warningIcon = new FontIcon("fas-exclamation-triangle");
                    warningIcon.setIconSize(24);
                    warningIcon.setIconColor(Color.ORANGE);
                    content.setGraphic(warningIcon);
                    confirm.getDialogPane().setContent(content);
                    confirm.showAndWait().ifPresent(response -> {
                        if (response == ButtonType.OK) {
                            client.sendDeleteProduct(product.getId());
                            requestProducts(currentPage);
                        }
                    });
                });

                // Styled tooltips
                Tooltip editTooltip = new Tooltip("Edit Product");
                editTooltip.setStyle("-fx-background-color: #2ecc71; -fx-text-fill: white; -fx-font-size: 12px;");
                editBtn.setTooltip(editTooltip);

                Tooltip deleteTooltip = new Tooltip("Delete Product");
                deleteTooltip.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-size: 12px;");
                deleteBtn.setTooltip(deleteTooltip);

                actionBox.getChildren().addAll(editBtn, deleteBtn);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Buttons appear only on rows that hold a product. The empty filler rows below the
                // data show nothing.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    setGraphic(actionBox);
                }
            }
        });
    }

    // Get current tax rate from product
    private String getTaxRateFromProduct(Product product) {
        // Works out the tax band label for the edit dialog from the exempt flag and the reason
        // text. A product that is not exempt maps to B. An exempt product is matched by keywords
        // in its reason, checked in order, and falls back to A. For example, Reduced rate -
        // Special category gives E, and Exempt - Medical/Basic commodities gives A.
        if (product.isTaxExempt()) {
            String reason = product.getTaxReason();
            if (reason != null) {
                if (reason.contains("Reduced")) return "E - Reduced (8%)";
                if (reason.contains("Zero Rated")) return "C - Zero Rated (0%)";
                if (reason.contains("Non-VAT")) return "D - Non-VAT (0%)";
                if (reason.contains("Medical") || reason.contains("Educational")) return "A - Exempt (0%)";
            }
            return "A - Exempt (0%)";
        } else {
            return "B - Standard (16%)";
        }
    }

    // new column for tax display
    private void setupTableColumns() {
        // Replaces the name factory set in initialize, so names show without the TaxUtils display
        // form.
        nameColumn.setCellValueFactory(data -> {
            Product p = data.getValue();
            return new SimpleStringProperty(p.getName());
        });

        // Add Tax Rate column
        TableColumn<Product, String> taxColumn = new TableColumn<>("Tax Rate");
        // Shows the band from the exempt flag and the reason. A product that is not exempt shows
        // 16% (Standard). An exempt product with Reduced in its reason shows 8% (Reduced). Every
        // other exempt product shows just Exempt, whichever 0% band it has.
        taxColumn.setCellValueFactory(data -> {
            Product p = data.getValue();
            if (p.isTaxExempt()) {
                if (p.getTaxReason() != null && p.getTaxReason().contains("Reduced")) {
                    return new SimpleStringProperty("8% (Reduced)");
                }
                return new SimpleStringProperty("Exempt");
            }
            return new SimpleStringProperty("16% (Standard)");
        });

        // Inserted at index 3, which assumes the table already has at least three columns.
        if (!productTable.getColumns().contains(taxColumn)) {
            productTable.getColumns().add(3, taxColumn); // Insert at position 3
        }
    }

    // edit_product Dialog
    private void showEditProductDialog(Product existingProduct) {
        // Edits the given product in place and sends it as an update. Stock is not replaced: the
        // dialog asks for an amount to add. For example, stock 12 with Add Stock 5 gives 17, and a
        // negative entry lowers the stock.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Update Product");

        // Extract original name and tax rate from product
        String currentTaxRate = getTaxRateFromProduct(existingProduct);
        String baseName = existingProduct.getName();

        // Fields
        TextField nameField = new TextField(baseName);
        TextField barcodeField = new TextField(existingProduct.getBarcode());
        TextField priceField = new TextField(String.valueOf(existingProduct.getPrice()));
        TextField addStockField = new TextField("0");
        // Missing buying or wholesale prices start as 0.0 so that the fields parse on submit.
        TextField buyingPriceField = new TextField(existingProduct.getBuyingPrice() != null ? String.valueOf(existingProduct.getBuyingPrice()) : "0.0");
        TextField wholesalePriceField = new TextField(existingProduct.getWholesalePrice() != null ? String.valueOf(existingProduct.getWholesalePrice()) : "0.0");

        // Set preferred widths
        nameField.setPrefWidth(250);
        barcodeField.setPrefWidth(250);
        priceField.setPrefWidth(150);
        addStockField.setPrefWidth(100);
        buyingPriceField.setPrefWidth(150);
        wholesalePriceField.setPrefWidth(150);

        // Tax Rate ComboBox
        ComboBox<String> taxRateComboBox = new ComboBox<>();
        taxRateComboBox.getItems().addAll(TAX_RATES.keySet());
        taxRateComboBox.setValue(currentTaxRate);
        taxRateComboBox.setPrefWidth(200);

        // After creating taxRateComboBox, add listener
        Label taxReasonLabel = new Label();
        taxReasonLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px; -fx-padding: 5 0 0 0;");

        taxRateComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            String reason = TAX_REASONS.getOrDefault(newVal, "");
            taxReasonLabel.setText(reason);
            taxReasonLabel.setVisible(!reason.isEmpty());
        });

        // Initial set
        taxRateComboBox.setValue(currentTaxRate);

        // Category ComboBox
        ComboBox<String> categoryComboBox = new ComboBox<>();
        categoryComboBox.setPromptText("Select category");
        categoryComboBox.setPrefWidth(200);

        Map<String, Long> categoryMap = new HashMap<>();
        cachedCategories.forEach(c -> categoryMap.put(c.getName(), c.getId()));
        categoryComboBox.getItems().addAll(categoryMap.keySet());

        // Preselects the category whose id matches the product's. With no match, the combo box
        // stays on its prompt.
        if (existingProduct.getCategoryId() != null) {
            categoryMap.forEach((name, id) -> {
                if (id.equals(existingProduct.getCategoryId())) {
                    categoryComboBox.setValue(name);
                }
            });
        }

        // Price calculator button
        Button priceCalcBtn = new Button("🧮 Calculate Price");
        priceCalcBtn.setStyle("-fx-background-color:#f39c12; -fx-text-fill:white; -fx-padding:5 10; -fx-background-radius:6;");


        // Layout with Grid
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(25);
        grid.setPadding(new Insets(20, 20, 20, 20));

        // Add all components to grid
        grid.add(new Label("Name:"), 0, 0);
        grid.add(nameField, 1, 0);

        grid.add(new Label("Barcode:"), 0, 1);
        grid.add(barcodeField, 1, 1);

        HBox priceBox = new HBox(10, priceField, priceCalcBtn);
        grid.add(new Label("Price (KES):"), 0, 2);
        grid.add(priceBox, 1, 2);

        grid.add(new Label("Buying Price:"), 0, 3);
        grid.add(buyingPriceField, 1, 3);

        grid.add(new Label("Wholesale Price:"), 0, 4);
        grid.add(wholesalePriceField, 1, 4);

        grid.add(new Label("Add Stock:"), 0, 5);
        grid.add(addStockField, 1, 5);

        VBox taxBox = new VBox(5);
        taxBox.getChildren().addAll(taxRateComboBox, taxReasonLabel);
        grid.add(new Label("Tax Rate:"), 0, 6);
        grid.add(taxBox, 1, 6);

        grid.add(new Label("Category:"), 0, 7);
        grid.add(categoryComboBox, 1, 7);


        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefSize(500, 550);

        // Button types
        ButtonType updateButtonType = new ButtonType("Update", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(updateButtonType, ButtonType.CANCEL);

        // Price calculator action
        priceCalcBtn.setOnAction(e -> PriceCalculatorUtil.showPriceCalculator(
                priceField,
                wholesalePriceField,
                buyingPriceField
        ));

        // The result converter runs once a button has closed the dialog, so a failed check here
        // only shows an alert and nothing is sent. Every value is parsed and checked before the
        // product is changed, so a failure leaves existingProduct untouched.
        dialog.setResultConverter(button -> {
            if (button == updateButtonType) {
                try {
                    String name = nameField.getText().trim();
                    String barcode = barcodeField.getText().trim();
                    double price = Double.parseDouble(priceField.getText().trim());
                    double buyingPrice = Double.parseDouble(buyingPriceField.getText().trim());
                    double wholesalePrice = Double.parseDouble(wholesalePriceField.getText().trim());
                    int newStock = Integer.parseInt(addStockField.getText().trim());
                    String selectedCategoryName = categoryComboBox.getValue();
                    String selectedTaxRate = taxRateComboBox.getValue();
                    Long selectedCategoryId = categoryMap.get(selectedCategoryName);

                    if (!validatePrices(buyingPrice, price, wholesalePrice)) {
                        return null; // Stop if validation fails
                    }

                    // Look up tax rate
                    double taxRate = TAX_RATES.getOrDefault(selectedTaxRate, 0.16);

                    // If tax rate is 0% or 8% → tax exempt
                    boolean isTaxExempt = taxRate == 0.0 || taxRate == 0.08;

                    // Uses the same band rules as the add dialog: 0% and 8% both set tax exempt,
                    // and the reason text carries the distinction back to the tax column.
                    String taxReason = TAX_REASONS.getOrDefault(selectedTaxRate, "");

                    // Debug output
                    System.out.println("🔍 Tax Debug - Selected: " + selectedTaxRate);
                    System.out.println("   Tax Rate: " + taxRate);
                    System.out.println("   isTaxExempt: " + isTaxExempt);
                    System.out.println("   taxReason: " + taxReason);

                    // Update product with new values
                    existingProduct.setName(name);
                    existingProduct.setBarcode(barcode);
                    existingProduct.setPrice(price);
                    existingProduct.setBuyingPrice(buyingPrice);
                    existingProduct.setWholesalePrice(wholesalePrice);
                    // Adds to the current stock instead of replacing it.
                    existingProduct.setStock(existingProduct.getStock() + newStock);
                    existingProduct.setCategoryId(selectedCategoryId);
                    existingProduct.setCategoryName(selectedCategoryName);

                    // Apply tax based on user selection
                    existingProduct.setTaxExempt(isTaxExempt);
                    existingProduct.setTaxReason(taxReason);

                    // Send update to server
                    if (client != null && client.isOpen()) {
                        client.sendUpdateProduct(existingProduct);
                        System.out.println("✅ Product updated: " + name + " | Tax Rate: " + selectedTaxRate);
                        requestProducts(currentPage);
                    }

                } catch (NumberFormatException ex) {
                    showAlert("Invalid input", "Please enter valid numeric values for prices and stock.");
                }
                return null;
            }
            return null;
        });

        dialog.showAndWait();
    }

    // Helper method
    private void showAlert(String title, String message) {
        // Blocks until the user closes the alert. This overload serves both validation errors and
        // the import and template messages.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setContentText(message);
        alert.showAndWait();
    }

    @FXML
    private void onSearch(KeyEvent event) {

        // On every key event, a keyword shorter than 3 characters ends search mode and reloads the
        // current page of the full list. A longer keyword enters search mode from page 1 and is
        // sent after a pause.
        String keyword = searchField.getText().trim();

        if (keyword.length() < 3) {
            searchMode = false;
            lastSearchKeyword = null;
            requestProducts(currentPage);
            return;
        }

        searchMode = true;
        lastSearchKeyword = keyword;
        currentPage = 1;

        scheduleRemoteSearch(keyword);
    }

    // debounced server search
    private void scheduleRemoteSearch(String keyword) {
        // Debounces typing. Each new keyword cancels any search that has not started yet, and the
        // request fires 300 ms after the last keystroke. cancel(false) does not interrupt a send
        // already in progress. The task reads currentPage and pageSize when it runs, on the
        // scheduler thread.
        if (pendingSearch != null && !pendingSearch.isDone()) {
            pendingSearch.cancel(false);
        }

        pendingSearch = scheduler.schedule(() -> {
            if (client != null && client.isOpen()) {
                client.sendSearchProducts(keyword, currentPage, pageSize);
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    @FXML
    private void onDownloadCsv() {
        // Exports only the rows now in the table, meaning the displayed page or filter result, not
        // the whole catalogue. Name and barcode are wrapped in quotes so that commas inside them
        // stay within one field.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Products CSV");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fileChooser.setInitialFileName("products.csv");

        File file = fileChooser.showSaveDialog(null);
        if (file == null) return;

        ObservableList<Product> visibleProducts = productTable.getItems();

        try (FileWriter writer = new FileWriter(file)) {
            // Header
            writer.write("Name,Price,Stock,Barcode\n");

            // Data rows
            for (Product p : visibleProducts) {
                // A null barcode is written as the text null, because String.format prints null
                // arguments that way.
                writer.write(String.format("\"%s\",%s,%s,\"%s\"\n",
                        p.getName(), p.getPrice(), p.getStock(), p.getBarcode()));
            }

            showAlert(Alert.AlertType.INFORMATION, "Export Successful", "Products exported successfully!");

        } catch (IOException e) {
            showAlert(Alert.AlertType.ERROR, "Error", "Failed to export CSV: " + e.getMessage());
        }
    }

    // alert with a given type and no header
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    @FXML
    private void onAddCategory() {
        // No categories request follows the add here, so the filter buttons change only when a new
        // categories list arrives through the client.
        String newCategory = categoryNameField.getText().trim();

        if (newCategory.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Invalid Input");
            alert.setHeaderText("Please enter a category name");
            alert.showAndWait();
            return;
        }

        // Without a client, nothing is sent and the typed name stays in the field.
        if (client != null) {
            client.sendAddCategory(newCategory);
            categoryNameField.clear();
        }
    }

    /**
     * These forwarders pass straight to the client, so setWebSocketClient must already have been
     * called.
     */
    public void sendRequestCategories() {
        client.sendRequestCategories();
    }

    public void sendAddCategory(String categoryName) {
        client.sendAddCategory(categoryName);
    }

    public void sendRequestStockValueByCategory() {
        client.sendRequestStockValueByCategory();
    }

    /**
     * The price rule shared by the add and edit dialogs. Buying must be strictly below selling,
     * and a wholesale price above 0 must lie strictly between the two. It shows an alert and
     * returns false at the first failure. For example, buying 80, selling 100 and wholesale 0
     * passes, while wholesale 100 fails.
     */
    private boolean validatePrices(double buyingPrice, double sellingPrice, double wholesalePrice) {
        if (buyingPrice >= sellingPrice) {
            showAlert("Invalid Prices", "Buying price must be lower than selling price.");
            return false;
        }
        if (wholesalePrice > 0 && (wholesalePrice <= buyingPrice || wholesalePrice >= sellingPrice)) {
            showAlert("Invalid Prices", "Wholesale price should be between buying price and selling price.");
            return false;
        }
        return true;
    }

    // ===== QUICK STAT CARD CLICK HANDLERS =====

    private void setupQuickStatClickHandlers() {
        // Attaches a hover style and a click handler to each VBox card in the quick stats row.
        // Other node types are left alone.
        if (quickStatsHBox == null) {
            System.out.println("⚠️ quickStatsHBox is null - cannot setup click handlers");
            return;
        }

        for (Node node : quickStatsHBox.getChildren()) {
            if (node instanceof VBox card) {
                // Set hand cursor on the card
                card.setStyle("-fx-cursor: hand;");

                // Define the hover style as a constant string
                String hoverStyle = "-fx-cursor: hand; -fx-background-color: #f0f8f0; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 10, 0, 0, 2);";
                // Both styles replace the card's whole inline style, so any inline style set
                // elsewhere is lost on the first hover. Stylesheet classes are not affected.
                String normalStyle = "-fx-cursor: hand; -fx-background-color: transparent; -fx-effect: none;";

                // Add hover effect with full style override
                card.setOnMouseEntered(e -> {
                    card.setStyle(hoverStyle);
                });
                card.setOnMouseExited(e -> {
                    card.setStyle(normalStyle);
                });

                // Add click handler to show details
                card.setOnMouseClicked(e -> {
                    showStatDetailDialog(card);
                    // Consumed so the click stops here and does not reach the card's parents.
                    e.consume();
                });
            }
        }

        System.out.println("✅ Quick stat click handlers setup complete!");
    }

    /**
     * Finds the card's title label by its exact text and its value label by its fx:id, then builds
     * a detail view. A card missing either label opens no dialog. The breakdowns come from
     * rawProductList, so they describe the current page only, while the big number is the card's
     * own text.
     */
    private void showStatDetailDialog(VBox card) {
        // Extract card content
        Label titleLabel = null;
        Label valueLabel = null;

        for (Node node : card.getChildren()) {
            if (node instanceof Label label) {
                String text = label.getText();
                if (text.equals("TOTAL") || text.equals("VALUE") ||
                        text.equals("LOW") || text.equals("CODED")) {
                    titleLabel = label;
                } else if (label.getId() != null &&
                        (label.getId().equals("quickTotalProductsLabel") ||
                                label.getId().equals("quickTotalValueLabel") ||
                                label.getId().equals("quickLowStockLabel") ||
                                label.getId().equals("barcodedProductsLabel"))) {
                    valueLabel = label;
                }
            }
        }

        if (titleLabel == null || valueLabel == null) return;

        String title = titleLabel.getText();
        String value = valueLabel.getText();

        // Create detail dialog
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("📊 " + title + " Details");

        // Create content
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setAlignment(Pos.CENTER);
        content.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 10;");

        // Icon based on type
        FontIcon icon = new FontIcon();
        String iconColor = "";
        String description = "";
        String additionalInfo = "";

        StringBuilder detailBuilder = new StringBuilder();

        switch (title) {
            case "TOTAL":
                icon.setIconLiteral("fas-cubes");
                iconColor = "#3498db";
                description = "Total number of products in inventory";
                detailBuilder.append("📦 Total Products: ").append(value).append("\n\n");

                // Group by category
                Map<String, Integer> categoryCounts = new HashMap<>();
                // Products without a category name are counted under Uncategorized, and categories
                // are listed by count, largest first.
                for (Product p : rawProductList) {
                    String catName = p.getCategoryName() != null ? p.getCategoryName() : "Uncategorized";
                    categoryCounts.put(catName, categoryCounts.getOrDefault(catName, 0) + 1);
                }

                detailBuilder.append("📂 Breakdown by Category:\n");
                categoryCounts.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .forEach(entry -> {
                            detailBuilder.append("  • ").append(entry.getKey())
                                    .append(": ").append(entry.getValue()).append(" products\n");
                        });

                additionalInfo = detailBuilder.toString();
                break;

            case "VALUE":
                icon.setIconLiteral("fas-money-bill-wave");
                iconColor = "#27ae60";
                description = "Total stock value (Price × Quantity)";

                // Recomputes the value from the cached page instead of parsing the card text,
                // using the same price times stock rule as calculateStockValues.
                double totalValue = 0;
                Map<String, Double> categoryValues = new HashMap<>();
                for (Product p : rawProductList) {
                    String catName = p.getCategoryName() != null ? p.getCategoryName() : "Uncategorized";
                    double productValue = p.getPrice() * p.getStock();
                    totalValue += productValue;
                    categoryValues.put(catName, categoryValues.getOrDefault(catName, 0.0) + productValue);
                }

                detailBuilder.append("💰 Total Value: KES ").append(String.format("%,.2f", totalValue)).append("\n\n");
                detailBuilder.append("📊 Breakdown by Category (Top 5):\n");
                categoryValues.entrySet().stream()
                        .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                        .limit(5)
                        .forEach(entry -> {
                            detailBuilder.append("  • ").append(entry.getKey())
                                    .append(": KES ").append(String.format("%,.2f", entry.getValue())).append("\n");
                        });
                // Only the top five categories by value are listed, and the rest are summed up in
                // one line. For example, seven categories list five and add ... and 2 more
                // categories.
                if (categoryValues.size() > 5) {
                    detailBuilder.append("  • ... and ").append(categoryValues.size() - 5).append(" more categories\n");
                }

                additionalInfo = detailBuilder.toString();
                break;

            case "LOW":
                icon.setIconLiteral("fas-exclamation-circle");
                iconColor = "#e67e22";

                // The threshold is read at click time, so if the selector changed after the last
                // page arrived, this list can differ from the count on the card.
                int threshold = thresholdSelector.getValue() != null ? thresholdSelector.getValue() : 3;
                description = "Products with stock at or below threshold";

                List<Product> lowStockProducts = new ArrayList<>();
                for (Product p : rawProductList) {
                    if (p.getStock() <= threshold) {
                        lowStockProducts.add(p);
                    }
                }

                detailBuilder.append("⚠️ Threshold: ").append(threshold).append(" units\n");
                detailBuilder.append("📦 Low Stock Count: ").append(lowStockProducts.size()).append(" products\n\n");

                if (!lowStockProducts.isEmpty()) {
                    detailBuilder.append("📋 Low Stock Products:\n");
                    // Sorted by stock, lowest first, so out-of-stock products lead the list and
                    // are marked OUT OF STOCK.
                    lowStockProducts.sort(Comparator.comparingInt(Product::getStock));
                    for (Product p : lowStockProducts) {
                        String stockStatus = p.getStock() == 0 ? "🚫 OUT OF STOCK" : "⚠️ " + p.getStock() + " units";
                        detailBuilder.append("  • ").append(p.getName()).append(" - ").append(stockStatus).append("\n");
                    }
                } else {
                    detailBuilder.append("✅ No low stock products found!");
                }

                additionalInfo = detailBuilder.toString();
                break;

            case "CODED":
                icon.setIconLiteral("fas-qrcode");
                iconColor = "#9b59b6";
                description = "Products with barcode assigned";

                int barcodedCount = 0;
                int uncodedCount = 0;
                List<String> uncodedProducts = new ArrayList<>();

                for (Product p : rawProductList) {
                    // Uses the same barcoded rule as calculateStockValues, so generated No_barcode
                    // codes count as having no barcode and those products are listed by name.
                    if (p.getBarcode() != null && !p.getBarcode().isEmpty() && !p.getBarcode().startsWith("No_barcode")) {
                        barcodedCount++;
                    } else {
                        uncodedCount++;
                        uncodedProducts.add(p.getName());
                    }
                }

                detailBuilder.append("✅ Barcoded: ").append(barcodedCount).append(" products\n");
                detailBuilder.append("❌ Without Barcode: ").append(uncodedCount).append(" products\n\n");

                if (!uncodedProducts.isEmpty()) {
                    detailBuilder.append("📋 Products without barcode:\n");
                    for (String name : uncodedProducts) {
                        detailBuilder.append("  • ").append(name).append("\n");
                    }
                } else {
                    detailBuilder.append("✅ All products have barcodes assigned!");
                }

                additionalInfo = detailBuilder.toString();
                break;

            default:
                icon.setIconLiteral("fas-info-circle");
                iconColor = "#95a5a6";
                description = "Information";
                additionalInfo = value;
                break;
        }

        icon.setIconSize(48);
        // Color.web parses the hex string chosen in the switch above.
        icon.setIconColor(Color.web(iconColor));

        Label dialogTitle = new Label(title);
        dialogTitle.setStyle("-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: " + iconColor + ";");

        Label dialogValue = new Label(value);
        dialogValue.setStyle("-fx-font-size: 36px; -fx-font-weight: bold; -fx-text-fill: " + iconColor + "; -fx-padding: 5 0;");

        Label descLabel = new Label(description);
        descLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #666; -fx-wrap-text: true; -fx-text-alignment: center;");
        descLabel.setMaxWidth(350);

        Label infoLabel = new Label(additionalInfo);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #444; -fx-wrap-text: true; -fx-padding: 5;");
        infoLabel.setMaxWidth(350);

        // The breakdown can run long, so it scrolls vertically inside a box at most 200 pixels
        // tall, with no horizontal bar.
        ScrollPane scrollPane = new ScrollPane(infoLabel);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(150);
        scrollPane.setMaxHeight(200);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        Line separator = new Line(0, 0, 350, 0);
        separator.setStroke(Color.web(iconColor));
        separator.setOpacity(0.3);

        content.getChildren().addAll(icon, dialogTitle, separator, dialogValue, descLabel, scrollPane);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefSize(400, 500);

        ButtonType closeButton = new ButtonType("Close");
        dialog.getDialogPane().getButtonTypes().add(closeButton);

        dialog.getDialogPane().setStyle("-fx-background-color: white; -fx-background-radius: 10;");

        dialog.showAndWait();
    }


}
