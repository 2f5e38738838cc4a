/*
 * A JavaFX controller for an invoice screen. It asks a server, over a websocket client, for
 * invoice lines in pages of 50 and keeps them in a master list that status checkboxes and a search
 * box filter. It derives per-invoice total, paid and outstanding maps from those lines and shows
 * them as a tree: one summary row per invoice number, with copies of its lines as children. Server
 * replies arrive through callbacks registered in setWebSocketClient, and each one is moved onto
 * the FX thread with Platform.runLater. Changes to the list or the maps go through
 * scheduleRefresh, which debounces the tree rebuild and the footer totals. The screen also records
 * payments, shows balances and payment history, and exports the grouped tree to CSV or one invoice
 * to PDF.
 */
package com.hotel.client.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.hotel.client.model.CompanyInfo;
import com.hotel.client.model.Customer;
import com.hotel.client.model.Invoice;
import com.hotel.client.model.PaymentHistory;
import com.hotel.client.websocket.PosWebSocketClient;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.Desktop;
import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Almost all state here is plain, unsynchronized fields. Timer threads, the scheduler and the
 * websocket callbacks therefore hand their work to the FX thread with Platform.runLater instead of
 * touching the lists or labels directly.
 */
public class InvoiceController {
    // UI Components
    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;

    // Grouped tree view: one summary row per invoice with its line items as children
    @FXML private TreeTableView<Invoice> invoiceTreeTable;

    /**
     * Summary rows and line rows are both Invoice objects in the same columns. On a summary row,
     * price holds the invoice total and quantity is 1. On a line row, the paid and balance fields
     * are zero and the status is blank.
     */
    @FXML private TreeTableColumn<Invoice, String> productNameColumn;
    @FXML private TreeTableColumn<Invoice, Double> priceColumn;
    @FXML private TreeTableColumn<Invoice, Integer> quantityColumn;
    @FXML private TreeTableColumn<Invoice, Double> totalColumn;
    @FXML private TreeTableColumn<Invoice, Double> vatColumn;
    @FXML private TreeTableColumn<Invoice, Double> revenueColumn;
    @FXML private TreeTableColumn<Invoice, String> dateColumn;
    @FXML private TreeTableColumn<Invoice, String> customerNameColumn;
    @FXML private TreeTableColumn<Invoice, String> invoiceNumberColumn;
    @FXML private TreeTableColumn<Invoice, String> statusColumn;
    @FXML private TreeTableColumn<Invoice, Double> amountPaidColumn;
    @FXML private TreeTableColumn<Invoice, Double> balanceColumn;

    /**
     * populateGroupedTree and computeTotals fill these footer labels from the maps for the
     * invoices currently in the filtered list. The invoice-number search handler also sets them
     * directly, until the next debounced refresh overwrites them.
     */
    @FXML private Label totalAmountLabel;
    @FXML private Label totalPaidLabel;
    @FXML private Label outstandingTotalLabel;
    @FXML private TextField searchField;
    @FXML private StackPane contentArea;
    @FXML private CheckBox paidFilterCheckBox;
    @FXML private CheckBox unpaidFilterCheckBox;
    @FXML private CheckBox partialFilterCheckBox;

    /**
     * onSearch creates a fresh java.util.Timer for each qualifying keystroke and cancels the
     * previous one, so only the task for the latest text runs. Timer tasks run on the timer's own
     * thread, which is why every task body is wrapped in Platform.runLater.
     */
    private Timer searchTimer;

    // Data models
    private final ObservableList<Invoice> masterInvoiceList = FXCollections.observableArrayList();
    /**
     * The tree and the footer totals are built from this filtered view, not from the master list.
     * performLocalFilter, applyInvoiceFilter and clearFilters each replace the whole predicate, so
     * only the last predicate set is in force.
     */
    private final FilteredList<Invoice> filteredInvoices = new FilteredList<>(masterInvoiceList, inv -> true);

    // maps & state
    private final Map<Long, Customer> customerMap = new HashMap<>();
    /**
     * handlePaymentHistoryResult fills this map, keyed by the invoice number in the reply.
     * getPaymentCount reads it, so an invoice whose history has not been fetched in this session
     * counts as zero payments.
     */
    private final Map<String, List<PaymentHistory>> paymentHistoryMap = new HashMap<>();
    /**
     * Holds the sum of price times quantity over all master lines with the same invoice number.
     * For example, lines of 2×100 and 1×50 under one number give 250. rebuildTotalsFromLines
     * rebuilds it in full, and every paid or outstanding calculation reads its total from here.
     */
    private final Map<String, Double> invoiceTotalMap = new HashMap<>();
    /**
     * Holds the amount paid per invoice, kept between 0 and that invoice's total. The rebuild,
     * outstanding-amount replies, partial-payment results and invoice-paid events all write to it.
     */
    private final Map<String, Double> invoicePaidMap = new HashMap<>();
    /**
     * Holds the outstanding amount per invoice. A missing entry is read as the full total by
     * populateGroupedTree and by the payment dialog, and as zero by nothing.
     */
    private final Map<String, Double> invoiceOutstandingMap = new HashMap<>();
    /**
     * Holds at most one pending callback per invoice number. showOutstandingBalance adds it, and
     * handleOutstandingAmountResult removes it before running it, so it runs at most once. A
     * second request for the same number replaces the first callback, and the Cancel button
     * removes it.
     */
    private final Map<String, Consumer<JsonNode>> outstandingCallbacks = new HashMap<>();

    // Scroll-based pagination fields
    private int currentPage = 0;
    /**
     * currentPage is the zero-based index of the last requested page, and it is advanced before
     * the reply arrives. totalPages is ceil(totalRecords / PAGE_SIZE): 120 records give 3 pages,
     * numbered 0 to 2. Zero pages means nothing has been received since the last reset.
     */
    private int totalPages = 0;
    private int totalRecords = 0;
    private final int PAGE_SIZE = 50;
    /**
     * These are the ISO dates (yyyy-MM-dd from LocalDate.toString) of the current range. Follow-up
     * page requests reuse them, so appended pages always belong to the range that loaded page 0,
     * even if the pickers change in between.
     */
    private String currentFrom;
    private String currentTo;
    /**
     * This flag stops scroll events from requesting another page while one is in flight. The page
     * reply, updatePaginationControls and the loading timeout each clear it again.
     */
    private boolean isFetchingPage = false;
    @FXML private Label scrollHintLabel;
    @FXML private FontIcon paginationSpinnerIcon;
    @FXML private Label pageInfoLabel;
    /**
     * refreshButtonAction sets this flag. The page-received handler or the 8-second timeout clears
     * it, and the timeout acts only while the flag is still set.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * This single-thread scheduler runs only the loading timeout. cleanup shuts it down, after
     * which scheduling on it is rejected, so cleanup must be the last call on this controller.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> loadingTimeout;

    /**
     * This field stays null until setWebSocketClient runs. Most send paths check it for null and
     * isOpen before sending.
     */
    private PosWebSocketClient client;

    // Debounced refresh for table updates
    private final PauseTransition refreshDebounce = new PauseTransition(Duration.millis(120));
    /**
     * True while the 120 ms pause is pending, so scheduleRefresh does not restart it. The rebuild
     * therefore runs 120 ms after the first request in a burst, and all changes made within that
     * window are covered by one rebuild.
     */
    private boolean refreshScheduled = false;

    /**
     * The column and cell setup must finish before any data arrives. The debounce handler is wired
     * here, so scheduleRefresh has no visible effect if called before initialize. Infinite scroll
     * is set up last because it waits for the table's skin.
     */
    @FXML
    public void initialize() {
        setupFilters();
        setupTableColumns();
        setupRowFactory();
        setupTableCellRenderers();
        searchField.setOnKeyReleased(this::onSearch);
        invoiceTreeTable.setMinWidth(1200);

        // Debounced table refresh handler
        refreshDebounce.setOnFinished(e -> {
            // The flag is cleared before rebuilding, so a scheduleRefresh triggered during this
            // pass starts a new pause instead of being ignored. The tree is rebuilt before
            // computeTotals, and both read the same filtered list and maps.
            refreshScheduled = false;
            populateGroupedTree();
            computeTotals();
            invoiceTreeTable.refresh();
        });

        setupInfiniteScroll();
    }

