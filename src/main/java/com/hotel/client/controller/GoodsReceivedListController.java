/*
 * Shows goods-received line items in a tree table, with one expandable header row per vendor,
 * filled from two websocket callbacks: a paged summary listing and a keyword search.
 * setWebSocketClient must be called after FXML initialization, because it registers both callbacks
 * and then requests the first page; each callback rebuilds the tree on the JavaFX thread. The
 * loading flag, currentPage and totalPages are shared by loadPage, the callbacks that clear
 * loading, and the scrollbar listener that fetches the next page near the bottom. Search
 * keystrokes are debounced on a single-thread scheduler before the search request is sent.
 */
package com.hotel.client.controller;

import com.hotel.client.model.VendorProductSummary;
import com.hotel.client.websocket.PosWebSocketClient;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyEvent;

public class GoodsReceivedListController {

  @FXML
  private TextField searchField;

  @FXML
  private TreeTableView<VendorProductSummary> vendorTreeTable;
  @FXML
  private TreeTableColumn<VendorProductSummary, String> productNameColumn;
  @FXML
  private TreeTableColumn<VendorProductSummary, Integer> quantityColumn;
  @FXML
  private TreeTableColumn<VendorProductSummary, String> unitCostColumn;
  @FXML
  private TreeTableColumn<VendorProductSummary, String> totalCostColumn;

  @FXML private Label pageInfoLabel;

  // Date filter controls
  @FXML private DatePicker fromDatePicker;
  @FXML private DatePicker toDatePicker;
  @FXML private Button filterButton;

  private PosWebSocketClient client;

  /**
   * Rows requested per page, and also the divisor for totalPages, e.g. 45 total GRNs gives
   * ceil(45/20) = 3 pages.
   */
  private static final int PAGE_SIZE = 20;
  private int currentPage = 1;
  private int totalPages = 1;
  /**
   * Set when a paged request is sent and cleared only when a result callback runs; until then
   * loadPage sends nothing, so only one paged request is outstanding at a time.
   */
  private boolean loading = false;

  private final java.text.NumberFormat currencyFormatter =
          java.text.NumberFormat.getCurrencyInstance(java.util.Locale.forLanguageTag("en-KE"));

  private final java.util.concurrent.ScheduledExecutorService scheduler =
          java.util.concurrent.Executors.newSingleThreadScheduledExecutor();

  /**
   * Handle to the latest debounced search task, kept so that a newer keystroke or a cleared field
   * can cancel it before it fires.
   */
  private java.util.concurrent.ScheduledFuture<?> pendingVendorSearch;

