/*
 * Bridges a WebSocket connection and a JavaFX point-of-sale client in both directions. Incoming
 * text goes through handleMessage, which parses it as JSON and turns server errors into alerts. It
 * then dispatches each message on its "type" field to a callback that a screen registered through
 * a setter. Messages with no type go through an untyped fallback. The send and request methods
 * build JSON requests and hand them to the client, and several of them first check isOpen and call
 * reconnect instead of sending. The mapper, the last product pagination, the pending-sale cache
 * and the update download-and-install flow are state shared across these paths.
 */
package com.hotel.client.websocket;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.hotel.client.model.Category;
import com.hotel.client.model.Customer;
import com.hotel.client.model.GoodsReceived;
import com.hotel.client.model.GoodsReceivedItem;
import com.hotel.client.model.Invoice;
import com.hotel.client.model.Organization;
import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.model.Product;
import com.hotel.client.model.Sale;
import com.hotel.client.model.User;
import com.hotel.client.model.Vendor;
import com.hotel.client.model.VendorProductSummary;
import com.hotel.client.util.ReceiptPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Holds one client and one mapper for its lifetime; every callback field starts null, and a null
 * callback means the matching message is only logged or silently dropped.
 */
public class WebSocketMessageHandler {

    /**
     * Every outbound method writes through this connection; the methods that check isOpen drop
     * their request and call reconnect instead, so callers must ask again once the socket is back.
     */
    private final PosWebSocketClient client;
    /**
     * Shared by the "products", "searchProductResult", "lowStockProductsResult" and "productList"
     * messages and by the untyped fallback; the constructor, setOnProductSearchResult and
     * setOnProductListReceived all overwrite it, so whichever was set last receives every product
     * list.
     */
    private BiConsumer<List<Product>, PaginationMetadata> onProducts;
    /**
     * Written only when a "products" message arrives; "productList" and the untyped fallback reuse
     * it, so it is null until the first "products" reply and otherwise holds the page of the
     * latest one.
     */
    private PaginationMetadata metadata;
    /**
     * Fixed at construction; it receives every "loginResponse", including error ones, and also any
     * untyped JSON object whose status is present and not "error".
     */
    private final Consumer<JsonNode> onLogin;
    private Consumer<List<Sale>> onSales;
    private Consumer<List<User>> onUsers;
    /**
     * Sales waiting for a payment confirmation; the "mpesa_payment" success branch sends, prints
     * and then clears them.
     */
    private List<Sale> pendingSales = new ArrayList<>();
    private Consumer<JsonNode> onSalesSummaryReceived;
    @FXML private TilePane productGrid;
    /**
     * Only the setter and getter below touch this; the barcode lookup reply goes to
     * onProductFetched instead of being stored here.
     */
    private Product fetchedProduct;
    private Consumer<List<Organization>> onOrganizations;
    private Consumer<JsonNode> onSalesByReceiptReceived;
    /**
     * Receives null when a barcode lookup finds nothing, so listeners must handle a null product.
     */
    private Consumer<Product> onProductFetched;
    private Consumer<JsonNode> onSalesPaginatedReceived;
    /**
     * Fed by "getInvoicesPaginatedResult" on the JavaFX Application Thread, unlike
     * onInvoicesReceived, which the date-range reply calls directly.
     */
    private BiConsumer<List<Invoice>, PaginationMetadata> onInvoicesPaginatedReceived;
    private Consumer<JsonNode> onInvoiceByNumberReceived;


    private Consumer<JsonNode> onStatsSummaryReceived;
    private Consumer<JsonNode> onTopProductsReceived;
    private Consumer<JsonNode> onDailySalesReceived;

    private Consumer<List<Category>> onCategoriesReceived;
    private Consumer<Map<String, Double>> onStockValueByCategoryReceived;
    private Consumer<JsonNode> onAddCustomerResult;
    private Consumer<JsonNode> onUpdateCustomerResult;

    /**
     * Fed by "getInvoicesBetweenResult" on the calling thread, always with an empty
     * PaginationMetadata because that reply carries no paging.
     */
    private BiConsumer<List<Invoice>, PaginationMetadata> onInvoicesReceived;

    /**
     * Receives the invoice number from "createInvoiceResult"; an absent number arrives as an empty
     * string rather than null.
     */
    private Consumer<String> onInvoiceCreated;
    private Consumer<String> onInvoicePaid; // invoiceNumber

    private Consumer<List<Vendor>> onVendorsListReceived;
    /**
     * Takes precedence over onVendorsListReceived: when both are set, only this one gets the
     * "getVendorsResult" list.
     */
    private BiConsumer<List<Vendor>, PaginationMetadata> onVendorsListWithMeta;
    private Consumer<List<Vendor>> onVendorSearchResult;
    private Consumer<JsonNode> onAddVendorResult;
    private Consumer<JsonNode> onUpdateVendorResult;
    private Consumer<JsonNode> onDeleteVendorResult;
    /**
     * Called both by the "getCustomersResult" dispatch and by handleCustomersList, so either path
     * reaches the same listener.
     */
    private BiConsumer<List<Customer>, PaginationMetadata> onCustomersListReceived;
    private Consumer<JsonNode> onAddGoodsReceivedResult;
    private Consumer<Customer> onCustomerFetched;
    private Consumer<List<Customer>> onCustomerSearchResult;
    /**
     * Configured once in the constructor; send methods that serialize model objects rely on its
     * java.time support.
     */
    private final ObjectMapper mapper;
    private Consumer<String> onSalesSaved;
    private Consumer<String> onSaleCanceled;
    private Consumer<JsonNode> onStockHistoryPaginatedReceived;
    /**
     * Gets each history row as a raw string-to-object map, delivered on the JavaFX Application
     * Thread.
     */
    private Consumer<List<Map<String, Object>>> onStockHistoryReceived ;

    private Consumer<List<VendorProductSummary>> onVendorProductSearchResult;
    /**
     * Maps each key of the reply's vendorSummary object to its list of summaries, paired with the
     * reply's pagination.
     */
    private BiConsumer<Map<String, List<VendorProductSummary>>, PaginationMetadata> onVendorProductSummaryResult;
    /**
     * Receives the receipt number and product id of a successfully removed sale line.
     */
    private BiConsumer<String, Integer> onSaleItemCanceled;
    private Consumer<String> onAnnouncement;
    private Consumer<JsonNode> onRecordPartialPaymentResult;
    private Consumer<JsonNode> onGetPaymentHistoryResult;
    private Consumer<JsonNode> onGetOutstandingAmountResult;

    /**
     * The matching callback receives the whole reply node, after this class has already shown its
     * own success or failure alert.
     */
    public void setOnRecordPartialPaymentResult(Consumer<JsonNode> callback) {
        this.onRecordPartialPaymentResult = callback;
    }

    public void setOnGetPaymentHistoryResult(Consumer<JsonNode> callback) {
        this.onGetPaymentHistoryResult = callback;
    }

    /**
     * The listener runs on the JavaFX Application Thread and receives the full reply node.
     */
    public void setOnSalesByReceiptReceived(Consumer<JsonNode> callback) {
        this.onSalesByReceiptReceived = callback;
    }


    public void setOnGetOutstandingAmountResult(Consumer<JsonNode> callback) {
        this.onGetOutstandingAmountResult = callback;
    }
    public void setOnSalesSummaryReceived(Consumer<JsonNode> callback) {
        this.onSalesSummaryReceived = callback;
    }

    public void setOnSalesPaginatedReceived(Consumer<JsonNode> callback) {
        this.onSalesPaginatedReceived = callback;
    }

    /**
     * All three dashboard callbacks are invoked through Platform.runLater with the raw reply node,
     * so they may touch UI controls directly.
     */
    public void setOnStatsSummaryReceived(Consumer<JsonNode> cb) { this.onStatsSummaryReceived = cb; }
    public void setOnTopProductsReceived(Consumer<JsonNode> cb) { this.onTopProductsReceived = cb; }
    public void setOnDailySalesReceived(Consumer<JsonNode> cb)  { this.onDailySalesReceived = cb; }



