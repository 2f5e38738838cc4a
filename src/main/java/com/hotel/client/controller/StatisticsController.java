/*
 * Drives a JavaFX sales statistics screen: for a chosen date range it asks a server over a
 * WebSocket client for summary figures, top products, daily sales and a raw sale list, then shows
 * them as summary cards, two tables and four charts, and can export them to PDF, Word or Excel.
 * Date controls and buttons funnel into loadStatistics, which sends five requests. The replies
 * come back through callbacks that setWebSocketClient registers, and each callback updates the
 * shared fields, tables and charts on the FX thread. Export runs a format dialog, then a file
 * chooser, then captures a snapshot of the current figures, table rows and chart images on the FX
 * thread, and finally writes the file on a background Task that deletes the temporary images when
 * it ends. setWebSocketClient must be called before any loading can happen, because loadStatistics
 * reports an error while the client is null or closed.
 */
package com.hotel.client.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.hotel.client.model.Category;
import com.hotel.client.model.Sale;
import com.hotel.client.websocket.PosWebSocketClient;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;

public class StatisticsController {
    /**
     * The FXMLLoader injects these fields from the view by matching fx:id, so renaming one needs
     * the same change in the FXML file.
     */
    @FXML
    private StackPane contentArea;
    @FXML
    private DatePicker fromDatePicker;
    @FXML
    private DatePicker toDatePicker;
    @FXML
    private ComboBox<String> timeRangeComboBox;
    @FXML
    private ComboBox<String> chartTypeComboBox;
    @FXML
    private VBox chartsContainer;
    @FXML
    private StackPane loadingOverlay;
    @FXML
    private ProgressIndicator loadingIndicator;
    @FXML
    private HBox summaryCardsContainer;
    /**
     * Filled only by the top-products server callback. The export reads its current items, so
     * exports show whatever the last reply put here.
     */
    @FXML
    private TableView<TopProductSummary> topSalesTable;
    @FXML
    private TableColumn<TopProductSummary, String> topProductColumn;
    @FXML
    private TableColumn<TopProductSummary, Integer> topQuantityColumn;
    @FXML
    private TableColumn<TopProductSummary, Double> topRevenueColumn;
    @FXML
    private TableColumn<TopProductSummary, Double> topProfitColumn;
    /**
     * Filled only by the daily-sales server callback, with rows built through
     * DailySales.setFromServer.
     */
    @FXML
    private TableView<DailySales> dailySalesTable;
    @FXML
    private TableColumn<DailySales, String> dateColumn;
    @FXML
    private TableColumn<DailySales, Integer> transactionCountColumn;
    @FXML
    private TableColumn<DailySales, Double> dailyRevenueColumn;
    @FXML
    private TableColumn<DailySales, Double> dailyAverageColumn;
    @FXML
    private TableColumn<DailySales, Double> dailyProfitColumn;

    /**
     * Null until setWebSocketClient runs. Every load checks it first.
     */
    private PosWebSocketClient client;
    /**
     * Raw sales for the current range, from which all four charts are computed. loadStatistics
     * empties it before asking again, and handleSalesData replaces it with a new list.
     */
    private List<Sale> allSales = new ArrayList<>();
    /**
     * Replaced whenever categories arrive. None of the chart builders read it.
     */
    private List<Category> allCategories = new ArrayList<>();
    /**
     * Short month-and-day labels used on the chart category axes. Two dates in different years
     * with the same month and day get the same label.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM dd");

    // Summary data
    private double totalRevenue = 0;
    /**
     * Together with totalRevenue above, these hold the last stats-summary reply from the server.
     * The summary cards and every export read them as they stand when read, and they keep their
     * old values until a new summary arrives.
     */
    private double totalProfit = 0;
    private double profitMargin = 0;
    private int totalTransactions = 0;
    private int totalProductsSold = 0;
    private double averageTransactionValue = 0;
    /**
     * Filled from the server's activeCashiers field and shown on the card labelled Active
     * Cashiers.
     */
    private int uniqueCustomers = 0;

    /**
     * The FXMLLoader calls this after the fields are injected. It only prepares the controls, and
     * no data is requested until a client is set.
     */
    @FXML
    public void initialize() {
        // Each selector sets its default value before adding its listener, so the defaults do not
        // fire applyTimeRange or filterCharts while the view is starting.
        setupTableColumns();
        setupTimeRangeSelector();
        setupChartTypeSelector();

        // Set default date range (last 30 days)
        fromDatePicker.setValue(LocalDate.now().minusDays(30));
        // This pair matches the "Last 30 Days" default chosen in setupTimeRangeSelector, so the
        // pickers and the combo box agree at startup.
        toDatePicker.setValue(LocalDate.now());
    }