  public void setWebSocketClient(PosWebSocketClient client) {
    this.client = client;

    // Summary results are appended to the tree unless currentPage is 1, so lazily loaded pages
    // build up below the earlier vendors; on page 1 the tree is emptied first.
    client.setOnVendorProductSummaryResult((vendorSummaryMap, metadata) -> {
      Platform.runLater(() -> {
        loading = false;

        ensureRootExists();

        if (currentPage == 1) {
          vendorTreeTable.getRoot().getChildren().clear();
        }

        // Process vendor summaries - get ALL items for each vendor
        if (vendorSummaryMap != null && !vendorSummaryMap.isEmpty()) {
          // Each map entry becomes one expanded vendor node; nodes are not merged, so a vendor
          // that appears on two pages gets two separate header nodes.
          vendorSummaryMap.forEach((vendorName, items) -> {
            // Create vendor header (no quantity)
            VendorProductSummary header = new VendorProductSummary();
            header.setProductName("\ud83d\ude9a Vendor: " + vendorName);

            // Calculate total cost for vendor
            BigDecimal vendorTotalCost = items.stream()
                    .map(VendorProductSummary::getTotalLineCost)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The header total is the sum of the non-null line costs, e.g. lines of 100 and 250
            // plus one null give 350; the header row's quantity is set to 0.
            header.setTotalLineCost(vendorTotalCost);
            header.setQuantity(0);

            TreeItem<VendorProductSummary> vendorNode = new TreeItem<>(header);
            vendorNode.setExpanded(true);

            // Add ALL items for this vendor as children
            for (VendorProductSummary item : items) {
              // Each item is copied into a new summary holding only name, quantity, unit cost and
              // line cost, so no other field of the received item reaches the tree.
              VendorProductSummary productSummary = new VendorProductSummary();
              productSummary.setProductName(item.getProductName());
              productSummary.setQuantity(item.getQuantity());
              productSummary.setUnitCostPrice(item.getUnitCostPrice());
              productSummary.setTotalLineCost(item.getTotalLineCost());

              TreeItem<VendorProductSummary> child = new TreeItem<>(productSummary);
              vendorNode.getChildren().add(child);
            }

            vendorTreeTable.getRoot().getChildren().add(vendorNode);
          });
        }

        // Update pagination info
        if (metadata != null) {
          int total = metadata.getTotal();
          // Page count is rounded up, e.g. 41 total gives ceil(2.05) = 3; a total of 0 gives 0
          // pages, which stops the scroll listener from requesting more.
          totalPages = (int) Math.ceil(total / (double) PAGE_SIZE);
          pageInfoLabel.setText("Page " + currentPage + " of " + totalPages + " | Total GRNs: " + total);
        } else {
          pageInfoLabel.setText("Page " + currentPage + " of 1");
          totalPages = 2;
        }
      });
    });

    // Search results always replace the whole tree and are grouped by vendor name on the client,
    // with null names placed under Unknown Vendor; the result objects are used directly as child
    // values rather than copied.
    client.setOnVendorProductSearchResult(results -> {
      Platform.runLater(() -> {
        loading = false;
        ensureRootExists();
        vendorTreeTable.getRoot().getChildren().clear();

        if (results != null && !results.isEmpty()) {
          // Group by vendor
          results.stream()
                  .collect(java.util.stream.Collectors.groupingBy(item -> {
                    String vendorName = item.getVendorName();
                    return vendorName != null ? vendorName : "Unknown Vendor";
                  }))
                  .forEach((vendorName, items) -> {
                    VendorProductSummary header = new VendorProductSummary();
                    header.setProductName("\ud83d\ude9a Vendor: " + vendorName);

                    // Calculate total cost for vendor
                    BigDecimal vendorTotalCost = items.stream()
                            .map(VendorProductSummary::getTotalLineCost)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    header.setTotalLineCost(vendorTotalCost);
                    header.setQuantity(0);

                    TreeItem<VendorProductSummary> vendorNode = new TreeItem<>(header);
                    vendorNode.setExpanded(true);

                    for (VendorProductSummary item : items) {
                      TreeItem<VendorProductSummary> child = new TreeItem<>(item);
                      vendorNode.getChildren().add(child);
                    }
                    vendorTreeTable.getRoot().getChildren().add(vendorNode);
                  });
        } else {
          // Only the empty case updates the label; when there are results it keeps its earlier
          // page text.
          pageInfoLabel.setText("No results found for your search.");
        }
      });
    });

    // The first page is requested only after both callbacks are registered, so its reply already
    // has a handler.
    loadPage(currentPage);
  }