    /**
     * Each checkbox change installs the status-only predicate from applyInvoiceFilter, replacing
     * any keyword predicate set earlier by performLocalFilter.
     */
    private void setupFilters() {
        paidFilterCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyInvoiceFilter());
        unpaidFilterCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyInvoiceFilter());
        partialFilterCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> applyInvoiceFilter());
    }

    /**
     * Each factory wraps the current field value in a new property. Nothing observes later changes
     * to an Invoice, so edits only show after invoiceTreeTable.refresh() or a rebuild. safe()
     * turns a null item or value into a blank Invoice, so the factories never dereference null.
     */
    private void setupTableColumns() {
        productNameColumn.setCellValueFactory(cell -> new SimpleStringProperty(safe(cell.getValue()).getProductName()));
        statusColumn.setCellValueFactory(cell -> new SimpleStringProperty(safe(cell.getValue()).getStatus()));
        priceColumn.setCellValueFactory(cell -> new SimpleDoubleProperty(safe(cell.getValue()).getPrice()).asObject());
        quantityColumn.setCellValueFactory(cell -> new SimpleIntegerProperty(safe(cell.getValue()).getQuantity()).asObject());
        // When getLineTotal throws, price times quantity is used instead. On summary rows that
        // product is total×1, so the column shows the invoice total.
        totalColumn.setCellValueFactory(cell -> {
            Invoice inv = safe(cell.getValue());
            double lineTotal;
            try {
                lineTotal = inv.getLineTotal();
            } catch (Exception ignore) {
                lineTotal = inv.getPrice() * inv.getQuantity();
            }
            return new SimpleDoubleProperty(lineTotal).asObject();
        });
        vatColumn.setCellValueFactory(cell -> new SimpleDoubleProperty(safe(cell.getValue()).getVat()).asObject());
        revenueColumn.setCellValueFactory(cell -> new SimpleDoubleProperty(safe(cell.getValue()).getRevenue()).asObject());
        amountPaidColumn.setCellValueFactory(cell -> new SimpleDoubleProperty(safe(cell.getValue()).getAmountPaid()).asObject());
        balanceColumn.setCellValueFactory(cell -> new SimpleDoubleProperty(safe(cell.getValue()).getBalance()).asObject());
        dateColumn.setCellValueFactory(cell -> {
            LocalDateTime ts = safe(cell.getValue()).getTimestamp();
            // Rows without a timestamp show an empty cell instead of failing in format.
            String formatted = ts != null ? ts.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "";
            return new SimpleStringProperty(formatted);
        });
        customerNameColumn.setCellValueFactory(cell -> new SimpleStringProperty(safe(cell.getValue()).getCustomerName()));
        invoiceNumberColumn.setCellValueFactory(cell -> new SimpleStringProperty(safe(cell.getValue()).getInvoiceNumber()));

        // The root is an empty holder item. Hiding it makes the invoice summaries the top-level
        // rows.
        invoiceTreeTable.setShowRoot(false);
    }

    /**
     * This never returns null. A missing item or value yields a new Invoice, whose getters give
     * that class's defaults.
     */
    private Invoice safe(TreeItem<Invoice> item) {
        return (item == null || item.getValue() == null) ? new Invoice() : item.getValue();
    }

    /**
     * These three columns format values as "KES %.2f". Amount paid is green only when above zero.
     * Balance is red when above zero and green otherwise, so line rows, whose balance is 0.0, also
     * render green.
     */
    private void setupTableCellRenderers() {
        amountPaidColumn.setCellFactory(column -> new TreeTableCell<Invoice, Double>() {
            @Override
            protected void updateItem(Double amount, boolean empty) {
                super.updateItem(amount, empty);
                // Cells are reused as the table scrolls, so an empty cell must clear both its text
                // and its style, or it keeps the colour of the row it showed before.
                if (empty || amount == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.format("KES %.2f", amount));
                    setStyle(amount > 0 ? "-fx-text-fill: green; -fx-font-weight: bold;" : "");
                }
            }
        });

        balanceColumn.setCellFactory(column -> new TreeTableCell<Invoice, Double>() {
            @Override
            protected void updateItem(Double balance, boolean empty) {
                super.updateItem(balance, empty);
                if (empty || balance == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.format("KES %.2f", balance));
                    if (balance > 0) {
                        setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
                    } else {
                        setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
                    }
                }
            }
        });

        totalColumn.setCellFactory(column -> new TreeTableCell<Invoice, Double>() {
            @Override
            protected void updateItem(Double total, boolean empty) {
                super.updateItem(total, empty);
                if (empty || total == null) {
                    setText(null);
                } else {
                    setText(String.format("KES %.2f", total));
                }
            }
        });
    }

    /**
     * Rows are styled by status, and a null status is treated as UNPAID. Line rows carry an empty
     * status, which matches neither PAID nor PARTIAL, so they fall into the red, bold branch.
     */
    private void setupRowFactory() {
        invoiceTreeTable.setRowFactory(tv -> {
            TreeTableRow<Invoice> row = new TreeTableRow<>();

            row.itemProperty().addListener((obs, oldItem, newItem) -> {
                if (newItem == null) {
                    row.setStyle("");
                    return;
                }
                String status = newItem.getStatus() == null ? "UNPAID" : newItem.getStatus();
                if ("PAID".equalsIgnoreCase(status)) {
                    row.setStyle("-fx-underline: true; -fx-text-fill: green;");
                } else if ("PARTIAL".equalsIgnoreCase(status)) {
                    row.setStyle("-fx-underline: true; -fx-text-fill: orange; -fx-font-weight: bold;");
                } else {
                    row.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
                }
            });

            // Each row builds its menu once. The binding attaches the menu only while the row
            // holds an item, so empty filler rows have no menu.
            ContextMenu contextMenu = createContextMenu(row);
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.isNotNull(row.itemProperty()))
                            .then(contextMenu)
                            .otherwise((ContextMenu) null)
            );

            // A double-click on any non-empty row, summary or line, goes to onInvoiceDoubleClick.
            // Line rows have a blank status, so they always reach the mark-as-paid confirmation
            // rather than the "Already Paid" notice.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    Invoice clicked = row.getItem();
                    if (clicked != null) {
                        onInvoiceDoubleClick(clicked);
                    }
                }
            });

            return row;
        });
    }

    /**
     * Every action reads row.getItem() when clicked, not when the menu is built, because the same
     * row shows different items as the table scrolls. The item may be a summary or a line row, and
     * both carry the invoice number the actions use.
     */
    private ContextMenu createContextMenu(TreeTableRow<Invoice> row) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem generateInvoiceItem = new MenuItem("📄 Generate Invoice PDF");
        generateInvoiceItem.setOnAction(event -> {
            Invoice selectedInvoice = row.getItem();
            if (selectedInvoice == null) return;

            String customerName = selectedInvoice.getCustomerName();
            // Finds the customer by a case-insensitive name match against the loaded customers and
            // takes the first hit. With no match, or with a null name on either side, the customer
            // is null and the PDF falls back to the invoice's own customer name.
            Customer matchedCustomer = customerMap.values().stream()
                    .filter(c -> c.getName() != null && customerName != null && c.getName().equalsIgnoreCase(customerName))
                    .findFirst()
                    .orElse(null);

            generatePdfInvoiceForSelected(selectedInvoice, matchedCustomer);
        });

        MenuItem viewBalanceItem = new MenuItem("💰 View Outstanding Balance");
        viewBalanceItem.setOnAction(event -> {
            Invoice selectedInvoice = row.getItem();
            if (selectedInvoice != null) {
                showOutstandingBalance(selectedInvoice);
            }
        });

        MenuItem addPaymentItem = new MenuItem("💵 Add Partial Payment");
        addPaymentItem.setOnAction(event -> {
            Invoice selectedInvoice = row.getItem();
            if (selectedInvoice != null) {
                showAddPartialPaymentDialog(selectedInvoice);
            }
        });

        MenuItem viewPaymentsItem = new MenuItem("📜 View Payment History");
        viewPaymentsItem.setOnAction(event -> {
            Invoice selectedInvoice = row.getItem();
            if (selectedInvoice != null) {
                showPaymentHistoryDialog(selectedInvoice.getInvoiceNumber());
            }
        });

        MenuItem markAsPaidItem = new MenuItem("✅ Mark as Fully Paid");
        markAsPaidItem.setOnAction(event -> {
            Invoice selectedInvoice = row.getItem();
            // This uses the same guard as the double-click handler, so a PAID row does nothing.
            // The menu item is also disabled for PAID rows by the listener below.
            if (selectedInvoice != null && !"PAID".equalsIgnoreCase(selectedInvoice.getStatus())) {
                onInvoiceDoubleClick(selectedInvoice);
            }
        });

        // Keeps the enabled states and the balance label in step with whichever invoice the row
        // shows. A null item is ignored, which is harmless because the binding removes the menu
        // then.
        row.itemProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem == null) return;
            boolean isPaid = "PAID".equalsIgnoreCase(newItem.getStatus());
            addPaymentItem.setDisable(isPaid);
            markAsPaidItem.setDisable(isPaid);
            viewBalanceItem.setText(isPaid ? "💰 View Payment Summary" : "💰 View Outstanding Balance");
        });

        contextMenu.getItems().addAll(
                generateInvoiceItem,
                new SeparatorMenuItem(),
                viewBalanceItem,
                addPaymentItem,
                viewPaymentsItem,
                new SeparatorMenuItem(),
                markAsPaidItem
        );
        return contextMenu;
    }

    // ---- Websocket wiring & handlers ----
    public void setWebSocketClient(PosWebSocketClient client) {
        // Callbacks are registered before any request is sent, so no reply can arrive unhandled.
        // After that, the date pickers start reloading on change, customers load, both pickers are
        // set to today, and page 0 of today's invoices is requested.
        this.client = client;

        // This runs for every page reply. Page 0 replaces the list and later pages append to it.
        // Totals are rebuilt over the whole list, the loading flags are cleared, and the pending
        // timeout is cancelled.
        client.setOnInvoicesPaginatedReceived((invoices, metadata) -> {
            Platform.runLater(() -> {
                int loadedPage = metadata.getPage();

                // Update pagination metadata
                totalRecords = metadata.getTotal();
                // The page count is recomputed from each reply's total. For example, 120 records
                // with PAGE_SIZE 50 give ceil(2.4) = 3, so pages 0 to 2 can be requested.
                totalPages = (int) Math.ceil((double) totalRecords / PAGE_SIZE);
                currentPage = loadedPage;

                System.out.println("📥 Received page " + loadedPage + " of " + totalPages +
                        " (Total records: " + totalRecords + ")");

                // For first page, clear and load. For subsequent pages, append.
                if (loadedPage == 0) {
                    // The page number in the reply, not the local currentPage, decides whether to
                    // replace or append. A late page-0 reply therefore still wipes whatever was
                    // appended before it.
                    masterInvoiceList.clear();
                    masterInvoiceList.addAll(invoices);
                    System.out.println("✅ Loaded first page: " + invoices.size() + " invoices");
                } else {
                    masterInvoiceList.addAll(invoices);
                    System.out.println("✅ Appended page " + loadedPage + ": +" + invoices.size() +
                            " invoices (total now: " + masterInvoiceList.size() + ")");
                }

                // Totals are recomputed over all lines, not just this page, because one invoice's
                // lines can arrive on different pages. Each invoice's paid amount comes from its
                // first line in list order.
                rebuildTotalsFromLines();

                // Fetch outstanding for unique invoice numbers on this page
                Set<String> uniqueInvoiceNumbers = new HashSet<>();
                // The HashSet removes repeated numbers, since an invoice with several lines on
                // this page would otherwise be counted more than once. Lines without a number are
                // left out.
                for (Invoice inv : invoices) {
                    if (inv.getInvoiceNumber() != null) {
                        uniqueInvoiceNumbers.add(inv.getInvoiceNumber());
                    }
                }

                for (String invNum : uniqueInvoiceNumbers) {
                    if (!invoiceOutstandingMap.containsKey(invNum)) {
                        client.sendGetOutstandingAmount(invNum);
                    }
                }

                // The loading flags are cleared only after the controls update and the refresh is
                // scheduled. Cancelling loadingTimeout stops the 8-second timer from later
                // reporting an empty result.
                updatePaginationControls(loadedPage, totalPages, totalRecords);
                scheduleRefresh();

                isLoading.set(false);
                isFetchingPage = false;

                if (loadingTimeout != null) loadingTimeout.cancel(false);
            });
        });

        // Each customer is stored by id, and a repeated id overwrites the earlier entry. The next
        // page is requested while the page number plus one is below pagination.getTotal(), and an
        // empty page ends the chain. For example, page 1 with total 3 requests page 2, and page 2
        // stops.
        client.setOnCustomersListReceived((customers, pagination) -> {
            Platform.runLater(() -> {
                for (Customer c : customers) {
                    customerMap.put(c.getId(), c);
                }
                if (!customers.isEmpty()) {
                    int nextPage = pagination.getPage() + 1;
                    if (nextPage < pagination.getTotal()) {
                        client.sendGetCustomersRequest(nextPage, 50);
                    }
                }
            });
        });

        client.setOnRecordPartialPaymentResult(this::handlePartialPaymentResult);
        client.setOnGetPaymentHistoryResult(this::handlePaymentHistoryResult);
        client.setOnGetOutstandingAmountResult(this::handleOutstandingAmountResult);

        // A paid invoice is set to outstanding 0 and paid equal to its known total. If the total
        // is unknown (0.0), applyPaymentToInvoiceItems finds paid ≥ total but not total > 0, and
        // since paid is not above zero the lines become UNPAID.
        client.setOnInvoicePaid(invoiceNumber -> {
            Platform.runLater(() -> {
                if (invoiceNumber == null) return;
                invoiceOutstandingMap.put(invoiceNumber, 0.0);
                double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
                invoicePaidMap.put(invoiceNumber, total);
                applyPaymentToInvoiceItems(invoiceNumber, total, 0.0);
                scheduleRefresh();
                showAlert("Payment Status", "Invoice " + invoiceNumber + " marked as paid successfully.", Alert.AlertType.INFORMATION);
            });
        });

        // The invoice-number search ends here. The master list and all three maps are replaced by
        // this one invoice and its server totals. The final rebuildTotalsFromLines then recomputes
        // total as the sum of price×quantity, and recomputes paid from the amountPaid copied onto
        // the lines, capped at that sum.
        client.setOnInvoiceByNumberReceived(node -> {
            Platform.runLater(() -> {
                try {
                    // The spinner is hidden first, so the not-found, success and error paths all
                    // leave it hidden.
                    setSpinnerVisible(false);

                    String invoiceNumber = node.path("invoiceNumber").asText();
                    int totalItems = node.path("totalRecords").asInt();
                    double totalAmount = node.path("totalAmount").asDouble(0);
                    double totalPaid = node.path("totalPaid").asDouble(0);
                    double outstanding = node.path("outstanding").asDouble(0);

                    // Parse invoice items
                    ObjectMapper mapper = new ObjectMapper();
                    // JavaTimeModule lets Jackson fill LocalDateTime fields of Invoice from the
                    // "invoices" array. Without it, conversion of those fields throws, and the
                    // catch below reports a parse error.
                    mapper.registerModule(new JavaTimeModule());
                    List<Invoice> invoiceItems = mapper.convertValue(
                            node.get("invoices"),
                            new TypeReference<List<Invoice>>() {}
                    );

                    if (invoiceItems.isEmpty()) {
                        showAlert("Invoice Not Found",
                                "No invoice found with number: " + invoiceNumber,
                                Alert.AlertType.WARNING);
                        pageInfoLabel.setText("⚠️ Invoice not found");

                        // After the warning, the date-range view is reloaded two seconds later,
                        // replacing the current list.
                        PauseTransition pause = new PauseTransition(Duration.seconds(2));
                        pause.setOnFinished(e -> refreshButtonAction());
                        pause.play();
                        return;
                    }

                    // Clear and display the invoice
                    masterInvoiceList.clear();
                    // The maps are cleared along with the list, so entries from the paged view
                    // cannot mix into this invoice's totals.
                    invoiceTotalMap.clear();
                    invoicePaidMap.clear();
                    invoiceOutstandingMap.clear();

                    masterInvoiceList.addAll(invoiceItems);

                    // Update maps
                    invoiceTotalMap.put(invoiceNumber, totalAmount);
                    invoicePaidMap.put(invoiceNumber, totalPaid);
                    invoiceOutstandingMap.put(invoiceNumber, outstanding);

                    // Update status for all items
                    for (Invoice inv : invoiceItems) {
                        // The status rule matches applyPaymentToInvoiceItems. PAID needs paid ≥
                        // total with total above zero, PARTIAL needs any payment, and everything
                        // else is UNPAID. For example, total 1000 and paid 400 gives PARTIAL, and
                        // total 0 with paid 0 gives UNPAID.
                        inv.setAmountPaid(totalPaid);
                        inv.setBalance(outstanding);
                        if (totalPaid >= totalAmount && totalAmount > 0) {
                            inv.setStatus("PAID");
                        } else if (totalPaid > 0) {
                            inv.setStatus("PARTIAL");
                        } else {
                            inv.setStatus("UNPAID");
                        }
                    }

                    // Update summary labels
                    totalAmountLabel.setText(String.format("KES %.2f", totalAmount));
                    // These labels show the server figures only until the debounced refresh runs
                    // computeTotals, which recalculates them from the maps.
                    totalPaidLabel.setText(String.format("KES %.2f", totalPaid));
                    outstandingTotalLabel.setText(String.format("KES %.2f", outstanding));

                    // The item count comes from the reply's "totalRecords", not from
                    // invoiceItems.size().
                    pageInfoLabel.setText("✅ Found invoice: " + invoiceNumber +
                            " (" + totalItems + " items)");

                    rebuildTotalsFromLines();
                    scheduleRefresh();

                    System.out.println("✅ Displayed invoice " + invoiceNumber +
                            " with " + totalItems + " items");

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlert("Error",
                            "Failed to parse invoice data: " + e.getMessage(),
                            Alert.AlertType.ERROR);
                    setSpinnerVisible(false);
                    pageInfoLabel.setText("⚠️ Error loading invoice");
                }
            });
        });

        // Any non-null date reloads the range from page 0 while the client is open. Clearing a
        // picker to null does nothing.
        fromDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && client != null && client.isOpen()) {
                refreshButtonAction();
            }
        });

        toDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && client != null && client.isOpen()) {
                refreshButtonAction();
            }
        });

        loadAllCustomers();

        // When today differs from the current value, setting it here fires the listeners above,
        // and each calls refreshButtonAction while the client is open. The explicit request below
        // also covers the case where the values did not change.
        LocalDate today = LocalDate.now();
        fromDatePicker.setValue(today);
        toDatePicker.setValue(today);

        if (client.isOpen()) {
            currentFrom = today.toString();
            currentTo = today.toString();
            currentPage = 0;
            client.sendGetInvoicesPaginated(currentFrom, currentTo, 0, PAGE_SIZE);
        }
    }

    /**
     * The customer chain starts at page 1 with a size of 50. The customers-list handler keeps
     * requesting further pages from there.
     */
    private void loadAllCustomers() {
        if (client != null && client.isOpen()) {
            client.sendGetCustomersRequest(1, 50);
        }
    }

    // ---- Totals & grouping ----
    private void rebuildTotalsFromLines() {
        invoiceTotalMap.clear();
        invoicePaidMap.clear();
        invoiceOutstandingMap.clear();

        for (Invoice inv : masterInvoiceList) {
            String invNum = inv.getInvoiceNumber();
            // Lines with a null or blank number get no map entries here, and populateGroupedTree
            // leaves them out of the tree as well.
            if (invNum == null || invNum.isBlank()) continue;
            double lineTotal = inv.getPrice() * inv.getQuantity();
            invoiceTotalMap.merge(invNum, lineTotal, Double::sum);
        }

        // The seen set limits this to one pass per invoice, so a number's paid value comes from
        // its first line in list order.
        Set<String> seen = new HashSet<>();
        for (Invoice inv : masterInvoiceList) {
            String invNum = inv.getInvoiceNumber();
            if (invNum == null || invNum.isBlank() || seen.contains(invNum)) continue;
            seen.add(invNum);

            double total = invoiceTotalMap.getOrDefault(invNum, 0.0);
            // Negative amounts become 0 and overpayment is capped at the total, so outstanding is
            // never negative.
            double paid = Math.max(0.0, inv.getAmountPaid());
            if (paid > total) paid = total;
            double outstanding = Math.max(0.0, total - paid);

            invoicePaidMap.put(invNum, paid);
            invoiceOutstandingMap.put(invNum, outstanding);

            applyPaymentToInvoiceItems(invNum, paid, outstanding);
        }
    }

    /**
     * Copies invoice-level paid and outstanding onto every master line with this number and sets
     * their status against the total in the map. invoiceNumber must be non-null, because equals is
     * called on it.
     */
    private void applyPaymentToInvoiceItems(String invoiceNumber, double paid, double outstanding) {
        double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
        for (Invoice inv : masterInvoiceList) {
            if (!invoiceNumber.equals(inv.getInvoiceNumber())) continue;
            inv.setAmountPaid(paid);
            inv.setBalance(outstanding);
            if (paid >= total && total > 0) {
                inv.setStatus("PAID");
            } else if (paid > 0) {
                inv.setStatus("PARTIAL");
            } else {
                inv.setStatus("UNPAID");
            }
        }
    }

    /**
     * Every data change calls this instead of rebuilding directly. Calls made while a pause is
     * pending are dropped, because the pending rebuild will already see their changes.
     */
    private void scheduleRefresh() {
        if (refreshScheduled) return;
        refreshScheduled = true;
        refreshDebounce.playFromStart();
    }

    /**
     * Works out paid as total minus the reported outstanding, then clamps both values to the range
     * 0 to total. For example, total 500 and outstanding 650 give paid 0 and outstanding 500. An
     * invoice with no known total ends with both at 0.
     */
    private void handleOutstandingAmountResult(JsonNode result) {
        Platform.runLater(() -> {
            try {
                String invoiceNumber = result.path("invoiceNumber").asText("");
                if (invoiceNumber.isBlank()) return;

                double outstanding = result.path("outstanding").asDouble(0.0);
                double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
                double paid = total - outstanding;

                if (paid < 0) paid = 0;
                if (paid > total) paid = total;
                if (outstanding < 0) outstanding = 0;
                if (outstanding > total) outstanding = total;

                invoicePaidMap.put(invoiceNumber, paid);
                invoiceOutstandingMap.put(invoiceNumber, outstanding);

                applyPaymentToInvoiceItems(invoiceNumber, paid, outstanding);

                // The callback is removed before it runs, so it fires only once. It receives the
                // raw reply, not the clamped values.
                Consumer<JsonNode> cb = outstandingCallbacks.remove(invoiceNumber);
                if (cb != null) cb.accept(result);

                scheduleRefresh();
            } catch (Exception e) {
                System.err.println("❌ Error processing outstanding amount: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // ---- UI actions ----
    @FXML
    private void onSearch(KeyEvent event) {
        String text = (searchField.getText() == null) ? "" : searchField.getText().trim();

        // Cancelling the last Timer drops its queued task. Each Timer owns a thread, so this also
        // ends that thread.
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        // Check if search text looks like an invoice number (starts with "I" and has length >= 8)
        if (text.toUpperCase().startsWith("I") && text.length() >= 8) {
            // Invoice number search - debounce to avoid multiple requests
            searchTimer = new Timer();
            // If an exact invoice number is found, the server lookup replaces the whole list. The
            // spinner shown here is hidden by the invoice-by-number handler.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        // Double-check the text hasn't changed
                        String currentText = (searchField.getText() == null) ? "" : searchField.getText().trim();
                        // The text may have changed between scheduling and running, so the lookup
                        // runs only if the field still holds the same text.
                        if (currentText.equals(text) && currentText.length() >= 8) {
                            System.out.println("🔍 Searching for invoice number: " + currentText);
                            setSpinnerVisible(true);
                            pageInfoLabel.setText("Searching for invoice...");

                            // Send the search request
                            client.sendGetInvoiceByNumber(currentText);
                        }
                    });
                }
            }, 500);

        } else if (text.length() >= 3) {
            // Local filter for other searches - quick debounce
            searchTimer = new Timer();
            // This is a 300 ms pause for local filtering. The keyword is lower-cased with
            // Locale.ROOT to match the lower-cased fields inside performLocalFilter.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        String currentText = (searchField.getText() == null) ? "" : searchField.getText().trim();
                        if (currentText.equals(text)) {
                            performLocalFilter(currentText.toLowerCase(Locale.ROOT));
                        }
                    });
                }
            }, 300);

        } else if (text.isEmpty()) {
            // Search cleared - reset to date range view after short delay
            searchTimer = new Timer();
            // The reset runs only if the field is still empty when the task fires.
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        if (searchField.getText() == null || searchField.getText().trim().isEmpty()) {
                            performLocalFilter(""); // the last keyword no longer hides lines
                            refreshButtonAction();
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * The keyword must already be lower-case. Checkbox states are read each time the predicate
     * runs, not when it is set. Lines are filtered one by one, so a keyword matching one product
     * shows its invoice with only that line, while the summary row still shows the full invoice
     * total from the map.
     */
    private void performLocalFilter(String keyword) {
        // Apply the predicate
        filteredInvoices.setPredicate(inv -> {
            if (inv == null) return false;

            // Check status filters
            boolean showPaid = paidFilterCheckBox.isSelected();
            boolean showUnpaid = unpaidFilterCheckBox.isSelected();
            boolean showPartial = partialFilterCheckBox.isSelected();

            String status = inv.getStatus() != null ? inv.getStatus().toUpperCase(Locale.ROOT) : "UNPAID";

            // If no specific status is selected, show all
            boolean statusMatch = true;
            // With no checkbox ticked, every status passes. Otherwise a line passes if its status
            // matches any ticked box, and a null status counts as UNPAID.
            if (showPaid || showUnpaid || showPartial) {
                statusMatch = (showPaid && "PAID".equals(status)) ||
                        (showUnpaid && "UNPAID".equals(status)) ||
                        (showPartial && "PARTIAL".equals(status));
            }

            if (!statusMatch) return false;

            // If no search text, just check status
            if (keyword.isEmpty()) return true;

            // Check search text
            String p = safeStr(inv.getProductName()).toLowerCase(Locale.ROOT);
            String c = safeStr(inv.getCustomerName()).toLowerCase(Locale.ROOT);
            String n = safeStr(inv.getInvoiceNumber()).toLowerCase(Locale.ROOT);

            // A keyword matches when it appears anywhere in the product name, customer name or
            // invoice number. For example, "rice" matches a product named "Brown Rice 2kg".
            return p.contains(keyword) || c.contains(keyword) || n.contains(keyword);
        });

        scheduleRefresh();
        pageInfoLabel.setText("Showing filtered results...");

        // Show the filtered count after 2 seconds
        PauseTransition reset = new PauseTransition(Duration.seconds(2));
        // filteredInvoices.size() counts matching lines, not distinct invoice numbers. The label
        // is updated only if the search box still has text when the 2-second pause ends.
        reset.setOnFinished(e -> {
            if (!searchField.getText().trim().isEmpty()) {
                pageInfoLabel.setText("Filtered: " + filteredInvoices.size() + " invoices");
            }
        });
        reset.play();
    }

    @FXML
    private void applyInvoiceFilter() {
        // This is a status-only predicate with no keyword check. The same rules apply as in
        // performLocalFilter: no boxes ticked shows everything, and a null status counts as
        // UNPAID.
        filteredInvoices.setPredicate(inv -> {
            if (inv == null) return false;
            boolean showPaid = paidFilterCheckBox.isSelected();
            boolean showUnpaid = unpaidFilterCheckBox.isSelected();
            boolean showPartial = partialFilterCheckBox.isSelected();
            String status = (inv.getStatus() != null) ? inv.getStatus().toUpperCase(Locale.ROOT) : "UNPAID";
            if (!showPaid && !showUnpaid && !showPartial) return true;
            if (showPaid && "PAID".equals(status)) return true;
            if (showUnpaid && "UNPAID".equals(status)) return true;
            if (showPartial && "PARTIAL".equals(status)) return true;
            return false;
        });
        scheduleRefresh();
    }

    @FXML
    private void clearFilters() {
        // Each setSelected(false) that changes a box fires applyInvoiceFilter through its
        // listener. searchField.clear() does not fire the key-released handler, so the predicate
        // is reset explicitly below.
        paidFilterCheckBox.setSelected(false);
        unpaidFilterCheckBox.setSelected(false);
        partialFilterCheckBox.setSelected(false);
        searchField.clear();
        filteredInvoices.setPredicate(inv -> true);
        // When a range has been loaded and the client is connected, the range is reloaded from
        // page 0. Otherwise only the tree and totals are rebuilt.
        if (currentFrom != null && currentTo != null && client != null && client.isOpen()) {
            refreshButtonAction();
        } else {
            scheduleRefresh();
        }
    }

    private String safeStr(String s) { return s == null ? "" : s; }

    private void populateGroupedTree() {
        // The LinkedHashMap keeps invoices in the order their first line appears in the filtered
        // list. Lines with no number are dropped.
        Map<String, List<Invoice>> grouped = new LinkedHashMap<>();

        for (Invoice inv : filteredInvoices) {
            String invNum = inv.getInvoiceNumber();
            if (invNum == null || invNum.isBlank()) continue;
            grouped.computeIfAbsent(invNum, k -> new ArrayList<>()).add(inv);
        }

        TreeItem<Invoice> root = new TreeItem<>();

        for (Map.Entry<String, List<Invoice>> entry : grouped.entrySet()) {
            String invoiceNumber = entry.getKey();
            List<Invoice> group = entry.getValue();
            if (group.isEmpty()) continue;

            Invoice first = group.get(0);

            // The amounts come from the maps, not from the visible lines, so a filtered group
            // still shows the whole invoice's figures. A missing outstanding entry defaults to the
            // full total.
            double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
            double paid = invoicePaidMap.getOrDefault(invoiceNumber, 0.0);
            double outstanding = invoiceOutstandingMap.getOrDefault(invoiceNumber, total);

            Invoice summary = new Invoice();
            summary.setInvoiceNumber(invoiceNumber);
            summary.setCustomerName(first.getCustomerName());
            summary.setTimestamp(first.getTimestamp());
            // Putting the total in price with quantity 1 makes the total column's price×quantity
            // equal the invoice total. For example, a total of 500 gives 500×1 = 500.
            summary.setPrice(total);
            summary.setQuantity(1);
            summary.setAmountPaid(paid);
            summary.setBalance(outstanding);
            summary.setProductName("📋 INVOICE SUMMARY (" + group.size() + " items)");

            // The summary status is recomputed from the map values with the same rule as
            // applyPaymentToInvoiceItems. It does not rely on the lines' own status.
            if (paid >= total && total > 0) {
                summary.setStatus("PAID");
            } else if (paid > 0) {
                summary.setStatus("PARTIAL");
            } else {
                summary.setStatus("UNPAID");
            }

            TreeItem<Invoice> parent = new TreeItem<>(summary);
            parent.setExpanded(true);

            for (Invoice inv : group) {
                // Children are new Invoice copies, so master lines are never placed in the tree.
                // Customer name is not copied, and paid, balance and status are blanked, so
                // payment figures appear only on the summary row.
                Invoice child = new Invoice();
                child.setProductName(inv.getProductName());
                child.setPrice(inv.getPrice());
                child.setQuantity(inv.getQuantity());
                child.setVat(inv.getVat());
                child.setRevenue(inv.getRevenue());
                child.setTimestamp(inv.getTimestamp());
                child.setInvoiceNumber(inv.getInvoiceNumber());
                child.setAmountPaid(0.0);
                child.setBalance(0.0);
                child.setStatus("");
                parent.getChildren().add(new TreeItem<>(child));
            }

            root.getChildren().add(parent);
        }

        // The whole root is replaced on every rebuild. Expansion state comes from setExpanded on
        // each new parent, not from the previous tree.
        invoiceTreeTable.setRoot(root);
        invoiceTreeTable.setShowRoot(false);

        // Expanding runs after the new root is installed. countTotalRows here only feeds the
        // console message.
        Platform.runLater(() -> {
            expandAllTreeItems();
            System.out.println("📊 Tree expanded, now showing all child rows");

            int totalRows = countTotalRows(root);
            System.out.println("📊 Total visible rows: " + totalRows);

            invoiceTreeTable.refresh();
        });
    }

    /**
     * Counts this item plus every row under expanded items, including the hidden root. Two
     * invoices with 3 and 2 lines give 1 + 2 + 5 = 8, one more than the visible rows.
     */
    private int countTotalRows(TreeItem<?> item) {
        if (item == null) return 0;
        int count = 1;
        if (item.isExpanded()) {
            for (TreeItem<?> child : item.getChildren()) {
                count += countTotalRows(child);
            }
        }
        return count;
    }

    private void expandAllTreeItems() {
        TreeItem<Invoice> root = invoiceTreeTable.getRoot();
        if (root == null) return;
        expandAllChildren(root);
    }

    /**
     * Recursively expands every item under the given one, including its leaf lines.
     */
    private void expandAllChildren(TreeItem<?> item) {
        if (item == null) return;
        item.setExpanded(true);
        for (TreeItem<?> child : item.getChildren()) {
            expandAllChildren(child);
        }
    }

    /**
     * Adds the map figures once for each distinct invoice number in the filtered list. Outstanding
     * is total minus paid, floored at 0, rather than the sum of the outstanding map. For example,
     * invoices of 500 paid 200 and 300 paid 300 give 800, 500 and 300.
     */
    private void computeTotals() {
        double total = 0.0;
        double totalPaid = 0.0;
        Set<String> processedInvoices = new HashSet<>();

        for (Invoice inv : filteredInvoices) {
            String invNum = inv.getInvoiceNumber();
            if (invNum != null && !processedInvoices.contains(invNum)) {
                processedInvoices.add(invNum);
                total += invoiceTotalMap.getOrDefault(invNum, 0.0);
                totalPaid += invoicePaidMap.getOrDefault(invNum, 0.0);
            }
        }

        double totalOutstanding = Math.max(0, total - totalPaid);

        if (totalAmountLabel != null) {
            totalAmountLabel.setText("KES " + String.format("%.2f", total));
        }
        if (totalPaidLabel != null) {
            totalPaidLabel.setText("KES " + String.format("%.2f", totalPaid));
        }
        if (outstandingTotalLabel != null) {
            outstandingTotalLabel.setText("KES " + String.format("%.2f", totalOutstanding));
        }
    }

    @FXML
    private void onRefresh() {
        refreshButtonAction();
    }

    @FXML
    private void refreshButtonAction() {
        // Null dates are replaced by today, and the pickers are updated to match. Those updates
        // fire the date listeners, which call this method again.
        LocalDate from = fromDatePicker.getValue();
        LocalDate to = toDatePicker.getValue();

        if (from == null || to == null) {
            LocalDate today = LocalDate.now();
            from = today;
            to = today;
            fromDatePicker.setValue(today);
            toDatePicker.setValue(today);
        }

        // While disconnected this does nothing at all, not even show a message.
        if (client != null && client.isOpen()) {
            // An inverted range is rejected before any state is cleared, so the current list stays
            // on screen.
            if (from.isAfter(to)) {
                showAlert("Invalid Dates", "'From' date must be before or equal to 'To' date.", Alert.AlertType.WARNING);
                return;
            }

            // All paging state and cached figures are reset before the request. Page 0's reply
            // then starts from an empty list, and stale paid or outstanding values cannot leak in.
            currentFrom = from.toString();
            currentTo = to.toString();
            currentPage = 0;
            totalPages = 0;
            isFetchingPage = false;
            isLoading.set(true);

            masterInvoiceList.clear();
            invoiceTotalMap.clear();
            invoicePaidMap.clear();
            invoiceOutstandingMap.clear();

            setSpinnerVisible(true);
            pageInfoLabel.setText("Loading invoices...");

            client.sendGetInvoicesPaginated(currentFrom, currentTo, 0, PAGE_SIZE);
            // The timeout guards only this first-page load. Pages requested by scrolling or Load
            // More start no timeout.
            setupLoadingTimeout();
        }
    }

    public void cleanup() {
        // shutdownNow also cancels a pending loading timeout. Scheduling on the scheduler after
        // this is rejected.
        if (scheduler != null) scheduler.shutdownNow();
        isLoading.set(false);
    }

    @FXML
    private void onGenerateReport() {
        refreshButtonAction();
    }

    private void showOutstandingBalance(Invoice invoice) {
        if (client != null && client.isOpen()) {
            String invoiceNumber = invoice.getInvoiceNumber();
            if (invoiceNumber == null || invoiceNumber.isBlank()) {
                return;
            }

            // The loading dialog is non-modal (show, not showAndWait), so this method returns
            // while the reply is pending. The callback closes the dialog when the reply arrives.
            Dialog<Void> loadingDialog = new Dialog<>();
            loadingDialog.setTitle("Loading");
            loadingDialog.setHeaderText("Fetching outstanding balance...");
            loadingDialog.getDialogPane().setContent(new ProgressBar());
            loadingDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

            // Cancelling only unregisters the callback. A late reply still updates the maps
            // through handleOutstandingAmountResult, but no balance dialog opens.
            Button cancelBtn = (Button) loadingDialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (cancelBtn != null) {
                cancelBtn.addEventFilter(ActionEvent.ACTION, event -> {
                    outstandingCallbacks.remove(invoiceNumber);
                });
            }

            // The callback is registered before the request is sent, so even an immediate reply
            // finds it.
            outstandingCallbacks.put(invoiceNumber, result -> {
                loadingDialog.close();

                double outstanding = result.path("outstanding").asDouble(0);
                double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
                // The raw reported outstanding is used here, not the clamped value the handler
                // stored. Paid is floored at zero: total 1000 and outstanding 250 give 750.
                double paid = Math.max(0, total - outstanding);
                // The count reflects only a payment history fetched earlier in this session, and
                // it is 0 otherwise.
                double paymentCount = getPaymentCount(invoiceNumber);

                showBalanceDialog(invoice, total, paid, outstanding, paymentCount);
            });

            client.sendGetOutstandingAmount(invoiceNumber);
            loadingDialog.show();
        } else {
            showAlert("Not Connected", "Not connected to server.", Alert.AlertType.WARNING);
        }
    }

    private void showBalanceDialog(Invoice invoice, double totalAmount, double paidAmount,
                                   double outstanding, double paymentCount) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Invoice Balance Details");
        dialog.setHeaderText("Invoice: " + invoice.getInvoiceNumber());

        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #f5f5f5;");

        VBox statusCard = createStatusCard(invoice);
        VBox progress = createProgressSection(totalAmount, paidAmount);
        GridPane grid = createSummaryGrid(invoice, totalAmount, paidAmount, outstanding, paymentCount);
        HBox actions = createActionButtons(invoice, outstanding);

        content.getChildren().addAll(statusCard, progress, grid, actions);

        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(520);
        dialog.showAndWait();
    }

    private VBox createStatusCard(Invoice invoice) {
        VBox card = new VBox(10);
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 5; " +
                "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.1), 10, 0, 0, 0);");

        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        Label statusLabel = new Label("Status:");
        statusLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");

        // A null or blank status is shown as UNPAID. getStatusStyle also gives such statuses the
        // red style.
        Label statusValue = new Label(safeStr(invoice.getStatus()).isBlank() ? "UNPAID" : invoice.getStatus());
        statusValue.setStyle(getStatusStyle(invoice.getStatus()));

        row.getChildren().addAll(statusLabel, statusValue);

        Label customerInfo = new Label("Customer: " +
                (invoice.getCustomerName() != null ? invoice.getCustomerName() : "Walk-in Customer"));
        customerInfo.setStyle("-fx-font-size: 12;");

        card.getChildren().addAll(row, customerInfo);
        return card;
    }

    private String getStatusStyle(String status) {
        if ("PAID".equalsIgnoreCase(status)) {
            return "-fx-font-weight: bold; -fx-text-fill: green; -fx-font-size: 14;";
        } else if ("PARTIAL".equalsIgnoreCase(status)) {
            return "-fx-font-weight: bold; -fx-text-fill: orange; -fx-font-size: 14;";
        } else {
            return "-fx-font-weight: bold; -fx-text-fill: red; -fx-font-size: 14;";
        }
    }

    private VBox createProgressSection(double total, double paid) {
        VBox section = new VBox(10);
        section.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 5;");

        Label title = new Label("Payment Progress");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");

        // A total of zero gives 0 progress, which avoids dividing by zero. For example, 400 paid
        // of 1000 gives 0.4, shown as "40.0% Paid".
        double progress = total > 0 ? paid / total : 0;
        ProgressBar bar = new ProgressBar(progress);
        bar.setPrefWidth(400);
        bar.setPrefHeight(20);

        // With nothing paid, the bar keeps its default accent colour.
        if (paid >= total && total > 0) {
            bar.setStyle("-fx-accent: green;");
        } else if (paid > 0) {
            bar.setStyle("-fx-accent: orange;");
        }

        Label pct = new Label(String.format("%.1f%% Paid", progress * 100));
        pct.setStyle("-fx-font-size: 12; -fx-font-weight: bold;");

        section.getChildren().addAll(title, bar, pct);
        return section;
    }

    private GridPane createSummaryGrid(Invoice invoice, double total, double paid,
                                       double outstanding, double paymentCount) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 5;");

        grid.add(new Label("Total Amount:"), 0, 0);
        Label totalValue = new Label(String.format("KES %.2f", total));
        totalValue.setStyle("-fx-font-weight: bold;");
        grid.add(totalValue, 1, 0);

        grid.add(new Label("Amount Paid:"), 0, 1);
        Label paidValue = new Label(String.format("KES %.2f", paid));
        paidValue.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        grid.add(paidValue, 1, 1);

        grid.add(new Label("Outstanding:"), 0, 2);
        Label outValue = new Label(String.format("KES %.2f", outstanding));
        outValue.setStyle(outstanding > 0 ?
                "-fx-text-fill: red; -fx-font-weight: bold; -fx-font-size: 14;" :
                "-fx-text-fill: green; -fx-font-weight: bold;");
        grid.add(outValue, 1, 2);

        grid.add(new Label("Payment Count:"), 0, 3);
        // paymentCount is a double, so %.0f prints it without decimals.
        grid.add(new Label(String.format("%.0f", paymentCount)), 1, 3);

        // The due-date row appears only when a date is present. Any exception from reading or
        // formatting it is swallowed, so the dialog still opens.
        try {
            if (invoice.getDueDate() != null) {
                grid.add(new Label("Due Date:"), 0, 4);
                grid.add(new Label(invoice.getDueDate().format(DateTimeFormatter.ofPattern("dd MMM yyyy"))), 1, 4);
            }
        } catch (Exception ignore) {}

        return grid;
    }

    private HBox createActionButtons(Invoice invoice, double outstanding) {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_RIGHT);

        // Both buttons open further dialogs on top of this modal one. The balance shown here is
        // not updated by what they do.
        if (outstanding > 0) {
            Button payButton = new Button("Record Payment");
            payButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white; -fx-font-weight: bold;");
            payButton.setOnAction(e -> showAddPartialPaymentDialog(invoice));

            Button fullPayButton = new Button("Mark as Paid");
            fullPayButton.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white;");
            fullPayButton.setOnAction(e -> onInvoiceDoubleClick(invoice));

            box.getChildren().addAll(payButton, fullPayButton);
        } else {
            Label paid = new Label("✓ Fully Paid");
            paid.setStyle("-fx-text-fill: green; -fx-font-weight: bold; -fx-font-size: 14;");
            box.getChildren().add(paid);
        }

        return box;
    }

    private void showAddPartialPaymentDialog(Invoice invoice) {
        if (client != null && client.isOpen()) {
            Dialog<Map<String, Object>> dialog = new Dialog<>();
            dialog.setTitle("Add Partial Payment");
            dialog.setHeaderText("Invoice: " + invoice.getInvoiceNumber());

            String invNum = invoice.getInvoiceNumber();
            // A missing outstanding entry is treated as the whole total.
            double totalAmount = invoiceTotalMap.getOrDefault(invNum, 0.0);
            double outstanding = invoiceOutstandingMap.getOrDefault(invNum, totalAmount);

            ButtonType payButtonType = new ButtonType("Record Payment", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(payButtonType, ButtonType.CANCEL);

            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 150, 10, 10));

            TextField invoiceNumberField = new TextField(invNum);
            invoiceNumberField.setEditable(false);

            TextField totalField = new TextField(String.format("KES %.2f", totalAmount));
            totalField.setEditable(false);

            TextField outstandingField = new TextField(String.format("KES %.2f", outstanding));
            outstandingField.setEditable(false);
            outstandingField.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");

            TextField amountField = new TextField();
            amountField.setPromptText("Enter amount");

            ComboBox<String> method = new ComboBox<>();
            method.getItems().addAll("CASH", "MPESA", "BANK", "CHEQUE");
            method.setValue("CASH");

            TextArea notes = new TextArea();
            notes.setPromptText("Payment notes (optional)");
            notes.setPrefRowCount(3);

            Label validation = new Label();
            validation.setStyle("-fx-text-fill: red;");

            Button okBtn = (Button) dialog.getDialogPane().lookupButton(payButtonType);
            // The button starts disabled because the amount field is empty, and only the text
            // listener below enables it.
            okBtn.setDisable(true);

            // The button is enabled only for parsable amounts above 0 and no more than outstanding
            // + 0.01. That small allowance covers rounding: with 250.00 outstanding, 250.005 is
            // accepted and 250.02 is rejected.
            amountField.textProperty().addListener((obs, oldVal, newVal) -> {
                try {
                    double amt = Double.parseDouble(newVal);
                    if (amt <= 0) {
                        validation.setText("Amount must be > 0");
                        okBtn.setDisable(true);
                    } else if (amt > outstanding + 0.01) {
                        validation.setText("Amount exceeds outstanding balance!");
                        okBtn.setDisable(true);
                    } else {
                        validation.setText("");
                        okBtn.setDisable(false);
                    }
                } catch (NumberFormatException e) {
                    validation.setText("Invalid amount!");
                    okBtn.setDisable(true);
                }
            });

            grid.add(new Label("Invoice Number:"), 0, 0);
            grid.add(invoiceNumberField, 1, 0);
            grid.add(new Label("Total Amount:"), 0, 1);
            grid.add(totalField, 1, 1);
            grid.add(new Label("Outstanding:"), 0, 2);
            grid.add(outstandingField, 1, 2);
            grid.add(new Label("Payment Amount:"), 0, 3);
            grid.add(amountField, 1, 3);
            grid.add(new Label("Payment Method:"), 0, 4);
            grid.add(method, 1, 4);
            grid.add(new Label("Notes:"), 0, 5);
            grid.add(notes, 1, 5);
            grid.add(validation, 1, 6);

            dialog.getDialogPane().setContent(grid);
            // Focus is requested after the dialog has been laid out, since the field cannot take
            // focus before it is shown.
            Platform.runLater(amountField::requestFocus);

            // The amount can be parsed again here without a try, because the record button is only
            // enabled while the text parses.
            dialog.setResultConverter(buttonType -> {
                if (buttonType == payButtonType) {
                    Map<String, Object> res = new HashMap<>();
                    res.put("amount", Double.parseDouble(amountField.getText()));
                    res.put("paymentMethod", method.getValue());
                    res.put("notes", notes.getText());
                    return res;
                }
                return null;
            });

            Optional<Map<String, Object>> result = dialog.showAndWait();
            result.ifPresent(data -> {
                double amount = (Double) data.get("amount");
                String paymentMethod = (String) data.get("paymentMethod");
                String notesText = (String) data.get("notes");

                // Nothing changes locally until the server answers through
                // handlePartialPaymentResult.
                client.sendRecordPartialPayment(invNum, amount, paymentMethod, notesText);
            });
        } else {
            showAlert("Not Connected", "Not connected to server.", Alert.AlertType.WARNING);
        }
    }

    private void handlePartialPaymentResult(JsonNode result) {
        Platform.runLater(() -> {
            // Missing fields fall back to defaults: no "success" is treated as failure, and no
            // "amount" counts as 0.
            boolean success = result.path("success").asBoolean(false);
            String invoiceNumber = result.path("invoiceNumber").asText("");
            double amount = result.path("amount").asDouble(0);

            if (!success) {
                showAlert("Payment Failed", "❌ Failed to record payment: " +
                                result.path("message").asText("Unknown error"),
                        Alert.AlertType.ERROR);
                return;
            }

            showAlert("Payment Recorded",
                    String.format("✅ Partial payment of KES %.2f recorded for invoice %s", amount, invoiceNumber),
                    Alert.AlertType.INFORMATION);

            // This is an optimistic local update. Paid becomes the current paid plus the amount,
            // capped at the total. For example, total 1000, paid 400 and a payment of 700 give
            // 1000 paid and 0 outstanding. The outstanding request below then replaces these
            // values with the server's figure.
            double total = invoiceTotalMap.getOrDefault(invoiceNumber, 0.0);
            double currentPaid = invoicePaidMap.getOrDefault(invoiceNumber, 0.0);
            double newPaid = Math.min(total, currentPaid + amount);
            double newOutstanding = Math.max(0, total - newPaid);

            invoicePaidMap.put(invoiceNumber, newPaid);
            invoiceOutstandingMap.put(invoiceNumber, newOutstanding);
            applyPaymentToInvoiceItems(invoiceNumber, newPaid, newOutstanding);

            scheduleRefresh();
            if (client != null && client.isOpen()) {
                client.sendGetOutstandingAmount(invoiceNumber);
            }
        });
    }

    /**
     * This only sends the request, and the dialog opens when the reply arrives. While disconnected
     * nothing happens. The list-taking overload with the same name builds the dialog.
     */
    private void showPaymentHistoryDialog(String invoiceNumber) {
        if (client != null && client.isOpen()) {
            client.sendGetPaymentHistory(invoiceNumber);
        }
    }

    /**
     * Each history entry is built field by field. The list is cached under the reply's invoice
     * number, where "" is used if that field is missing, and the cache feeds getPaymentCount in
     * the balance dialog.
     */
    private void handlePaymentHistoryResult(JsonNode result) {
        Platform.runLater(() -> {
            try {
                List<PaymentHistory> history = new ArrayList<>();
                JsonNode historyNode = result.path("history");

                if (historyNode.isArray()) {
                    for (JsonNode node : historyNode) {
                        PaymentHistory ph = new PaymentHistory();
                        ph.setId(node.path("id").asLong());
                        ph.setInvoiceNumber(node.path("invoiceNumber").asText());
                        ph.setAmountPaid(node.path("amountPaid").asDouble());
                        // asText(null) on a missing field returns null, which the dialog's columns
                        // then show as "-".
                        ph.setPaymentMethod(node.path("paymentMethod").asText(null));
                        ph.setReceivedBy(node.path("receivedBy").asText(null));
                        ph.setNotes(node.path("notes").asText(null));

                        // Dates must be ISO date-times. A missing date, or one that fails to
                        // parse, leaves the payment date null, shown as N/A.
                        String dateStr = node.path("paymentDate").asText("");
                        if (!dateStr.isEmpty()) {
                            try {
                                ph.setPaymentDate(LocalDateTime.parse(dateStr, DateTimeFormatter.ISO_DATE_TIME));
                            } catch (Exception ignore) {
                                ph.setPaymentDate(null);
                            }
                        }
                        history.add(ph);
                    }
                }

                String invoiceNumber = result.path("invoiceNumber").asText("");
                paymentHistoryMap.put(invoiceNumber, history);

                // An empty history is still cached, so getPaymentCount reports 0 for it.
                if (history.isEmpty()) {
                    showAlert("Payment History", "No payment records found for invoice " + invoiceNumber,
                            Alert.AlertType.INFORMATION);
                } else {
                    showPaymentHistoryDialog(history, invoiceNumber);
                }

            } catch (Exception e) {
                e.printStackTrace();
                showAlert("Error", "Failed to parse payment history: " + e.getMessage(), Alert.AlertType.ERROR);
            }
        });
    }

    private void showPaymentHistoryDialog(List<PaymentHistory> history, String invoiceNumber) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Payment History");
        dialog.setHeaderText("Invoice: " + invoiceNumber);

        TableView<PaymentHistory> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<PaymentHistory, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(cell -> {
            LocalDateTime dt = cell.getValue().getPaymentDate();
            String s = dt != null ? dt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : "N/A";
            return new SimpleStringProperty(s);
        });

        TableColumn<PaymentHistory, Double> amountCol = new TableColumn<>("Amount");
        amountCol.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getAmountPaid()).asObject());
        amountCol.setCellFactory(col -> new TableCell<PaymentHistory, Double>() {
            @Override
            protected void updateItem(Double amount, boolean empty) {
                super.updateItem(amount, empty);
                if (empty || amount == null) {
                    setText(null);
                } else {
                    setText(String.format("KES %.2f", amount));
                    setStyle("-fx-alignment: CENTER-RIGHT;");
                }
            }
        });

        TableColumn<PaymentHistory, String> methodCol = new TableColumn<>("Method");
        methodCol.setCellValueFactory(cell -> new SimpleStringProperty(
                cell.getValue().getPaymentMethod() != null ? cell.getValue().getPaymentMethod() : "-"));

        TableColumn<PaymentHistory, String> receivedByCol = new TableColumn<>("Received By");
        receivedByCol.setCellValueFactory(cell -> new SimpleStringProperty(
                cell.getValue().getReceivedBy() != null ? cell.getValue().getReceivedBy() : "-"));

        TableColumn<PaymentHistory, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(cell -> new SimpleStringProperty(
                cell.getValue().getNotes() != null && !cell.getValue().getNotes().isBlank() ?
                        cell.getValue().getNotes() : "-"));

        table.getColumns().addAll(dateCol, amountCol, methodCol, receivedByCol, notesCol);
        table.setItems(FXCollections.observableArrayList(history));

        // The total is summed from the listed payments alone, independent of the paid map.
        double totalPaid = history.stream().mapToDouble(PaymentHistory::getAmountPaid).sum();

        HBox summary = new HBox(20);
        summary.setPadding(new Insets(10));
        summary.setStyle("-fx-border-color: #e2e8f0; -fx-border-radius: 8; -fx-background-color: #f7fafc;");

        VBox totalBox = new VBox(5);
        Label totalTitle = new Label("Total Paid");
        totalTitle.setStyle("-fx-font-size: 12; -fx-text-fill: #718096;");
        Label totalValue = new Label("KES " + String.format("%.2f", totalPaid));
        totalValue.setStyle("-fx-font-size: 18; -fx-font-weight: bold; -fx-text-fill: #38a169;");
        totalBox.getChildren().addAll(totalTitle, totalValue);

        Label count = new Label("Payments: " + history.size());
        count.setStyle("-fx-font-size: 12; -fx-text-fill: #718096;");

        summary.getChildren().addAll(totalBox, count);

        VBox content = new VBox(10, summary, table);
        content.setPadding(new Insets(10));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Width and height are set before showAndWait opens the dialog.
        dialog.setWidth(700);
        dialog.setHeight(500);
        dialog.showAndWait();
    }

    private double getPaymentCount(String invoiceNumber) {
        // Returns a double to match the parameter of showBalanceDialog. It is 0 when no history
        // has been cached.
        List<PaymentHistory> history = paymentHistoryMap.get(invoiceNumber);
        return (history != null) ? history.size() : 0;
    }

    private void onInvoiceDoubleClick(Invoice invoice) {
        if (invoice == null) return;
        // Only a row whose own status is PAID is refused. Line rows have a blank status and always
        // reach the confirmation.
        if ("PAID".equalsIgnoreCase(invoice.getStatus())) {
            showAlert("Already Paid", "This invoice is already marked as paid.", Alert.AlertType.INFORMATION);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Mark as Paid");
        confirm.setHeaderText(null);
        confirm.setContentText("Mark invoice " + invoice.getInvoiceNumber() + " as paid?");
        Optional<ButtonType> res = confirm.showAndWait();
        // Local state is not changed here. The invoice turns PAID only when the server's
        // invoice-paid event arrives. While disconnected, confirming does nothing.
        if (res.isPresent() && res.get() == ButtonType.OK) {
            if (client != null && client.isOpen()) {
                client.sendMarkInvoiceAsPaid(invoice.getInvoiceNumber());
            }
        }
    }

    @FXML
    private void onExportCSV() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );
        fileChooser.setInitialFileName("invoices_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");

        // Cancelling the chooser returns null and skips the export.
        File file = fileChooser.showSaveDialog(invoiceTreeTable.getScene().getWindow());
        if (file == null) return;

        // Exports exactly what the tree holds, meaning the filtered invoices, each as a SUMMARY
        // row followed by its LINE rows. The 13 header columns match the format string in
        // writeInvoiceRow.
        try (PrintWriter writer = new PrintWriter(file)) {
            writer.println("RowType,Invoice Number,Customer Name,Product Name,Price,Quantity,VAT,Total,Revenue,Status,Amount Paid,Balance,Date");

            TreeItem<Invoice> root = invoiceTreeTable.getRoot();
            if (root != null) {
                for (TreeItem<Invoice> parent : root.getChildren()) {
                    writeInvoiceRow(writer, "SUMMARY", parent.getValue());
                    for (TreeItem<Invoice> child : parent.getChildren()) {
                        writeInvoiceRow(writer, "LINE", child.getValue());
                    }
                }
            }

            showAlert("Export Successful",
                    "CSV file exported successfully to:\n" + file.getAbsolutePath(),
                    Alert.AlertType.INFORMATION);
        } catch (Exception e) {
            showAlert("Export Failed",
                    "Error exporting CSV: " + e.getMessage(),
                    Alert.AlertType.ERROR);
        }
    }

    private void writeInvoiceRow(PrintWriter writer, String rowType, Invoice inv) {
        if (inv == null) return;

        // A null customer becomes "Unknown". Line rows never have a customer name copied in, so
        // they always export as "Unknown".
        String customerName = inv.getCustomerName() != null ? inv.getCustomerName() : "Unknown";
        String formattedDate = inv.getTimestamp() != null ?
                inv.getTimestamp().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "";

        // Uses the same total fallback as the total column. On summary rows this gives total × 1,
        // the invoice total.
        double total;
        try {
            total = inv.getLineTotal();
        } catch (Exception ignore) {
            total = inv.getPrice() * inv.getQuantity();
        }

        // Text fields go through escapeCsv, while numbers are written with %.2f, and quantity with
        // %d.
        String row = String.format("%s,%s,%s,%s,%.2f,%d,%.2f,%.2f,%.2f,%s,%.2f,%.2f,%s",
                escapeCsv(rowType),
                escapeCsv(inv.getInvoiceNumber()),
                escapeCsv(customerName),
                escapeCsv(inv.getProductName()),
                inv.getPrice(),
                inv.getQuantity(),
                inv.getVat(),
                total,
                inv.getRevenue(),
                escapeCsv(inv.getStatus()),
                inv.getAmountPaid(),
                inv.getBalance(),
                escapeCsv(formattedDate));
        writer.println(row);
    }

    static String escapeCsv(String text) {
        // Null becomes an empty field. A value containing a comma, double quote or newline is
        // wrapped in quotes, with each inner quote doubled. For example, a value of say "hi", ok
        // becomes "say ""hi"", ok".
        if (text == null) return "";
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            text = text.replace("\"", "\"\"");
            return "\"" + text + "\"";
        }
        return text;
    }

    private void generatePdfInvoiceForSelected(Invoice selectedInvoice, Customer customer) {
        try {
            // A cancelled or blank company name ends the method before any file is created.
            CompanyInfo company = promptForCompanyDetails();
            if (company == null) return;

            String invoiceNumber = selectedInvoice.getInvoiceNumber();
            String customerName = customer != null ? customer.getName() :
                    (selectedInvoice.getCustomerName() != null ? selectedInvoice.getCustomerName() : "Walk-in Customer");

            // Every line of the invoice, also those that a search hides from the tree
            List<Invoice> lines = new ArrayList<>();
            // Lines are taken from the master list, not the tree, for the reason given above.
            for (Invoice line : masterInvoiceList) {
                if (invoiceNumber.equals(line.getInvoiceNumber())) {
                    lines.add(line);
                }
            }

            // The map total is preferred. The line sum is used only when the invoice has no map
            // entry, though the stream is computed either way.
            double total = invoiceTotalMap.getOrDefault(invoiceNumber,
                    lines.stream().mapToDouble(i -> i.getPrice() * i.getQuantity()).sum());
            double totalPaid = invoicePaidMap.getOrDefault(invoiceNumber, 0.0);
            double balance = Math.max(0, total - totalPaid);

            String timestamp = String.valueOf(System.currentTimeMillis());
            // Each run of non-word characters becomes one underscore, so "Blue Hill Ltd." becomes
            // "Blue_Hill_Ltd_". The millisecond suffix keeps repeated exports of the same invoice
            // from overwriting each other.
            String safeCompanyName = company.name.replaceAll("\\W+", "_");
            String fileName = safeCompanyName + "_Invoice_" + invoiceNumber + "_" + timestamp;
            // The file goes to the Documents folder under the user's home. If that folder does not
            // exist, opening the PdfWriter fails and the outer catch reports the error.
            String pdfPath = System.getProperty("user.home") + "/Documents/" + fileName + ".pdf";

            PdfWriter writer = new PdfWriter(pdfPath);
            PdfDocument pdfDoc = new PdfDocument(writer);
            Document document = new Document(pdfDoc);

            document.add(new Paragraph("INVOICE").setBold().setFontSize(20).setTextAlignment(TextAlignment.CENTER));
            document.add(new Paragraph("Invoice #: " + invoiceNumber).setFontSize(10).setTextAlignment(TextAlignment.CENTER));
            document.add(new Paragraph(company.name).setBold().setFontSize(11).setTextAlignment(TextAlignment.CENTER));
            // CompanyInfo's email and phone are never null here, because promptForCompanyDetails
            // substitutes "" when those dialogs are cancelled.
            if (!company.email.isEmpty()) {
                document.add(new Paragraph("Email: " + company.email).setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }
            if (!company.phone.isEmpty()) {
                document.add(new Paragraph("Phone: " + company.phone).setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }
            document.add(new Paragraph("\n"));

            // The invoice timestamp is used when present. Otherwise the current time is printed.
            String formattedDate = selectedInvoice.getTimestamp() != null ?
                    selectedInvoice.getTimestamp().format(DateTimeFormatter.ofPattern("dd MMMM yyyy, hh:mm a")) :
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMMM yyyy, hh:mm a"));

            document.add(new Paragraph("Date: " + formattedDate));
            document.add(new Paragraph("Customer: " + customerName));

            if (customer != null && customer.getPhone() != null && !customer.getPhone().isEmpty()) {
                document.add(new Paragraph("Phone: " + customer.getPhone()));
            }
            if (customer != null && customer.getEmail() != null && !customer.getEmail().isEmpty()) {
                document.add(new Paragraph("Email: " + customer.getEmail()));
            }

            // The PDF status comes from the balance, not from the row's status. A balance of zero
            // or less is PAID, even when the total itself is 0.
            String status = balance <= 0 ? "PAID" : (totalPaid > 0 ? "PARTIAL" : "UNPAID");
            document.add(new Paragraph("Status: " + status));

            if (balance > 0) {
                document.add(new Paragraph(String.format("Outstanding Balance: KES %.2f", balance)));
            }

            // Prints the host name of the machine generating the PDF.
            document.add(new Paragraph("From: " + InetAddress.getLocalHost().getHostName()));
            document.add(new Paragraph("\n"));

            // The four columns take relative widths of 4:2:2:2 across the full page width.
            Table table = new Table(UnitValue.createPercentArray(new float[]{4, 2, 2, 2})).useAllAvailableWidth();
            table.addHeaderCell("Product");
            table.addHeaderCell("Unit Price (KES)");
            table.addHeaderCell("Qty");
            table.addHeaderCell("Subtotal");

            for (Invoice inv : lines) {
                table.addCell(safeStr(inv.getProductName()));
                table.addCell(String.format("%.2f", inv.getPrice()));
                table.addCell(String.valueOf(inv.getQuantity()));
                table.addCell(String.format("%.2f", inv.getPrice() * inv.getQuantity()));
            }

            document.add(table);
            document.add(new Paragraph("\n"));
            document.add(new Paragraph(String.format("Total: KES %.2f", total)).setBold());

            // The paid and balance-due lines appear only when something has been paid.
            if (totalPaid > 0) {
                document.add(new Paragraph(String.format("Amount Paid: KES %.2f", totalPaid)));
                document.add(new Paragraph(String.format("Balance Due: KES %.2f", balance)).setBold());
            }

            document.add(new Paragraph("\nThank you for your business!").setItalic().setTextAlignment(TextAlignment.CENTER));
            // Closing the document writes and releases the file, which must happen before it can
            // be opened below.
            document.close();

            showAlert("Invoice Saved", "PDF generated at: " + pdfPath, Alert.AlertType.INFORMATION);

            Alert printAlert = new Alert(Alert.AlertType.CONFIRMATION);
            printAlert.setTitle("Open Invoice");
            printAlert.setHeaderText("Open this invoice now?");
            printAlert.setContentText("Invoice: " + invoiceNumber);

            Optional<ButtonType> res = printAlert.showAndWait();
            // The viewer is offered only on platforms where java.awt.Desktop is supported.
            if (res.isPresent() && res.get() == ButtonType.OK && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(new File(pdfPath));
            }

        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Failed to generate invoice: " + e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * Asks for the details in three modal dialogs in a row. Only the name is required: cancelling
     * or leaving it blank shows a warning and returns null. A cancelled email or phone becomes "".
     * The name is kept as typed, without trimming.
     */
    public CompanyInfo promptForCompanyDetails() {
        TextInputDialog nameDialog = new TextInputDialog();
        nameDialog.setTitle("Company Information");
        nameDialog.setHeaderText("Enter Company Name (Required)");
        nameDialog.setContentText("Company Name:");
        Optional<String> name = nameDialog.showAndWait();
        if (name.isEmpty() || name.get().trim().isEmpty()) {
            showAlert("Missing Information", "Company name is required.", Alert.AlertType.WARNING);
            return null;
        }

        TextInputDialog emailDialog = new TextInputDialog();
        emailDialog.setTitle("Company Information");
        emailDialog.setHeaderText("Enter Email (Optional)");
        emailDialog.setContentText("Email:");
        Optional<String> email = emailDialog.showAndWait();

        TextInputDialog phoneDialog = new TextInputDialog();
        phoneDialog.setTitle("Company Information");
        phoneDialog.setHeaderText("Enter Phone Number (Optional)");
        phoneDialog.setContentText("Phone:");
        Optional<String> phone = phoneDialog.showAndWait();

        return new CompanyInfo(name.get(), email.orElse(""), phone.orElse(""));
    }

    @FXML
    private void onAddPartialPayment() {
        // The selected row can be a summary or a line. Both carry the invoice number the dialog
        // needs.
        TreeItem<Invoice> selectedItem = invoiceTreeTable.getSelectionModel().getSelectedItem();
        if (selectedItem != null && selectedItem.getValue() != null) {
            showAddPartialPaymentDialog(selectedItem.getValue());
        } else {
            showAlert("No Selection", "Please select an invoice to add payment.", Alert.AlertType.WARNING);
        }
    }

    private void showAlert(String title, String message, Alert.AlertType type) {
        // The alert is always deferred, even when called on the FX thread. Callers therefore carry
        // on immediately, and the alert appears once the current handler has finished.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    private void setupInfiniteScroll() {
        // The scroll bar exists only after the table has its skin, so the lookup waits for the
        // skin property to change. A new page is requested whenever the bar's value reaches 0.95.
        invoiceTreeTable.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                ScrollBar scrollBar = getTableScrollBar(invoiceTreeTable);
                if (scrollBar != null) {
                    scrollBar.valueProperty().addListener((scrollObs, oldVal, newVal) -> {
                        if (newVal.doubleValue() >= 0.95) {
                            loadNextPageIfAvailable();
                        }
                    });
                }
            }
        });
    }

    private ScrollBar getTableScrollBar(TreeTableView<?> table) {
        // Returns the first vertical ScrollBar found under the table, or null if none has been
        // created yet.
        for (Node node : table.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar) {
                ScrollBar sb = (ScrollBar) node;
                if (sb.getOrientation() == Orientation.VERTICAL) {
                    return sb;
                }
            }
        }
        return null;
    }

    private void loadNextPageIfAvailable() {
        // Returns early while a page is in flight, while disconnected, or when the next page does
        // not exist. Before the first page reply totalPages is 0, so scrolling loads nothing.
        if (isFetchingPage) {
            System.out.println("⚠️ Already fetching page, skipping...");
            return;
        }

        if (client == null || !client.isOpen()) {
            System.out.println("⚠️ Client not connected, skipping...");
            return;
        }

        int nextPage = currentPage + 1;

        // For example, with totalPages 3 and currentPage 2, the next page is 3, which is out of
        // range, so nothing is requested.
        if (nextPage >= totalPages) {
            System.out.println("📌 Already on last page (" + currentPage + " of " + totalPages + ")");
            return;
        }

        System.out.println("📄 Loading next page: " + nextPage + " of " + totalPages);

        // The flag and currentPage are updated before sending, so further scroll events during the
        // request neither repeat it nor skip ahead.
        isFetchingPage = true;
        currentPage = nextPage;
        setSpinnerVisible(true);

        client.sendGetInvoicesPaginated(currentFrom, currentTo, nextPage, PAGE_SIZE);
    }

    private void setSpinnerVisible(boolean visible) {
        // Visibility and managed state change together, so a hidden icon also takes no layout
        // space. The label text changes only when showing the spinner. Because the change is
        // deferred, that text replaces any label text set directly afterwards in the same handler.
        Platform.runLater(() -> {
            if (paginationSpinnerIcon != null) {
                paginationSpinnerIcon.setVisible(visible);
                paginationSpinnerIcon.setManaged(visible);
            }
            if (pageInfoLabel != null && visible) {
                pageInfoLabel.setText("Loading more invoices...");
            }
        });
    }

    private void updatePaginationControls(int page, int totalPgs, int totalRec) {
        Platform.runLater(() -> {
            // All pages count as loaded once page + 1 reaches the page count. Page 1 of 3 is not,
            // so it shows "Showing 100 of 120 invoices", while zero records give 0 pages and count
            // as all loaded.
            boolean allLoaded = page + 1 >= totalPgs;

            if (pageInfoLabel != null) {
                if (allLoaded) {
                    pageInfoLabel.setText("✅ All " + totalRec + " invoices loaded");
                } else {
                    pageInfoLabel.setText("Showing " + masterInvoiceList.size() + " of " + totalRec + " invoices");
                }
            }

            if (scrollHintLabel != null) {
                scrollHintLabel.setVisible(!allLoaded);
                scrollHintLabel.setManaged(!allLoaded);
            }

            setSpinnerVisible(false);
            isFetchingPage = false;
        });
    }

    private void setupLoadingTimeout() {
        // A pending timeout from an earlier load is cancelled, so only the latest load can trip
        // it.
        if (loadingTimeout != null && !loadingTimeout.isDone()) {
            loadingTimeout.cancel(false);
        }
        // After 8 seconds the timeout runs on the scheduler thread and hands over to the FX
        // thread. It acts only if the load has not finished by then.
        loadingTimeout = scheduler.schedule(() -> {
            Platform.runLater(() -> {
                if (isLoading.get()) {
                    isLoading.set(false);
                    isFetchingPage = false;
                    setSpinnerVisible(false);

                    // The "No invoices found" message appears only when nothing at all has
                    // arrived. A slow reply that did deliver rows keeps its label.
                    if (masterInvoiceList.isEmpty()) {
                        pageInfoLabel.setText("⚠️ No invoices found");
                    }
                }
            });
        }, 8, TimeUnit.SECONDS);
    }

    @FXML
    private void onLoadMore() {
        System.out.println("🔘 Manual load more button clicked");
        System.out.println("Current page: " + currentPage);
        System.out.println("Total pages: " + totalPages);
        System.out.println("Has more: " + (currentPage + 1 < totalPages));

        // This follows the same path as scrolling but without the in-flight check. If nothing has
        // been loaded yet, it falls back to a full refresh. If every page is loaded, it reports
        // that instead of requesting more.
        if ((currentPage + 1) < totalPages) {
            int nextPage = currentPage + 1;
            System.out.println("📄 Manually loading page " + nextPage);

            isFetchingPage = true; // as a scroll does, so neither asks for this page again
            currentPage = nextPage;
            setSpinnerVisible(true);
            client.sendGetInvoicesPaginated(currentFrom, currentTo, nextPage, PAGE_SIZE);
        } else if (totalPages == 0) {
            System.out.println("⚠️ No data loaded yet. Click Refresh first.");
            refreshButtonAction();
        } else {
            System.out.println("📌 No more pages to load");
            pageInfoLabel.setText("✅ All " + totalRecords + " invoices loaded");
            showAlert("Complete", "All " + totalRecords + " invoices have been loaded.", Alert.AlertType.INFORMATION);
        }
    }
}