    /**
     * The product and login callbacks are needed up front; all others are optional and are
     * attached later through setters.
     */
    public WebSocketMessageHandler(PosWebSocketClient client,
                                   BiConsumer<List<Product>, PaginationMetadata> onProducts,
                                   Consumer<JsonNode> onLogin) {
        this.client = client;
        this.onProducts = onProducts;
        this.onLogin = onLogin;
        // JavaTimeModule lets java.time fields in sales and goods records serialize, and disabling
        // timestamp output writes them as ISO text instead of numeric arrays.
        this.mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
    public void setOnSaleItemCanceled(BiConsumer<String, Integer> callback) {
        this.onSaleItemCanceled = callback;
    }
    public void setOnAnnouncement(Consumer<String> callback) {
        this.onAnnouncement = callback;
    }
    public void setOnVendorProductSearchResult(Consumer<List<VendorProductSummary>> listener) {
        this.onVendorProductSearchResult = listener;
    }
    public void setOnStockHistoryReceived(Consumer<List<Map<String, Object>>> listener) {
        this.onStockHistoryReceived = listener;
    }
    public void setOnVendorProductSummaryResult(
            BiConsumer<Map<String, List<VendorProductSummary>>, PaginationMetadata> callback) {
        this.onVendorProductSummaryResult = callback;
    }
    /**
     * Despite its name this replaces the general onProducts callback, so search results, paged
     * lists and low-stock lists all go to the new listener.
     */
    public void setOnProductSearchResult(
            BiConsumer<List<Product>, PaginationMetadata> callback) {
        this.onProducts = callback;
    }
    public void setOnInvoicesPaginatedReceived(BiConsumer<List<Invoice>, PaginationMetadata> callback) {
        this.onInvoicesPaginatedReceived = callback;
    }
    public void setOnAddGoodsReceivedResult(Consumer<JsonNode> callback) {
        this.onAddGoodsReceivedResult = callback;
    }

    public void setOnVendorsListReceived(Consumer<List<Vendor>> listener) {
        this.onVendorsListReceived = listener;
    }

    public void setOnStockHistoryPaginatedReceived(Consumer<JsonNode> callback) {
        this.onStockHistoryPaginatedReceived = callback;
    }

    public void setOnVendorsListWithMeta(BiConsumer<List<Vendor>, PaginationMetadata> listener) {
        this.onVendorsListWithMeta = listener;
    }

    public void setOnVendorSearchResult(Consumer<List<Vendor>> listener) {
        this.onVendorSearchResult = listener;
    }

    public void setOnAddVendorResult(Consumer<JsonNode> listener) {
        this.onAddVendorResult = listener;
    }

    public void setOnUpdateVendorResult(Consumer<JsonNode> listener) {
        this.onUpdateVendorResult = listener;
    }

    public void setOnDeleteVendorResult(Consumer<JsonNode> listener) {
        this.onDeleteVendorResult = listener;
    }

    public void setOnInvoicePaid(Consumer<String> handler) {
        this.onInvoicePaid = handler;
    }

    public void setOnInvoicesReceived(BiConsumer<List<Invoice>, PaginationMetadata> listener) {
        this.onInvoicesReceived = listener;
    }

    public void setOnInvoiceCreated(Consumer<String> listener) {
        this.onInvoiceCreated = listener;
    }

    public void setOnCustomersListReceived(BiConsumer<List<Customer>, PaginationMetadata> callback) {
        this.onCustomersListReceived = callback;
    }
    public void setOnAddCustomerResult(Consumer<JsonNode> callback) {
        this.onAddCustomerResult = callback;
    }

    public void setOnUpdateCustomerResult(Consumer<JsonNode> callback) {
        this.onUpdateCustomerResult = callback;
    }

    public void setOnInvoiceByNumberReceived(Consumer<JsonNode> callback) {
        this.onInvoiceByNumberReceived = callback;
    }

    public void setOnSaleCanceled(Consumer<String> onSaleCanceled) {
        this.onSaleCanceled = onSaleCanceled;
    }

    public void setOnSalesSaved(Consumer<String> handler) {
        this.onSalesSaved = handler;
    }

    public void setOnOrganizationsListReceived(Consumer<List<Organization>> cb) {
        this.onOrganizations = cb;
    }
    /**
     * Plain holder for a product chosen elsewhere; the message dispatch neither reads nor writes
     * it.
     */
    public void setFetchedProduct(Product product) {
        this.fetchedProduct = product;
    }
    public Product getFetchedProduct() {
        return fetchedProduct;
    }

    public void setOnProductFetched(Consumer<Product> listener) {
        this.onProductFetched = listener;
    }
    public void setOnCustomerFetched(Consumer<Customer> callback) {
        this.onCustomerFetched = callback;
    }
    public void setOnCustomerSearchResult(Consumer<List<Customer>> callback) {
        this.onCustomerSearchResult = callback;
    }


    /**
     * Lets other code inject a customer list into the registered listener directly, on the
     * caller's thread; nothing happens when no listener is set.
     */
    public void handleCustomersList(List<Customer> customers, PaginationMetadata metadata) {
        if (onCustomersListReceived != null) {
            onCustomersListReceived.accept(customers, metadata);
        }
    }

    /**
     * Forwards straight to onCustomerFetched on the caller's thread; a null customer is passed
     * through unchanged.
     */
    public void handleCustomerFetched(Customer customer) {
        if (onCustomerFetched != null) {
            onCustomerFetched.accept(customer);
        }
    }

    /**
     * Same direct forwarding for search results, a no-op without a listener.
     */
    public void handleCustomerSearchResult(List<Customer> customers) {
        if (onCustomerSearchResult != null) {
            onCustomerSearchResult.accept(customers);
        }
    }

    /**
     * Entry point for every incoming frame: it parses, filters error replies, dispatches typed
     * messages through the switch, and otherwise runs the untyped fallback. Some callbacks are
     * wrapped in Platform.runLater and so run on the JavaFX Application Thread; the rest run on
     * whatever thread called this method.
     */
    public void handleMessage(String message) {
        try {
            // The untyped fallback decides between array and object by the first character, so
            // leading whitespace must be removed first or such frames would fall to the
            // unrecognized branch.
            message = message.trim();
            JsonNode node;

            // 🔧 Safe JSON parse
            try {
                // Text that is not JSON is logged with its stack trace and dropped; nothing is
                // dispatched.
                node = mapper.readTree(message);
            } catch (Exception parseException) {
                System.err.println("❌ Failed to parse message as JSON: " + message);
                parseException.printStackTrace();
                return;
            }

            // ⚠️ Handle server-side error responses
            if (node.has("status") && "error".equalsIgnoreCase(node.get("status").asText())) {
                // Special case: login errors → do NOT show global alert
                if (node.has("type") && "loginResponse".equals(node.get("type").asText())) {
                    // Let login screen display the message
                } else {
                    // Any reply with status "error", except a loginResponse, ends here: it shows
                    // one generic alert and returns, so no typed callback ever sees it. A
                    // loginResponse error skips the alert and continues into the switch, where
                    // onLogin receives it.
                    String errorMessage = node.has("message") ? node.get("message").asText() : "Unknown error";
                    // Alerts block with showAndWait and must run on the JavaFX Application Thread,
                    // hence the runLater.
                    Platform.runLater(() -> showAlert("Server Error", errorMessage, Alert.AlertType.ERROR));
                    return;
                }
            }


            // 🧩 Handle typed messages
            if (node.has("type")) {
                // Every case below returns, so a typed message never reaches the untyped fallback;
                // unknown types are only logged by the default case.
                String type = node.get("type").asText();

                switch (type) {
                    case "loginResponse": {
                        if (onLogin != null) {
                            // Called synchronously with the full node for both outcomes; the login
                            // screen reads status and message itself.
                            onLogin.accept(node);
                        }

                        // These two values only feed console logging; no popup is shown for either
                        // outcome.
                        String status = node.path("status").asText();
                        String msg = node.path("message").asText();

                        if ("success".equalsIgnoreCase(status)) {
                            System.out.println("✅ Authentication successful: " + msg);
                            // ❌ don't show success popup
                        } else {
                            System.out.println("❌ Login failed: " + msg);
                            // ❌ don't show popup here — let login screen handle error text
                        }
                        return;
                    }

                    case "checkRecentPaymentResult": {
                        String status = node.path("status").asText();
                        String phone = node.path("phone").asText();
                        // For status "paid" and phone "123" the text is "Phone 123 has a recent
                        // payment."; any other status gives "no recent payment." with a warning
                        // icon.
                        String msg = "Phone " + phone + " has " + ("paid".equals(status) ? "a recent payment." : "no recent payment.");
                        Alert.AlertType alertType = "paid".equals(status) ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING;

                        Platform.runLater(() -> showAlert("Payment Status", msg, alertType));
                        return;
                    }
                    case "getCategoriesResponse": {
                        // convertValue binds the tree directly without re-serializing; a missing
                        // "categories" field hands null to the callback.
                        List<Category> categories = mapper.convertValue(
                                node.get("categories"),
                                new TypeReference<List<Category>>() {}
                        );
                        if (onCategoriesReceived != null) {
                            onCategoriesReceived.accept(categories);
                        }
                        return;
                    }

                    case "stockValueByCategoryResponse": {
                        // Values bind as doubles under whatever string keys the server uses; the
                        // map goes to the listener on the calling thread.
                        Map<String, Double> stockValues = mapper.convertValue(
                                node.get("stockValues"),
                                new TypeReference<Map<String, Double>>() {}
                        );
                        if (onStockValueByCategoryReceived != null) {
                            onStockValueByCategoryReceived.accept(stockValues);
                        }
                        return;
                    }
                    // Low-stock results reuse onProducts, so they replace whatever the current
                    // product screen shows; without a "products" field nothing is delivered.
                    case "lowStockProductsResult":
                        if (node.has("products")) {
                            List<Product> lowStockProducts = mapper.readValue(
                                    node.get("products").toString(),
                                    new TypeReference<List<Product>>() {}
                            );

                            // Correct metadata parsing
                            JsonNode meta = node.path("metadata");
                            // Unlike the "products" reply, paging sits in a nested "metadata"
                            // object, and this value is local, so it does not overwrite the stored
                            // metadata. For {"page":2,"total":40,"size":20} with status "success"
                            // it builds (2, 40, 20, "success"); absent fields become 0.
                            PaginationMetadata metadata = new PaginationMetadata(
                                    meta.path("page").asInt(),
                                    meta.path("total").asInt(),
                                    meta.path("size").asInt(),
                                    node.path("status").asText()
                            );

                            if (onProducts != null) {
                                onProducts.accept(lowStockProducts, metadata);
                            }
                            System.out.println("✅ Received low-stock products with correct metadata.");
                        }
                        return;


                    // node.get returns null when "invoices" is absent; the resulting
                    // NullPointerException is caught by the outer handler and only logged.
                    case "getInvoicesBetweenResult": {
                        // Parse invoices
                        List<Invoice> invoices = mapper.readValue(
                                node.get("invoices").toString(),
                                new TypeReference<List<Invoice>>() {}
                        );

                        // No pagination metadata in this response type
                        PaginationMetadata metadata = new PaginationMetadata();

                        // Call the onInvoicesReceived callback with two args
                        if (onInvoicesReceived != null) {
                            onInvoicesReceived.accept(invoices, metadata);
                        }

                        System.out.println("✅ Invoices list received and handled.");
                        return;
                    }
                    case "addCategoryResponse": {
                        boolean success = node.path("success").asBoolean();
                        // showAlert blocks until the user closes it, so the category refresh
                        // request is sent only after the success alert is dismissed.
                        javafx.application.Platform.runLater(() -> {
                            if (success) {
                                showAlert("Success", "Category added successfully.", Alert.AlertType.INFORMATION);
                                // Refresh categories list
                                requestCategories();
                            } else {
                                showAlert("Error", "Failed to add category.", Alert.AlertType.ERROR);
                            }
                        });
                        return;
                    }

                    case "organizationRegistered": {
                        // The server's message text is shown verbatim; an absent message shows an
                        // empty alert.
                        String msg = node.path("message").asText();
                        Platform.runLater(() -> {
                            showAlert("Organization Registration", msg, Alert.AlertType.INFORMATION);
                        });
                        return;
                    }

                    case "getStatsSummaryResult":
                        if (onStatsSummaryReceived != null)
                            Platform.runLater(() -> onStatsSummaryReceived.accept(node));
                        return;

                    case "getTopProductsResult":
                        if (onTopProductsReceived != null)
                            Platform.runLater(() -> onTopProductsReceived.accept(node));
                        return;

                    case "getDailySalesResult":
                        if (onDailySalesReceived != null)
                            Platform.runLater(() -> onDailySalesReceived.accept(node));
                        return;


                    case "organizationsList": {
                        List<Organization> orgs = mapper.readValue(
                                node.path("organizations").toString(),
                                new TypeReference<List<Organization>>() {}
                        );
                        // Delivered on the calling thread; "organizationList" below is a second
                        // spelling with the same effect.
                        if (onOrganizations != null) onOrganizations.accept(orgs);
                        System.out.println("✅ Received organizations list.");
                        return;
                    }
                    // Everything, including the receipt callback, runs on the JavaFX Application
                    // Thread. path().asText() yields an empty string rather than null for an
                    // absent receipt, so the isBlank test is what actually skips receipts without
                    // a number.
                    case "salesResponse": {
                        String receiptNumber = node.path("receiptNumber").asText();
                        String msg = node.path("message").asText();

                        Platform.runLater(() -> {
                            System.out.println("✅ Server responded: " + msg + " | Receipt: " + receiptNumber);

                            if (receiptNumber != null && !receiptNumber.isBlank()) {
                                if (onSalesSaved != null) {
                                    // The listener is responsible for receipt printing; without
                                    // one the message is only logged.
                                    onSalesSaved.accept(receiptNumber);
                                } else {
                                    System.out.println("🖨️ Receipt printed inline due to missing callback handler.");
                                }
                            } else {
                                System.out.println("⚠️ No receipt number received — skipping print.");
                            }
                        });
                        return;
                    }
                    // The three report replies below are forwarded untouched, as raw nodes, on the
                    // JavaFX Application Thread.
                    case "getSalesPaginatedResult":
                        if (onSalesPaginatedReceived != null) {
                            Platform.runLater(() -> onSalesPaginatedReceived.accept(node));
                        }
                        return;
                    case "salesByReceiptResult":
                        if (onSalesByReceiptReceived != null) {
                            Platform.runLater(() -> onSalesByReceiptReceived.accept(node));
                        }
                        System.out.println("✅ Sales for receipt " + node.path("receiptNumber").asText() + " received.");
                        return;
                    case "salesSummaryResult":
                        if (onSalesSummaryReceived != null) {
                            Platform.runLater(() -> onSalesSummaryReceived.accept(node));
                        }
                        System.out.println("✅ Sales summary received for period: "
                                + node.path("from").asText() + " to " + node.path("to").asText());
                        return;
                    // Reads success as a boolean field, unlike cancelSaleItemResult, which
                    // compares a status string.
                    case "cancelSaleResult": {
                        boolean success = node.path("success").asBoolean();
                        String msg = node.path("message").asText();
                        String receiptNumber = node.path("receiptNumber").asText();

                        // Format a user-friendly message
                        String statusMsg = success
                                ? "✅ Sale for receipt " + receiptNumber + " canceled successfully.\n" + msg
                                : "❌ Failed to cancel sale for receipt " + receiptNumber + ".\n" + msg;

                        Alert.AlertType alertType = success ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING;

                        Platform.runLater(() -> showAlert("Cancel Sale Result", statusMsg, alertType));

                        // Notify the listener that the sale has been canceled
                        if (onSaleCanceled != null && success) {
                            // Runs immediately on the calling thread, so the listener usually
                            // fires before the queued alert is even shown; failures never notify
                            // it.
                            onSaleCanceled.accept(receiptNumber);
                        }
                        return;
                    }

                    case "cancelSaleItemResult": {
                        // Success is any status equal to "success" ignoring case; the product id
                        // defaults to 0 when absent.
                        boolean success = "success".equalsIgnoreCase(node.path("status").asText());
                        String receiptNumber = node.path("receiptNumber").asText();
                        int productId = node.path("productId").asInt();

                        String statusMsg = success
                                ? "✅ Item removed successfully from receipt " + receiptNumber + " (Product ID: " + productId + ")."
                                : "❌ Failed to remove item from receipt " + receiptNumber + " (Product ID: " + productId + ").";

                        Alert.AlertType alertType = success ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING;

                        Platform.runLater(() -> showAlert("Cancel Sale Item Result", statusMsg, alertType));

                        // Call the callback with receiptNumber and productId if success
                        if (onSaleItemCanceled != null && success) {
                            onSaleItemCanceled.accept(receiptNumber, productId);
                        }
                        return;
                    }
                    // Metadata stays null when the reply has no "metadata" field, so the listener
                    // must tolerate a null second argument.
                    case "getCustomersResult": {
                        List<Customer> customers = mapper.convertValue(node.get("customers"), new TypeReference<List<Customer>>() {});
                        // Parse metadata safely
                        PaginationMetadata metadata = null;
                        if (node.has("metadata")) {
                            metadata = mapper.convertValue(node.get("metadata"), PaginationMetadata.class);
                        }
                        if (onCustomersListReceived != null) {
                            onCustomersListReceived.accept(customers, metadata);
                        }
                        return;
                    }
                    case "searchCustomerResult": {
                        List<Customer> customers = new ArrayList<>();
                        // Each element is bound separately; an empty array gives an empty list,
                        // while a missing "customers" field throws inside the loop and is caught
                        // by the outer handler.
                        for (JsonNode c : node.get("customers")) {
                            customers.add(mapper.treeToValue(c, Customer.class));
                        }
                        if (onCustomerSearchResult != null) onCustomerSearchResult.accept(customers);
                        return;
                    }

                    case "addCustomerResult":
                        if (onAddCustomerResult != null) onAddCustomerResult.accept(node);
                        return;

                    case "updateCustomerResult":
                        if (onUpdateCustomerResult != null) onUpdateCustomerResult.accept(node);
                        return;

                    // Here paging fields are top-level (page, total, size), not nested as in
                    // low-stock replies. This is the only place that refreshes the stored
                    // metadata, and only when a "products" field exists.
                    case "products":
                        if (node.has("products")) {
                            List<Product> products = mapper.readValue(
                                    node.get("products").toString(),
                                    new TypeReference<List<Product>>() {}
                            );
                            this.metadata = new PaginationMetadata(
                                    node.path("page").asInt(),
                                    node.path("total").asInt(),
                                    node.path("size").asInt(),
                                    node.path("status").asText()
                            );
                            if (onProducts != null) onProducts.accept(products, this.metadata);
                            System.out.println("✅ Received products with metadata.");
                        }
                        return;
                    case "addGoodsReceivedResult":
                        if (onAddGoodsReceivedResult != null) {
                            onAddGoodsReceivedResult.accept(node);
                        } else {
                            System.out.println("⚠️ Unhandled message type: addGoodsReceivedResult");
                        }
                        return;

                    // Pagination comes from the nested "metadata" object; when "vendorSummary" is
                    // missing the listener is not called at all, only a warning is logged.
                    case "getGoodsReceivedResult": {
                        PaginationMetadata metadata = mapper.convertValue(node.path("metadata"), PaginationMetadata.class);

                        // Extract the vendorSummary as Map<String, List<VendorProductSummary>>
                        JsonNode vendorSummaryNode = node.path("vendorSummary");
                        if (!vendorSummaryNode.isMissingNode()) {
                            Map<String, List<VendorProductSummary>> vendorSummary = mapper.convertValue(
                                    vendorSummaryNode,
                                    new TypeReference<Map<String, List<VendorProductSummary>>>() {}
                            );

                            // Call the callback with correct types
                            if (onVendorProductSummaryResult != null) {
                                // Both values are captured before posting, so the listener gets
                                // this message's data on the JavaFX Application Thread.
                                javafx.application.Platform.runLater(() -> {
                                    onVendorProductSummaryResult.accept(vendorSummary, metadata);
                                });
                            }
                        } else {
                            System.out.println("⚠️ No vendorSummary field found in message");
                        }

                        return;
                    }
                    // Same shape as "products", but the metadata stays local, so a search never
                    // changes the paging that "productList" later reuses.
                    case "searchProductResult":
                        if (node.has("products")) {
                            List<Product> products = mapper.readValue(
                                    node.get("products").toString(),
                                    new TypeReference<List<Product>>() {}
                            );
                            PaginationMetadata m = new PaginationMetadata(
                                    node.path("page").asInt(),
                                    node.path("total").asInt(),
                                    node.path("size").asInt(),
                                    node.path("status").asText()
                            );
                            if (onProducts != null) onProducts.accept(products, m);
                            System.out.println("✅ Received search results with metadata.");
                        }
                        return;

                    case "findProductByBarcodeResult": {
                        JsonNode productNode = node.get("product");
                        // Both an absent "product" field and an explicit JSON null count as not
                        // found and send null to the listener.
                        if (productNode != null && !productNode.isNull()) {
                            Product product = mapper.treeToValue(productNode, Product.class);
                            System.out.println("✅ Fetched product: " + product.getName() +
                                    (product.isTaxExempt() ? " (TAX EXEMPT)" : ""));
                            if (onProductFetched != null) onProductFetched.accept(product);
                        } else {
                            System.out.println("❌ Product not found by barcode.");
                            if (onProductFetched != null) onProductFetched.accept(null);
                        }
                        return;
                    }

                    // This reply carries no paging, so the metadata from the most recent
                    // "products" reply is attached, which is null if none has arrived.
                    case "productList": {
                        List<Product> products = mapper.readValue(
                                node.get("products").toString(),
                                new TypeReference<List<Product>>() {}
                        );
                        if (onProducts != null) onProducts.accept(products, this.metadata);
                        System.out.println("✅ Product list handled.");
                        return;
                    }

                    // Uses get, so a missing "organizations" field throws and is logged by the
                    // outer handler.
                    case "organizationList": {
                        List<Organization> orgs = mapper.readValue(
                                node.get("organizations").toString(),
                                new TypeReference<List<Organization>>() {}
                        );
                        if (onOrganizations != null) onOrganizations.accept(orgs);
                        return;
                    }

                    case "salesList": {
                        List<Sale> sales = mapper.readValue(
                                node.get("sales").toString(),
                                new TypeReference<List<Sale>>() {}
                        );
                        if (onSales != null) {
                            onSales.accept(sales);
                        }
                        System.out.println("✅ Sales list handled.");
                        return;
                    }
                    // Only success notifies onInvoicePaid, on the calling thread; a failure is
                    // only written to standard error.
                    case "markInvoiceAsPaidResult": {
                        boolean success = node.path("success").asBoolean();
                        String invoiceNumber = node.path("invoiceNumber").asText();

                        System.out.println("🧾 Mark invoice as paid result received for: " + invoiceNumber);

                        if (success) {
                            System.out.println("✅ Invoice marked as paid successfully: " + invoiceNumber);

                            // Notify the listener
                            if (onInvoicePaid != null) {
                                onInvoicePaid.accept(invoiceNumber);
                            }
                        } else {
                            System.err.println("❌ Failed to mark invoice as paid: " + invoiceNumber);
                        }
                        return;
                    }


                    // Informational only: the text is logged with no alert and no callback.
                    case "saleConfirmation": {
                        String msg = node.path("message").asText();
                        System.out.println("💵 " + msg);
                        return;
                    }

                    case "reduceStockResult":
                        handleReduceStockResult(node);
                        return;


                    // The listener is called even when "invoiceNumber" is absent, receiving an
                    // empty string.
                    case "createInvoiceResult": {
                        String invoiceNumber = node.path("invoiceNumber").asText();
                        if (onInvoiceCreated != null) {
                            onInvoiceCreated.accept(invoiceNumber);
                        }
                        System.out.println("✅ Invoice creation result handled: " + invoiceNumber);
                        return;
                    }
                    case "updateUserCredentialsResult": {
                        String status = node.path("status").asText();
                        String msg = node.path("message").asText();
                        // Any status other than "success", compared case-insensitively, shows the
                        // failure alert with the server's message.
                        if ("success".equalsIgnoreCase(status)) {
                            System.out.println("✅ User updated: " + msg);
                            Platform.runLater(() -> showAlert("Success", msg, Alert.AlertType.INFORMATION));
                        } else {
                            System.err.println("❌ Update failed: " + msg);
                            Platform.runLater(() -> showAlert("Update Failed", msg, Alert.AlertType.ERROR));
                        }
                        return;
                    }

                    // The payment outcome lives under "data", so the top-level error filter does
                    // not see it and both outcomes arrive here; a missing "data" object throws and
                    // is caught by the outer handler.
                    case "mpesa_payment": {
                        JsonNode data = node.get("data");
                        String paymentStatus = data.path("status").asText();
                        if ("success".equalsIgnoreCase(paymentStatus)) {
                            double amount = data.path("amount").asDouble();
                            String receipt = data.path("receipt").asText();

                            Platform.runLater(() -> showAlert("Payment Confirmation","Receipt: " + receipt +
                                        ", Amount: " + amount, Alert.AlertType.INFORMATION
                            ));

                            // Send pending sales
                            List<Sale> pending = getPendingSales();
                            if (pending != null && !pending.isEmpty()) {
                                // sendSales serializes the list before returning, so clearing the
                                // cache afterwards does not empty the sent payload; no customer id
                                // is attached.
                                sendSales(pending, null);  // No customer attached

                                // Generate receipt text & print receipt
                                String receiptText = ReceiptPrinter.generateReceipt(pending, amount, "M-Pesa " + receipt);
                                ReceiptPrinter.printReceipt(receiptText); // Prints or shows the receipt

                                // Clear cache
                                clearPendingSales();
                            }
                        } else {
                            // Show failure alert to user
                            String msg = data.path("message").asText();
                            Platform.runLater(() -> showAlert("Payment Failed",msg, Alert.AlertType.ERROR));
                        }
                        return;
                    }
                    // Both spellings of the users reply are handled identically.
                    case "usersList":
                    case "userList": {
                        List<User> users = mapper.readValue(
                                node.get("users").toString(),
                                new TypeReference<List<User>>() {}
                        );
                        if (onUsers != null) onUsers.accept(users);
                        System.out.println("✅ User list handled.");
                        return;
                    }
                    case "UPDATE_AVAILABLE": {
                        String version = node.path("version").asText();
                        String changelog = node.path("changelog").asText();
                        // An absent field yields an empty string, which then reaches the download
                        // step unchanged.
                        String downloadUrl = node.path("downloadUrl").asText();  // Expecting server to provide installer URL

                        // showUpdateDialog posts another runLater itself, so the dialog opens one
                        // pulse later on the JavaFX Application Thread.
                        Platform.runLater(() -> showUpdateDialog(version, changelog, downloadUrl));
                        return;
                    }
                    case "ack": {
                        String msg = node.path("message").asText();
                        System.out.println("✅ Server Acknowledgment: " + msg);
                        return;
                    }
                    case "getVendorsResult": {
                        List<Vendor> vendors = mapper.convertValue(node.get("vendors"), new TypeReference<List<Vendor>>() {});
                        // The paged listener wins; the plain-list listener is used only when no
                        // paged listener is registered, and in that case the metadata is
                        // discarded.
                        PaginationMetadata metadata = mapper.treeToValue(node.get("metadata"), PaginationMetadata.class);
                        if (onVendorsListWithMeta != null) {
                            onVendorsListWithMeta.accept(vendors, metadata);
                        } else if (onVendorsListReceived != null) {
                            // fallback for listeners without pagination
                            onVendorsListReceived.accept(vendors);
                        }
                        return;
                    }
                    case "searchVendorResult": {
                        System.out.println("✅ Received searchVendorResult message");
                        List<Vendor> searchResults = mapper.convertValue(node.get("vendors"), new TypeReference<List<Vendor>>() {});
                        // The count is logged before delivery; a null callback only produces a
                        // console warning.
                        System.out.println("📦 Parsed " + searchResults.size() + " vendors from search result");

                        if (onVendorSearchResult != null) {
                            onVendorSearchResult.accept(searchResults);
                        } else {
                            System.out.println("⚠️ onVendorSearchResult callback is null!");
                        }
                        return;
                    }
                    case "announcementUpdate": {
                        // The announcement text is the "message" field, passed to the listener on
                        // the calling thread, or an empty string when absent.
                        String announcement = node.path("message").asText();
                        if (onAnnouncement != null) {
                            onAnnouncement.accept(announcement);
                        }
                        return;
                    }
                    // The reply nests vendor name, then a second key, then items. The loop
                    // flattens both levels and stamps each item with its outer vendor key; the
                    // inner key is dropped. Example: {"V1":{"k1":[a,b]},"V2":{"k2":[c]}} gives
                    // [a,b,c] with vendor names V1, V1 and V2, in the order the maps iterate.
                    case "searchGoodsReceivedResult": {
                        Map<String, Map<String, List<VendorProductSummary>>> searchResults = mapper.convertValue(
                                node.get("results"),
                                new TypeReference<Map<String, Map<String, List<VendorProductSummary>>>>() {}
                        );

                        List<VendorProductSummary> flatList = new ArrayList<>();
                        searchResults.forEach((vendor, dateMap) ->
                                dateMap.forEach((date, items) -> {
                                    for (VendorProductSummary item : items) {
                                        item.setVendorName(vendor); // ensure vendor is preserved
                                        flatList.add(item);
                                    }
                                })
                        );

                        if (onVendorProductSearchResult != null) {
                            onVendorProductSearchResult.accept(flatList);
                        }
                        return;
                    }
                    case "invoiceByNumberResult":
                        if (onInvoiceByNumberReceived != null) {
                            Platform.runLater(() -> onInvoiceByNumberReceived.accept(node));
                        }
                        System.out.println("✅ Invoice details received for: " + node.path("invoiceNumber").asText());
                        return;
                    case "stockHistoryResponse":
                        // Without a "data" field nothing is delivered and nothing is logged.
                        if (node.has("data")) {
                            List<Map<String, Object>> history = mapper.convertValue(
                                    node.get("data"),
                                    new TypeReference<List<Map<String, Object>>>() {}
                            );
                            if (onStockHistoryReceived != null) {
                                Platform.runLater(() -> onStockHistoryReceived.accept(history));
                            }
                            System.out.println("✅ Stock history received (" + history.size() + " records).");
                        }
                        return;
                    // This reply names its paging fields differently: totalRecords and pageSize,
                    // not total and size.
                    case "getInvoicesPaginatedResult":
                        if (node.has("invoices")) {
                            List<Invoice> invoices = mapper.readValue(
                                    node.get("invoices").toString(),
                                    new TypeReference<List<Invoice>>() {}
                            );

                            // Status is fixed to "success" because the reply's own status is not
                            // read. With page 1, totalRecords 95 and pageSize 20 it builds (1, 95,
                            // 20, "success"); totalPages is used only in the log line.
                            PaginationMetadata metadata = new PaginationMetadata(
                                    node.path("page").asInt(),
                                    node.path("totalRecords").asInt(), // ✅ match server key
                                    node.path("pageSize").asInt(),
                                    "success"
                            );

                            if (onInvoicesPaginatedReceived != null) {
                                Platform.runLater(() -> onInvoicesPaginatedReceived.accept(invoices, metadata));
                            }
                            System.out.println("✅ Received " + invoices.size() + " invoices (page " +
                                    node.path("page").asInt() + " of " + node.path("totalPages").asInt() + ")");
                        }
                        return;

                    // The three vendor mutation replies are forwarded as raw nodes on the calling
                    // thread, with no alert of their own.
                    case "addVendorResult":
                        if (onAddVendorResult != null) onAddVendorResult.accept(node);
                        return;

                    case "updateVendorResult":
                        if (onUpdateVendorResult != null) onUpdateVendorResult.accept(node);
                        return;

                    case "deleteVendorResult":
                        if (onDeleteVendorResult != null) onDeleteVendorResult.accept(node);
                        return;

                    // A successful reply with amount 1500 shows "Partial payment of 1500.00
                    // recorded…" with the currency prefix in the format. The alert is queued, and
                    // the callback then runs at once on the calling thread with the whole node.
                    case "recordPartialPaymentResult": {
                        boolean success = node.path("success").asBoolean();
                        String invoiceNumber = node.path("invoiceNumber").asText();
                        double amount = node.path("amount").asDouble();

                        // Show user notification
                        String msg = success
                                ? String.format("✅ Partial payment of KES %.2f recorded for invoice %s", amount, invoiceNumber)
                                : String.format("❌ Failed to record payment for invoice %s", invoiceNumber);
                        Platform.runLater(() -> showAlert("Partial Payment", msg,
                                success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR));

                        // Trigger callback
                        if (onRecordPartialPaymentResult != null) {
                            onRecordPartialPaymentResult.accept(node);
                        }
                        return;
                    }

                    case "getPaymentHistoryResult": {
                        // The full payload is logged; an error status produces an alert and skips
                        // the callback.
                        System.out.println("📜 Payment history result received: " + node.toString());
                        if (node.has("status") && "error".equalsIgnoreCase(node.get("status").asText())) {
                            String errorMsg = node.path("message").asText("Unknown error from server");
                            Platform.runLater(() ->
                                    showAlert("Payment History Error", "❌ " + errorMsg, Alert.AlertType.ERROR)
                            );
                            return;
                        }

                        if (onGetPaymentHistoryResult != null) {
                            onGetPaymentHistoryResult.accept(node);
                        }
                        return;
                    }

                    // Forwarded as a raw node on the calling thread; the listener reads the amount
                    // fields itself.
                    case "getOutstandingAmountResult":
                        if (onGetOutstandingAmountResult != null) {
                            onGetOutstandingAmountResult.accept(node);
                        }
                        return;
                    case "getStockHistoryPaginatedResult":
                        if (onStockHistoryPaginatedReceived != null) {
                            Platform.runLater(() -> onStockHistoryPaginatedReceived.accept(node));
                        }
                        System.out.println("✅ Received paginated stock history");
                        return;
                    // Typed messages that reach here are only logged and never fall through to the
                    // untyped handling below.
                    default:
                        System.out.println("⚠️ Unhandled message type: " + type);
                        return;
                }
            }

            // 🟡 Fallback for legacy/un-typed messages
            if (message.startsWith("[")) {
                try {
                    List<Product> products = mapper.readValue(
                            message,
                            new TypeReference<List<Product>>() {}
                    );
                    // Reuses the stored metadata from the last "products" reply, which may be
                    // null.
                    if (onProducts != null) onProducts.accept(products, metadata);
                } catch (Exception ex) {
                    try {
                        List<Sale> sales = mapper.readValue(
                                message,
                                new TypeReference<List<Sale>>() {}
                        );
                        if (onSales != null) onSales.accept(sales);
                    } catch (Exception innerEx) {
                        System.err.println("❌ Could not parse legacy array: " + message);
                    }
                }
            }
            else if (message.startsWith("{")) {
                // Handle legacy fallback messages (no type)
                if (onLogin != null && node.has("status") && !"error".equalsIgnoreCase(node.get("status").asText())) {
                    // Untyped objects are checked by independent if-blocks, not else-if, so one
                    // object can reach onLogin, the users listener, a success alert, and the
                    // product and sales listeners all at once.
                    onLogin.accept(node);
                }
                // The key here is "usersList" inside an object, distinct from the typed
                // "usersList" message above.
                if (node.has("usersList")) {
                    List<User> users = mapper.readValue(
                            node.get("usersList").toString(),
                            new TypeReference<List<User>>() {}
                    );
                    if (onUsers != null) onUsers.accept(users);
                }

                if (node.has("status") && "success".equalsIgnoreCase(node.get("status").asText())) {
                    // Handle both simple success and admin account creation
                    String msg = node.path("message").asText();
                    // Both keys must be present; with only one of them the plain success alert is
                    // shown.
                    boolean hasAdmin = node.has("adminUsername") && node.has("adminPassword");

                    if (hasAdmin) {
                        // Create detailed message for admin accounts
                        msg += "\n\nAdmin: " + node.get("adminUsername").asText() +
                                "\nPass: " + node.get("adminPassword").asText();

                        // Show in scrollable dialog
                        String finalMsg = msg;
                        Platform.runLater(() -> {
                            Dialog<Void> dialog = new Dialog<>();
                            dialog.setTitle("Success");
                            dialog.setHeaderText("Details");

                            // A read-only TextArea, rather than an Alert, keeps the account
                            // details selectable for copying; about 150 pixels fits roughly five
                            // lines.
                            TextArea area = new TextArea(finalMsg);
                            area.setWrapText(true);
                            area.setEditable(false);
                            area.setPrefHeight(150);  // Enough for ~5 lines

                            dialog.getDialogPane().setContent(area);
                            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

                            // Position under active window
                            dialog.initOwner(Window.getWindows().stream()
                                    .filter(Window::isFocused)
                                    .findFirst()
                                    .orElse(null));

                            dialog.showAndWait();
                        });
                    } else {
                        // Simple alert for normal success
                        String simpleMsg = msg;
                        Platform.runLater(() ->
                                showAlert("Success",simpleMsg, Alert.AlertType.INFORMATION));
                    }
                }

                if (node.has("products")) {
                    List<Product> products = mapper.readValue(
                            node.get("products").toString(),
                            new TypeReference<List<Product>>() {}
                    );
                    if (onProducts != null) onProducts.accept(products, metadata);
                }
                if (node.has("sales")) {
                    List<Sale> sales = mapper.readValue(
                            node.get("sales").toString(),
                            new TypeReference<List<Sale>>() {}
                    );
                    if (onSales != null) onSales.accept(sales);
                }
            } else {
                // Reached for any JSON value with no "type" that is neither an array nor an
                // object, such as a bare string or number.
                System.out.println("❓ Unrecognized legacy format: " + message);
            }

        } catch (Exception e) {
            // Catches binding failures and exceptions from callbacks run on this thread; callbacks
            // posted with Platform.runLater run later, outside this try.
            System.err.println("❌ Unexpected error in handleMessage: " + message);
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller until the alert is closed, and showAndWait only works on the JavaFX
     * Application Thread, so callers post it with runLater.
     */
    private void showAlert(String title, String message, Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Unpaged variant; when the socket is closed the request is not queued, only a reconnect is
     * started.
     */
    public void requestFreshProductList() {
        if (client.isOpen()) {
            client.send("{\"type\":\"getProducts\"}");
            System.out.println("Sent request for product list.");
        } else {
            System.err.println("Cannot request products: WebSocket not open. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * Page 2 with size 25 sends {"type":"getProducts", "page":2, "pageSize":25}; the paging key
     * here is "pageSize", while sendGetProductsByCategory uses "size".
     */
    public void requestProductList(int page, int pageSize) {
        if (client.isOpen()) {
            String requestJson = String.format(
                    "{\"type\":\"getProducts\", \"page\":%d, \"pageSize\":%d}",
                    page, pageSize
            );
            client.send(requestJson);
            System.out.println("Sent paginated product list request: page=" + page + ", size=" + pageSize);
        } else {
            System.err.println("Cannot request products: WebSocket not open. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * Values are read before posting so the lambda only captures plain fields. The alert type is
     * always INFORMATION; only the header text tells success from failure.
     */
    private void handleReduceStockResult(JsonNode node) {
        boolean success = node.path("success").asBoolean();
        String productName = node.path("productName").asText();
        String message = node.path("message").asText();

        Platform.runLater(() -> {
            if (success) {
                System.out.println("✅ Stock reduced successfully for: " + productName);
            } else {
                System.out.println("⚠️ Failed to reduce stock for: " + productName);
            }

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Stock Update");
            alert.setHeaderText(success ? "Stock Reduced" : "Stock Reduction Failed");
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Replies arrive as "usersList" or "userList" and go to onUsers.
     */
    public void requestUserList() {
        if (client.isOpen()) {
            client.send("{\"type\":\"getUsers\"}");
            System.out.println("Sent request for user list.");
        } else {
            System.err.println("Cannot request users: WebSocket not open. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * Checks only that a client exists, not whether it is open, unlike the request methods.
     */
    public void logout() {
        if (client != null) {
            String logoutMessage = "{\"type\":\"logout\"}";
            client.send(logoutMessage);
        }
    }

    public void sendSearchProductByBarcode(String barcode) {
        try {
            // The barcode is concatenated into the JSON text as is; the reply is
            // "findProductByBarcodeResult".
            String json = "{\"type\":\"findProductByBarcode\",\"barcode\":\"" + barcode + "\"}";
            client.send(json);
            System.out.println("Sent search request for barcode: " + barcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the payload with Jackson nodes, so text fields are escaped by the library. Null
     * buying and wholesale prices become 0.0, a blank tax reason and a null category become JSON
     * null, and everything is nested under "data" with type "addProduct".
     */
    public void sendAddProduct(Product p) {
        try {
            ObjectNode data = mapper.createObjectNode();
            data.put("name", p.getName());
            data.put("price", p.getPrice());
            data.put("stock", p.getStock());
            data.put("barcode", p.getBarcode());

            if (p.getBuyingPrice() != null) {
                data.put("buyingPrice", p.getBuyingPrice());
            } else {
                data.put("buyingPrice", 0.0);
            }

            if (p.getWholesalePrice() != null) {
                data.put("wholesalePrice", p.getWholesalePrice());
            } else {
                data.put("wholesalePrice", 0.0);
            }

            data.put("taxExempt", p.isTaxExempt());

            if (p.getTaxReason() != null && !p.getTaxReason().trim().isEmpty()) {
                data.put("taxReason", p.getTaxReason());
            } else {
                data.putNull("taxReason");
            }

            if (p.getCategoryId() != null) {
                data.put("categoryId", p.getCategoryId());
            } else {
                data.putNull("categoryId");
            }

            ObjectNode message = mapper.createObjectNode();
            message.put("type", "addProduct");
            message.set("data", data);

            // Serialization failures and send exceptions land in the catch below and are only
            // printed.
            client.send(mapper.writeValueAsString(message));
            System.out.println("✅ Sent add product request for: " + p.getName() +
                    (p.isTaxExempt() ? " (TAX EXEMPT: " + p.getTaxReason() + ")" : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is appended to the template, so the call sends
     * {"type":"deleteProduct","data":{"id":…}} with no open-socket check.
     */
    public void sendDeleteProduct(long id) {
        client.send("{\"type\":\"deleteProduct\",\"data\":{\"id\":" + id + "}}");
    }

    /**
     * Same field rules as sendAddProduct, plus the product id that selects the row to update.
     */
    public void sendUpdateProduct(Product p) {
        try {
            ObjectNode message = mapper.createObjectNode();
            message.put("type", "updateProduct");

            ObjectNode data = mapper.createObjectNode();
            data.put("id", p.getId());
            data.put("name", p.getName());
            data.put("price", p.getPrice());
            data.put("stock", p.getStock());
            data.put("barcode", p.getBarcode());

            if (p.getCategoryId() != null) {
                data.put("categoryId", p.getCategoryId());
            } else {
                data.putNull("categoryId");
            }

            // Unboxing with doubleValue happens only after the null check, so a missing price
            // sends 0.0 instead of throwing.
            data.put("buyingPrice", p.getBuyingPrice() != null ? p.getBuyingPrice().doubleValue() : 0.0);
            data.put("wholesalePrice", p.getWholesalePrice() != null ? p.getWholesalePrice().doubleValue() : 0.0);

            data.put("taxExempt", p.isTaxExempt());

            if (p.getTaxReason() != null && !p.getTaxReason().trim().isEmpty()) {
                data.put("taxReason", p.getTaxReason());
            } else {
                data.putNull("taxReason");
            }

            message.set("data", data);

            client.send(mapper.writeValueAsString(message));
            System.out.println("✅ Sent update product request for: " + p.getName() +
                    (p.isTaxExempt() ? " (TAX EXEMPT)" : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends with no custom date, so the server applies its own timestamp.
     */
    public void sendSales(List<Sale> sales, Long customerId) {
        sendSales(sales, customerId, null); // call the main method with null date
    }

    /**
     * The sales list is serialized by the shared mapper under "data". The payment method is taken
     * from the first sale and is "CASH" when the list is empty or the first sale has none.
     */
    public void sendSales(List<Sale> sales, Long customerId, LocalDateTime customDate) {
        try {
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "sales");
            root.set("data", mapper.valueToTree(sales));

            if (customerId != null) {
                root.put("customerId", customerId);
            } else {
                root.putNull("customerId");
            }

            String paymentMethod = "CASH";
            if (!sales.isEmpty() && sales.get(0).getPaymentMethod() != null) {
                paymentMethod = sales.get(0).getPaymentMethod();
            }
            root.put("paymentMethod", paymentMethod);

            // Include custom date if provided
            if (customDate != null) {
                // The custom date uses a space separator and whole seconds, the same pattern as
                // the range requests below, not the mapper's ISO form.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                root.put("salesDate", customDate.format(formatter));
            }

            String json = root.toString();
            client.send(json);
            System.out.println("📤 Sent sale with " + sales.size() + " items" +
                    (customDate != null ? " (custom date: " + customDate + ")" : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both arguments must be ISO dates (yyyy-MM-dd). They are widened to 00:00:00 on the first day
     * and 23:59:59 on the last, so a one-day range covers the whole day. A parse error is caught
     * and nothing is sent.
     */
    public void sendGetSalesBetween(String from, String to) {
        try {
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);

            // Expand to a full-day datetime range
            String fromFormatted = fromDate.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String toFormatted = toDate.atTime(23, 59, 59).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            String message = String.format(
                    "{\"type\":\"getSalesBetween\",\"data\":{\"from\":\"%s\",\"to\":\"%s\"}}",
                    fromFormatted, toFormatted
            );
            client.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike the date-range methods, from and to are sent exactly as given, without widening to
     * full days.
     */
    public void sendGetSalesPaginated(String from, String to, int page, int pageSize) {
        try {
            ObjectNode payload = mapper.createObjectNode();
            payload.put("type", "getSalesPaginated");
            ObjectNode data = mapper.createObjectNode();
            data.put("from", from);
            data.put("to", to);
            data.put("page", page);
            data.put("pageSize", pageSize);
            payload.set("data", data);
            client.send(payload.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same full-day widening as sendGetSalesBetween; the reply "stockHistoryResponse"
     * reaches onStockHistoryReceived.
     */
    public void sendGetStockHistoryBetween(String from, String to) {
        try {
            // Appending start and end of day times
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);

            String fromFormatted = fromDate.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String toFormatted = toDate.atTime(23, 59, 59).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // Build JSON message
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "getStockHistory");
            ObjectNode data = root.putObject("data");
            data.put("from", fromFormatted);
            data.put("to", toFormatted);

            // Send via WebSocket client
            client.send(root.toString());
            System.out.println("📡 Sent Stock History request: " + fromFormatted + " to " + toFormatted);

        } catch (Exception e) {
            System.err.println("❌ Error sending stock history request: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends type "markPaid" with the number nested in "data", a different request shape from
     * sendMarkInvoiceAsPaid below, which puts "invoiceNumber" at the top level.
     */
    public void markInvoiceAsPaidOnServer(String invoiceNumber) {
        try {
            String json = String.format(
                    "{\"type\":\"markPaid\",\"data\":{\"invoiceNumber\":\"%s\"}}",
                    invoiceNumber
            );
            client.send(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole User object is serialized by the mapper and wrapped under "data" with type
     * "register".
     */
    public void sendRegisterUser(User user) {
        try {
            String json = mapper.writeValueAsString(user);
            client.send("{\"type\":\"register\",\"data\":" + json + "}");
            System.out.println("Sent user registration data.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the list, not the sales in it, so later changes to the caller's list do not alter the
     * cache; a null argument throws.
     */
    public void setPendingSales(List<Sale> sales) {
        pendingSales = new ArrayList<>(sales);
    }

    /**
     * Returns the live cache itself; callers holding it see it emptied by clearPendingSales.
     */
    public List<Sale> getPendingSales() {
        return pendingSales;
    }

    /**
     * Empties the cached list in place rather than replacing it.
     */
    public void clearPendingSales() {
        pendingSales.clear();
    }

    /**
     * Widened to full days like the other range requests; the reply is
     * "getInvoicesPaginatedResult".
     */
    public void sendGetInvoicesPaginated(String from, String to, int page, int pageSize) {
        try {
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);

            String fromFormatted = fromDate.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String toFormatted = toDate.atTime(23, 59, 59).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            ObjectNode payload = mapper.createObjectNode();
            payload.put("type", "getInvoicesPaginated");
            ObjectNode data = mapper.createObjectNode();
            data.put("from", fromFormatted);
            data.put("to", toFormatted);
            data.put("page", page);
            data.put("pageSize", pageSize);
            payload.set("data", data);

            client.send(payload.toString());
            System.out.println("📄 Requested paginated invoices: page " + page + ", size " + pageSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value passes through escape, so quotes and control characters cannot break the
     * hand-built JSON. Nothing is sent while the socket is closed; only a reconnect is started.
     */
    public void sendRegisterMpesaConfig(String consumerKey, String consumerSecret, String passKey,
                                        String shortCode, String transactionType, String accountReference,
                                        String transactionDesc) {
        if (client.isOpen()) {
            try {
                String json = String.format(
                        "{\n" +
                                "  \"type\": \"registerMpesaConfig\",\n" +
                                "  \"data\": {\n" +
                                "    \"consumerKey\": \"%s\",\n" +
                                "    \"consumerSecret\": \"%s\",\n" +
                                "    \"passKey\": \"%s\",\n" +
                                "    \"shortCode\": \"%s\",\n" +
                                "    \"transactionType\": \"%s\",\n" +
                                "    \"accountReference\": \"%s\",\n" +
                                "    \"transactionDesc\": \"%s\"\n" +
                                "  }\n" +
                                "}\n",
                        escape(consumerKey), escape(consumerSecret), escape(passKey),
                        escape(shortCode), escape(transactionType),
                        escape(accountReference), escape(transactionDesc)
                );
                client.send(json);
                System.out.println("Sent M-Pesa config registration request.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("WebSocket not open. Attempting to reconnect...");
            client.reconnect();
        }
    }

    private String escape(String value) {
        // quoteAsString escapes the characters but does not add surrounding quotes, which the
        // templates supply.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }


    /**
     * Fields are escaped the same way as the config registration; the server is expected to relay
     * them, and clients receive them as "UPDATE_AVAILABLE".
     */
    public void sendBroadcastUpdate(String version, String changelog, String downloadUrl) {
        if (client.isOpen()) {
            try {
                String json = String.format(
                        "{\n" +
                                "  \"type\": \"broadcastUpdate\",\n" +
                                "  \"version\": \"%s\",\n" +
                                "  \"changelog\": \"%s\",\n" +
                                "  \"downloadUrl\": \"%s\"\n" +
                                "}\n",
                        escape(version),
                        escape(changelog),
                        escape(downloadUrl)
                );
                client.send(json);
                System.out.println("✅ Update broadcast sent to server.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("❌ WebSocket is not open. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * Pairs with setPendingSales: the confirmation arrives later as "mpesa_payment", and its
     * success branch sends the cached sales. The amount is written as a JSON number.
     */
    public void sendMpesaRequest(String phone, double amount) {
        try {
            ObjectNode rootNode = mapper.createObjectNode();
            rootNode.put("type", "mpesaPayment");

            ObjectNode dataNode = mapper.createObjectNode();
            dataNode.put("phone", phone);
            dataNode.put("amount", amount);

            rootNode.set("data", dataNode);

            client.send(mapper.writeValueAsString(rootNode));
            System.out.println("Sent M-Pesa payment request for phone: " + phone + ", amount: " + amount);
        } catch (Exception e) {
            System.err.println("Failed to send M-Pesa payment request");
            e.printStackTrace();
        }
    }

    public void sendRegisterOrganization(String orgName, String location) {
        try {
            // Organization name and location are placed into the template as given; the
            // confirmation arrives as "organizationRegistered".
            String json = String.format(
                    "{\"type\":\"registerOrganization\",\"data\":{\"name\":\"%s\",\"location\":\"%s\"}}",
                    orgName, location
            );
            client.send(json);
            System.out.println("Sent organization registration request: " + orgName + " - " + location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives as "organizationsList" or "organizationList" and goes to onOrganizations.
     */
    public void requestOrganizationList() {
        if (client.isOpen()) {
            client.send("{\"type\":\"getOrganizations\"}");
            System.out.println("Sent request for organization list.");
        } else {
            System.err.println("WebSocket not open. Reconnecting...");
            client.reconnect();
        }
    }

    /**
     * The reply "checkRecentPaymentResult" is shown as an alert by the dispatcher rather than
     * passed to a callback.
     */
    public void sendCheckRecentPayment(String phoneNumber) {
        try {
            if (client.isOpen()) {
                String json = String.format(
                        "{\"type\":\"checkRecentPayment\",\"data\":{\"phone\":\"%s\"}}",
                        phoneNumber
                );
                client.send(json);
                System.out.println("🔍 Sent recent payment check for phone: " + phoneNumber);
            } else {
                System.err.println("WebSocket is not open. Reconnecting...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSearchProducts(String keyword, int page, int size) {
        try {
            // Double quotes in the keyword are backslash-escaped before it is placed in the
            // template; the reply is "searchProductResult".
            String safeKeyword = keyword.replace("\"", "\\\"");
            String json = String.format(
                    "{\"type\":\"searchProduct\",\"keyword\":\"%s\",\"page\":%d,\"size\":%d}",
                    safeKeyword, page, size
            );
            client.send(json);
            System.out.println("Sent product search request for keyword: " + keyword +
                    " page: " + page + " size: " + size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "Download & Install" button starts the download; "Later" or closing the dialog does
     * nothing.
     */
    private void showUpdateDialog(String version, String changelog, String downloadUrl) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Update Available");
            alert.setHeaderText("Version " + version + " is available");
            alert.setContentText("Changelog:\n" + changelog + "\n\nDo you want to download and install now?");

            ButtonType yes = new ButtonType("Download & Install", ButtonBar.ButtonData.OK_DONE);
            ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(yes, later);

            // Make sure dialog appears in front
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(true);

            alert.showAndWait().ifPresent(response -> {
                if (response == yes) {
                    downloadAndInstallUpdate(downloadUrl);
                }
            });
        });
    }

    /**
     * Builds the progress dialog on the JavaFX Application Thread and runs the transfer in a
     * background Task whose progress and message drive the bar and label.
     */
    private void downloadAndInstallUpdate(String downloadUrl) {
        Platform.runLater(() -> {
            // Create progress dialog
            Dialog<Void> progressDialog = new Dialog<>();
            progressDialog.setTitle("Downloading Update");
            progressDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

            ProgressBar progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(300);
            Label statusLabel = new Label("Connecting to server...");

            VBox content = new VBox(10, statusLabel, progressBar);
            content.setPadding(new Insets(20));
            progressDialog.getDialogPane().setContent(content);

            Task<Void> downloadTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    try {
                        System.out.println("Starting download from: " + downloadUrl);
                        URL url = new URL(downloadUrl);
                        // Only over HTTPS, whose certificate and host are checked, is the installer run
                        if (!"https".equalsIgnoreCase(url.getProtocol())) {
                            throw new IOException("Updates are only downloaded over HTTPS");
                        }
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Identify the updater and set timeouts
                        connection.setRequestProperty("User-Agent", "POS-Updater/1.0");
                        // Connect and read timeouts are 30 seconds each; a stalled stream fails
                        // the task instead of hanging.
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);

                        int responseCode = connection.getResponseCode();
                        // Any status other than 200 fails the task, whose failure handler then
                        // shows the message.
                        if (responseCode != 200) {
                            throw new IOException("Server returned HTTP " + responseCode);
                        }

                        // Holds -1 when the server sends no length; then no progress updates are
                        // made and the size check below is skipped.
                        long fileSize = connection.getContentLengthLong();
                        System.out.println("File size: " + fileSize + " bytes");
                        updateMessage("Downloading...");

                        // The temporary file always gets an .exe suffix, whatever the operating
                        // system.
                        Path tempFile = Files.createTempFile("pos-updater-", ".exe");
                        try (InputStream in = connection.getInputStream();
                             OutputStream out = Files.newOutputStream(tempFile)) {

                            byte[] data = new byte[8192];
                            long downloaded = 0;
                            int read;

                            while ((read = in.read(data)) != -1) {
                                // Cancellation is checked between 8 KiB chunks; the partial file
                                // is removed and the task ends normally with no installer launch.
                                if (isCancelled()) {
                                    Files.deleteIfExists(tempFile);
                                    updateMessage("Download cancelled");
                                    return null;
                                }

                                out.write(data, 0, read);
                                downloaded += read;

                                if (fileSize > 0) {
                                    updateProgress(downloaded, fileSize);
                                    // For 5,242,880 bytes downloaded of 10,485,760 the label reads
                                    // "5.0 MB / 10.0 MB".
                                    updateMessage(String.format("%.1f MB / %.1f MB",
                                            downloaded / (1024.0 * 1024.0),
                                            fileSize / (1024.0 * 1024.0)));
                                }
                            }
                        }

                        // Verify download
                        if (fileSize > 0 && Files.size(tempFile) != fileSize) {
                            // A known length that differs from the bytes written, such as
                            // 9,000,000 against 10,485,760, fails the task.
                            throw new IOException("Download incomplete");
                        }

                        updateMessage("Download complete");
                        // The dialog close and installer launch must happen on the JavaFX
                        // Application Thread, since this code runs on the worker.
                        Platform.runLater(() -> {
                            progressDialog.close();
                            launchInstaller(tempFile);
                        });

                    } catch (Exception e) {
                        System.err.println("Download error: " + e.getMessage());
                        e.printStackTrace();
                        // Rethrowing moves the Task to FAILED, which triggers the setOnFailed
                        // handler below.
                        throw e;
                    }
                    return null;
                }
            };

            // Bind progress
            progressBar.progressProperty().bind(downloadTask.progressProperty());
            // Bindings forward updateProgress and updateMessage calls from the worker to the
            // controls on the JavaFX Application Thread.
            statusLabel.textProperty().bind(downloadTask.messageProperty());

            // Closing or cancelling the dialog while the task runs requests cancellation, which
            // the read loop picks up at the next chunk.
            progressDialog.setOnCloseRequest(event -> {
                if (downloadTask.isRunning()) {
                    downloadTask.cancel();
                }
            });

            // Task event handlers run on the JavaFX Application Thread, so the alert can be shown
            // directly here.
            downloadTask.setOnFailed(event -> {
                progressDialog.close();
                showAlert("Update Failed",
                        "Error: " + downloadTask.getException().getMessage(),
                        Alert.AlertType.ERROR);
            });

            Thread thread = new Thread(downloadTask);
            // A daemon thread does not keep the JVM alive if the application exits mid-download.
            thread.setDaemon(true);
            thread.start();
            // Blocks in a nested event loop until the dialog is closed, by the user or by the
            // success path above.
            progressDialog.showAndWait();
        });
    }

    /**
     * Picks a launcher by OS name, starts the installer, then shuts the application down.
     */
    private void launchInstaller(Path installerFile) {
        try {
            // Special handling for Windows
            String os = System.getProperty("os.name").toLowerCase();
            ProcessBuilder pb;

            if (os.contains("win")) {
                // Windows needs special handling for running installers
                pb = new ProcessBuilder("cmd", "/c", "start", "", installerFile.toString());
            } else if (os.contains("mac")) {
                pb = new ProcessBuilder("open", installerFile.toString());
            } else {
                // On systems other than Windows and macOS the file is marked executable and run
                // directly.
                installerFile.toFile().setExecutable(true);
                pb = new ProcessBuilder(installerFile.toString());
            }

            // Launch and exit
            pb.start();
            // The sleep runs on the JavaFX Application Thread, so the interface is frozen for two
            // seconds before both exits.
            Thread.sleep(2000); // Give installer time to start
            Platform.exit();
            System.exit(0);

        } catch (Exception e) {
            // If launching fails the application keeps running and only reports the error.
            showAlert("Launch Failed",
                    "Could not start installer: " + e.getMessage(),
                    Alert.AlertType.ERROR);
        }
    }

    // ========== Update user credentials ==========
    public void sendUpdateUserCredentials(String oldUsername, String newUsername, String newPassword, String newRole) {
        // The map is serialized by the mapper, so the values are escaped. The role is included
        // only when it is non-blank; a null username or password is sent as JSON null.
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("oldUsername", oldUsername);
            data.put("newUsername", newUsername);
            data.put("newPassword", newPassword);

            if (newRole != null && !newRole.trim().isEmpty()) {
                data.put("role", newRole);
            }

            String jsonData = mapper.writeValueAsString(data);
            client.send("{\"type\":\"updateUserCredentials\",\"data\":" + jsonData + "}");
            System.out.println("🔄 Sent user update request for: " + oldUsername +
                    (newRole != null ? " with new role: " + newRole : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the role untouched by sending no "role" key.
     */
    public void sendUpdateUserCredentials(String oldUsername, String newUsername, String newPassword) {
        sendUpdateUserCredentials(oldUsername, newUsername, newPassword, null);
    }

    public void sendReduceStock(List<Sale> sales) {
        try {
            if (client.isOpen()) {
                // Builds the items array by hand, with commas only between entries. Two sales give
                // [{"productName":"A","quantitySold":1},{"productName":"B","quantitySold":2}],
                // matching stock by product name, not id.
                StringBuilder itemsJson = new StringBuilder("[");
                for (int i = 0; i < sales.size(); i++) {
                    Sale s = sales.get(i);
                    itemsJson.append(String.format(
                            "{\"productName\":\"%s\",\"quantitySold\":%d}",
                            s.getProductName().replace("\"", "\\\""),
                            s.getQuantity()
                    ));
                    if (i < sales.size() - 1) itemsJson.append(",");
                }
                itemsJson.append("]");

                String json = String.format(
                        "{\"type\":\"reduceStockBatch\",\"items\":%s}",
                        itemsJson.toString()
                );

                client.send(json);
                System.out.println("📦 Sent reduce stock batch request for " + sales.size() + " products.");
            } else {
                System.err.println("WebSocket is not open. Reconnecting...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no organization field; the reply "getCategoriesResponse" reaches onCategoriesReceived.
     */
    public void requestCategories() {
        try {
            if (client.isOpen()) {
                // organization info comes from login session on server
                String json = "{\"type\":\"getCategories\"}";
                client.send(json);
                System.out.println("📦 Requested categories (organization from session).");
            } else {
                System.err.println("WebSocket not open. Attempting to reconnect...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAddCategory(String categoryName) {
        try {
            if (client.isOpen()) {
                // This local mapper shadows the field; the payload holds only strings, so the
                // shared mapper's java.time setup is not needed. The reply is
                // "addCategoryResponse".
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode node = mapper.createObjectNode();
                node.put("type", "addCategory");
                node.put("categoryName", categoryName);

                String json = mapper.writeValueAsString(node);
                client.send(json);
                System.out.println("➕ Sent add category request: " + categoryName);
            } else {
                System.err.println("WebSocket not open. Reconnecting...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply "stockValueByCategoryResponse" reaches onStockValueByCategoryReceived as a map of
     * doubles.
     */
    public void requestStockValueByCategory() {
        try {
            if (client.isOpen()) {
                // organization info comes from login session on server
                String json = "{\"type\":\"getStockValueByCategory\"}";
                client.send(json);
                System.out.println("📊 Requested stock value by category (organization from session).");
            } else {
                System.err.println("WebSocket not open. Reconnecting...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The three dashboard requests send from and to unchanged and are answered by their matching
     * "…Result" messages on the JavaFX Application Thread.
     */
    public void sendGetStatsSummary(String from, String to) {
        try {
            ObjectNode payload = mapper.createObjectNode();
            payload.put("type", "getStatsSummary");
            ObjectNode data = mapper.createObjectNode();
            data.put("from", from);
            data.put("to", to);
            payload.set("data", data);
            client.send(payload.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void sendGetTopProducts(String from, String to) {
        try {
            ObjectNode payload = mapper.createObjectNode();
            payload.put("type", "getTopProducts");
            ObjectNode data = mapper.createObjectNode();
            data.put("from", from);
            data.put("to", to);
            payload.set("data", data);
            client.send(payload.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void sendGetDailySales(String from, String to) {
        try {
            ObjectNode payload = mapper.createObjectNode();
            payload.put("type", "getDailySales");
            ObjectNode data = mapper.createObjectNode();
            data.put("from", from);
            data.put("to", to);
            payload.set("data", data);
            client.send(payload.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Send cancel request to server
    public void sendCancelSale(String receiptNumber) {
        try {
            ObjectNode data = mapper.createObjectNode();
            data.put("receiptNumber", receiptNumber);

            ObjectNode message = mapper.createObjectNode();
            message.put("type", "cancelSale");
            message.set("data", data);

            client.send(mapper.writeValueAsString(message));
            System.out.println("Sent cancel sale request for receipt: " + receiptNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The threshold is sent unchanged; only page and size are corrected, for example page 0 and
     * size -5 become 1 and 50. Replies arrive as "lowStockProductsResult".
     */
    public void sendGetLowStockProducts(int threshold, int page, int size) {
        try {
            if (client.isOpen()) {
                // Default safety: non-positive page/size fall back to 1, 50
                int safePage = page > 0 ? page : 1;
                int safeSize = size > 0 ? size : 50;

                String json = String.format(
                        "{\"type\":\"getLowStockProducts\",\"threshold\":%d,\"page\":%d,\"size\":%d}",
                        threshold, safePage, safeSize
                );

                client.send(json);
                System.out.println("📦 Sent request for low stock products (threshold: " +
                        threshold + ", page: " + safePage + ", size: " + safeSize + ")");
            } else {
                System.err.println("⚠️ WebSocket not open. Attempting to reconnect...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reuses the "getProducts" type with a category filter and the key "size"; there is no
     * open-socket check.
     */
    public void sendGetProductsByCategory(String category, int page, int size) {
        try {
            // organization info comes from login session on server
            String json = String.format(
                    "{\"type\":\"getProducts\",\"page\":%d,\"size\":%d,\"category\":\"%s\"}",
                    page, size, category
            );

            client.send(json);
            System.out.println("📦 Requested products for category: " + category);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies come back as "getCustomersResult", possibly without metadata.
     */
    public void sendGetCustomersRequest(int page, int size) {
        try {
            String message = String.format(
                    "{\"type\":\"getCustomers\", \"page\":%d, \"size\":%d}",
                    page, size
            );
            client.send(message);
            System.out.println("Requested customers from server... Page: " + page + ", Size: " + size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank receipt numbers are rejected locally; others are trimmed before sending, and the reply
     * is "salesByReceiptResult".
     */
    public void getSalesByReceipt(String receiptNumber) {
        if (receiptNumber == null || receiptNumber.trim().isEmpty()) {
            System.err.println("⚠️ Cannot fetch sales: Receipt number is empty.");
            return;
        }
        try {
            ObjectNode data = mapper.createObjectNode();
            data.put("receiptNumber", receiptNumber.trim());

            ObjectNode message = mapper.createObjectNode();
            message.put("type", "getSalesByReceipt");
            message.set("data", data);

            client.send(mapper.writeValueAsString(message));
            System.out.println("📤 Sent getSalesByReceipt request for: " + receiptNumber);
        } catch (Exception e) {
            System.err.println("❌ Error sending getSalesByReceipt: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendAddCustomer(Customer customer) {
        try {
            // Fields sit at the top level next to "type". A null name throws inside the try, so
            // nothing is sent; other null fields become empty strings.
            String json = String.format(
                    "{\"type\":\"addCustomer\",\"name\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\",\"kraPin\":\"%s\"}",
                    customer.getName().replace("\"", "\\\""),      // escape any quotes
                    customer.getPhone() != null ? customer.getPhone().replace("\"", "\\\"") : "",
                    customer.getEmail() != null ? customer.getEmail().replace("\"", "\\\"") : "",
                    customer.getKraPin() != null ? customer.getKraPin().replace("\"", "\\\"") : ""
            );

            client.send(json);
            System.out.println("Sent add customer request: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendUpdateCustomer(Customer customer) {
        try {
            // Same field rules as sendAddCustomer, plus the numeric id of the customer to update.
            String json = String.format(
                    "{\"type\":\"updateCustomer\",\"id\":%d,\"name\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\",\"kraPin\":\"%s\"}",
                    customer.getId(),
                    customer.getName().replace("\"", "\\\""),
                    customer.getPhone() != null ? customer.getPhone().replace("\"", "\\\"") : "",
                    customer.getEmail() != null ? customer.getEmail().replace("\"", "\\\"") : "",
                    customer.getKraPin() != null ? customer.getKraPin().replace("\"", "\\\"") : ""
            );

            client.send(json);
            System.out.println("Sent update customer request: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDeleteCustomer(long customerId) {
        try {
            // The id is the only payload; there is no typed handler for a delete reply in the
            // dispatch.
            String message = String.format(
                    "{\"type\":\"deleteCustomer\",\"id\":%d}",
                    customerId
            );
            client.send(message);
            System.out.println("Sent delete customer request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSearchCustomer(String keyword) {
        try {
            String message = String.format(
                    "{\"type\":\"searchCustomer\",\"keyword\":\"%s\"}",
                    keyword
            );
            client.send(message);
            System.out.println("Sent search customer request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFindCustomerById(long customerId) {
        try {
            // Sends the id at the top level; the dispatch has no typed case for a direct customer
            // lookup reply.
            String message = String.format(
                    "{\"type\":\"findCustomerById\",\"id\":%d}",
                    customerId
            );
            client.send(message);
            System.out.println("Sent find customer by ID request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses "pageSize" as the paging key and checks the socket first.
     */
    public void requestInvoices(int page, int pageSize) {
        try {
            if (client.isOpen()) {
                // organization info determined by login session
                String json = String.format(
                        "{\"type\":\"getInvoices\",\"page\":%d,\"pageSize\":%d}",
                        page, pageSize
                );

                client.send(json);
                System.out.println("Requested invoices from server... " +
                        "Page: " + page + ", Size: " + pageSize);
            } else {
                System.err.println("WebSocket not open. Reconnecting...");
                client.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same message shape as sendSales but typed "createInvoice" and with no payment method; the
     * reply "createInvoiceResult" passes the new invoice number to onInvoiceCreated.
     */
    public void sendInvoice(List<Sale> invoiceSales, Long customerId) {
        try {
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "createInvoice");
            root.set("data", mapper.valueToTree(invoiceSales));

            if (customerId != null) {
                root.put("customerId", customerId);
            } else {
                root.putNull("customerId");
            }

            client.send(root.toString());
            System.out.println("Sent invoice creation request for " + invoiceSales.size() + " items.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The number is nested in "data" under the key "receiptNumber".
     */
    public void sendCancelInvoice(String receiptNumber) {
        try {
            ObjectNode data = mapper.createObjectNode();
            data.put("receiptNumber", receiptNumber);

            ObjectNode message = mapper.createObjectNode();
            message.put("type", "cancelInvoice");
            message.set("data", data);

            client.send(mapper.writeValueAsString(message));
            System.out.println("Sent cancel invoice request for receipt: " + receiptNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSearchInvoice(String keyword) {
        try {
            // Only double quotes are escaped in the keyword before it is embedded.
            String safeKeyword = keyword.replace("\"", "\\\"");
            String json = String.format(
                    "{\"type\":\"searchInvoice\",\"keyword\":\"%s\"}",
                    safeKeyword
            );
            client.send(json);
            System.out.println("Sent invoice search request for keyword: " + keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetInvoiceDetails(String receiptNumber) {
        try {
            // The receipt number sits at the top level, not under "data".
            String json = String.format(
                    "{\"type\":\"getInvoiceDetails\",\"receiptNumber\":\"%s\"}",
                    receiptNumber
            );
            client.send(json);
            System.out.println("Requested invoice details for receipt: " + receiptNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Widened to full days; the reply "getInvoicesBetweenResult" goes to onInvoicesReceived with
     * empty metadata.
     */
    public void sendGetInvoicesBetween(String from, String to) {
        try {
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);

            String fromFormatted = fromDate.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String toFormatted = toDate.atTime(23, 59, 59).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            String message = String.format(
                    "{\"type\":\"getInvoicesBetween\",\"data\":{\"from\":\"%s\",\"to\":\"%s\"}}",
                    fromFormatted,
                    toFormatted
            );
            client.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answered by "markInvoiceAsPaidResult", which notifies onInvoicePaid only on success.
     */
    public void sendMarkInvoiceAsPaid(String invoiceNumber) {
        try {
            ObjectNode json = mapper.createObjectNode();
            json.put("type", "markInvoiceAsPaid");
            json.put("invoiceNumber", invoiceNumber);
            client.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetVendorsRequest(int page, int size) {
        try {
            // Answered by "getVendorsResult", delivered to the paged vendor listener when one is
            // set.
            String message = String.format(
                    "{\"type\":\"getVendors\", \"page\":%d, \"size\":%d}",
                    page, size
            );
            client.send(message);
            System.out.println("Requested vendors from server... Page: " + page + ", Size: " + size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAddVendor(Vendor vendor) {
        try {
            // New vendor fields are nested under "vendor", while sendUpdateVendor places its
            // fields at the top level. Null fields become empty strings.
            String json = String.format(
                    "{\"type\":\"addVendor\",\"vendor\":{\"name\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\",\"company\":\"%s\"}}",
                    vendor.getName() != null ? vendor.getName().replace("\"", "\\\"") : "",
                    vendor.getPhone() != null ? vendor.getPhone().replace("\"", "\\\"") : "",
                    vendor.getEmail() != null ? vendor.getEmail().replace("\"", "\\\"") : "",
                    vendor.getCompany() != null ? vendor.getCompany().replace("\"", "\\\"") : ""
            );
            client.send(json);
            System.out.println("Sent add vendor request: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendUpdateVendor(Vendor vendor) {
        try {
            // A null name throws inside the try, so nothing is sent; the other fields default to
            // empty strings.
            String json = String.format(
                    "{\"type\":\"updateVendor\",\"id\":%d,\"name\":\"%s\",\"phone\":\"%s\",\"email\":\"%s\",\"company\":\"%s\"}",
                    vendor.getId(),
                    vendor.getName().replace("\"", "\\\""),
                    vendor.getPhone() != null ? vendor.getPhone().replace("\"", "\\\"") : "",
                    vendor.getEmail() != null ? vendor.getEmail().replace("\"", "\\\"") : "",
                    vendor.getCompany() != null ? vendor.getCompany().replace("\"", "\\\"") : ""
            );
            client.send(json);
            System.out.println("Sent update vendor request: " + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDeleteVendor(long vendorId) {
        try {
            // Answered by "deleteVendorResult", passed as a raw node to onDeleteVendorResult.
            String message = String.format("{\"type\":\"deleteVendor\",\"id\":%d}", vendorId);
            client.send(message);
            System.out.println("Sent delete vendor request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSearchVendor(String keyword) {
        try {
            // Answered by "searchVendorResult", which goes to onVendorSearchResult.
            String message = String.format("{\"type\":\"searchVendor\",\"keyword\":\"%s\"}", keyword);
            client.send(message);
            System.out.println("Sent search vendor request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void sendFindVendorById(long vendorId) {
        try {
            // Sends the id at the top level; the dispatch has no typed case for a direct vendor
            // lookup reply.
            String message = String.format("{\"type\":\"findVendorById\",\"id\":%d}", vendorId);
            client.send(message);
            System.out.println("Sent find vendor by ID request.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header and lines are serialized separately by the shared mapper; the reply
     * "addGoodsReceivedResult" goes to onAddGoodsReceivedResult as a raw node.
     */
    public void sendAddGoodsReceived(GoodsReceived grn, List<GoodsReceivedItem> items) {
        try {
            ObjectNode node = mapper.createObjectNode();
            node.put("type", "addGoodsReceived");
            node.set("goodsReceived", mapper.valueToTree(grn));
            node.set("items", mapper.valueToTree(items));
            client.send(node.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetGoodsReceived(int page, int size, LocalDate startDate, LocalDate endDate) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"type\":\"getGoodsReceived\"");
            sb.append(",\"page\":").append(page);
            sb.append(",\"size\":").append(size);

            // Each date bound is optional and written in ISO form only when given; the reply
            // "getGoodsReceivedResult" feeds onVendorProductSummaryResult.
            if (startDate != null) {
                sb.append(",\"startDate\":\"").append(startDate.toString()).append("\""); // "yyyy-MM-dd"
            }
            if (endDate != null) {
                sb.append(",\"endDate\":\"").append(endDate.toString()).append("\"");
            }
            sb.append("}");

            String message = sb.toString();
            client.send(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSearchVendorProductSummary(String keyword,  LocalDate fromDate, LocalDate toDate) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"type\":\"searchGoodsReceived\"");
            // The keyword is appended as given; the reply "searchGoodsReceivedResult" is flattened
            // into one list before reaching onVendorProductSearchResult.
            sb.append(",\"keyword\":\"").append(keyword).append("\"");

            if (fromDate != null) {
                sb.append(",\"startDate\":\"").append(fromDate.toString()).append("\""); // "yyyy-MM-dd"
            }
            if (toDate != null) {
                sb.append(",\"endDate\":\"").append(toDate.toString()).append("\"");
            }
            sb.append("}");

            String message = sb.toString();
            client.send(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCancelItem(String receiptNumber, long productId) {
        // A blank receipt or a product id of 0 stops the request before anything is sent and shows
        // an error alert directly from this method.
        if (receiptNumber == null || receiptNumber.isBlank() || productId == 0L) {
            System.err.println("Cannot send cancel request: missing receiptNumber or productId.");
            showAlert("Cannot remove item: missing receipt number or product ID.", receiptNumber, Alert.AlertType.ERROR);
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"type\":\"cancelSaleItem\"");
            // Answered by "cancelSaleItemResult", which on success calls onSaleItemCanceled with
            // the same receipt and id.
            sb.append(",\"receiptNumber\":\"").append(receiptNumber).append("\"");
            sb.append(",\"productId\":").append(productId);
            sb.append("}");

            String message = sb.toString();
            client.send(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendInvoice(List<Sale> invoiceSales, Long customerId, Double amountPaid, String paymentMethod) {
        try {
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "createInvoice");
            root.set("data", mapper.valueToTree(invoiceSales));

            if (customerId != null) {
                root.put("customerId", customerId);
            } else {
                root.putNull("customerId");
            }

            // Add payment details if provided
            if (amountPaid != null && amountPaid > 0) {
                root.put("amountPaid", amountPaid);
                root.put("paymentMethod", paymentMethod != null ? paymentMethod : "CASH");
            }

            client.send(root.toString());
            System.out.println("Sent invoice creation request for " + invoiceSales.size() +
                    " items with payment: " + (amountPaid != null ? amountPaid : 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRecordPartialPayment(String invoiceNumber, double amount, String paymentMethod, String notes) {
        try {
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "recordPartialPayment");
            root.put("invoiceNumber", invoiceNumber);
            root.put("amount", amount);
            // Fields sit at the top level; the method defaults to "CASH" and empty notes are left
            // out. The reply "recordPartialPaymentResult" shows an alert and then calls the
            // callback.
            root.put("paymentMethod", paymentMethod != null ? paymentMethod : "CASH");
            if (notes != null && !notes.isEmpty()) {
                root.put("notes", notes);
            }

            client.send(root.toString());
            System.out.println("💰 Sent partial payment record for invoice: " + invoiceNumber +
                    ", amount: " + amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetPaymentHistory(String invoiceNumber) {
        try {
            ObjectNode root = mapper.createObjectNode();
            // Answered by "getPaymentHistoryResult", which goes to onGetPaymentHistoryResult.
            root.put("type", "getPaymentHistory");
            root.put("invoiceNumber", invoiceNumber);

            client.send(root.toString());
            System.out.println("📜 Requested payment history for invoice: " + invoiceNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetOutstandingAmount(String invoiceNumber) {
        try {
            ObjectNode root = mapper.createObjectNode();
            // Answered by "getOutstandingAmountResult", forwarded as a raw node.
            root.put("type", "getOutstandingAmount");
            root.put("invoiceNumber", invoiceNumber);

            client.send(root.toString());
            System.out.println("💰 Requested outstanding amount for invoice: " + invoiceNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGetLatestAnnouncement() {
        try {
            // A fixed request with no parameters.
            String message = "{\"type\":\"broadcastAnnouncementFile\"}";
            client.send(message);
            System.out.println("Sent request for latest announcement.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no try block here, so a null date throws to the caller; dates go out in ISO form
     * and the reply "salesSummaryResult" reaches onSalesSummaryReceived on the JavaFX Application
     * Thread.
     */
    public void requestSalesSummary(LocalDate from, LocalDate to) {
        ObjectNode request = mapper.createObjectNode();
        request.put("type", "getSalesSummary");
        request.put("from", from.toString());  // format: yyyy-MM-dd
        request.put("to", to.toString());

        client.send(request.toString());
    }

    // Add setter for the categories callback
    public void setOnCategoriesReceived(Consumer<List<Category>> cb) {
        this.onCategoriesReceived = cb;
    }

    public void setOnStockValueByCategoryReceived(Consumer<Map<String, Double>> cb) {
        this.onStockValueByCategoryReceived = cb;
    }
    /**
     * A third way to replace onProducts; it overrides the constructor argument and
     * setOnProductSearchResult alike.
     */
    public void setOnProductListReceived(BiConsumer<List<Product>, PaginationMetadata> cb) {
        this.onProducts = cb;
    }

    public void setOnSalesListReceived(Consumer<List<Sale>> cb) {
        this.onSales = cb;
    }

    public void setOnUsersListReceived(Consumer<List<User>> cb) {
        this.onUsers = cb;
    }

    public void getInvoiceByNumber(String invoiceNumber) {
        // Blank numbers are rejected locally; others are trimmed, and the reply
        // "invoiceByNumberResult" reaches its listener on the JavaFX Application Thread.
        if (invoiceNumber == null || invoiceNumber.trim().isEmpty()) {
            System.err.println("⚠️ Cannot fetch invoice: Invoice number is empty.");
            return;
        }
        try {
            ObjectNode data = mapper.createObjectNode();
            data.put("invoiceNumber", invoiceNumber.trim());

            ObjectNode message = mapper.createObjectNode();
            message.put("type", "getInvoiceByNumber");
            message.set("data", data);

            client.send(mapper.writeValueAsString(message));
            System.out.println("📤 Sent getInvoiceByNumber request for: " + invoiceNumber);
        } catch (Exception e) {
            System.err.println("❌ Error sending getInvoiceByNumber: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Widened to full days like the other range requests and sent with page and pageSize inside
     * "data"; the reply "getStockHistoryPaginatedResult" is forwarded as a raw node.
     */
    public void sendGetStockHistoryPaginated(String from, String to, int page, int pageSize) {
        try {
            // Appending start and end of day times
            LocalDate fromDate = LocalDate.parse(from);
            LocalDate toDate = LocalDate.parse(to);

            String fromFormatted = fromDate.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String toFormatted = toDate.atTime(23, 59, 59).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // Build JSON message
            ObjectNode root = mapper.createObjectNode();
            root.put("type", "getStockHistoryPaginated");

            ObjectNode data = root.putObject("data");
            data.put("from", fromFormatted);
            data.put("to", toFormatted);
            data.put("page", page);
            data.put("pageSize", pageSize);

            // Send via WebSocket client
            client.send(root.toString());
            System.out.println("📡 Sent paginated stock history request: page " + page + ", size " + pageSize);

        } catch (Exception e) {
            System.err.println("❌ Error sending stock history request: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