  @FXML
  public void initialize() {
    // The root is an empty placeholder, and hiding it makes the vendor nodes appear as top-level
    // rows.
    vendorTreeTable.setShowRoot(false);

    productNameColumn.setCellValueFactory(cellData ->
            new SimpleStringProperty(cellData.getValue().getValue().getProductName()));

    // A null quantity is displayed as 0.
    quantityColumn.setCellValueFactory(cellData -> {
      Integer q = cellData.getValue().getValue().getQuantity();
      return new SimpleIntegerProperty(q != null ? q : 0).asObject();
    });

    unitCostColumn.setCellValueFactory(cellData -> {
      BigDecimal cost = cellData.getValue().getValue().getUnitCostPrice();
      return new SimpleStringProperty(cost != null ? currencyFormatter.format(cost) : "");
    });

    totalCostColumn.setCellValueFactory(cellData -> {
      BigDecimal total = cellData.getValue().getValue().getTotalLineCost();
      return new SimpleStringProperty(total != null ? currencyFormatter.format(total) : "");
    });

    // Add bold style for vendor headers
    javafx.css.PseudoClass BOLD_TOTAL = PseudoClass.getPseudoClass("bold-total");
    // Header rows are found by the vendor prefix on the row's product name, the same prefix the
    // callbacks build, so that text must stay identical in all three places. The style is reset to
    // empty on every update because cells are reused for other rows while scrolling.
    totalCostColumn.setCellFactory(column -> new TreeTableCell<VendorProductSummary, String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        boolean isHeader = false;
        if (!empty) {
          TreeItem<VendorProductSummary> treeItem = getTableRow() != null ?
                  getTableRow().getTreeItem() : null;
          if (treeItem != null) {
            VendorProductSummary data = treeItem.getValue();
            if (data != null && data.getProductName() != null &&
                    data.getProductName().startsWith("\ud83d\ude9a Vendor")) {
              isHeader = true;
            }
          }
        }

        pseudoClassStateChanged(BOLD_TOTAL, isHeader);
        if (isHeader) {
          setStyle("-fx-font-weight: bold; -fx-background-color: #ffeaa7; -fx-text-fill: black;");
        } else {
          setStyle("");
        }

        setText(empty ? null : item);
      }
    });

    // The callbacks and the search path also call ensureRootExists, so the tree always has a root
    // before getRoot().getChildren() is used.
    ensureRootExists();
    searchField.setOnKeyReleased(this::onSearch);

    // Applying the date filter restarts at page 1 with an empty tree; loadPage reads the picked
    // dates itself.
    if (filterButton != null) {
      filterButton.setOnAction(e -> {
        currentPage = 1;
        ensureRootExists();
        vendorTreeTable.getRoot().getChildren().clear();
        loadPage(currentPage);
      });
    }

    // Lazy loading is attached once the table is in a scene, deferred with runLater so that layout
    // has a chance to create the scrollbar first.
    vendorTreeTable.sceneProperty().addListener((obs, oldScene, newScene) -> {
      if (newScene != null) {
        Platform.runLater(this::setupLazyLoading);
      }
    });
  }

  private void ensureRootExists() {
    if (vendorTreeTable.getRoot() == null) {
      TreeItem<VendorProductSummary> root = new TreeItem<>(new VendorProductSummary());
      root.setExpanded(true);
      vendorTreeTable.setRoot(root);
    }
  }

  /**
   * Sends nothing when the client is absent or closed, or when a request is already pending; a
   * missing picker or an empty value sends a null date.
   */
  private void loadPage(int page) {
    if (client != null && client.isOpen() && !loading) {
      loading = true;
      java.time.LocalDate from = fromDatePicker != null ? fromDatePicker.getValue() : null;
      java.time.LocalDate to  = toDatePicker != null ? toDatePicker.getValue() : null;
      // send dates to server
      client.sendGetGoodsReceived(page, PAGE_SIZE, from, to);
    }
  }

  private void setupLazyLoading() {
    System.out.println("setupLazyLoading called");

    // Before the first layout the height is 0, so the method reposts itself until the table has a
    // size.
    if (vendorTreeTable.getHeight() <= 0) {
      System.out.println("\u23f3 Table not sized yet, waiting...");
      Platform.runLater(this::setupLazyLoading);
      return;
    }

    // The vertical scrollbar exists only once content overflows, so a null lookup falls through to
    // the estimate below.
    ScrollBar scrollBar = (ScrollBar) vendorTreeTable.lookup(".scroll-bar:vertical");

    if (scrollBar != null) {
      System.out.println("\u2705 Scrollbar found! Attaching listener...");
      scrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
        // search results get no pages of the whole listing appended
        if (!loading && newVal.doubleValue() >= 0.90 && currentPage < totalPages && searchField.getText().trim().isEmpty()) {
          // The next page loads once the scroll value reaches 0.90, e.g. 0.92 with currentPage 1
          // and totalPages 3 requests page 2; the loading flag stops repeat requests while that
          // reply is pending.
          currentPage++;
          loadPage(currentPage);
        }
      });
    } else {
      // Estimate content height assuming rows of about 24px
      double contentHeight = vendorTreeTable.getExpandedItemCount() * 24;
      double viewportHeight = vendorTreeTable.getHeight();

      System.out.println("\ud83d\udccf Content: " + contentHeight + ", Viewport: " + viewportHeight);

      if (contentHeight > viewportHeight) {
        System.out.println("\ud83d\udd04 Should have scrollbar, retrying...");
        Platform.runLater(this::setupLazyLoading);
      } else {
        System.out.println("\u2705 No scrollbar needed (content fits), exiting");
      }
    }
  }

  @FXML
  private void onSearch(KeyEvent event) {
    String keyword = searchField.getText().trim().toLowerCase();

    if (client != null && client.isOpen()) {
      // A keyword of one or two characters is ignored and the tree is left as it is; an empty
      // field restores the paged listing, and a longer keyword goes through the debounce.
      if (keyword.length() < 3 && !keyword.isEmpty()) return;

      currentPage = 1;
      ensureRootExists();
      vendorTreeTable.getRoot().getChildren().clear();

      if (keyword.isEmpty()) {
        if (pendingVendorSearch != null) pendingVendorSearch.cancel(false); // its results would replace the listing
        loadPage(currentPage);
        return;
      }

      scheduleVendorSearch(keyword);
    }
  }

  /**
   * Cancels a search that has not yet run and schedules a new one 300 ms later, so fast typing
   * sends only the last keyword. The task reads the date pickers on the scheduler thread, and its
   * reply arrives through the search callback.
   */
  private void scheduleVendorSearch(String keyword) {
    if (pendingVendorSearch != null && !pendingVendorSearch.isDone()) {
      pendingVendorSearch.cancel(false);
    }

    pendingVendorSearch = scheduler.schedule(() -> {
      if (client != null && client.isOpen()) {
        java.time.LocalDate from = fromDatePicker != null ? fromDatePicker.getValue() : null;
        java.time.LocalDate to  = toDatePicker != null ? toDatePicker.getValue() : null;
        client.sendSearchVendorProductSummary(keyword, from, to);
      }
    }, 300, TimeUnit.MILLISECONDS);
  }
}
