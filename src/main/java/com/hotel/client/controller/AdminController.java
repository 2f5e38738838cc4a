/*
 * Runs the admin sales-report screen: it asks a WebSocket client for the sales in a date range,
 * one page at a time, keeps every received line in allSales, and shows a filtered copy in a table
 * with revenue and profit totals. Server replies arrive through callbacks registered in
 * setWebSocketClient and are moved onto the JavaFX thread. Most of them end in
 * applyCombinedFilters, which rebuilds the table from allSales using the search text and the three
 * payment check boxes. Scrolling to the bottom of the table asks for the next page, and
 * currentPage, totalPages and isFetchingPage keep those requests one at a time. Sidebar buttons
 * swap other views into contentArea and pass them the same client, and the sidebar collapses or
 * expands by hand or with the window width. initialize loads no sales itself: data arrives only
 * once setWebSocketClient has been given an open client.
 */
package com.hotel.client.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.hotel.client.model.MpesaConfigForm;
import com.hotel.client.model.Sale;
import com.hotel.client.util.ReceiptPrinter;
import com.hotel.client.util.VendorSelectionHolder;
import com.hotel.client.websocket.PosWebSocketClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

public class AdminController {

    // ─── FXML nodes ───────────────────────────────────────────────────────────
    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;
    @FXML private TableView<Sale> salesTable;
    @FXML private TableColumn<Sale, String> productNameColumn;
    @FXML private TableColumn<Sale, Double> priceColumn;
    @FXML private TableColumn<Sale, Integer> quantityColumn;
    @FXML private TableColumn<Sale, Double> totalColumn;
    @FXML private TableColumn<Sale, Double> vatColumn;
    @FXML private TableColumn<Sale, Double> revenueColumn;
    @FXML private TableColumn<Sale, Double> profitColumn;
    @FXML private TableColumn<Sale, String> dateColumn;
    @FXML private TableColumn<Sale, String> clientIdentifierColumn;
    @FXML private TableColumn<Sale, String> receiptNumberColumn;
    @FXML private TableColumn<Sale, String> paymentMethodColumn;
    @FXML private javafx.scene.control.Label totalProfitLabel;
    @FXML private Label totalAmountLabel;
    @FXML private Label connectionStatusLabel;
    @FXML private CheckBox filterCashCheckBox;
    @FXML private CheckBox filterMpesaCheckBox;
    @FXML private CheckBox filterBankCheckBox;
    @FXML private Button selectAllPaymentsButton;

    // Pagination state
    private int     currentPage  = 0;
    /**
     * Page count reported by the server. It stays 0 until the first reply, so the guard in
     * loadNextPageIfAvailable (0 + 1 >= 0) blocks scroll fetches before then.
     */
    private int     totalPages   = 0;
    /**
     * Rows asked for per request; the initial load and every scroll fetch both send this size.
     */
    private final   int PAGE_SIZE   = 50;
    /**
     * Range bounds sent with every page request. They are kept so that later pages use the same
     * range even if the pickers change afterwards.
     */
    private String  currentFrom;
    private String  currentTo;
    /**
     * True while a scroll-triggered page request is outstanding, so repeated scroll events near
     * the bottom send only one request. It is cleared when a reply or a parse error comes back.
     */
    private boolean isFetchingPage = false;

    @FXML private Label scrollHintLabel;
    @FXML private FontIcon paginationSpinnerIcon;   // visible while loading
    @FXML private Label    pageInfoLabel;

    /**
     * Guards the initial load and its timeout: it is set before page 0 is requested and cleared by
     * onDataLoaded or the timeout task. The timeout is scheduled on the scheduler thread, but its
     * check runs through Platform.runLater.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Single background thread that schedules only the loading timeout and the follow-up status
     * reset; cleanup shuts it down.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending task from setupLoadingTimeout, kept so that a new load or a finished load can cancel
     * it.
     */
    private ScheduledFuture<?> loadingTimeout;

    /**
     * Names of the payment methods whose boxes are checked, kept in step by the check box
     * listeners; the filtering itself reads the check boxes directly.
     */
    private final List<String> selectedPaymentMethods = new ArrayList<>();

    /**
     * Every sale line received for the current query, across all loaded pages. The table holds
     * only the subset that passes the current filters. Cancellations, printing and filtering all
     * work from this list.
     */
    private List<Sale> allSales = new ArrayList<>();

    @FXML private StackPane contentArea;

    private PosWebSocketClient client;

    @FXML private TextField searchField;

    // ─── FXML nodes (sidebar) ─────────────────────────────────────────────────
    @FXML private VBox     sidebar;
    @FXML private Button   toggleSidebarBtn;
    @FXML private FontIcon toggleIcon;
    @FXML private Label    appTitle;
    @FXML private Label    appVersion;
    @FXML private VBox     logoArea;
    @FXML private HBox     statusContainer;
    @FXML private FontIcon statusIcon;
    @FXML private VBox     footerBox;

    // Section labels
    @FXML private Label dashboardSectionLabel;
    @FXML private Label inventorySectionLabel;
    @FXML private Label customersSectionLabel;
    @FXML private Label adminSectionLabel;

    // Button texts
    @FXML private Label salesReportsText;
    @FXML private Label statisticsText;
    @FXML private Label productsText;
    @FXML private Label vendorsText;
    @FXML private Label receiveGoodsText;
    @FXML private Label recentReceivedText;
    @FXML private Label stockHistoryText;
    @FXML private Label customersText;
    @FXML private Label invoicesText;
    @FXML private Label usersText;
    @FXML private Label mpesaText;
    @FXML private Label broadcastText;
    @FXML private Label tickerText;
    @FXML private Label backToPOSText;
    @FXML private Label refreshText;
    @FXML private Label logoutText;

    // ─── Sidebar state ────────────────────────────────────────────────────────
    private boolean sidebarCollapsed      = false;
    /**
     * Sidebar widths in pixels for the two states; toggleSidebar animates between them and
     * setSidebarCollapsed jumps straight to one.
     */
    private static final double SIDEBAR_EXPANDED_WIDTH  = 220;
    private static final double SIDEBAR_COLLAPSED_WIDTH = 70;

