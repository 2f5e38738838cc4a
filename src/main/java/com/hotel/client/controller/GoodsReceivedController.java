/*
 * Builds a goods-received note in a JavaFX form: the user picks a vendor and products, adds item
 * lines with quantity and unit cost, and submits them over a WebSocket client. initialize wires
 * the widgets and must run first; setWebSocketClient then registers callbacks for server replies
 * and requests the first page of vendors and products. Vendors and products are loaded 50 per page
 * and appended as the user scrolls near the end of each dropdown, while typed searches replace the
 * list instead. Each change to the item list rebuilds the table and the KES total.
 */
package com.hotel.client.controller;

import com.hotel.client.model.GoodsReceived;
import com.hotel.client.model.GoodsReceivedItem;
import com.hotel.client.model.Product;
import com.hotel.client.model.Vendor;
import com.hotel.client.util.VendorSelectionHolder;
import com.hotel.client.websocket.PosWebSocketClient;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class GoodsReceivedController {

    @FXML private ComboBox<Vendor> vendorComboBox;
    @FXML private TextField vendorSearchField;
    @FXML private ComboBox<Product> productComboBox;
    @FXML private TextField productSearchField;
    @FXML private TextField quantityField;
    @FXML private TextField unitCostField;
    @FXML private Button addItemButton;
    @FXML private Button submitGRNButton;

    @FXML private TreeTableView<GoodsReceivedItem> grnTreeTable;
    @FXML private TreeTableColumn<GoodsReceivedItem, String> productNameColumn;
    @FXML private TreeTableColumn<GoodsReceivedItem, Integer> quantityColumn;
    @FXML private TreeTableColumn<GoodsReceivedItem, String> unitCostColumn;
    @FXML private TreeTableColumn<GoodsReceivedItem, Void> removeColumn;

    /**
     * Backing lists shared by the dropdowns, the reply callbacks and the table; every callback
     * changes them on the FX thread through Platform.runLater.
     */
    private final ObservableList<Product> productList = FXCollections.observableArrayList();
    private final ObservableList<Vendor> vendorList = FXCollections.observableArrayList();
    private final ObservableList<GoodsReceivedItem> grnItems = FXCollections.observableArrayList();
    private PosWebSocketClient client;

    private final NumberFormat currencyFormatter = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Page size sent with every vendor and product page request.
     */
    private final int pageSize = 50;

    /**
     * Vendor paging state is 1-based; loadingVendors stops a second page request while one is
     * still in flight.
     */
    private int currentVendorPage = 1;
    private int totalVendorPages = 1;
    private boolean loadingVendors = false;
    /**
     * True while the vendor search field holds text, so replies with a full vendor page are
     * ignored and do not mix into search results.
     */
    private boolean vendorSearchActive = false;
    /**
     * Each keystroke restarts this timer, so searchVendors runs only once typing has paused for
     * 300 ms.
     */
    private final PauseTransition vendorSearchDebounce = new PauseTransition(Duration.millis(300));

    private int currentProductPage = 1;
    private int totalProductPages = 1;
    private boolean loadingProducts = false;

    @FXML private Label totalAmountLabel;

    @FXML
    public void initialize() {
        // Bind observable lists
        vendorComboBox.setItems(vendorList);
        productComboBox.setItems(productList);

        vendorSearchDebounce.setOnFinished(event -> searchVendors());
        vendorSearchField.textProperty().addListener((observable, oldValue, newValue) -> {
            String keyword = newValue.trim();
            // Set at once, before the debounced search runs, so vendor pages arriving meanwhile
            // are already discarded.
            vendorSearchActive = !keyword.isEmpty();
            if (vendorSearchActive) {
                vendorComboBox.show();
            }
            vendorSearchDebounce.playFromStart();
        });

        // StringConverter for vendor and product comboboxes to display names properly
        vendorComboBox.setConverter(new StringConverter<>() {
            @Override public String toString(Vendor vendor) { return vendor != null ? vendor.getName() : ""; }
            @Override public Vendor fromString(String string) {
                // Matches by name and returns the first vendor with that name, or null when none
                // matches.
                return vendorList.stream().filter(v -> v.getName().equals(string)).findFirst().orElse(null);
            }
        });

        productComboBox.setConverter(new StringConverter<>() {
            @Override public String toString(Product product) { return product != null ? product.getName() : ""; }
            @Override public Product fromString(String string) {
                return productList.stream().filter(p -> p.getName().equals(string)).findFirst().orElse(null);
            }
        });

        // Setup TreeTable columns
        productNameColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getValue().getProductName()));
        quantityColumn.setCellValueFactory(param -> new SimpleIntegerProperty(param.getValue().getValue().getQuantity()).asObject());
        unitCostColumn.setCellValueFactory(param -> {
            // A line with no unit cost is shown as KES 0 rather than failing to format.
            BigDecimal cost = param.getValue().getValue().getUnitCostPrice();
            return new SimpleStringProperty(formatKes(cost != null ? cost : BigDecimal.ZERO));
        });

        removeColumn.setCellFactory(col -> new TreeTableCell<>() {
            private final Button removeBtn = new Button("❌");

            {
                removeBtn.setStyle("-fx-background-color: red; -fx-text-fill: white; -fx-font-weight: bold;");
                removeBtn.setOnAction(e -> {
                    // The button is shared by whatever row the cell shows, so the row is looked up
                    // by the cell's current index at click time.
                    TreeItem<GoodsReceivedItem> treeItem = getTreeTableView().getTreeItem(getIndex());
                    if (treeItem != null && treeItem.getValue() != null) {
                        GoodsReceivedItem item = treeItem.getValue();
                        // Removes by equality from the backing list; the table and total are then
                        // rebuilt from that list.
                        grnItems.remove(item);
                        updateTreeTable();
                        updateTotalAmount();
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows get no button, so only real item rows can be removed.
                setGraphic(empty ? null : removeBtn);
            }
        });

        // TreeTableView root setup
        grnTreeTable.setShowRoot(false);
        updateTreeTable();

        // Button actions
        addItemButton.setOnAction(e -> addItem());
        submitGRNButton.setOnAction(e -> submitGRN());
        productSearchField.setOnKeyReleased(this::onSearch);

        // Auto-populate unitCostField when product selected
        productComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldProduct, newProduct) -> {
            // The product's buying price is used as the default unit cost; the user can still edit
            // it before adding the line.
            if (newProduct != null && newProduct.getBuyingPrice() != null) {
                unitCostField.setText(newProduct.getBuyingPrice().toString());
            } else {
                unitCostField.clear();
            }
        });
    }

    /**
     * Must be called after initialize, since the callbacks touch widgets; it also triggers the
     * first page loads.
     */
    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;

        // Handle vendor list
        client.setOnVendorsListReceived((vendors, metadata) -> {
            Platform.runLater(() -> {
                if (vendorSearchActive) {
                    // A vendor page that arrives while a search is active is dropped so it does
                    // not pollute the search results.
                    return;
                }
                if (!vendors.isEmpty()) {
                    vendorList.addAll(vendors);
                }
                if (metadata != null && metadata.getSize() > 0) {
                    // Example: total 120 and size 50 give ceil(2.4) = 3 pages; a total of 0 still
                    // yields 1 page through the max.
                    totalVendorPages = Math.max(1, (int) Math.ceil((double) metadata.getTotal() / metadata.getSize()));
                }
                loadingVendors = false;

                // ✅ Check for pre-selected vendor after list is populated
                checkForPreSelectedVendor();
            });
        });

        client.setOnVendorSearchResult(vendors -> {
            Platform.runLater(() -> {
                // Results for a search the user has already cleared are stale and are ignored.
                if (!vendorSearchActive || vendorSearchField.getText().trim().isEmpty()) {
                    return;
                }
                vendorList.setAll(vendors);
                if (vendorSearchField.isFocused()) {
                    vendorComboBox.show();
                }
            });
        });

        client.setOnProductListReceived((products, metadata) -> {
            Platform.runLater(() -> {
                // Page 1 replaces the list, while later pages are appended to it.
                if (currentProductPage == 1) {
                    productList.clear();
                }
                productList.addAll(products);
                totalProductPages = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
                loadingProducts = false;
            });
        });

        client.setOnProductSearchResult((products, metadata) -> {
            Platform.runLater(() -> {
                if (currentProductPage == 1) {
                    productList.clear();
                }
                productList.addAll(products);
                // ✅ Populate the ComboBox with search results
                productComboBox.setItems(productList);
                productComboBox.show(); // Show the dropdown
                totalProductPages = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
                loadingProducts = false;
            });
        });

        // The form is reset only after the server confirms success, so a failed submit keeps the
        // vendor and items for another try.
        client.setOnAddGoodsReceivedResult(node -> {
            boolean success = node.path("success").asBoolean(false);
            Platform.runLater(() -> {
                if (success) {
                    showAlert("Success", "Goods Received submitted successfully.");
                    vendorComboBox.getSelectionModel().clearSelection();
                    grnItems.clear();
                    updateTreeTable();
                    updateTotalAmount();
                } else {
                    showAlert("Error", "Failed to submit Goods Received.");
                }
            });
        });

        initializeVendorAndProductLoading();
    }

    private void checkForPreSelectedVendor() {
        // The holder's vendor is applied once and then cleared, so later vendor pages leave the
        // user's selection alone.
        Vendor preSelectedVendor = VendorSelectionHolder.getSelectedVendor();
        if (preSelectedVendor != null) {
            Platform.runLater(() -> {
                // Added if absent, so it can be selected even when it is not on the pages loaded
                // so far.
                if (!vendorList.contains(preSelectedVendor)) {
                    vendorList.add(preSelectedVendor);
                }
                vendorComboBox.getSelectionModel().select(preSelectedVendor);
                VendorSelectionHolder.clearSelectedVendor();
            });
        }
    }


    private void initializeVendorAndProductLoading() {
        // With no open connection nothing is requested and no lazy loading is attached.
        if (client == null || !client.isOpen()) {
            return;
        }

        client.getVendors(currentVendorPage, pageSize);
        client.sendGetProductsRequest(currentProductPage, pageSize);

        enableVendorLazyLoading(() -> {
            // Increments the page before requesting it; the flag stays set until the vendor list
            // callback clears it.
            if (!vendorSearchActive && !loadingVendors && currentVendorPage < totalVendorPages) {
                loadingVendors = true;
                currentVendorPage++;
                client.getVendors(currentVendorPage, pageSize);
            }
        });

        enableLazyLoadingForComboBox(productComboBox, () -> {
            // as with vendors, search results get no pages of the whole list appended
            if (productSearchField.getText().trim().isEmpty() && !loadingProducts && currentProductPage < totalProductPages) {
                loadingProducts = true;
                currentProductPage++;
                client.sendGetProductsRequest(currentProductPage, pageSize);
            }
        });
    }

    private void searchVendors() {
        if (client == null || !client.isOpen()) {
            return;
        }

        // Resets paging to page 1 and empties the list, so either search results or a fresh first
        // page fill it.
        String keyword = vendorSearchField.getText().trim();
        vendorList.clear();
        currentVendorPage = 1;
        totalVendorPages = 1;
        loadingVendors = false;
        vendorSearchActive = !keyword.isEmpty();

        if (vendorSearchActive) {
            client.searchVendor(keyword);
        } else {
            client.getVendors(currentVendorPage, pageSize);
        }
    }

    private void enableVendorLazyLoading(Runnable loadMore) {
        // Deferred with runLater so the skin's popup ListView and its scroll bar can be looked up
        // after the popup has been shown.
        vendorComboBox.setOnShowing(event -> Platform.runLater(() -> {
            ListView<?> listView = (ListView<?>) ((ComboBoxListViewSkin<?>) vendorComboBox.getSkin()).getPopupContent();
            if (listView == null) {
                return;
            }

            // The marker in the ListView's properties keeps repeated openings from adding another
            // scroll filter.
            if (!Boolean.TRUE.equals(listView.getProperties().get("vendorScrollListenerAttached"))) {
                listView.getProperties().put("vendorScrollListenerAttached", true);
                listView.addEventFilter(ScrollEvent.SCROLL, scrollEvent -> {
                    // Only downward wheel scrolls (negative delta) check whether more vendors
                    // should be loaded.
                    if (scrollEvent.getDeltaY() < 0) {
                        Platform.runLater(() -> loadMoreWhenNearEnd(listView, loadMore));
                    }
                });
            }

            // Also checked on open, in case the list is already scrolled near its end.
            loadMoreWhenNearEnd(listView, loadMore);
        }));
    }

    private void loadMoreWhenNearEnd(ListView<?> listView, Runnable loadMore) {
        // The first vertical scroll bar found is used; if there is none, nothing is loaded.
        Set<Node> scrollBars = listView.lookupAll(".scroll-bar");
        for (Node node : scrollBars) {
            if (node instanceof ScrollBar scrollBar && scrollBar.getOrientation() == Orientation.VERTICAL) {
                // Same marker idea as for the ListView, so each scroll bar gets one value
                // listener.
                if (!Boolean.TRUE.equals(scrollBar.getProperties().get("vendorPaginationListenerAttached"))) {
                    scrollBar.getProperties().put("vendorPaginationListenerAttached", true);
                    scrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                        // Loads more once the bar's value reaches 0.9; the loadMore guard stops
                        // repeats while a page is loading.
                        if (newValue.doubleValue() >= 0.9) {
                            loadMore.run();
                        }
                    });
                }

                if (scrollBar.getValue() >= 0.9) {
                    loadMore.run();
                }
                return;
            }
        }
    }

    private void enableLazyLoadingForComboBox(ComboBox<?> comboBox, Runnable loadMore) {
        // Loads the next product page when the vertical scroll bar of the popup list reaches 0.9.
        comboBox.setOnShowing(e -> Platform.runLater(() -> {
            ListView<?> listView = (ListView<?>) ((ComboBoxListViewSkin<?>) comboBox.getSkin()).getPopupContent();
            if (listView != null) {
                ScrollBar scrollBar = (ScrollBar) listView.lookup(".scroll-bar:vertical");
                if (scrollBar != null) {
                    scrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue.doubleValue() >= 0.9) {
                            loadMore.run();
                        }
                    });
                }
            }
        }));
    }

    private void addItem() {
        Product selectedProduct = productComboBox.getValue();
        if (selectedProduct == null) { showAlert("Validation Error", "Please select a product."); return; }

        int quantity;
        try {
            // An empty or non-numeric field throws NumberFormatException, which is reported the
            // same way as zero or negative input.
            quantity = Integer.parseInt(quantityField.getText());
            if (quantity <= 0) throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            showAlert("Validation Error", "Quantity must be a positive integer.");
            return;
        }

        BigDecimal unitCost;
        try {
            // Catching Exception covers both unparsable text and a null field; zero cost is
            // accepted.
            unitCost = new BigDecimal(unitCostField.getText());
            if (unitCost.compareTo(BigDecimal.ZERO) < 0) throw new NumberFormatException();
        } catch (Exception ex) {
            showAlert("Validation Error", "Unit Cost must be a non-negative number.");
            return;
        }

        GoodsReceivedItem item = new GoodsReceivedItem();
        item.setProductId(selectedProduct.getId());
        item.setProductName(selectedProduct.getName());
        item.setQuantity(quantity);
        item.setUnitCostPrice(unitCost);
        // Example: unit cost 12.50 times quantity 4 gives a line cost of 50.00.
        item.setTotalLineCost(unitCost.multiply(BigDecimal.valueOf(quantity)));

        grnItems.add(item);
        updateTreeTable();
        updateTotalAmount();

        // Clearing the selection also makes the product listener clear the cost field.
        productComboBox.getSelectionModel().clearSelection();
        quantityField.clear();
        unitCostField.clear();
    }

    private void updateTreeTable() {
        // The whole tree is rebuilt from grnItems each time, so the list is the only source of
        // truth for the table.
        TreeItem<GoodsReceivedItem> root = new TreeItem<>();
        root.getChildren().setAll(grnItems.stream().map(TreeItem::new).collect(Collectors.toList()));
        grnTreeTable.setRoot(root);
    }

    private void submitGRN() {
        Vendor selectedVendor = vendorComboBox.getValue();
        if (selectedVendor == null) { showAlert("Validation Error", "Please select a vendor."); return; }
        if (grnItems.isEmpty()) { showAlert("Validation Error", "Add at least one item to the GRN."); return; }

        // Only the vendor id goes into the header; the item lines are passed separately with it.
        GoodsReceived grn = new GoodsReceived();
        grn.setVendorId(selectedVendor.getId());

        // Success or failure is handled later by the callback registered in setWebSocketClient.
        client.sendAddGoodsReceived(grn, grnItems);
    }

    /**
     * Runs on every key release in the product search field, with the keyword lowercased.
     */
    private void onSearch(KeyEvent event) {
        String keyword = productSearchField.getText().trim().toLowerCase();
        if (client == null || !client.isOpen()) {
            return;
        }

        if (keyword.isEmpty()) {
            // ✅ Only show default products when search is empty
            productList.clear();
            // Resetting to page 1 makes the reply callback replace the list instead of appending
            // to it.
            currentProductPage = 1;
            client.sendGetProductsRequest(currentProductPage, pageSize);
        } else {
            // ✅ Use search endpoint, not the general getProducts
            currentProductPage = 1;
            client.sendSearchProducts(keyword, currentProductPage, pageSize);
        }
    }

    private void showAlert(String title, String message) {
        // Wrapped in runLater so it can be called from any thread; every alert uses the
        // information type.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    private void updateTotalAmount() {
        // Sums the line costs and skips nulls; an empty list gives 0, shown as "KES 0".
        BigDecimal total = grnItems.stream()
                .map(GoodsReceivedItem::getTotalLineCost)
                .filter(cost -> cost != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalAmountLabel.setText(formatKes(total));
    }

    private String formatKes(BigDecimal amount) {
        // The US number format groups thousands with commas and keeps up to three decimals, so
        // 1234.5 shows as "KES 1,234.5" on any system locale.
        return "KES " + currencyFormatter.format(amount);
    }
}
