/*
 * Shows stock movement records for a date range in a table, fetching them from the server one page
 * at a time over the WebSocket client and appending more as the user scrolls near the bottom.
 * setWebSocketClient registers the reply handlers and starts the first fetch. onFetchMovement
 * resets the paging fields and asks for page 0, loadNextPageIfAvailable asks for the next page,
 * and handlePaginatedHistory, run on the FX thread, merges each reply into movementData and
 * updates the labels. The table shows a FilteredList over movementData, so the search box filters
 * only rows already loaded, and the CSV export writes exactly those filtered rows.
 */
package com.hotel.client.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.websocket.PosWebSocketClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

/**
 * Controller for displaying and exporting stock movement logs.
 */
public class StockMovementController {

    @FXML private TextField searchField;
    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;

    @FXML private TableView<Map<String, Object>> movementTable;
    @FXML private TableColumn<Map<String, Object>, String> dateColumn;
    @FXML private TableColumn<Map<String, Object>, String> productColumn;
    @FXML private TableColumn<Map<String, Object>, Integer> quantityColumn;
    @FXML private TableColumn<Map<String, Object>, String> userColumn;
    @FXML private TableColumn<Map<String, Object>, String> referenceColumn;
    @FXML private TableColumn<Map<String, Object>, String> notesColumn;
    @FXML private Label logCountLabel;
    @FXML private Label pageInfoLabel;
    @FXML private Label scrollHintLabel;
    @FXML private ProgressIndicator loadingSpinner;

    /**
     * All loaded pages accumulate here; the table reads it only through filteredData.
     */
    private final ObservableList<Map<String, Object>> movementData = FXCollections.observableArrayList();
    private PosWebSocketClient client;
    private FilteredList<Map<String, Object>> filteredData;

    // Pagination state
    private int currentPage = 0;
    /**
     * currentPage is the 0-based index of the last page requested or received. totalPages and
     * totalRecords come from the latest server reply and stay 0 until one arrives, which keeps
     * scroll fetches off.
     */
    private int totalPages = 0;
    private int totalRecords = 0;
    private final int PAGE_SIZE = 50;
    /**
     * ISO-8601 date strings of the active search, reused for every later page, so scrolling stays
     * within the searched range even if the pickers are changed afterwards.
     */
    private String currentFrom;
    private String currentTo;
    private boolean isLoading = false;
    /**
     * Set when a next page is requested and cleared when its reply is handled, successfully or
     * not, so scroll events cannot send a second request meanwhile.
     */
    private boolean isFetchingPage = false;