    // ==================== Table Setup ====================
    private void setupTableColumns() {
        // Top Sales Table
        topProductColumn.setCellValueFactory(new PropertyValueFactory<>("productName"));
        // PropertyValueFactory finds each value by reflection through a getter, so "quantity"
        // reads TopProductSummary.getQuantity. A misspelt name leaves the column blank rather than
        // failing.
        topQuantityColumn.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        topRevenueColumn.setCellValueFactory(new PropertyValueFactory<>("revenue"));
        topProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));

        // Daily Sales Table
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("dateString"));
        // The names map to DailySales getters. For example, "dateString" reads getDateString,
        // which formats the date.
        transactionCountColumn.setCellValueFactory(new PropertyValueFactory<>("transactionCount"));
        dailyRevenueColumn.setCellValueFactory(new PropertyValueFactory<>("revenue"));
        dailyAverageColumn.setCellValueFactory(new PropertyValueFactory<>("averageTransaction"));
        dailyProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));

        // Both tables use constrained resizing, so the columns share the table width.
        styleTable(topSalesTable);
        styleTable(dailySalesTable);
    }

    // Profit of a sale: the stored positive profit, else computed from the cost price, else 0
    private double getSaleProfit(Sale sale) {
        // A null sale counts as zero profit, so callers can merge results without checking.
        if (sale == null) return 0;
        Double profit = sale.getProfit();
        // Only a strictly positive stored profit is trusted. A stored profit of zero or less falls
        // through to the cost-price calculation below.
        if (profit != null && profit > 0) {
            return profit;
        }
        Double costPrice = sale.getCostPrice();
        // For example, a stored profit of 0, a price of 100, a cost price of 60 and a quantity of
        // 3 give (100 - 60) * 3 = 120. With no positive cost price the result is 0.
        if (costPrice != null && costPrice > 0) {
            return (sale.getPrice() - costPrice) * sale.getQuantity();
        }
        return 0;
    }

    /**
     * Constrained resizing spreads the table's width across its columns so that no extra filler
     * column appears.
     */
    private void styleTable(TableView<?> table) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    // ==================== Loading Spinner ====================
    private void showLoading(boolean show) {
        // The update is wrapped in runLater so that this can be called from any thread. It also
        // means the change is applied after the caller returns, not straight away.
        Platform.runLater(() -> {
            if (loadingOverlay != null) {
                loadingOverlay.setVisible(show);
                // When hidden, the overlay passes mouse events through so the content underneath
                // stays clickable. While loading, the whole content area is disabled as well.
                loadingOverlay.setMouseTransparent(!show);
            }
            if (contentArea != null) {
                contentArea.setDisable(show);
            }
        });
    }

    // ==================== Setup Methods ====================
    private void setupTimeRangeSelector() {
        // The labels must match the case labels in applyTimeRange exactly. An unmatched label
        // falls to the default branch and only reloads.
        timeRangeComboBox.getItems().addAll(
            "Today", "Yesterday", "Last 7 Days", "Last 30 Days", "Last 90 Days",
            "This Month", "Last Month", "Custom Range"
        );
        timeRangeComboBox.setValue("Last 30 Days");
        // Any change of selection, including "Custom Range", sets the pickers as needed and then
        // reloads.
        timeRangeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> applyTimeRange(newVal));
    }

    private void setupChartTypeSelector() {
        chartTypeComboBox.getItems().addAll(
            "All Charts", "Sales Overview", "Product Analysis", "Category Analysis", "Trend Analysis"
        );
        chartTypeComboBox.setValue("All Charts");
        // filterCharts currently leaves the charts unchanged, so changing this selection has no
        // visible effect.
        chartTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> filterCharts(newVal));
    }

    /**
     * The date pickers are set first and loadStatistics runs after them, so the reload always
     * reads the range that was just chosen.
     */
    private void applyTimeRange(String range) {
        LocalDate today = LocalDate.now();
        switch (range) {
            case "Today" -> {
                fromDatePicker.setValue(today);
                toDatePicker.setValue(today);
            }
            case "Yesterday" -> {
                fromDatePicker.setValue(today.minusDays(1));
                toDatePicker.setValue(today.minusDays(1));
            }
            case "Last 7 Days" -> {
                // The range is inclusive, so "Last 7 Days" covers eight calendar days, from seven
                // days ago up to today.
                fromDatePicker.setValue(today.minusDays(7));
                toDatePicker.setValue(today);
            }
            case "Last 30 Days" -> {
                fromDatePicker.setValue(today.minusDays(30));
                toDatePicker.setValue(today);
            }
            case "Last 90 Days" -> {
                fromDatePicker.setValue(today.minusDays(90));
                toDatePicker.setValue(today);
            }
            case "This Month" -> {
                fromDatePicker.setValue(today.withDayOfMonth(1));
                toDatePicker.setValue(today);
            }
            case "Last Month" -> {
                // The previous month is taken from today, and its length comes from lengthOfMonth.
                // This handles months of 28, 29, 30 and 31 days, so a 30-day previous month gives
                // day 1 through day 30.
                LocalDate lastMonth = today.minusMonths(1);
                fromDatePicker.setValue(lastMonth.withDayOfMonth(1));
                toDatePicker.setValue(lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()));
            }
            case "Custom Range" -> {
                // Do nothing, let user select custom dates
            }
            default -> {
            }
        }
        // This runs for every selection, so "Custom Range" reloads with whatever dates the pickers
        // already hold.
        loadStatistics();
    }

    /**
     * Bound in the FXML to the apply button. It reloads for the dates typed into the pickers,
     * without changing the combo box.
     */
    @FXML
    private void onApplyDateRange() {
        loadStatistics();
    }

    @FXML
    private void onRefresh() {
        loadStatistics();
    }

    // ==================== WebSocket Integration ====================
    public void setWebSocketClient(PosWebSocketClient client) {
        // The client is stored before the callbacks are registered and before the first load.
        // Registering the callbacks first means replies to the initial requests are not missed.
        this.client = client;

        // Set up callbacks
        client.setOnStatsSummaryReceived(stats -> {
            // Each callback moves its work onto the FX thread, because the client may call back on
            // its own thread and the controls may only change there.
            Platform.runLater(() -> {
                // path() returns a missing node rather than null for an absent field, so a field
                // the server leaves out reads as 0 or 0.0 instead of throwing.
                totalRevenue = stats.path("totalRevenue").asDouble();
                totalProfit = stats.path("totalProfit").asDouble();
                profitMargin = stats.path("profitMargin").asDouble();
                totalTransactions = stats.path("totalTransactions").asInt();
                totalProductsSold = stats.path("totalProductsSold").asInt();
                averageTransactionValue = stats.path("averageTransactionValue").asDouble();
                // The activeCashiers value is stored in uniqueCustomers and displayed as Active
                // Cashiers.
                uniqueCustomers = stats.path("activeCashiers").asInt();

                // The cards are rebuilt from the fields just set, with their entry animation.
                createSummaryCards();
                // The overlay is hidden only when the summary reply arrives. The other four
                // replies can still be pending while the content is enabled again.
                showLoading(false);
            });
        });

        // The table is rebuilt from the reply's "products" array, keeping the server's order.
        client.setOnTopProductsReceived(data -> {
            Platform.runLater(() -> {
                List<TopProductSummary> products = new ArrayList<>();
                // Missing fields inside a product read as an empty string, 0 or 0.0.
                for (JsonNode product : data.get("products")) {
                    TopProductSummary summary = new TopProductSummary(
                        product.path("productName").asText(),
                        product.path("quantity").asInt(),
                        product.path("revenue").asDouble(),
                        product.path("profit").asDouble()
                    );
                    products.add(summary);
                }
                // The whole item list is replaced, not merged, so rows from an earlier range
                // disappear.
                topSalesTable.setItems(FXCollections.observableArrayList(products));
            });
        });

        // Each entry's date must be ISO yyyy-MM-dd text for LocalDate.parse. Any other form makes
        // parse throw inside the runLater.
        client.setOnDailySalesReceived(data -> {
            Platform.runLater(() -> {
                List<DailySales> dailyList = new ArrayList<>();
                for (JsonNode day : data.get("dailySales")) {
                    DailySales ds = new DailySales(LocalDate.parse(day.path("date").asText()));
                    // setFromServer also derives the per-day average. For example, revenue 1500
                    // over 6 transactions gives an average of 250.
                    ds.setFromServer(
                        day.path("revenue").asDouble(),
                        day.path("transactions").asInt(),
                        day.path("profit").asDouble()
                    );
                    dailyList.add(ds);
                }
                dailySalesTable.setItems(FXCollections.observableArrayList(dailyList));
            });
        });

        // Sales and categories go to handlers that rebuild the charts instead of filling tables.
        client.setOnSalesListReceived(this::handleSalesData);
        client.setOnCategoriesReceived(this::handleCategoriesData);

        // Load initial data
        loadStatistics();
    }

    /**
     * The method only sends requests and returns. Each result comes back later through the
     * callbacks registered in setWebSocketClient, in whatever order the server replies.
     */
    private void loadStatistics() {
        // An error alert is shown for a missing or closed connection, while a missing or reversed
        // date range returns silently.
        if (client == null || !client.isOpen()) {
            showAlert("Error", "Not connected to server", Alert.AlertType.ERROR);
            return;
        }

        LocalDate from = fromDatePicker.getValue();
        LocalDate to = toDatePicker.getValue();

        if (from == null || to == null) {
            return;
        }

        // When from equals to, the range is accepted and covers a single day.
        if (from.isAfter(to)) {
            return;
        }

        // LocalDate.toString gives ISO yyyy-MM-dd, so for example the string becomes "yyyy-MM-dd
        // 00:00:00" with the picked date filled in. The end string uses midnight as well.
        String startDate = from + " 00:00:00";
        String endDate = to + " 00:00:00";

        // Turned off again only by the stats-summary callback.
        showLoading(true);
        // The old sales are dropped at once. Charts drawn earlier stay on screen until the new
        // sales list arrives.
        allSales.clear();

        // Request all statistics from server
        client.sendGetStatsSummary(startDate, endDate);
        client.sendGetTopProducts(startDate, endDate);
        client.sendGetDailySales(startDate, endDate);
        // The sales-list request takes plain ISO dates, without the time part used by the three
        // requests above.
        client.sendGetSalesBetween(from.toString(), to.toString());
        client.sendRequestCategories();
    }

    /**
     * This runs on whatever thread the client calls back on. The list is copied there, and the
     * chart rebuild is deferred to the FX thread.
     */
    private void handleSalesData(List<Sale> sales) {
        this.allSales = new ArrayList<>(sales);

        // Charts are rebuilt first and then animated, because animateCharts works on the children
        // that updateCharts has just added.
        Platform.runLater(() -> {
            updateCharts();
            animateCharts();
        });
    }

    /**
     * Categories replace the stored list and redraw the charts, without the entry animation.
     */
    private void handleCategoriesData(List<Category> categories) {
        this.allCategories = categories;
        Platform.runLater(() -> {
            updateCharts();
        });
    }

    // ==================== Summary Cards ====================
    private void createSummaryCards() {
        // Clearing first makes every call produce exactly seven cards in a fixed order, rather
        // than adding to the ones already shown.
        summaryCardsContainer.getChildren().clear();

        // Create 7 summary cards
        addCardWithAnimation(createSummaryCard("Total Revenue", String.format("KES %.2f", totalRevenue),
            "#10b981", "fas-dollar-sign"));
        addCardWithAnimation(createSummaryCard("Total Profit", String.format("KES %.2f", totalProfit),
            "#059669", "fas-chart-line"));
        addCardWithAnimation(createSummaryCard("Profit Margin", String.format("%.1f%%", profitMargin),
            "#047857", "fas-percentage"));
        addCardWithAnimation(createSummaryCard("Transactions", String.valueOf(totalTransactions),
            "#3b82f6", "fas-receipt"));
        addCardWithAnimation(createSummaryCard("Products Sold", String.valueOf(totalProductsSold),
            "#8b5cf6", "fas-box"));
        addCardWithAnimation(createSummaryCard("Avg. Transaction", String.format("KES %.2f", averageTransactionValue),
            "#f59e0b", "fas-chart-line"));
        // The value shown here is uniqueCustomers, which holds the server's activeCashiers figure.
        addCardWithAnimation(createSummaryCard("Active Cashiers", String.valueOf(uniqueCustomers),
            "#ef4444", "fas-users"));
    }

    /**
     * The colour only tints the icon, and every other part of the look comes from style classes in
     * the stylesheet.
     */
    private VBox createSummaryCard(String title, String value, String color, String iconLiteral) {
        VBox card = new VBox(10);
        card.getStyleClass().add("summary-card");
        card.setMinWidth(125);
        card.setMaxWidth(Double.MAX_VALUE);
        // The cards share the row's width equally, while setMinWidth keeps each card at least 125
        // px wide.
        HBox.setHgrow(card, Priority.ALWAYS);

        Label icon = new Label(getIconUnicode(iconLiteral));
        icon.getStyleClass().add("summary-card-icon");
        // The icon is drawn as a character in the named icon font, so it shows correctly only if
        // that font is loaded.
        icon.setStyle(String.format("-fx-font-family: 'Font Awesome 5 Free Solid'; -fx-text-fill: %s;", color));

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("summary-card-title");
        titleLabel.setWrapText(true);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("summary-card-value");

        HBox heading = new HBox(7, icon, titleLabel);
        heading.getStyleClass().add("summary-card-heading");

        card.getChildren().addAll(heading, valueLabel);
        return card;
    }

    private String getIconUnicode(String iconLiteral) {
        // The map is rebuilt on each call. It maps the icon literal names used by
        // createSummaryCards to font code points.
        Map<String, String> iconMap = Map.of(
            "fas-dollar-sign", "\uF155",
            "fas-receipt", "\uF543",
            "fas-box", "\uF466",
            "fas-chart-line", "\uF201",
            "fas-users", "\uF0C0",
            "fas-percentage", "\uF541"
        );
        // An unknown literal gets the same code point as "fas-users", so a card is never left
        // without an icon.
        return iconMap.getOrDefault(iconLiteral, "\uF0C0");
    }

    /**
     * The card is added at zero opacity and 80 percent scale before its animation starts, so it
     * never flashes at full size first.
     */
    private void addCardWithAnimation(VBox card) {
        card.setOpacity(0);
        card.setScaleX(0.8);
        card.setScaleY(0.8);
        summaryCardsContainer.getChildren().add(card);

        FadeTransition fade = new FadeTransition(Duration.millis(300), card);
        fade.setToValue(1);

        ScaleTransition scale = new ScaleTransition(Duration.millis(300), card);
        scale.setToX(1);
        scale.setToY(1);

        // Fade and scale run together over 300 ms. The cards are added within one call, so they
        // all animate at roughly the same time.
        new ParallelTransition(fade, scale).play();
    }

    // ==================== Charts ====================
    private void updateCharts() {
        // The container always ends with exactly one child: either the empty-state label or the
        // chart grid.
        chartsContainer.getChildren().clear();

        // With no sales, no charts are built. An export made in this state therefore finds no
        // charts to include.
        if (allSales.isEmpty()) {
            Label noDataLabel = new Label("No sales data available for the selected period");
            noDataLabel.getStyleClass().add("empty-state");
            chartsContainer.getChildren().add(noDataLabel);
            return;
        }

        // The grid is two columns by two rows, and each column is fixed at 50 percent so both
        // charts in a row get equal width.
        GridPane chartGrid = new GridPane();
        chartGrid.setHgap(16);
        chartGrid.setVgap(16);
        chartGrid.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints firstColumn = new ColumnConstraints();
        firstColumn.setPercentWidth(50);
        firstColumn.setHgrow(Priority.ALWAYS);
        firstColumn.setFillWidth(true);

        ColumnConstraints secondColumn = new ColumnConstraints();
        secondColumn.setPercentWidth(50);
        secondColumn.setHgrow(Priority.ALWAYS);
        secondColumn.setFillWidth(true);

        chartGrid.getColumnConstraints().addAll(firstColumn, secondColumn);

        // Each builder reads allSales at call time, so all four charts reflect the same sales
        // list.
        VBox dailySales = createChartBox("Daily Sales Trend", createDailySalesChart());
        VBox dailyProfit = createChartBox("Daily Profit Trend", createDailyProfitChart());
        VBox topProducts = createChartBox("Top Selling Products", createTopProductsChart());
        VBox profitableProducts = createChartBox("Most Profitable Products", createProfitableProductsChart());

        // The order of these add calls fixes the child order, and the export's chart search
        // follows it: daily sales, daily profit, top products, then most profitable.
        chartGrid.add(dailySales, 0, 0);
        chartGrid.add(dailyProfit, 1, 0);
        chartGrid.add(topProducts, 0, 1);
        chartGrid.add(profitableProducts, 1, 1);

        for (Node chartCard : List.of(dailySales, dailyProfit, topProducts, profitableProducts)) {
            GridPane.setHgrow(chartCard, Priority.ALWAYS);
            GridPane.setVgrow(chartCard, Priority.ALWAYS);
        }

        chartsContainer.getChildren().add(chartGrid);
    }

    /**
     * The box wraps the chart with a title label styled chart-card-title. findChartTitle relies on
     * that label to name the chart when exporting.
     */
    private VBox createChartBox(String title, Chart chart) {
        VBox box = new VBox(10);
        box.getStyleClass().add("chart-card");
        box.setMaxWidth(Double.MAX_VALUE);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("chart-card-title");

        // 520 by 300 is only the preferred size. The chart may grow with the grid cell.
        chart.setPrefSize(520, 300);
        chart.setMaxWidth(Double.MAX_VALUE);
        // This turns the legend on, replacing the false that each chart builder set before passing
        // the chart in.
        chart.setLegendVisible(true);

        VBox.setVgrow(chart, Priority.ALWAYS);
        box.getChildren().addAll(titleLabel, chart);
        return box;
    }

    /**
     * Revenue for each calendar day is price times quantity, summed over all of that day's sales,
     * as shown for up to the 15 latest days that have sales.
     */
    private BarChart<String, Number> createDailySalesChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Revenue (KES)");

        BarChart<String, Number> barChart = new BarChart<>(xAxis, yAxis);
        barChart.setCategoryGap(10);
        barChart.setBarGap(3);
        barChart.setLegendVisible(false);

        // Days are grouped by the timestamp's local date. Days with no sales have no entry, so
        // they produce no bar at all rather than a zero bar.
        Map<LocalDate, Double> dailyRevenue = allSales.stream()
            .collect(Collectors.groupingBy(
                sale -> sale.getTimestamp().toLocalDate(),
                Collectors.summingDouble(sale -> sale.getPrice() * sale.getQuantity())
            ));

        List<Map.Entry<LocalDate, Double>> sortedEntries = dailyRevenue.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .collect(Collectors.toList());

        // Only the 15 latest days are kept. For example, 20 sorted days give subList(5, 20), which
        // drops the 5 earliest.
        if (sortedEntries.size() > 15) {
            sortedEntries = sortedEntries.subList(sortedEntries.size() - 15, sortedEntries.size());
        }

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Daily Revenue");

        for (Map.Entry<LocalDate, Double> entry : sortedEntries) {
            series.getData().add(new XYChart.Data<>(entry.getKey().format(dateFormatter), entry.getValue()));
        }

        // The bar nodes exist only after the series is added to a chart, so the styling loop must
        // come after this call.
        barChart.getData().add(series);

        for (XYChart.Data<String, Number> data : series.getData()) {
            data.getNode().setStyle("-fx-bar-fill: #3b82f6; -fx-background-radius: 3 3 0 0;");
        }

        return barChart;
    }

    /**
     * Profit for each day comes from getSaleProfit, so the daily totals use the same fallback to
     * cost price as the product chart.
     */
    private LineChart<String, Number> createDailyProfitChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Profit (KES)");

        LineChart<String, Number> lineChart = new LineChart<>(xAxis, yAxis);
        lineChart.setCreateSymbols(true);
        lineChart.setLegendVisible(false);

        // A TreeMap keeps the dates in ascending order, so the sort in the stream below leaves
        // that order unchanged.
        Map<LocalDate, Double> dailyProfit = new TreeMap<>();
        for (Sale sale : allSales) {
            LocalDate date = sale.getTimestamp().toLocalDate();
            double profit = getSaleProfit(sale);
            dailyProfit.merge(date, profit, Double::sum);
        }

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Daily Profit");

        // skip(max(0, size - 15)) keeps the 15 latest days. With 20 days it skips 5, and with 10
        // days it skips none.
        dailyProfit.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .skip(Math.max(0, dailyProfit.size() - 15))
            .forEach(entry -> series.getData().add(new XYChart.Data<>(entry.getKey().format(dateFormatter), entry.getValue())));

        // Data nodes are created when the series is attached to the chart, so the style loop below
        // must run after this line.
        lineChart.getData().add(series);

        // The two background colours draw each symbol as a coloured ring with a white centre.
        for (XYChart.Data<String, Number> data : series.getData()) {
            data.getNode().setStyle("-fx-background-color: #059669, white; -fx-background-radius: 5;");
        }
        return lineChart;
    }

    /**
     * This ranks products by total quantity sold and charts the top ten.
     */
    private BarChart<String, Number> createTopProductsChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Quantity Sold");

        BarChart<String, Number> barChart = new BarChart<>(xAxis, yAxis);
        barChart.setCategoryGap(20);
        barChart.setBarGap(10);
        barChart.setLegendVisible(false);

        // Sales are grouped by exact product name, so the same product under two spellings is
        // counted as two products.
        Map<String, Integer> productSales = allSales.stream()
            .collect(Collectors.groupingBy(
                Sale::getProductName,
                Collectors.summingInt(Sale::getQuantity)
            ));

        // The order is by quantity, highest first. Ties keep the order the HashMap happens to give
        // them.
        List<Map.Entry<String, Integer>> top = productSales.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
            .limit(10)
            .collect(Collectors.toList());

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Top Products");

        // Names longer than 15 characters are cut to their first 12 plus "...", so every label is
        // 15 characters or fewer. For example, a 20-character name is shown as its first 12
        // characters followed by "...".
        for (Map.Entry<String, Integer> entry : top) {
            String name = entry.getKey().length() > 15 ?
                entry.getKey().substring(0, 12) + "..." : entry.getKey();
            series.getData().add(new XYChart.Data<>(name, entry.getValue()));
        }

        barChart.getData().add(series);

        // There are ten colours for at most ten bars, so each bar gets its own colour.
        String[] colors = {"#10b981", "#3b82f6", "#8b5cf6", "#f59e0b", "#ef4444",
                          "#ec4899", "#14b8a6", "#f97316", "#84cc16", "#06b6d4"};
        for (int i = 0; i < series.getData().size(); i++) {
            series.getData().get(i).getNode().setStyle(
                String.format("-fx-bar-fill: %s; -fx-background-radius: 3 3 0 0;", colors[i % colors.length])
            );
        }

        return barChart;
    }

    /**
     * This sums getSaleProfit for each product name and charts the ten largest totals. Negative
     * totals can appear, for example from a negative result on the cost-price path.
     */
    private BarChart<String, Number> createProfitableProductsChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Profit (KES)");

        BarChart<String, Number> barChart = new BarChart<>(xAxis, yAxis);
        barChart.setCategoryGap(20);
        barChart.setBarGap(10);
        barChart.setLegendVisible(false);

        Map<String, Double> productProfit = new HashMap<>();
        for (Sale sale : allSales) {
            double profit = getSaleProfit(sale);
            productProfit.merge(sale.getProductName(), profit, Double::sum);
        }

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Most Profitable Products");

        // The order is descending by total profit, so the most profitable product comes first and
        // ends up leftmost.
        productProfit.entrySet().stream()
            .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
            .limit(10)
            .forEach(entry -> {
                String name = entry.getKey().length() > 15 ?
                    entry.getKey().substring(0, 12) + "..." : entry.getKey();
                series.getData().add(new XYChart.Data<>(name, entry.getValue()));
            });

        barChart.getData().add(series);

        // This palette has nine colours, so with ten bars the tenth takes index 9 % 9 = 0 and
        // repeats the first colour.
        String[] colors = {"#059669", "#047857", "#065f46", "#10b981", "#34d399",
                          "#6ee7b7", "#a7f3d0", "#d1fae5", "#ecfdf5"};
        for (int i = 0; i < series.getData().size(); i++) {
            series.getData().get(i).getNode().setStyle(
                String.format("-fx-bar-fill: %s; -fx-background-radius: 3 3 0 0;", colors[i % colors.length])
            );
        }

        return barChart;
    }

    /**
     * Each direct child of the charts container fades and scales in, delayed 100 ms more than the
     * child before it. After updateCharts there is only one child, so it starts at 0 ms.
     */
    private void animateCharts() {
        for (int i = 0; i < chartsContainer.getChildren().size(); i++) {
            Node child = chartsContainer.getChildren().get(i);
            child.setOpacity(0);
            child.setScaleX(0.9);
            child.setScaleY(0.9);

            FadeTransition fade = new FadeTransition(Duration.millis(400), child);
            fade.setToValue(1);
            // The delay is i * 100 ms, so a third child would start at 200 ms.
            fade.setDelay(Duration.millis(i * 100));

            ScaleTransition scale = new ScaleTransition(Duration.millis(400), child);
            scale.setToX(1);
            scale.setToY(1);
            scale.setDelay(Duration.millis(i * 100));

            new ParallelTransition(fade, scale).play();
        }
    }

    private void filterCharts(String chartType) {
        // Charts are not filtered; all charts stay visible
    }

    // ==================== Export Methods ====================
    @FXML
    private void onExportReport() {
        // Step one of export. Only the "Next" button produces a result, and that result is the
        // format and report-type pair.
        Dialog<Pair<String, String>> formatDialog = new Dialog<>();
        formatDialog.setTitle("Export Report");
        formatDialog.setHeaderText("Select export format and type");

        ButtonType exportButtonType = new ButtonType("Next", ButtonBar.ButtonData.OK_DONE);
        formatDialog.getDialogPane().getButtonTypes().addAll(exportButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> formatCombo = new ComboBox<>();
        formatCombo.getItems().addAll("PDF", "Word", "Excel");
        formatCombo.setValue("PDF");

        ComboBox<String> typeCombo = new ComboBox<>();
        typeCombo.getItems().addAll("Summary Report", "Detailed Report", "Charts Only");
        typeCombo.setValue("Summary Report");

        grid.add(new Label("Format:"), 0, 0);
        grid.add(formatCombo, 1, 0);
        grid.add(new Label("Type:"), 0, 1);
        grid.add(typeCombo, 1, 1);

        formatDialog.getDialogPane().setContent(grid);

        // Closing the dialog or pressing Cancel returns null, which leaves showAndWait's Optional
        // empty, so nothing further happens.
        formatDialog.setResultConverter(dialogButton -> {
            if (dialogButton == exportButtonType) {
                return new Pair<>(formatCombo.getValue(), typeCombo.getValue());
            }
            return null;
        });

        // The dialog blocks until closed. Only a confirmed choice moves on to the file chooser.
        formatDialog.showAndWait().ifPresent(formatAndType -> {
            showFileSaveDialog(formatAndType.getKey(), formatAndType.getValue());
        });
    }

    /**
     * This picks the output file, forces the right extension and asks before overwriting, then
     * hands the file to exportReport. It reads both date pickers, so they must hold values.
     */
    private void showFileSaveDialog(String format, String reportType) {
        // The owner window comes from the first non-null injected node, so the chooser opens modal
        // over this screen.
        Window window = summaryCardsContainer != null ? summaryCardsContainer.getScene().getWindow() :
                        chartsContainer != null ? chartsContainer.getScene().getWindow() :
                        fromDatePicker != null ? fromDatePicker.getScene().getWindow() : null;
        if (window == null) {
            showAlert("Error", "Cannot access window.", Alert.AlertType.ERROR);
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Report As");

        // The format strings must match the ones offered in onExportReport. Any other string
        // throws before the chooser is shown.
        String ext = switch (format) {
            case "PDF" -> "pdf";
            case "Word" -> "docx";
            case "Excel" -> "xlsx";
            default -> throw new IllegalArgumentException("Unsupported export format: " + format);
        };

        // A timestamp down to the second goes into the suggested name, so repeated exports of the
        // same range get different names.
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String fn = String.format("Sales_Report_%s_%s_to_%s.%s", ts,
                fromDatePicker.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                toDatePicker.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")), ext);

        fc.setInitialFileName(fn);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(format + " files (*." + ext + ")", "*." + ext));

        // The chooser starts in the user's Documents folder if it exists, and in the home folder
        // otherwise.
        File docDir = new File(System.getProperty("user.home") + File.separator + "Documents");
        fc.setInitialDirectory(docDir.exists() ? docDir : new File(System.getProperty("user.home")));

        File file = fc.showSaveDialog(window);
        if (file != null) {
            // The extension check ignores case, so "Report.PDF" is kept as it is.
            if (!file.getName().toLowerCase().endsWith("." + ext)) {
                String base = file.getName();
                // Only an extension after a non-leading dot is replaced. "report.txt" becomes
                // "report.pdf", "report" becomes "report.pdf", and ".hidden" becomes
                // ".hidden.pdf".
                int lastDot = base.lastIndexOf('.');
                if (lastDot > 0) {
                    base = base.substring(0, lastDot);
                }
                file = new File(file.getParentFile(), base + "." + ext);
            }

            // The check runs on the final name with its corrected extension, which the chooser
            // itself may not have checked.
            if (file.exists()) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "File already exists: " + file.getName() + "\nDo you want to overwrite it?");
                confirm.setTitle("File Exists");
                confirm.setHeaderText(null);
                Optional<ButtonType> res = confirm.showAndWait();
                // Only an explicit OK overwrites. Closing the alert or choosing Cancel aborts the
                // export.
                if (res.isEmpty() || res.get() != ButtonType.OK) {
                    return;
                }
            }
            exportReport(format, reportType, file);
        }
    }

    /**
     * The data is captured on the FX thread, and the file is then written on a daemon thread while
     * a progress dialog follows the task.
     */
    private void exportReport(String format, String reportType, File file) {
        ExportData exportData;
        // Capture must happen here on the FX thread, because taking chart snapshots requires it.
        // It also copies the table rows so the background thread never reads live UI lists.
        try {
            exportData = captureExportData(reportType);
        } catch (Exception ex) {
            showAlert("Export Error", "Could not prepare report: " + ex.getMessage(), Alert.AlertType.ERROR);
            return;
        }

        // The task only writes files from the captured ExportData, so the screen can change while
        // it runs without altering the report.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    updateMessage("Preparing export...");
                    updateProgress(10, 100);
                    // The pauses before and after writing keep each progress message visible for a
                    // moment even when the write itself is fast.
                    Thread.sleep(300);
                    // Only the writer matching the chosen format runs. Each writer picks its
                    // sections from the report type in the same way.
                    switch (format) {
                        case "PDF" -> {
                            updateMessage("Creating PDF...");
                            updateProgress(30, 100);
                            exportToPDF(file, reportType, exportData);
                        }
                        case "Word" -> {
                            updateMessage("Creating Word...");
                            updateProgress(30, 100);
                            exportToWord(file, reportType, exportData);
                        }
                        case "Excel" -> {
                            updateMessage("Creating Excel...");
                            updateProgress(30, 100);
                            exportToExcel(file, reportType, exportData);
                        }
                        default -> throw new IllegalArgumentException("Unsupported export format: " + format);
                    }
                    updateMessage("Finalizing...");
                    updateProgress(90, 100);
                    Thread.sleep(200);
                    updateProgress(100, 100);
                    updateMessage("Export completed!");
                } finally {
                    // The temporary chart images are deleted whether the write succeeds, fails or
                    // is cancelled, because the writers have already read them by then.
                    exportData.charts().forEach(chart -> chart.imageFile().delete());
                }
                return null;
            }
        };

        // The dialog's progress bar and message are bound to the task, so updateProgress and
        // updateMessage calls from the background thread appear in it.
        ProgressDialog pd = new ProgressDialog();
        // bindToTask sets close handlers on the task. The three setOn calls below replace those,
        // because a Task holds one handler for each event, so closing is done by the handlers
        // defined here.
        pd.bindToTask(task);
        // Task event handlers run on the FX thread. The runLater inside defers the close and the
        // result dialog until after the handler returns.
        task.setOnSucceeded(e -> {
            Platform.runLater(() -> {
                pd.close();
                showExportSuccessDialog(file);
            });
        });

        task.setOnFailed(e -> {
            Platform.runLater(() -> {
                pd.close();
                showAlert("Export Error", "Failed: " + task.getException().getMessage(), Alert.AlertType.ERROR);
            });
        });

        task.setOnCancelled(e -> {
            Platform.runLater(() -> {
                pd.close();
                showAlert("Cancelled", "Export was cancelled.", Alert.AlertType.INFORMATION);
            });
        });

        // The dialog's Cancel button is taken over by an event filter instead of closing the
        // dialog directly.
        Button cancel = (Button) pd.getDialogPane().lookupButton(ButtonType.CANCEL);
        // The click is always consumed, so the dialog never closes straight from the button. It
        // closes through the task's cancelled handler after task.cancel().
        cancel.addEventFilter(ActionEvent.ACTION, ev -> {
            if (task.isRunning()) {
                task.cancel();
            }
            // Consuming the event stops the default action, so the Dialog does not close with the
            // task still running and no result dialog follows.
            ev.consume();
        });

        // The dialog is shown with show(), not showAndWait(), so this method returns and the
        // worker thread can start at once.
        Platform.runLater(pd::show);
        Thread t = new Thread(task);
        // A daemon thread does not keep the JVM running if the application exits during an export.
        t.setDaemon(true);
        t.start();
    }

    /**
     * This takes chart images only for the Detailed and Charts Only report types. The ExportData
     * returned also owns those temporary files, and the export task deletes them when it ends.
     */
    private ExportData captureExportData(String reportType) throws IOException {
        List<ExportChart> charts = new ArrayList<>();
        try {
            // A Summary Report captures no images, so its chart list is empty.
            if (!reportType.equals("Summary Report")) {
                for (Chart chart : findCharts(chartsContainer)) {
                    charts.add(new ExportChart(findChartTitle(chart), saveChartImage(chart, "sales_chart_")));
                }
            }
        } catch (IOException | RuntimeException ex) {
            // If any snapshot fails, the images already written are deleted before the error is
            // rethrown, so a failed capture leaves no temporary files behind.
            charts.forEach(chart -> chart.imageFile().delete());
            throw ex;
        }
        // Dates are formatted for display here, and the tables and charts are copied into
        // unmodifiable lists. The report thus reflects the screen at the moment of capture.
        return new ExportData(
                fromDatePicker.getValue().format(DateTimeFormatter.ofPattern("MMM dd, yyyy")),
                toDatePicker.getValue().format(DateTimeFormatter.ofPattern("MMM dd, yyyy")),
                totalRevenue,
                totalProfit,
                profitMargin,
                totalTransactions,
                totalProductsSold,
                averageTransactionValue,
                uniqueCustomers,
                List.copyOf(topSalesTable.getItems()),
                List.copyOf(dailySalesTable.getItems()),
                List.copyOf(charts)
        );
    }

    /**
     * This searches depth-first in child order and stops at each chart without looking inside it.
     * For the chart grid that gives the four charts in the order they were added.
     */
    private List<Chart> findCharts(Node node) {
        List<Chart> charts = new ArrayList<>();
        if (node instanceof Chart chart) {
            charts.add(chart);
        } else if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                charts.addAll(findCharts(child));
            }
        }
        return charts;
    }

    /**
     * This walks up from the chart to each enclosing VBox and returns the text of its first child
     * label styled chart-card-title. For a chart built by createChartBox, that is the title passed
     * in there.
     */
    private String findChartTitle(Chart chart) {
        for (Parent parent = chart.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof VBox box) {
                for (Node child : box.getChildren()) {
                    if (child instanceof Label label && label.getStyleClass().contains("chart-card-title")) {
                        return label.getText();
                    }
                }
            }
        }
        // The fallback name for a chart that has no titled box above it.
        return "Sales chart";
    }

    /**
     * The custom button types let the user open the file or reveal it. Choosing OK or closing the
     * alert does nothing more.
     */
    private void showExportSuccessDialog(File file) {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.setTitle("Export Successful");
        a.setHeaderText("Report exported successfully!");
        a.setContentText("File saved to:\n" + file.getAbsolutePath());
        ButtonType open = new ButtonType("Open File", ButtonBar.ButtonData.YES);
        ButtonType folder = new ButtonType("Show in Folder", ButtonBar.ButtonData.OTHER);
        ButtonType ok = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        a.getButtonTypes().setAll(open, folder, ok);
        // Each of the two actions reports its own error through a warning alert, so a failure does
        // not lose the confirmation already shown.
        a.showAndWait().ifPresent(res -> {
            if (res == open) {
                openFile(file);
            }
            if (res == folder) {
                showFileInFolder(file);
            }
        });
    }

    /**
     * Nothing happens if desktop integration is unsupported or the file no longer exists. Errors
     * from the operating system become a warning alert.
     */
    private void openFile(File f) {
        try {
            if (Desktop.isDesktopSupported() && f.exists()) {
                Desktop.getDesktop().open(f);
            }
        } catch (Exception e) {
            showAlert("Open Error", "Could not open file: " + e.getMessage(), Alert.AlertType.WARNING);
        }
    }

    private void showFileInFolder(File f) {
        try {
            // The operating system is detected from the lower-cased os.name, so "Windows" and "Mac
            // OS X" both match.
            String os = System.getProperty("os.name").toLowerCase();
            // Explorer's /select option opens the folder with the file highlighted. The macOS
            // branch uses "open -R" to reveal the file in Finder.
            if (os.contains("win")) {
                Runtime.getRuntime().exec("explorer.exe /select," + f.getAbsolutePath());
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", "-R", f.getAbsolutePath()});
            } else if (Desktop.isDesktopSupported()) {
                // On other systems only the containing folder opens, with no file selected.
                Desktop.getDesktop().open(f.getParentFile());
            }
        } catch (Exception e) {
            showAlert("Error", "Could not show in folder: " + e.getMessage(), Alert.AlertType.WARNING);
        }
    }

    /**
     * Writes a PDF with iText. The try-with-resources closes the document, PDF, writer and stream
     * in reverse order even when writing fails.
     */
    private void exportToPDF(File file, String reportType, ExportData exportData) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(file);
             PdfWriter writer = new PdfWriter(fos);
             PdfDocument pdfDoc = new PdfDocument(writer);
             Document document = new Document(pdfDoc)) {

            document.add(new Paragraph("Sales Report").setFontSize(20).setBold());
            document.add(new Paragraph(String.format("Period: %s to %s", exportData.fromDate(), exportData.toDate())).setFontSize(12));
            document.add(new Paragraph("\n"));

            // The report type picks the sections. Summary gives metrics only, Charts Only gives
            // charts only, and Detailed gives metrics, then charts, then tables.
            if (!reportType.equals("Charts Only")) {
                addSummaryMetricsToPDF(document, exportData);
            }

            if (!reportType.equals("Summary Report")) {
                addChartsToPDF(document, exportData);
            }

            if (reportType.equals("Detailed Report")) {
                addTablesToPDF(document, exportData);
            }

            document.close();
        }
    }

    /**
     * The seven rows mirror the summary cards, formatted the same way: currency with two decimals
     * and the margin with one.
     */
    private void addSummaryMetricsToPDF(Document document, ExportData exportData) {
        document.add(new Paragraph("Summary Metrics").setBold().setFontSize(14));

        // Two equal columns spread across the full page width, one for labels and one for values.
        Table table = new Table(UnitValue.createPercentArray(new float[]{50, 50}));
        table.setWidth(UnitValue.createPercentValue(100));

        String[][] metrics = {
                {"Total Revenue:", String.format("KES %.2f", exportData.totalRevenue())},
                {"Total Profit:", String.format("KES %.2f", exportData.totalProfit())},
                {"Profit Margin:", String.format("%.1f%%", exportData.profitMargin())},
                {"Total Transactions:", String.valueOf(exportData.totalTransactions())},
                {"Products Sold:", String.valueOf(exportData.totalProductsSold())},
                {"Average Transaction:", String.format("KES %.2f", exportData.averageTransactionValue())},
                {"Active Cashiers:", String.valueOf(exportData.uniqueCustomers())}
        };

        for (String[] m : metrics) {
            table.addCell(new Cell().add(new Paragraph(m[0]).setBold()));
            table.addCell(new Cell().add(new Paragraph(m[1])));
        }
        document.add(table);
    }

    /**
     * When no charts were captured, for example because there were no sales, a note appears under
     * the heading instead.
     */
    private void addChartsToPDF(Document document, ExportData exportData) throws Exception {
        document.add(new Paragraph("Charts").setBold().setFontSize(14));
        if (exportData.charts().isEmpty()) {
            document.add(new Paragraph("No charts are available for this period."));
            return;
        }

        for (ExportChart chart : exportData.charts()) {
            // Each chart is loaded from its temporary PNG file, so the file must still exist at
            // this point. The task deletes it only in its finally block.
            Image img = new Image(ImageDataFactory.create(chart.imageFile().toURI().toURL()));
            img.setAutoScale(true);
            // Auto-scaling fits the image to the page, and a 500 pt cap keeps it from growing past
            // that width.
            img.setMaxWidth(500);
            document.add(new Paragraph(chart.title()).setBold());
            document.add(img);
            document.add(new Paragraph("\n"));
        }
    }

    /**
     * The tables are built from the captured table rows, not recomputed from raw sales, so they
     * match the on-screen tables.
     */
    private void addTablesToPDF(Document document, ExportData exportData) {
        document.add(new Paragraph("Detailed Data").setBold().setFontSize(14));
        document.add(new Paragraph("Top Selling Products:").setBold());

        // For the top-products table, the product name gets 40 percent of the width and the three
        // figures 20 percent each.
        Table top = new Table(UnitValue.createPercentArray(new float[]{40, 20, 20, 20}));
        top.addHeaderCell(new Cell().add(new Paragraph("Product").setBold()));
        top.addHeaderCell(new Cell().add(new Paragraph("Quantity").setBold()));
        top.addHeaderCell(new Cell().add(new Paragraph("Revenue").setBold()));
        top.addHeaderCell(new Cell().add(new Paragraph("Profit").setBold()));

        for (TopProductSummary s : exportData.topProducts()) {
            top.addCell(s.getProductName());
            top.addCell(String.valueOf(s.getQuantity()));
            top.addCell(String.format("KES %.2f", s.getRevenue()));
            top.addCell(String.format("KES %.2f", s.getProfit()));
        }
        document.add(top);
        document.add(new Paragraph("\n"));

        document.add(new Paragraph("Daily Sales Summary:").setBold());
        // The daily table uses five equal columns of 20 percent each.
        Table daily = new Table(UnitValue.createPercentArray(new float[]{20, 20, 20, 20, 20}));
        daily.addHeaderCell(new Cell().add(new Paragraph("Date").setBold()));
        daily.addHeaderCell(new Cell().add(new Paragraph("Transactions").setBold()));
        daily.addHeaderCell(new Cell().add(new Paragraph("Revenue").setBold()));
        daily.addHeaderCell(new Cell().add(new Paragraph("Avg. Transaction").setBold()));
        daily.addHeaderCell(new Cell().add(new Paragraph("Profit").setBold()));

        for (DailySales d : exportData.dailySales()) {
            daily.addCell(d.getDateString());
            daily.addCell(String.valueOf(d.getTransactionCount()));
            daily.addCell(String.format("KES %.2f", d.getRevenue()));
            daily.addCell(String.format("KES %.2f", d.getAverageTransaction()));
            daily.addCell(String.format("KES %.2f", d.getProfit()));
        }
        document.add(daily);
    }

    /**
     * Writes a .docx with Apache POI. Sections follow the same report-type rules as the PDF, and
     * the whole document is built in memory before doc.write sends it to the file.
     */
    private void exportToWord(File file, String reportType, ExportData exportData) throws Exception {
        // The output stream is opened before anything is written, so the target file is created or
        // emptied even if building the document fails later.
        try (XWPFDocument doc = new XWPFDocument();
             FileOutputStream fos = new FileOutputStream(file)) {

            XWPFParagraph tp = doc.createParagraph();
            tp.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun tr = tp.createRun();
            tr.setText("Sales Report");
            tr.setBold(true);
            tr.setFontSize(20);

            XWPFParagraph dp = doc.createParagraph();
            XWPFRun dr = dp.createRun();
            dr.setText(String.format("Period: %s to %s", exportData.fromDate(), exportData.toDate()));
            dr.addBreak();

            if (!reportType.equals("Charts Only")) {
                addSummaryMetricsToWord(doc, exportData);
            }

            if (!reportType.equals("Summary Report")) {
                addChartsToWord(doc, exportData);
            }

            if (reportType.equals("Detailed Report")) {
                addTablesToWord(doc, exportData);
            }

            // Nothing reaches disk until this call.
            doc.write(fos);
        }
    }

    /**
     * The metrics go into a fixed 7-by-2 table, with the label in column 0 and the value in column
     * 1.
     */
    private void addSummaryMetricsToWord(XWPFDocument doc, ExportData exportData) {
        XWPFRun r = doc.createParagraph().createRun();
        r.setText("Summary Metrics");
        r.setBold(true);
        r.setFontSize(14);
        r.addBreak();

        // The row count must equal the number of metrics, because getRow only returns rows that
        // were created here.
        XWPFTable table = doc.createTable(7, 2);
        table.setWidth("100%");
        String[][] metrics = {
                {"Total Revenue:", String.format("KES %.2f", exportData.totalRevenue())},
                {"Total Profit:", String.format("KES %.2f", exportData.totalProfit())},
                {"Profit Margin:", String.format("%.1f%%", exportData.profitMargin())},
                {"Total Transactions:", String.valueOf(exportData.totalTransactions())},
                {"Products Sold:", String.valueOf(exportData.totalProductsSold())},
                {"Average Transaction:", String.format("KES %.2f", exportData.averageTransactionValue())},
                {"Active Cashiers:", String.valueOf(exportData.uniqueCustomers())}
        };

        for (int i = 0; i < metrics.length; i++) {
            table.getRow(i).getCell(0).setText(metrics[i][0]);
            table.getRow(i).getCell(1).setText(metrics[i][1]);
        }
        // An empty paragraph with a break separates this table from the next section.
        doc.createParagraph().createRun().addBreak();
    }

    /**
     * Each chart becomes a bold title paragraph followed by a centred picture read from its
     * temporary PNG.
     */
    private void addChartsToWord(XWPFDocument doc, ExportData exportData) throws Exception {
        XWPFRun sr = doc.createParagraph().createRun();
        sr.setText("Charts");
        sr.setBold(true);
        sr.setFontSize(14);
        sr.addBreak();

        // With no captured charts, a single note paragraph replaces the images.
        if (exportData.charts().isEmpty()) {
            doc.createParagraph().createRun().setText("No charts are available for this period.");
            return;
        }

        for (ExportChart chart : exportData.charts()) {
            XWPFRun tr = doc.createParagraph().createRun();
            tr.setText(chart.title());
            tr.setBold(true);
            tr.addBreak();
            try (FileInputStream fis = new FileInputStream(chart.imageFile())) {
                XWPFParagraph ip = doc.createParagraph();
                ip.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun ir = ip.createRun();
                // The picture is embedded at 400 by 300 points, converted to EMU with Units.toEMU,
                // whatever size the snapshot was.
                ir.addPicture(fis, XWPFDocument.PICTURE_TYPE_PNG, chart.imageFile().getName(), Units.toEMU(400), Units.toEMU(300));
                ir.addBreak();
            }
        }
    }

    /**
     * Each table is created with one header row plus one row per item, so an empty list still
     * yields a header-only table.
     */
    private void addTablesToWord(XWPFDocument doc, ExportData exportData) {
        XWPFRun r = doc.createParagraph().createRun();
        r.setText("Top Selling Products");
        r.setBold(true);
        r.addBreak();

        // For example, three products give a table of four rows. The header is row 0 and the
        // products fill rows 1 to 3.
        XWPFTable top = doc.createTable(exportData.topProducts().size() + 1, 4);
        top.getRow(0).getCell(0).setText("Product");
        top.getRow(0).getCell(1).setText("Quantity");
        top.getRow(0).getCell(2).setText("Revenue");
        top.getRow(0).getCell(3).setText("Profit");

        int row = 1;
        for (TopProductSummary s : exportData.topProducts()) {
            top.getRow(row).getCell(0).setText(s.getProductName());
            top.getRow(row).getCell(1).setText(String.valueOf(s.getQuantity()));
            top.getRow(row).getCell(2).setText(String.format("KES %.2f", s.getRevenue()));
            // The row counter advances only on the last cell of each row, so all four cells of one
            // product share a row.
            top.getRow(row++).getCell(3).setText(String.format("KES %.2f", s.getProfit()));
        }

        XWPFRun spacer = doc.createParagraph().createRun();
        spacer.addBreak();

        XWPFRun dailyHeading = doc.createParagraph().createRun();
        dailyHeading.setText("Daily Sales Summary");
        dailyHeading.setBold(true);
        dailyHeading.addBreak();

        // The daily table follows the same sizing rule, with size plus one rows and five columns.
        XWPFTable daily = doc.createTable(exportData.dailySales().size() + 1, 5);
        daily.getRow(0).getCell(0).setText("Date");
        daily.getRow(0).getCell(1).setText("Transactions");
        daily.getRow(0).getCell(2).setText("Revenue");
        daily.getRow(0).getCell(3).setText("Avg. Transaction");
        daily.getRow(0).getCell(4).setText("Profit");

        // The counter is reset to 1 so the daily rows start just below their own header.
        row = 1;
        for (DailySales d : exportData.dailySales()) {
            daily.getRow(row).getCell(0).setText(d.getDateString());
            daily.getRow(row).getCell(1).setText(String.valueOf(d.getTransactionCount()));
            daily.getRow(row).getCell(2).setText(String.format("KES %.2f", d.getRevenue()));
            daily.getRow(row).getCell(3).setText(String.format("KES %.2f", d.getAverageTransaction()));
            daily.getRow(row++).getCell(4).setText(String.format("KES %.2f", d.getProfit()));
        }
    }

    /**
     * Writes an .xlsx workbook. The first sheet holds the title, period and, unless the type is
     * Charts Only, the metrics. The other sheets are appended in order: one per chart, then Top
     * Products and Daily Sales for a Detailed Report.
     */
    private void exportToExcel(File file, String reportType, ExportData exportData) throws Exception {
        try (Workbook wb = new XSSFWorkbook();
             FileOutputStream fos = new FileOutputStream(file)) {

            // Created first so that Summary is always the first sheet, even for a Charts Only
            // report.
            Sheet sheet = wb.createSheet("Summary");

            // The title cell gets a bold 16-point font through a style created on this workbook.
            org.apache.poi.ss.usermodel.Cell title = sheet.createRow(0).createCell(0);
            title.setCellValue("Sales Report");

            CellStyle cs = wb.createCellStyle();
            Font f = wb.createFont();
            f.setBold(true);
            f.setFontHeightInPoints((short) 16);
            cs.setFont(f);
            title.setCellStyle(cs);

            // Row 1 holds the period, and row 2 is left empty before the metrics header at row 3.
            Row dateRow = sheet.createRow(1);
            dateRow.createCell(0).setCellValue("Period:");
            dateRow.createCell(1).setCellValue(String.format("%s to %s", exportData.fromDate(), exportData.toDate()));

            if (!reportType.equals("Charts Only")) {
                addSummaryMetricsToExcel(sheet, wb, exportData);
            }

            if (!reportType.equals("Summary Report")) {
                addChartsToExcel(wb, exportData.charts());
            }

            if (reportType.equals("Detailed Report")) {
                addTopProductsToExcel(wb, exportData.topProducts());
                addDailySalesToExcel(wb, exportData.dailySales());
            }

            // The first ten columns of the Summary sheet are auto-sized after all its cells are
            // written, so the widths fit the final content.
            for (int i = 0; i < 10; i++) {
                sheet.autoSizeColumn(i);
            }

            // The workbook exists only in memory until this write.
            wb.write(fos);
        }
    }

    /**
     * The metrics are written as text cells, so currency and percent formatting carries over but
     * spreadsheet arithmetic does not apply to them.
     */
    private void addSummaryMetricsToExcel(Sheet sheet, Workbook wb, ExportData exportData) {
        // Starting at row 3 leaves row 2 empty below the period. The header goes on row 3 and the
        // seven metrics on rows 4 to 10.
        int rowNum = 3;
        Row h = sheet.createRow(rowNum++);
        h.createCell(0).setCellValue("Metric");
        h.createCell(1).setCellValue("Value");

        String[][] metrics = {
                {"Total Revenue", String.format("KES %.2f", exportData.totalRevenue())},
                {"Total Profit", String.format("KES %.2f", exportData.totalProfit())},
                {"Profit Margin", String.format("%.1f%%", exportData.profitMargin())},
                {"Total Transactions", String.valueOf(exportData.totalTransactions())},
                {"Products Sold", String.valueOf(exportData.totalProductsSold())},
                {"Average Transaction", String.format("KES %.2f", exportData.averageTransactionValue())},
                {"Active Cashiers", String.valueOf(exportData.uniqueCustomers())}
        };

        for (String[] m : metrics) {
            Row r = sheet.createRow(rowNum++);
            r.createCell(0).setCellValue(m[0]);
            r.createCell(1).setCellValue(m[1]);
        }
    }

    /**
     * Unlike the Summary sheet, quantities and amounts are written as numeric cells, so they can
     * be summed and sorted in the spreadsheet.
     */
    private void addTopProductsToExcel(Workbook wb, List<TopProductSummary> topProducts) {
        Sheet sheet = wb.createSheet("Top Products");
        Row h = sheet.createRow(0);
        h.createCell(0).setCellValue("Product");
        h.createCell(1).setCellValue("Quantity");
        h.createCell(2).setCellValue("Revenue");
        h.createCell(3).setCellValue("Profit");

        int rowNum = 1;
        for (TopProductSummary s : topProducts) {
            Row r = sheet.createRow(rowNum++);
            r.createCell(0).setCellValue(s.getProductName());
            r.createCell(1).setCellValue(s.getQuantity());
            r.createCell(2).setCellValue(s.getRevenue());
            r.createCell(3).setCellValue(s.getProfit());
        }

        for (int i = 0; i < 4; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Dates stay as formatted text, while the counts and amounts are numeric cells.
     */
    private void addDailySalesToExcel(Workbook wb, List<DailySales> dailySales) {
        Sheet sheet = wb.createSheet("Daily Sales");
        Row h = sheet.createRow(0);
        h.createCell(0).setCellValue("Date");
        h.createCell(1).setCellValue("Transactions");
        h.createCell(2).setCellValue("Revenue");
        h.createCell(3).setCellValue("Avg. Transaction");
        h.createCell(4).setCellValue("Profit");

        int rowNum = 1;
        for (DailySales d : dailySales) {
            Row r = sheet.createRow(rowNum++);
            r.createCell(0).setCellValue(d.getDateString());
            r.createCell(1).setCellValue(d.getTransactionCount());
            r.createCell(2).setCellValue(d.getRevenue());
            r.createCell(3).setCellValue(d.getAverageTransaction());
            r.createCell(4).setCellValue(d.getProfit());
        }

        for (int i = 0; i < 5; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Each chart gets its own sheet named "Chart 1", "Chart 2" and so on, in capture order. Its
     * title sits in cell A1 and the image below it.
     */
    private void addChartsToExcel(Workbook workbook, List<ExportChart> charts) throws IOException {
        int chartNumber = 1;
        for (ExportChart chart : charts) {
            Sheet sheet = workbook.createSheet("Chart " + chartNumber++);
            sheet.createRow(0).createCell(0).setCellValue(chart.title());
            byte[] image = Files.readAllBytes(chart.imageFile().toPath());
            // The PNG bytes are added to the workbook once, and addPicture returns the index used
            // to place them.
            int pictureIndex = workbook.addPicture(image, Workbook.PICTURE_TYPE_PNG);
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            // The anchor stretches the picture over columns 0 to 10 and rows 2 to 22, starting one
            // row below the title with one empty row between.
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            anchor.setCol1(0);
            anchor.setRow1(2);
            anchor.setCol2(10);
            anchor.setRow2(22);
            drawing.createPicture(anchor, pictureIndex);
        }
    }

    /**
     * Renders the chart to a temporary PNG file and returns it. The caller owns the file and must
     * delete it. This must run on the FX thread, because snapshot requires it.
     */
    private File saveChartImage(Chart chart, String prefix) throws IOException {
        // Applying CSS and running layout first makes the snapshot reflect current styles and
        // sizes, including charts that have not been drawn yet.
        chart.applyCss();
        chart.layout();
        WritableImage image = chart.snapshot(new SnapshotParameters(), null);
        // createTempFile gives a unique name, so several charts captured in one export do not
        // overwrite each other.
        File tmp = File.createTempFile(prefix, ".png");
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        int[] pixels = new int[w * h];
        // The pixels are read as packed ARGB ints with a row stride of w, the same layout
        // BufferedImage.setRGB expects below, so no per-pixel conversion is needed.
        image.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // TYPE_INT_ARGB keeps transparency from the snapshot when ImageIO writes the PNG.
        bi.setRGB(0, 0, w, h, pixels, 0, w);
        ImageIO.write(bi, "png", tmp);
        return tmp;
    }

    /**
     * The alert is modal and blocks until closed, so it must be called on the FX thread.
     */
    private void showAlert(String title, String message, Alert.AlertType type) {
        Alert a = new Alert(type);
        a.setTitle(title);
        a.setHeaderText(null);
        a.setContentText(message);
        a.showAndWait();
    }

    // ==================== Nested Classes ====================
    private record ExportChart(String title, File imageFile) {}
    /**
     * A snapshot of everything one export needs: display-formatted dates, the summary figures,
     * copies of the table rows and the temporary chart images. The writers read only this, never
     * the live UI.
     */
    private record ExportData(String fromDate, String toDate, double totalRevenue, double totalProfit,
                              double profitMargin, int totalTransactions, int totalProductsSold,
                              double averageTransactionValue, int uniqueCustomers,
                              List<TopProductSummary> topProducts, List<DailySales> dailySales,
                              List<ExportChart> charts) {}

    /**
     * A modal dialog with a progress bar, a status label and a Cancel button, driven by a Task
     * once bound.
     */
    private static class ProgressDialog extends Dialog<Void> {
        private final ProgressBar progressBar = new ProgressBar();
        private final Label messageLabel = new Label("Starting export...");

        public ProgressDialog() {
            setTitle("Exporting Report");
            progressBar.setPrefWidth(300);
            // The bar is indeterminate until bindToTask binds it to the task's progress, which
            // stays at -1 and so remains indeterminate until the first updateProgress call.
            progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            VBox content = new VBox(10, progressBar, messageLabel);
            content.setPadding(new Insets(20));
            getDialogPane().setContent(content);
            // The Cancel button type is added here, so the owner can look the button up and
            // intercept its clicks.
            getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        }

        /**
         * Binding makes the bar and label follow the task automatically. The close handlers set
         * here hold only until the caller sets its own, which replace them.
         */
        public void bindToTask(Task<?> task) {
            progressBar.progressProperty().bind(task.progressProperty());
            messageLabel.textProperty().bind(task.messageProperty());
            task.setOnSucceeded(e -> close());
            task.setOnFailed(e -> close());
            task.setOnCancelled(e -> close());
        }
    }

    /**
     * One table row of per-product totals. The server path fills it in one step through the
     * four-argument constructor.
     */
    public static class TopProductSummary {
        private final String productName;
        private double revenue;
        private double profit;
        private int quantity;

        /**
         * Starts with zero quantity, revenue and profit, to be built up with addSale.
         */
        public TopProductSummary(String productName) {
            this.productName = productName;
        }

        public TopProductSummary(String productName, int quantity, double revenue, double profit) {
            this.productName = productName;
            this.quantity = quantity;
            this.revenue = revenue;
            this.profit = profit;
        }

        /**
         * Accumulates one sale: revenue grows by price times quantity, while profit is added as
         * given. For example, addSale(50, 2, 30) on an empty row gives quantity 2, revenue 100 and
         * profit 30.
         */
        public void addSale(double price, int qty, double profit) {
            this.revenue += price * qty;
            this.profit += profit;
            this.quantity += qty;
        }

        public String getProductName() { return productName; }
        public int getQuantity() { return quantity; }
        public double getRevenue() { return revenue; }
        public double getProfit() { return profit; }
    }

    /**
     * One row of the daily table. Its getters back both the table columns and the three export
     * formats.
     */
    public static class DailySales {
        private final LocalDate date;
        private int transactionCount;
        private double revenue;
        private double profit;
        private double averageTransaction;

        public DailySales(LocalDate date) {
            this.date = date;
        }

        /**
         * Replaces all figures with the server's totals and derives the average, using 0 when
         * there are no transactions so that an empty day does not divide by zero.
         */
        public void setFromServer(double revenue, int transactions, double profit) {
            this.revenue = revenue;
            this.profit = profit;
            this.transactionCount = transactions;
            this.averageTransaction = transactions > 0 ? revenue / transactions : 0;
        }

        /**
         * Adds revenue times quantity and counts one transaction, then recomputes the average over
         * all transactions so far. For example, (100, 2) then (50, 1) gives revenue 250 over 2
         * transactions, an average of 125.
         */
        public void addTransaction(double revenue, int quantity) {
            this.revenue += revenue * quantity;
            this.transactionCount++;
            this.averageTransaction = this.revenue / transactionCount;
        }

        /**
         * Same as addTransaction, with the given profit also added. The count is at least 1 after
         * the increment, so the division is safe.
         */
        public void addTransactionWithProfit(double revenue, int quantity, double profit) {
            this.revenue += revenue * quantity;
            this.profit += profit;
            this.transactionCount++;
            this.averageTransaction = this.revenue / transactionCount;
        }

        public LocalDate getDate() { return date; }
        public int getTransactionCount() { return transactionCount; }
        public double getRevenue() { return revenue; }
        public double getProfit() { return profit; }
        public double getAverageTransaction() { return averageTransaction; }
        /**
         * Backs the "dateString" table column and the export rows. The year is included here,
         * unlike the chart axis labels.
         */
        public String getDateString() { return date.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")); }
    }
}