    // =========================================================================
    // INITIALIZE
    // =========================================================================

    @FXML
    public void initialize() {

        // These columns read Sale getters by property name through reflection, so a getter renamed
        // in Sale leaves its column showing empty cells.
        productNameColumn.setCellValueFactory(new PropertyValueFactory<>("productName"));
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        vatColumn.setCellValueFactory(new PropertyValueFactory<>("vat"));
        quantityColumn.setCellValueFactory(new PropertyValueFactory<>("quantity"));

        // The line total is computed, not read: price × quantity, so 120.0 × 3 shows 360.0. VAT is
        // not included.
        totalColumn.setCellValueFactory(cellData ->
                new SimpleDoubleProperty(
                        cellData.getValue().getPrice() * cellData.getValue().getQuantity()
                ).asObject());

        revenueColumn.setCellValueFactory(new PropertyValueFactory<>("revenue"));

        // Profit is (price − cost price) × quantity, so price 100, cost 60 and quantity 3 give
        // 120. tallySales uses the same formula for the profit label.
        profitColumn.setCellValueFactory(cellData -> {
            Sale sale = cellData.getValue();
            double profitPerItem = sale.getPrice() - sale.getCostPrice();
            double totalProfit   = profitPerItem * sale.getQuantity();
            return new SimpleDoubleProperty(totalProfit).asObject();
        });

        // A null timestamp shows as an empty cell instead of throwing; the CSV export formats the
        // date with the same pattern.
        dateColumn.setCellValueFactory(cellData -> {
            LocalDateTime timestamp = cellData.getValue().getTimestamp();
            String formatted = (timestamp != null)
                    ? timestamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    : "";
            return new SimpleStringProperty(formatted);
        });

        clientIdentifierColumn.setCellValueFactory(new PropertyValueFactory<>("clientIdentifier"));
        receiptNumberColumn.setCellValueFactory(new PropertyValueFactory<>("receiptNumber"));
        paymentMethodColumn.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));

        // Checks all three payment boxes and hooks the search and check box listeners that rerun
        // filtering.
        initializePaymentMethodFilters();

        // ── Double-click → cancel full receipt ────────────────────────────────
        salesTable.setRowFactory(tv -> {
            // Each row gets its own handlers: a double click asks to cancel every line of that
            // row's receipt, and a right click offers to remove only that line. Neither handler
            // changes the table directly; the rows go away when the server's cancel notice reaches
            // removeCanceledSale or removeCanceledSaleItem.
            TableRow<Sale> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // row.isEmpty() filters out the blank filler rows below the last sale, which have
                // no item.
                if (!row.isEmpty() && event.getClickCount() == 2) {
                    Sale clickedSale     = row.getItem();
                    String receiptNumber = clickedSale.getReceiptNumber();
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("Cancel Sale");
                    confirm.setHeaderText(null);
                    confirm.setContentText(
                            "Are you sure you want to cancel this sale with receipt: "
                                    + receiptNumber + "?\nThis will restore stock and delete the transaction.");
                    confirm.showAndWait().ifPresent(response -> {
                        if (response == ButtonType.OK) {
                            // The cancel request is sent only over an open connection; otherwise
                            // the user gets an error and nothing is sent.
                            if (client != null && client.isOpen()) {
                                client.sendCancelSale(receiptNumber);
                            } else {
                                showError("Cannot cancel sale: Not connected to server.");
                            }
                        }
                    });
                }
            });

            // ── Context menu → cancel single item ────────────────────────────
            ContextMenu menu   = new ContextMenu();
            MenuItem removeItem = new MenuItem("Remove This Item");
            menu.getItems().add(removeItem);

            removeItem.setOnAction(e -> {
                if (!row.isEmpty()) {
                    Sale clicked        = row.getItem();
                    String receiptNo    = clicked.getReceiptNumber();
                    // The line's id is sent as the product id, and removeCanceledSaleItem later
                    // matches on the same getId value together with the receipt number.
                    long productId      = clicked.getId();
                    String productName  = clicked.getProductName();
                    int qty             = clicked.getQuantity();

                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("Remove Item");
                    confirm.setHeaderText("Remove '" + productName + "' ?");
                    confirm.setContentText(
                            "Receipt: " + receiptNo + "\n" +
                                    "Product: " + productName + "\n" +
                                    "Quantity: " + qty + "\n\n" +
                                    "This will restore the stock.");
                    confirm.showAndWait().ifPresent(response -> {
                        if (response == ButtonType.OK) {
                            if (client != null && client.isOpen()) {
                                client.sendCancelItem(receiptNo, productId);
                            } else {
                                showError("Not connected to server!");
                            }
                        }
                    });
                }
            });

            // The menu is shown by hand and only for filled rows, rather than being set as the
            // row's context menu, so right-clicking an empty row shows nothing.
            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) menu.show(row, e.getScreenX(), e.getScreenY());
            });

            return row;
        });

        // Both date pickers default to today, so the first load covers one day. If they were left
        // empty, getFromDate and getToDate would fall back to the last 30 days.
        loadDefaultData();

        // ── Sidebar initialization ────────────────────────────────────────────
        toggleSidebarBtn.setOnAction(e -> toggleSidebar());
        // The sidebar starts expanded. The runLater passes below force CSS and layout once the
        // node sits in a scene, when its sizes can be computed.
        sidebar.setPrefWidth(SIDEBAR_EXPANDED_WIDTH);
        updateSidebarState();
        Platform.runLater(() -> {
            sidebar.applyCss();
            sidebar.layout();
            if (sidebar.getParent() != null)
                sidebar.getParent().requestLayout();
        });
        sidebar.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                Platform.runLater(() -> {
                    sidebar.applyCss();
                    sidebar.layout();
                    sidebar.getParent().requestLayout();
                });
            }
        });
        // After the first pulse, a window narrower than 1200 px starts the sidebar collapsed.
        Platform.runLater(() -> {
            if (sidebar.getScene() != null) {
                double screenWidth = sidebar.getScene().getWindow().getWidth();
                if (screenWidth < 1200) setSidebarCollapsed(true);
            }
        });
        // Collapses below 1200 px and expands above 1300 px. The gap keeps widths between the two
        // values from flipping the state back and forth during a resize.
        sidebar.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.getWindow().widthProperty().addListener((o, oldW, newW) -> {
                    if (newW.doubleValue() < 1200 && !sidebarCollapsed) {
                        setSidebarCollapsed(true);
                    }
                    if (newW.doubleValue() > 1300 && sidebarCollapsed) {
                        setSidebarCollapsed(false);
                    }
                });
            }
        });

        // ── Scroll-to-bottom pagination listener ──────────────────────────────
        // Attach once the table skin is available
        salesTable.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            // The table's scroll bar exists only once the skin has been created, so the lookup
            // waits for the skin property to be set.
            if (newSkin != null) {
                ScrollBar scrollBar = getTableScrollBar(salesTable);
                if (scrollBar != null) {
                    scrollBar.valueProperty().addListener((o, oldVal, newVal) -> {
                        // Trigger when scrolled to bottom (95% threshold)
                        if (newVal.doubleValue() >= 0.95) {
                            // Repeated events past the threshold are absorbed by isFetchingPage
                            // and by the page-count check inside loadNextPageIfAvailable.
                            loadNextPageIfAvailable();
                        }
                    });
                }
            }
        });
    }

    // =========================================================================
    // DATA LOADING
    // =========================================================================

    private void loadDefaultData() {
        // The status stays amber until the first load finishes; the color string goes into the
        // label's CSS.
        updateConnectionStatus("Initializing...", "#f6ad55");
        LocalDate today = LocalDate.now();
        Platform.runLater(() -> {
            if (fromDatePicker != null) fromDatePicker.setValue(today);
            if (toDatePicker   != null) toDatePicker.setValue(today);
        });
    }

    /**
     * Starts a fresh query for the picked range. It validates the dates, resets paging and both
     * lists, requests page 0 and the range summary, and arms the 8-second timeout. It does nothing
     * while a load is flagged or when the client is missing or closed.
     */
    private void loadInitialSalesData() {
        if (isLoading.get()) return;
        if (client != null && client.isOpen()) {
            isLoading.set(true);

            LocalDate fromDate = getFromDate();
            LocalDate toDate   = getToDate();

            // A reversed range (from after to) is refused, and the loading flag is cleared so that
            // a later call can run.
            if (fromDate == null || toDate == null || fromDate.isAfter(toDate)) {
                showError("Invalid date range");
                isLoading.set(false);
                return;
            }

            // Store range for pagination
            currentFrom = fromDate + " 00:00:00";
            // LocalDate prints as yyyy-MM-dd, so both bound strings take the form yyyy-MM-dd
            // 00:00:00.
            currentTo   = toDate   + " 00:00:00";
            currentPage = 0;
            isFetchingPage = false;

            // Clear table and reset
            salesTable.getItems().clear();
            // Cleared before sending, so rows from the previous range never mix with page 0 of the
            // new one.
            allSales.clear();

            updateConnectionStatus("Loading...", "#f6ad55");

            // Fetch page 0
            client.sendGetSalesPaginated(currentFrom, currentTo, 0, PAGE_SIZE);
            setupLoadingTimeout();

            // The totals come from a separate summary request over the whole range, not from the
            // loaded pages.
            client.sendGetSalesSummary(fromDate, toDate);
        }
    }

    /**
     * Falls back to 30 days before today when the picker is missing or empty.
     */
    private LocalDate getFromDate() {
        if (fromDatePicker != null && fromDatePicker.getValue() != null)
            return fromDatePicker.getValue();
        return LocalDate.now().minusDays(30);
    }

    /**
     * Falls back to today when the picker is missing or empty.
     */
    private LocalDate getToDate() {
        if (toDatePicker != null && toDatePicker.getValue() != null)
            return toDatePicker.getValue();
        return LocalDate.now();
    }

    /**
     * Cancels any earlier pending timeout, then checks after 8 seconds whether the load is still
     * flagged. If it is and the table is empty, the label shows 'No Data', and 3 seconds later
     * 'Online' again if the connection is still open. If rows did arrive, the task only clears the
     * flag and shows 'Online'. A normal reply reaches onDataLoaded first and cancels this task.
     */
    private void setupLoadingTimeout() {
        if (loadingTimeout != null && !loadingTimeout.isDone()) {
            loadingTimeout.cancel(false);
        }
        loadingTimeout = scheduler.schedule(() -> {
            // The check runs on the FX thread because it reads the table and the pickers.
            Platform.runLater(() -> {
                if (isLoading.get()) {
                    if (salesTable.getItems().isEmpty()) {
                        isLoading.set(false);
                        String fromStr = (fromDatePicker != null && fromDatePicker.getValue() != null)
                                ? fromDatePicker.getValue().toString() : "unknown";
                        String toStr = (toDatePicker != null && toDatePicker.getValue() != null)
                                ? toDatePicker.getValue().toString() : "unknown";
                        updateConnectionStatus("No Data", "#a0aec0");
                        scheduler.schedule(() -> {
                            Platform.runLater(() -> {
                                if (client != null && client.isOpen())
                                    updateConnectionStatus("Online", "#48bb78");
                            });
                        }, 3, TimeUnit.SECONDS);
                    } else {
                        isLoading.set(false);
                        updateConnectionStatus("Online", "#48bb78");
                    }
                }
            });
        }, 8, TimeUnit.SECONDS);
    }

    /**
     * Any thread can call this, because the label change is queued with Platform.runLater. The
     * color string is inserted as the CSS background value.
     */
    private void updateConnectionStatus(String status, String color) {
        Platform.runLater(() -> {
            if (connectionStatusLabel != null) {
                connectionStatusLabel.setText(status);
                connectionStatusLabel.setStyle(String.format(
                        "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 5px;", color));
            }
        });
    }

    /**
     * Ends a load: it clears the flag, cancels the pending timeout so that it cannot later show
     * 'No Data', and shows the connected status.
     */
    private void onDataLoaded() {
        isLoading.set(false);
        if (loadingTimeout != null) loadingTimeout.cancel(false);
        updateConnectionStatus("Online", "#48bb78");
    }

    // =========================================================================
    // CLIENT SETUP
    // =========================================================================

    public void setWebSocketClient(PosWebSocketClient client) {
        // Wires this screen to the client. It registers handlers for sales lists, cancellations,
        // paginated pages, summaries and receipt lookups, then loads data now if the connection is
        // already open and again each time it opens. Call it after initialize, because the
        // handlers use the FXML nodes.
        this.client = client;
        this.client.setOnSalesListReceived(this::displaySales);
        this.client.setOnSaleCanceled(this::removeCanceledSale);
        // The product id from the callback is converted with intValue before
        // removeCanceledSaleItem compares it.
        this.client.setOnSaleItemCanceled(
                (receiptNumber, productId) -> removeCanceledSaleItem(receiptNumber, productId.intValue()));

        // Handle paginated response — appending pages
        this.client.setOnSalesPaginatedReceived(node -> {
            // Each reply carries page, totalPages, totalRecords and a sales array. Parsing and
            // list updates run on the FX thread because they touch the table.
            Platform.runLater(() -> {
                try {
                    currentPage       = node.get("page").asInt();
                    totalPages        = node.get("totalPages").asInt();
                    int    totalRec   = node.get("totalRecords").asInt();

                    // JavaTimeModule lets Jackson turn timestamps into LocalDateTime; a conversion
                    // failure lands in the catch below.
                    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
                    List<Sale> newSales = mapper.convertValue(
                            node.get("sales"),
                            new TypeReference<List<Sale>>() {}
                    );

                    // Page 0 = fresh load, page 1+ = append
                    if (currentPage == 0) {
                        allSales.clear();
                        allSales.addAll(newSales);
                        salesTable.getItems().setAll(newSales);
                    } else {
                        // Append without clearing — user scrolls down to load more
                        allSales.addAll(newSales);
                        salesTable.getItems().addAll(newSales);
                    }

                    // Rebuilds the table from allSales with the current search and payment
                    // filters, replacing the raw rows just set, so that new pages follow what the
                    // user has filtered.
                    applyPaymentMethodFilter();
                    onDataLoaded();

                    // Cleared only after the rows are in, so a scroll event during parsing cannot
                    // request the same next page twice.
                    isFetchingPage = false;

                    // Update page indicator
                    updatePaginationControls(currentPage, totalPages, totalRec);

                } catch (Exception e) {
                    // On a parse failure the flag is still cleared, so a later scroll can send
                    // another request.
                    e.printStackTrace();
                    isFetchingPage = false;
                    showError("Failed to load more sales.");
                }
            });
        });

        // Missing summary fields default to 0, because path() returns a missing node rather than
        // null. The quantity is only logged.
        this.client.setOnSalesSummaryReceived(node -> Platform.runLater(() -> {
            try {
                JsonNode summary = node.path("summary");

                double totalRevenue = summary.path("totalRevenue").asDouble(0.0);
                double totalProfit  = summary.path("totalProfit").asDouble(0.0);
                int    totalQty     = summary.path("totalQuantity").asInt(0);

                // The %,.2f format groups thousands with the default locale's separators, so
                // 1234567.5 shows as KSh 1,234,567.50.
                totalAmountLabel.setText(
                        String.format("KSh %,.2f", totalRevenue));


                totalProfitLabel.setText(
                        String.format("KSh %,.2f", totalProfit));

                System.out.println(String.format(
                        "✅ Summary Updated: Revenue=%.2f, Profit=%.2f, Qty=%d",
                        totalRevenue, totalProfit, totalQty));

            } catch (Exception e) {
                System.err.println("❌ Error parsing summary: " + e.getMessage());
            }
        }));

        // A receipt lookup replaces allSales with just that receipt's lines, so filtering and
        // printing act on those lines until another range loads. The revenue label becomes the sum
        // of price × quantity: lines of 50 × 2 and 30 × 1 give KSh 130.00. The profit label is
        // left unchanged.
        this.client.setOnSalesByReceiptReceived(node -> Platform.runLater(() -> {
            try {
                ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
                List<Sale> receiptSales = mapper.convertValue(
                        node.get("sales"),
                        new TypeReference<List<Sale>>() {}
                );

                allSales.clear();
                allSales.addAll(receiptSales);
                salesTable.getItems().setAll(receiptSales);

                onDataLoaded();
                updateConnectionStatus("Receipt Found", "#48bb78");

                double total = receiptSales.stream()
                        .mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();
                totalAmountLabel.setText(String.format("KSh %,.2f", total));

            } catch (Exception e) {
                e.printStackTrace();
                showError("Failed to parse receipt data.");
            }
        }));

        // On every open the status is refreshed and the initial load runs again;
        // loadInitialSalesData skips itself while a load is still flagged.
        this.client.setOnOpen(() -> {
            updateConnectionStatus();
            Platform.runLater(() -> loadInitialSalesData());
        });
        this.client.setOnClose(this::updateConnectionStatus);

        updateConnectionStatus();
        // Covers a client that was already open before this screen attached, where no open event
        // will follow.
        if (client.isOpen()) Platform.runLater(() -> loadInitialSalesData());
    }

    // =========================================================================
    // PAGINATION HELPERS
    // =========================================================================

    /**
     * Get the table's internal scrollbar so we can detect when user
     * scrolls to the bottom. This is how pagination-on-scroll works.
     */
    private ScrollBar getTableScrollBar(TableView<?> table) {
        // Returns the first vertical bar found and skips the horizontal one; null means no
        // vertical bar has been created yet.
        for (Node node : table.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL)
                return sb;
        }
        return null;
    }

    /**
     * Called when user scrolls to bottom — fetches the next page.
     */
    private void loadNextPageIfAvailable() {
        if (isFetchingPage) return;
        if (client == null || !client.isOpen()) return;
        // Stops at the last page: with totalPages 3 and currentPage 2, 3 >= 3 and nothing is sent.
        if (currentPage + 1 >= totalPages) return;

        isFetchingPage = true;
        // Incremented before the request so that this call asks for the following page; the reply
        // then sets currentPage from its own page field.
        currentPage++;
        setSpinnerVisible(true);
        client.sendGetSalesPaginated(currentFrom, currentTo, currentPage, PAGE_SIZE);
    }

    @FXML
    private void onRefresh() {
        // reconnect runs on a pool thread so the UI stays responsive. Both outcomes are shown
        // through Platform.runLater because alerts must be built on the FX thread.
        CompletableFuture.runAsync(() -> {
            try {
                client.reconnect();
                Platform.runLater(() -> showAlert("Reconnected", "Connection re-established successfully."));
            } catch (Exception e) {
                Platform.runLater(() -> showAlert("Error", "Failed to reconnect: " + e.getMessage()));
            }
        });
    }

    @FXML
    private void onStartTicker(javafx.event.ActionEvent event) {
        // Only sends the request; this controller registers no handler for the reply.
        client.sendGetLatestAnnouncement();
    }

    /**
     * Removes every line with that receipt number, matched with Objects.equals so a null receipt
     * number does not throw.
     */
    private void removeCanceledSale(String canceledReceiptId) {
        Platform.runLater(() -> {
            allSales.removeIf(sale -> Objects.equals(sale.getReceiptNumber(), canceledReceiptId));
            applyCombinedFilters(); // rows and totals of the sales that remain
        });
    }

    /**
     * Removes only lines that match both the receipt and the id, so the same product on another
     * receipt stays.
     */
    private void removeCanceledSaleItem(String receiptNumber, long productId) {
        Platform.runLater(() -> {
            allSales.removeIf(sale ->
                    Objects.equals(sale.getReceiptNumber(), receiptNumber)
                            && sale.getId() == productId);
            applyCombinedFilters();
        });
    }

    /**
     * Modal warning dialog that blocks until dismissed; it must be shown on the FX thread.
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    @FXML
    private void onSearch() {
        String text = (searchField.getText() == null) ? "" : searchField.getText().trim();

        // Text that starts with R or r and is longer than 7 characters is sent to the server as a
        // receipt lookup; R1234567, at 8 characters, qualifies. Anything else, such as R12, only
        // filters the loaded lines.
        if (text.toUpperCase().startsWith("R") && text.length() > 7) {
            updateConnectionStatus("Fetching Receipt...", "#f6ad55");
            client.sendGetSalesByReceipt(text);
        } else {
            applyCombinedFilters();
        }
    }

    /**
     * Rebuilds the table from allSales. A line stays when its product name, receipt number or
     * client identifier contains the search text (case-insensitive) and its payment method passes
     * the boxes.
     */
    private void applyCombinedFilters() {
        String searchText     = (searchField.getText() == null)
                ? "" : searchField.getText().trim().toLowerCase();
        boolean isSearchEmpty = searchText.isEmpty();
        // All three boxes checked and all three unchecked both count as no filter, so clearing
        // every box shows all lines rather than none.
        boolean areCheckboxesDefault = (filterCashCheckBox.isSelected()
                && filterMpesaCheckBox.isSelected()
                && filterBankCheckBox.isSelected())
                || (!filterCashCheckBox.isSelected()
                && !filterMpesaCheckBox.isSelected()
                && !filterBankCheckBox.isSelected());

        List<Sale> filteredList = new ArrayList<>();

        for (Sale sale : allSales) {
            boolean matchesSearch = isSearchEmpty ||
                    (sale.getProductName()       != null && sale.getProductName().toLowerCase().contains(searchText)) ||
                    (sale.getReceiptNumber()     != null && sale.getReceiptNumber().toLowerCase().contains(searchText)) ||
                    (sale.getClientIdentifier()  != null && sale.getClientIdentifier().toLowerCase().contains(searchText));

            // A missing payment method counts as CASH. Any name other than CASH, MPESA or BANK
            // passes only in the no-filter state. With only MPESA checked, a line paid 'mpesa'
            // upper-cases to MPESA and stays, while a null one becomes CASH and is dropped.
            String method = (sale.getPaymentMethod() == null)
                    ? "CASH" : sale.getPaymentMethod().toUpperCase();
            boolean matchesPayment = (method.equals("CASH")  && filterCashCheckBox.isSelected()) ||
                    (method.equals("MPESA") && filterMpesaCheckBox.isSelected()) ||
                    (method.equals("BANK")  && filterBankCheckBox.isSelected()) ||
                    areCheckboxesDefault;

            if (matchesSearch && matchesPayment) filteredList.add(sale);
        }

        salesTable.getItems().setAll(filteredList);

        // With no filter active, the labels come from a server summary of the picked range rather
        // than a sum of the loaded lines, which may cover only some pages. With any filter active,
        // the visible lines are summed locally.
        if (isSearchEmpty && areCheckboxesDefault) {
            if (client != null && client.isOpen()) {
                client.sendGetSalesSummary(fromDatePicker.getValue(), toDatePicker.getValue());
                System.out.println("Search cleared: Requesting server-side summary...");
            }
        } else {
            tallySales(filteredList);
        }
    }

    /**
     * Each line adds price × quantity to revenue and (price − cost) × quantity to profit, so price
     * 100, cost 60 and quantity 3 add 300 and 120. The strings are built first and the labels set
     * through runLater, so any thread can call this.
     */
    private void tallySales(List<Sale> list) {
        double totalRev = 0;
        double totalProf = 0;
        for (Sale s : list) {
            double p = s.getPrice();
            double c = s.getCostPrice();
            int    q = s.getQuantity();
            totalRev  += p * q;
            totalProf += (p - c) * q;
        }
        String revStr  = String.format("KSh %,.2f", totalRev);
        String profStr = String.format("KSh %,.2f", totalProf);
        Platform.runLater(() -> {
            totalAmountLabel.setText(revStr);
            totalProfitLabel.setText(profStr);
        });
    }

    @FXML
    private void onSelectAllPayments() {
        // Checking each box fires its listeners, which rerun the filters once per box that was
        // unchecked.
        filterCashCheckBox.setSelected(true);
        filterMpesaCheckBox.setSelected(true);
        filterBankCheckBox.setSelected(true);
    }

    /**
     * Sets the label to Online or Offline from the client's current state. It is queued through
     * runLater, which lets the client's open and close callbacks call it from any thread.
     */
    public void updateConnectionStatus() {
        Platform.runLater(() -> {
            if (client != null && client.isOpen()) {
                connectionStatusLabel.setText("Online");
                connectionStatusLabel.setStyle(
                        "-fx-background-color: red; -fx-text-fill: white; -fx-padding: 5px;");
            } else {
                connectionStatusLabel.setText("Offline");
                connectionStatusLabel.setStyle(
                        "-fx-background-color: grey; -fx-text-fill: white; -fx-padding: 5px;");
            }
        });
    }

    @FXML
    private void onViewStatistics(javafx.event.ActionEvent event) {
        try {
            // Views opened from the sidebar replace contentArea's children and receive the same
            // client, so they share this screen's connection.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/statistics.fxml"));
            Parent view = loader.load();
            StatisticsController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Statistics Dashboard.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onMpesaConfig() {
        // The config form gets the client in its constructor and is shown in its own window.
        MpesaConfigForm form = new MpesaConfigForm(client);
        form.show();
    }

    @FXML
    private void onPrintSelectedItem() {
        Sale selectedItem = salesTable.getSelectionModel().getSelectedItem();
        // Nothing happens when no row is selected.
        if (selectedItem == null) return;

        String receiptNumber = selectedItem.getReceiptNumber();
        // All lines of the selected receipt come from allSales, not just the visible rows, so a
        // search that hides some lines still prints every loaded line of that receipt. The total
        // is the sum of price × quantity.
        List<Sale> matchingSales = allSales.stream()
                .filter(s -> receiptNumber.equals(s.getReceiptNumber()))
                .toList();

        double total  = matchingSales.stream()
                .mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();
        String receipt = ReceiptPrinter.generateReceipt(matchingSales, total, receiptNumber);
        ReceiptPrinter.printReceipt(receipt);
    }

    /**
     * Replaces all data with a non-paginated list, then filters and ends loading the same way a
     * page-0 reply does.
     */
    private void displaySales(List<Sale> sales) {
        System.out.println("Displaying " + sales.size() + " sales");
        Platform.runLater(() -> {
            allSales.clear();
            allSales.addAll(sales);
            salesTable.getItems().setAll(sales);
            applyPaymentMethodFilter();
            onDataLoaded();
        });
    }

    /**
     * Shuts the scheduler down for good and drops pending timeout tasks. setupLoadingTimeout
     * cannot schedule afterwards, so call this only when leaving the screen.
     */
    public void cleanup() {
        if (scheduler != null) scheduler.shutdownNow();
        isLoading.set(false);
    }

    @FXML
    private void onGenerateReport() {
        // Starts a new range like loadInitialSalesData but without its isLoading guard or timeout,
        // and a bad range raises a warning alert instead of an error.
        LocalDate from = fromDatePicker.getValue();
        LocalDate to   = toDatePicker.getValue();

        if (from != null && to != null && !from.isAfter(to)) {
            // Reset pagination and fetch page 0
            currentFrom    = from + " 00:00:00";
            currentTo      = to   + " 00:00:00";
            currentPage    = 0;
            isFetchingPage = false;
            allSales.clear();
            salesTable.getItems().clear();

            client.sendGetSalesPaginated(currentFrom, currentTo, 0, PAGE_SIZE);
            client.sendGetSalesSummary(from, to);
        } else {
            showAlert("Invalid date range", "Please select a valid date range.");
        }
    }

    @FXML
    private void onBackToPOS(javafx.event.ActionEvent event) {
        // Replaces the whole scene root with the POS layout, keeping the same window and scene,
        // and hands over the client. refreshData is deferred to the FX queue after the controller
        // has the client.
        try {
            Stage currentStage = (Stage) contentArea.getScene().getWindow();
            FXMLLoader loader  = new FXMLLoader(getClass().getResource("/fxml/main_layout.fxml"));
            Parent posRoot     = loader.load();

            MainController mainController = loader.getController();
            if (mainController != null) {
                mainController.setWebSocketClient(client);
                Platform.runLater(() -> mainController.refreshData());
            }

            Scene currentScene = currentStage.getScene();
            currentScene.setRoot(posRoot);

            // Forces CSS and layout once the new root is attached, so it is sized on the next
            // pulse.
            Platform.runLater(() -> {
                posRoot.applyCss();
                posRoot.layout();
            });

        } catch (IOException e) {
            e.printStackTrace();
            showError("Failed to return to POS: " + e.getMessage());
        }
    }

    @FXML
    private void onManageCustomers() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/customers.fxml"));
            Parent view = loader.load();
            CustomersController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Customers View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onLogout(javafx.event.ActionEvent event) {
        // closeConnection gets Platform::exit as its callback, and exit is also called right away.
        if (client != null) client.closeConnection(Platform::exit);
        Platform.exit();
    }

    @FXML
    private void onDashboard() {
        // Reloads this same screen with a fresh controller and copies the collapsed state across,
        // so the sidebar keeps its width after the reload.
        try {
            Stage currentStage = (Stage) contentArea.getScene().getWindow();
            FXMLLoader loader  = new FXMLLoader(
                    getClass().getResource("/fxml/adminDashboard.fxml"));
            Parent adminRoot   = loader.load();
            AdminController adminController = loader.getController();

            if (adminController != null) {
                adminController.setWebSocketClient(client);
                if (sidebarCollapsed) adminController.setSidebarCollapsed(true);
            }

            Scene currentScene = currentStage.getScene();
            currentScene.setRoot(adminRoot);

        } catch (IOException e) {
            e.printStackTrace();
            showError("Failed to load admin dashboard: " + e.getMessage());
        }
    }

    /**
     * Applies a state at once without animation, unlike toggleSidebar. Window-width changes and
     * onDashboard use it.
     */
    public void setSidebarCollapsed(boolean collapsed) {
        sidebarCollapsed = collapsed;
        sidebar.setPrefWidth(collapsed ? SIDEBAR_COLLAPSED_WIDTH : SIDEBAR_EXPANDED_WIDTH);
        updateSidebarState();
        toggleIcon.setIconLiteral(collapsed ? "fas-chevron-right" : "fas-chevron-left");
    }

    @FXML
    private void onManageProducts(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/manageProducts.fxml"));
            Parent view = loader.load();
            ManageProductsController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load products View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onManageUsers(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/usersView.fxml"));
            Parent view = loader.load();
            UsersController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Users View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onViewStockMovement(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/stockMovement.fxml"));
            Parent view = loader.load();
            StockMovementController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
            System.out.println("✅ Stock Movement view injected into content area.");
        } catch (IOException e) {
            showError("Failed to load Stock Movement View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onViewInvoices(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/invoicesView.fxml"));
            Parent view = loader.load();
            InvoiceController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Invoices View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onManageVendors(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/vendors.fxml"));
            Parent view = loader.load();
            VendorController controller = loader.getController();
            controller.setWebSocketClient(client);
            // A double-clicked vendor is stored in VendorSelectionHolder, and then the
            // goods-received view replaces the vendor list.
            controller.setOnVendorDoubleClick(selectedVendor -> {
                VendorSelectionHolder.setSelectedVendor(selectedVendor);
                loadReceiveGoodsWithSelectedVendor();
            });
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Vendors View.");
            e.printStackTrace();
        }
    }

    /**
     * Loads the same view as onReceiveGoods; it is reached from a vendor double click.
     */
    private void loadReceiveGoodsWithSelectedVendor() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/goods_received.fxml"));
            Parent view = loader.load();
            GoodsReceivedController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Goods Received View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onViewGoodsReceived(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/goods_received_listView.fxml"));
            Parent view = loader.load();
            GoodsReceivedListController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Goods Received History view.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onReceiveGoods(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/goods_received.fxml"));
            Parent view = loader.load();
            GoodsReceivedController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Goods Received View.");
            e.printStackTrace();
        }
    }

    @FXML
    private void onBroadcastUpdate(javafx.event.ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/update-view.fxml"));
            Parent view = loader.load();
            UpdateController controller = loader.getController();
            controller.setWebSocketClient(client);
            contentArea.getChildren().setAll(view);
        } catch (IOException e) {
            showError("Failed to load Update Broadcast View.");
            e.printStackTrace();
        }
    }

    /**
     * Modal error dialog that blocks until dismissed; code running outside the FX thread must wrap
     * the call in runLater.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    @FXML
    private void onExportCSV() {
        // Writes the rows currently in the table, so the file follows the active search and
        // payment filters.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        // A cancelled dialog returns null, and nothing is written.
        File file = fileChooser.showSaveDialog(salesTable.getScene().getWindow());

        if (file != null) {
            // try-with-resources closes the file even if formatting a row throws.
            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println("Product Name,Price,Quantity,VAT,Total,Profit,Revenue,Payment Method,Date,Client,Receipt Number");

                // Iterate through the visible table items
                for (Sale sale : salesTable.getItems()) {

                    double profitPerItem = sale.getPrice() - sale.getCostPrice();
                    double totalProfit   = profitPerItem * sale.getQuantity();
                    // Unlike the Total column and the revenue label, this value adds VAT per unit:
                    // price 100, VAT 16 and quantity 2 give 232.00, while Total gives 200.00.
                    double totalRevenue = (sale.getPrice() + sale.getVat()) * sale.getQuantity();

                    // Product and client names go through escapeCsv because they may contain
                    // commas. Numbers use two decimals in the default locale, and a null payment
                    // method is written as CASH.
                    String row = String.format("%s,%.2f,%d,%.2f,%.2f,%.2f,%.2f,%s,%s,%s,%s",
                            InvoiceController.escapeCsv(sale.getProductName()),
                            sale.getPrice(),
                            sale.getQuantity(),
                            sale.getVat(),
                            sale.getPrice() * sale.getQuantity(),
                            totalProfit,
                            totalRevenue,
                            (sale.getPaymentMethod() != null ? sale.getPaymentMethod() : "CASH"),
                            (sale.getTimestamp() != null ? sale.getTimestamp().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : ""),
                            InvoiceController.escapeCsv(sale.getClientIdentifier()),
                            sale.getReceiptNumber()
                    );
                    writer.println(row);
                }

                showInfo("CSV exported successfully!");
            } catch (IOException e) {
                showError("Error exporting CSV: " + e.getMessage());
            }
        }
    }

    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Starts with all three boxes checked, which applyCombinedFilters treats as no filter. It then
     * attaches the listeners that keep selectedPaymentMethods in step and rerun filtering on each
     * search or box change.
     */
    private void initializePaymentMethodFilters() {
        searchField.textProperty().addListener((obs, oldText, newText) ->
                applyCombinedFilters());

        // Set before the box listeners are attached, so these calls do not touch
        // selectedPaymentMethods; the list is filled by hand just below.
        filterCashCheckBox.setSelected(true);
        filterMpesaCheckBox.setSelected(true);
        filterBankCheckBox.setSelected(true);

        selectedPaymentMethods.add("CASH");
        selectedPaymentMethods.add("MPESA");
        selectedPaymentMethods.add("BANK");

        // Listeners fire only on an actual change, so each toggle adds or removes a name once.
        filterCashCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) selectedPaymentMethods.add("CASH");
            else selectedPaymentMethods.remove("CASH");
            applyPaymentMethodFilter();
        });

        filterMpesaCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) selectedPaymentMethods.add("MPESA");
            else selectedPaymentMethods.remove("MPESA");
            applyPaymentMethodFilter();
        });

        filterBankCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) selectedPaymentMethods.add("BANK");
            else selectedPaymentMethods.remove("BANK");
            applyPaymentMethodFilter();
        });

        filterCashCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyCombinedFilters());
        filterMpesaCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyCombinedFilters());
        filterBankCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyCombinedFilters());

        searchField.textProperty().addListener((obs, oldText, newText) ->
                applyCombinedFilters());
    }

    /**
     * Payment filtering is part of applyCombinedFilters, so this simply delegates to it.
     */
    private void applyPaymentMethodFilter() {
        applyCombinedFilters();
    }

    // ─── Sidebar Toggle ───────────────────────────────────────────────────────

    private void toggleSidebar() {
        // Flips the state at once but animates prefWidth over 200 ms. The labels and the chevron
        // change only when the animation ends, so the text stays visible while the sidebar
        // shrinks.
        sidebarCollapsed = !sidebarCollapsed;

        Timeline timeline = new Timeline();
        double endWidth = sidebarCollapsed ? SIDEBAR_COLLAPSED_WIDTH : SIDEBAR_EXPANDED_WIDTH;

        KeyValue widthValue = new KeyValue(sidebar.prefWidthProperty(), endWidth);
        KeyFrame widthFrame = new KeyFrame(Duration.millis(200), widthValue);
        timeline.getKeyFrames().add(widthFrame);

        timeline.setOnFinished(e -> {
            toggleIcon.setIconLiteral(sidebarCollapsed ? "fas-chevron-right" : "fas-chevron-left");
            updateSidebarState();
        });

        timeline.play();
    }

    /**
     * Applies the current state to the sidebar. setManaged(false) alongside setVisible(false)
     * makes hidden labels take no layout space, and the sidebar-collapsed style class lets CSS
     * restyle the narrow state.
     */
    private void updateSidebarState() {
        boolean showText = !sidebarCollapsed;

        if (sidebarCollapsed) {
            sidebar.getStyleClass().add("sidebar-collapsed");
        } else {
            sidebar.getStyleClass().remove("sidebar-collapsed");
        }

        appTitle.setVisible(showText);
        appTitle.setManaged(showText);
        appVersion.setVisible(showText);
        appVersion.setManaged(showText);

        dashboardSectionLabel.setVisible(showText);
        dashboardSectionLabel.setManaged(showText);
        inventorySectionLabel.setVisible(showText);
        inventorySectionLabel.setManaged(showText);
        customersSectionLabel.setVisible(showText);
        customersSectionLabel.setManaged(showText);
        adminSectionLabel.setVisible(showText);
        adminSectionLabel.setManaged(showText);

        salesReportsText.setVisible(showText);        salesReportsText.setManaged(showText);
        statisticsText.setVisible(showText);          statisticsText.setManaged(showText);
        productsText.setVisible(showText);            productsText.setManaged(showText);
        vendorsText.setVisible(showText);             vendorsText.setManaged(showText);
        receiveGoodsText.setVisible(showText);        receiveGoodsText.setManaged(showText);
        recentReceivedText.setVisible(showText);      recentReceivedText.setManaged(showText);
        stockHistoryText.setVisible(showText);        stockHistoryText.setManaged(showText);
        customersText.setVisible(showText);           customersText.setManaged(showText);
        invoicesText.setVisible(showText);            invoicesText.setManaged(showText);
        usersText.setVisible(showText);               usersText.setManaged(showText);
        mpesaText.setVisible(showText);               mpesaText.setManaged(showText);
        broadcastText.setVisible(showText);           broadcastText.setManaged(showText);
        tickerText.setVisible(showText);              tickerText.setManaged(showText);
        backToPOSText.setVisible(showText);           backToPOSText.setManaged(showText);
        refreshText.setVisible(showText);             refreshText.setManaged(showText);
        logoutText.setVisible(showText);              logoutText.setManaged(showText);

        if (sidebarCollapsed) {
            // Collapsed mode tightens padding and centers the status and footer content within the
            // narrow bar.
            logoArea.setPadding(new Insets(0, 0, 10, 0));
            statusContainer.setPadding(new Insets(8, 5, 8, 5));
            statusContainer.setAlignment(Pos.CENTER);
            footerBox.setPadding(new Insets(8, 5, 8, 5));
            footerBox.setAlignment(Pos.CENTER);
            statusIcon.setIconSize(10);
        } else {
            logoArea.setPadding(new Insets(0, 20, 20, 20));
            statusContainer.setPadding(new Insets(15));
            statusContainer.setAlignment(Pos.CENTER_LEFT);
            footerBox.setPadding(new Insets(15));
            footerBox.setAlignment(Pos.TOP_LEFT);
            statusIcon.setIconSize(10);
        }

        sidebar.requestLayout();
        sidebar.getParent().requestLayout();
    }

    /**
     * Update the "Scroll for more" hint and page count label.
     */
    private void updatePaginationControls(int page, int totalPgs, int totalRecords) {
        Platform.runLater(() -> {
            // All pages are in once page + 1 reaches totalPgs, as with page 2 of 3. The shown
            // count is the table's row count, which can be lower than the loaded lines after
            // filtering.
            boolean allLoaded = (page + 1) >= totalPgs;

            if (pageInfoLabel != null) {
                pageInfoLabel.setText(allLoaded
                        ? "✅ All " + totalRecords + " records loaded"
                        : "Showing " + salesTable.getItems().size() + " of " + totalRecords + " records");
            }
            if (scrollHintLabel != null) {
                scrollHintLabel.setVisible(!allLoaded);
                scrollHintLabel.setManaged(!allLoaded);
            }
            setSpinnerVisible(false);
        });
    }

    /**
     * Showing the spinner also sets the page label to 'Loading more...'. Hiding it leaves the
     * label to updatePaginationControls, which rewrites it just before.
     */
    private void setSpinnerVisible(boolean visible) {
        Platform.runLater(() -> {
            if (paginationSpinnerIcon != null) {
                paginationSpinnerIcon.setVisible(visible);
                paginationSpinnerIcon.setManaged(visible);
            }
            if (pageInfoLabel != null && visible) {
                pageInfoLabel.setText("Loading more...");
            }
        });
    }
}