    @FXML
    public void initialize() {
        // String.valueOf turns a missing key or a null value into the text "null".
        dateColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().get("createdAt"))));
        productColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().get("productName"))));
        userColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().get("adjustedBy"))));
        referenceColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().get("reference"))));
        notesColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(d.getValue().get("notes"))));

        quantityColumn.setCellValueFactory(data -> {
            Object v = data.getValue().get("quantity");
            // A missing or non-numeric quantity shows as 0.
            int qty = v instanceof Number ? ((Number) v).intValue() : 0;
            return new SimpleIntegerProperty(qty).asObject();
        });

        quantityColumn.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // For example, 5 shows as "+5" in green, -3 as "-3" in red, and 0 as "0" in
                    // black.
                    setText(item > 0 ? "+" + item : item.toString());
                    setTextFill(item > 0 ? Color.GREEN : (item < 0 ? Color.RED : Color.BLACK));
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        // Starts with a predicate that accepts every row; the search listener replaces it.
        filteredData = new FilteredList<>(movementData, b -> true);
        movementTable.setItems(filteredData);

        // Counts rows in the filtered view, not totalRecords, and also updates when only the
        // search text changes.
        filteredData.addListener((ListChangeListener<Map<String, Object>>) c ->
                logCountLabel.setText(filteredData.size() + " records"));

        // Case-insensitive substring match on product, reference and user; "ab" matches the
        // reference "LAB-1". Blank text shows every row. A missing field becomes "null", so
        // searching "null" matches those rows.
        searchField.textProperty().addListener((obs, o, n) -> filteredData.setPredicate(log -> {
            if (n == null || n.isBlank()) return true;
            String f = n.toLowerCase();
            return String.valueOf(log.get("productName")).toLowerCase().contains(f)
                    || String.valueOf(log.get("reference")).toLowerCase().contains(f)
                    || String.valueOf(log.get("adjustedBy")).toLowerCase().contains(f);
        }));

        // Both pickers default to today, so the first fetch covers a single day.
        fromDatePicker.setValue(LocalDate.now());
        toDatePicker.setValue(LocalDate.now());

        // Setup infinite scroll once the table skin is available
        setupInfiniteScroll();
    }

    /**
     * Setup infinite scroll by monitoring table scroll position
     */
    private void setupInfiniteScroll() {
        // The scroll bar lookup runs once, when a skin is set; if it finds no vertical bar at that
        // moment, no listener is attached.
        movementTable.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                ScrollBar scrollBar = getTableScrollBar(movementTable);
                if (scrollBar != null) {
                    scrollBar.valueProperty().addListener((obsVal, oldVal, newVal) -> {
                        // When scrolled to 85% or more, load more data
                        if (newVal.doubleValue() >= 0.85) {
                            loadNextPageIfAvailable();
                        }
                    });
                }
            }
        });
    }

    /**
     * Get the vertical scrollbar from TableView
     */
    private ScrollBar getTableScrollBar(TableView<?> table) {
        // lookupAll also returns the horizontal bar, so the orientation check picks the first
        // vertical one.
        for (Node node : table.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) {
                return sb;
            }
        }
        return null;
    }

    /**
     * Load the next page if more data is available
     */
    private void loadNextPageIfAvailable() {
        // Prevent multiple simultaneous requests
        if (isFetchingPage) {
            return;
        }

        // Check if we're connected and not at the end
        if (client == null || !client.isOpen()) {
            return;
        }

        // currentPage is 0-indexed, totalPages is a count
        // If currentPage + 1 >= totalPages, we're on the last page
        if (currentPage + 1 >= totalPages) {
            return;
        }

        // currentPage moves ahead before sending, and the reply later overwrites it with the page
        // the server reports. With totalPages 3, page 0 leads to a request for 1, page 1 to 2, and
        // at page 2 the check above returns.
        isFetchingPage = true;
        currentPage++;
        setLoadingVisible(true);
        client.sendGetStockHistoryPaginated(currentFrom, currentTo, currentPage, PAGE_SIZE);
    }

    public void setWebSocketClient(PosWebSocketClient client) {
        // Must be called after initialize, because onFetchMovement reads the picker dates set
        // there; with no dates it would only show an alert.
        this.client = client;

        // Register paginated callback
        client.setOnStockHistoryPaginatedReceived(this::handlePaginatedHistory);

        // Handler for non-paginated history
        client.setOnStockHistoryReceived(history -> {
            Platform.runLater(() -> {
                movementData.setAll(history);
                System.out.println("✅ UI updated with " + history.size() + " movement records.");
            });
        });

        // Fetch movements for the default date range
        onFetchMovement();
    }

    /**
     * Runs its work on the FX thread because it changes the list and the labels. Missing numbers
     * default to 0, so a reply without totalPages keeps scroll fetches off. Page 0 replaces the
     * rows and any other page appends them.
     */
    private void handlePaginatedHistory(JsonNode jsonNode) {
        Platform.runLater(() -> {
            try {
                int loadedPage = jsonNode.path("page").asInt(0);
                totalPages = jsonNode.path("totalPages").asInt(0);
                totalRecords = jsonNode.path("totalRecords").asInt(0);
                currentPage = loadedPage; // Update current page

                List<Map<String, Object>> history = new ObjectMapper().convertValue(
                        jsonNode.get("data"),
                        new TypeReference<List<Map<String, Object>>>() {}
                );

                // If it's the first page, replace existing data
                if (loadedPage == 0) {
                    movementData.setAll(history);
                } else {
                    // Otherwise, append to existing data
                    movementData.addAll(history);
                }

                updatePaginationStatus();
                setLoadingVisible(false);
                isFetchingPage = false;

                System.out.println("✅ Loaded page " + loadedPage + " of " + totalPages +
                        " (" + history.size() + " records, total: " + totalRecords + ")");

            } catch (Exception e) {
                e.printStackTrace();
                setLoadingVisible(false);
                // Cleared on failure too, so one bad page does not block later scroll fetches.
                isFetchingPage = false;
                showAlert("Error", "Failed to load stock history: " + e.getMessage());
            }
        });
    }

    @FXML
    private void onFetchMovement() {
        LocalDate from = fromDatePicker.getValue();
        LocalDate to = toDatePicker.getValue();

        if (from == null || to == null) {
            showAlert("Dates Required", "Please select a valid date range.");
            return;
        }
        // Equal dates are allowed and select a single day.
        if (from.isAfter(to)) {
            showAlert("Invalid Range", "From date must be before or equal to To date.");
            return;
        }

        // With no client, or a closed one, nothing is cleared or sent, and the table keeps its
        // current rows.
        if (client != null && client.isOpen()) {
            // Reset pagination state for new search
            currentPage = 0;
            totalPages = 0;
            totalRecords = 0;
            isFetchingPage = false;
            // isFetchingPage is cleared and totalPages set to 0 here, so scrolling stays off until
            // the page 0 reply sets a new total.
            movementData.clear();

            currentFrom = from.toString();
            currentTo = to.toString();

            setLoadingVisible(true);
            pageInfoLabel.setText("Loading...");

            client.sendGetStockHistoryPaginated(currentFrom, currentTo, currentPage, PAGE_SIZE);
        }
    }

    /**
     * Update pagination status labels
     */
    private void updatePaginationStatus() {
        // Check if we've loaded all pages (currentPage is 0-indexed)
        boolean allLoaded = (currentPage + 1) >= totalPages;

        // With totalRecords 120 and totalPages 3, after pages 0 and 1 with 100 rows held, the
        // label reads "Showing 100 of 120 records"; once page 2 arrives it reads "All 120 records
        // loaded". The count uses movementData, not the filtered view.
        if (allLoaded && totalRecords > 0) {
            // All data loaded
            pageInfoLabel.setText("✅ All " + totalRecords + " records loaded");
            if (scrollHintLabel != null) {
                scrollHintLabel.setVisible(false);
                scrollHintLabel.setManaged(false);
            }
        } else if (totalRecords > 0) {
            // More data available
            pageInfoLabel.setText("Showing " + movementData.size() + " of " + totalRecords + " records");
            if (scrollHintLabel != null) {
                scrollHintLabel.setVisible(true);
                scrollHintLabel.setManaged(true);
            }
        } else {
            // No data
            pageInfoLabel.setText("No records found");
            if (scrollHintLabel != null) {
                scrollHintLabel.setVisible(false);
                scrollHintLabel.setManaged(false);
            }
        }
    }

    /**
     * Show or hide loading spinner
     */
    private void setLoadingVisible(boolean visible) {
        // The spinner may be absent from the FXML, hence the null check.
        if (loadingSpinner != null) {
            loadingSpinner.setVisible(visible);
            loadingSpinner.setManaged(visible);
        }
    }

    @FXML
    private void onExportCSV() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        // The table's window owns the dialog; a cancelled dialog returns null and nothing is
        // written.
        File file = fileChooser.showSaveDialog(movementTable.getScene().getWindow());
        if (file != null) {
            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println("Date,Product,Quantity,User,Reference,Notes");

                // Writes the filtered rows on screen, so rows hidden by the search and pages not
                // yet loaded are left out.
                for (Map<String, Object> row : movementTable.getItems()) {
                    String date = String.valueOf(row.get("createdAt"));
                    String product = String.valueOf(row.get("productName"));
                    String quantity = String.valueOf(row.get("quantity"));
                    String user = String.valueOf(row.get("adjustedBy"));
                    String reference = String.valueOf(row.get("reference"));
                    String notes = String.valueOf(row.get("notes"));

                    // Commas in product and notes become spaces so they don't shift columns, as in
                    // "Rice, 5kg" becoming "Rice  5kg"; the other four fields are written
                    // unchanged.
                    product = product.replace(",", " ");
                    notes = notes.replace(",", " ");

                    String line = String.join(",", date, product, quantity, user, reference, notes);
                    writer.println(line);
                }
                showInfo("CSV exported successfully!");
            } catch (IOException e) {
                showError("Error exporting CSV: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike LoginController's version, this shows the dialog at once with showAndWait, so it must
     * run on the FX thread and blocks until closed.
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setContentText(message);
        alert.showAndWait();
    }
}
