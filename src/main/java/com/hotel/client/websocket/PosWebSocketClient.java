package com.hotel.client.websocket;

import com.fasterxml.jackson.databind.JsonNode;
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
import com.hotel.client.util.OfflineSalesStorage;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * PosWebSocketClient
 *
 * Provides:
 *   - JWT support
 *   - Sync of offline sales on connect
 *   - Auto-reconnect strategy (3 retries)
 */
public class PosWebSocketClient extends WebSocketClient {

    private final String username;
    private final String password;
    private final WebSocketMessageHandler messageHandler;

    // Stores JWT token after login
    private static String jwtToken = null;

    private boolean reconnecting = false;
    private int reconnectAttempts = 0;
    private final int maxReconnectAttempts = 3;
    private final int reconnectDelayMillis = 5000; // 5 seconds
    private boolean manualClose = false;
    private Runnable onClosedCallback = null;
    private Runnable onOpen;
    private Runnable onClose;

    public PosWebSocketClient(java.net.URI serverUri,
                              String username,
                              String password,
                              BiConsumer<List<Product>, PaginationMetadata> onProducts,
                              Consumer<JsonNode> onLoginResponse,
                              SSLSocketFactory sslSocketFactory)   // HTTPS support
    {
        super(serverUri);
        this.username = username;
        this.password = password;

        // Wrap login callback to extract token from server response
        this.messageHandler = new WebSocketMessageHandler(
            this,
            onProducts,
            response -> {
                if (response.has("token")) {
                    jwtToken = response.get("token").asText();
                }
                onLoginResponse.accept(response);
            }
        );

        // HTTPS support
        if (sslSocketFactory != null) {
            this.setSocketFactory(sslSocketFactory);
        }
    }

    /** Called when WebSocket connection opens */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        System.out.println("✅ WebSocket connection established.");

        // Send offline sales in background thread
        new Thread(() -> {
            try {
                List<Sale> offlineSales = OfflineSalesStorage.loadOfflineSales();

                if (!offlineSales.isEmpty()) {
                    System.out.println("📤 Connection restored. Sending " + offlineSales.size() + " offline sale(s)...");

                    // The server's reply clears them; it is no checkout of this till: no receipt, cart left alone
                    setOnSalesSaved(receipt -> OfflineSalesStorage.clearOfflineSales());
                    sendSales(offlineSales, /* customerId= */ null); 

                    System.out.println("✅ Offline sales sent; kept until the server confirms them.");
                }
            } catch (Exception e) {
                System.err.println("⚠️ Failed to sync offline sales: " + e.getMessage());
            }
        }).start();

        if (onOpen != null) onOpen.run();
    }

    /** Handle incoming messages from server */
    @Override
    public void onMessage(String message) {
        messageHandler.handleMessage(message);
    }

    /** Auto-reconnect strategy */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("WebSocket closed: " + reason + " (code: " + code + ")");

        if (onClose != null) onClose.run();

        // DO NOT reconnect if server says auth failed
        if (code == 4001 || (reason != null && reason.toLowerCase().contains("authentication failed"))) {
            System.out.println("❌ Authentication failed. Will not reconnect.");
            return;
        }

        // Don't reconnect if client initiated logout
        if (manualClose) {
            System.out.println("Intentional close, no reconnect.");

            if (onClosedCallback != null) {
                javafx.application.Platform.runLater(onClosedCallback);
                onClosedCallback = null;
            }
            return;
        }

        // Otherwise - reconnect for network drops
        attemptReconnect();
    }
    public void closeConnection(Runnable onClosed) {
        this.manualClose = true;     // prevent auto-reconnect
        this.onClosedCallback = onClosed;
        jwtToken = null;             // the session ends: the next client logs in with its own credentials

        sendLogout(); 
        close(); 
    }



    @Override
    public void onError(Exception ex) {
        System.err.println("⚠️ WebSocket error: " + ex.getMessage());
        if (!reconnecting) {
            javafx.application.Platform.runLater(() ->
                    showAlert("WebSocket Error", ex.getMessage())
            );
        }
    }

    private void showAlert(String title, String message) {
        javafx.scene.control.Alert alert =
                new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /** Connect using HTTP Basic OR stored JWT */
    public void connectWithAuth() {

        if (jwtToken != null && !jwtToken.isBlank()) {
            // Use JWT if available (preferred)
            this.addHeader("Authorization", "Bearer " + jwtToken);
            System.out.println("🔁 Using stored JWT for reconnection...");
        } else {
            // If no token exists yet, fallback to Basic Auth (first-time login only)
            String auth = username + ":" + password;
            String encodedAuth = Base64.getEncoder()
                    .encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            this.addHeader("Authorization", "Basic " + encodedAuth);
            System.out.println("🔐 Using Basic Auth for initial login...");
        }

        this.connect();
    }

    public void setOnOpen(Runnable onOpen) { this.onOpen = onOpen; }

    /** Safely log out and close the WebSocket connection */
    public void safeLogout() {
        try {
            manualClose = true; // prevent auto-reconnect
            jwtToken = null;  // clear session, also when the connection is already down
            if (isOpen()) {
                sendLogout();     // send logout command to backend
            }
        } catch (Exception e) {
        } finally {
            try {
                close();
            } catch (Exception ignored) {
                // prevent crash if already closed
            }
        }
    }

    public void setOnClose(Runnable onClose) { this.onClose = onClose; }

    /** Reconnect logic (up to 3 times) */
    private void attemptReconnect() {
        if (reconnecting || manualClose) return;
        reconnecting = true;
        reconnectAttempts = 0;

        Runnable reconnectTask = () -> {
            while (!isOpen() && reconnectAttempts < maxReconnectAttempts) {
                reconnectAttempts++;
                System.out.println("Reconnecting attempt " + reconnectAttempts + "...");
                try {
                    Thread.sleep(reconnectDelayMillis);

                    // Clear old headers to prevent duplicate/invalid auth headers
                    this.clearHeaders(); 

                    if (jwtToken != null && !jwtToken.isBlank()) {
                        this.addHeader("Authorization", "Bearer " + jwtToken);
                        System.out.println("🔁 Reconnecting using stored JWT...");
                    } else {
                        String auth = username + ":" + password;
                        String encodedAuth = Base64.getEncoder()
                                .encodeToString(auth.getBytes(StandardCharsets.UTF_8));
                        this.addHeader("Authorization", "Basic " + encodedAuth);
                        System.out.println("🔐 Reconnecting using Basic Auth...");
                    }

                    this.reconnectBlocking();
                } catch (Exception e) {
                    System.err.println("Reconnect attempt failed: " + e.getMessage());
                }
            }

            reconnecting = false;

            if (isOpen()) {
                System.out.println("Reconnection successful.");
                reconnectAttempts = 0;
            } else {
                javafx.application.Platform.runLater(() ->
                        showAlert("Connection Failed",
                                "Unable to reconnect after " + reconnectAttempts + " attempts.")
                );
            }
        };

        new Thread(reconnectTask).start();
    }

  
    
    
    public void sendAddProduct(Product p) {
        messageHandler.sendAddProduct(p);
    }
    
    public void sendDeleteProduct(long id) { messageHandler.sendDeleteProduct(id); }

    public void sendUpdateProduct(Product p) {
        messageHandler.sendUpdateProduct(p);
    }
    
    public void sendSales(List<Sale> sales, Long customerId) {
        messageHandler.sendSales(sales, customerId);
    }
    public void sendSales(List<Sale> sales, Long customerId, LocalDateTime customDate) {
        messageHandler.sendSales(sales,customerId, customDate);
    }

    // Request sales between two dates
    public void sendGetSalesBetween(String from, String to) {
        messageHandler.sendGetSalesBetween(from, to);
    }

    // Request a page of sales between two dates
    public void sendGetSalesPaginated(String from, String to, int page, int pageSize) {
        messageHandler.sendGetSalesPaginated(from, to, page, pageSize);
    }

    // Product request
    public void sendGetProductsRequest(int page, int pageSize) {
        messageHandler.requestProductList(page, pageSize);
    }
    // Fresh Product request
    public void sendGetFreshProductsRequest() {
        messageHandler.requestFreshProductList();
    }
    
    
    // Send a paginated search request
    public void sendSearchProducts(String keyword, int page, int size) {
        messageHandler.sendSearchProducts(keyword, page, size);
    }
    
    public void searchProductByBarcode(String barcode) {
        messageHandler.sendSearchProductByBarcode(barcode);
    }
    public Product getFetchedProduct() {
        return messageHandler.getFetchedProduct();
    }

    public void sendGetStockHistoryBetween(String from , String to) {
        messageHandler.sendGetStockHistoryBetween(from, to);
    }

    public void sendUpdateUserCredentials(String oldUsername, String newUsername, String newPassword, String newRole) {
                  messageHandler.sendUpdateUserCredentials(oldUsername, newUsername, newPassword, newRole);
            }
            public void sendUpdateUserCredentials(String oldUsername, String newUsername, String newPassword) {
                messageHandler.sendUpdateUserCredentials(oldUsername, newUsername, newPassword, null);
            }
    
    public void markInvoiceAsPaidOnServer(String invoiceNumber) {
        messageHandler.markInvoiceAsPaidOnServer(invoiceNumber);
    }

    
    /**
     * Trigger a broadcast update to all connected clients.
     *
     * @param version the new update version
     * @param changelog the changelog for this version
     * @param downloadUrl the download URL
     */
    public void sendBroadcastUpdate(String version, String changelog, String downloadUrl) {
        messageHandler.sendBroadcastUpdate(version, changelog, downloadUrl);
    }


    public void sendCancelSale(String receiptNumber) { messageHandler.sendCancelSale(receiptNumber); }

    public void sendGetLowStockProducts(int threshold, int page, int size) {
       messageHandler.sendGetLowStockProducts(threshold, page, size);
    }

    /**
     * Set callback for when organizations list is received
     */
    public void setOnOrganizationsListReceived(Consumer<List<Organization>> cb) { messageHandler.setOnOrganizationsListReceived(cb);
    }
    
    /** ================================
     *  VENDOR API (via WebSocketMessageHandler)
     *  ================================ */

    /** Request a paginated list of vendors */
    public void getVendors(int page, int pageSize) {
        messageHandler.sendGetVendorsRequest(page, pageSize);
    }
    /** Add a new vendor */
    public void addVendor(Vendor v) {
       messageHandler.sendAddVendor(v);
    }  

    /** Update an existing vendor */
    public void updateVendor(Vendor v) {
        messageHandler.sendUpdateVendor(v);
    }
    
    
    /** Delete a vendor by ID */
    public void deleteVendor(long id) {
        messageHandler.sendDeleteVendor(id);
    } 
    public void searchVendor(String keyword) {
        messageHandler.sendSearchVendor(keyword);
    }
    
    
    public void findVendorById(long id) {
        messageHandler.sendFindVendorById(id);
    }
    
    
    //this is the method for adding GRN
    public void sendAddGoodsReceived(GoodsReceived grn, List<GoodsReceivedItem> items) {
        messageHandler.sendAddGoodsReceived(grn, items );
    }
    
    
    //Send get products by category
    public void sendGetProductsByCategory(String category, int page, int size) {
        messageHandler.sendGetProductsByCategory(category, page, size);
    }
    
    
    //Register organization
    public void sendRegisterOrganization(String orgName, String location) {
        messageHandler.sendRegisterOrganization(orgName, location);  
    }
    
    //Get Customers requests
    public void sendGetCustomersRequest(int page, int size) {
         messageHandler.sendGetCustomersRequest(page, size);  
    }
    
    //Send add Customer 
    public void sendAddCustomer(Customer customer) {
        messageHandler.sendAddCustomer(customer);
    }
    
    //Send update customer
    public void sendUpdateCustomer(Customer customer) {
        messageHandler.sendUpdateCustomer(customer);
    }
    
    // Delete customer by ID
    public void sendDeleteCustomer(long customerId) {
        messageHandler.sendDeleteCustomer(customerId);
    }
    
    //Search customer
    public void sendSearchCustomer(String keyword) {
        messageHandler.sendSearchCustomer(keyword);
    }
    
    //find customer by id
    public void sendFindCustomerById(long customerId) {
         messageHandler.sendFindCustomerById(customerId);
    }

    //Client-side callback listeners 
    public void setOnCustomersListReceived(BiConsumer<List<Customer>, PaginationMetadata> callback) {
        messageHandler.setOnCustomersListReceived(callback);
    }

    public void setOnCustomerFetched(Consumer<Customer> callback) {
        messageHandler.setOnCustomerFetched(callback);
    }
    
    public void setOnInvoicePaid(Consumer<String> handler) {
        messageHandler.setOnInvoicePaid(handler);
    }
    
    public void setOnCustomerSearchResult(Consumer<List<Customer>> callback) {
        messageHandler.setOnCustomerSearchResult(callback);
    }
    
    // Add setter for listener
    public void setOnStockHistoryReceived(Consumer<List<Map<String, Object>>> listener) {
         messageHandler.setOnStockHistoryReceived(listener);
    }
    
    // Add setter for listener
    public void setOnAddGoodsReceivedResult(Consumer<JsonNode> callback) {
      messageHandler.setOnAddGoodsReceivedResult(callback);
    }
    
    
   // Register M-Pesa configuration.
    public void sendRegisterMpesaConfig(String consumerKey,String consumerSecret, String passKey, String shortCode, String transactionType, String accountReference,  String transactionDesc) {
            messageHandler.sendRegisterMpesaConfig(consumerKey, consumerSecret, passKey, shortCode, transactionType, accountReference, transactionDesc);}
    
    // List organizations
     public void requestOrganizationList() {
        messageHandler.requestOrganizationList();}
     
     // Check callback payment
     public void sendCheckRecentPayment(String phoneNumber) {
            messageHandler.sendCheckRecentPayment(phoneNumber);
        }
     
    
    public void onProductFetchReceived(Consumer<Product> listener) {
    messageHandler.setOnProductFetched(listener);
    }
    
    public void sendGetUsers() {
        messageHandler.requestUserList();
    }
    
    //Store pending sales from app
     public void setPendingSales(List<Sale> sales) {
        messageHandler.setPendingSales(sales);
    }
     
    public void sendMpesaRequest(String phone, double amount) {
            messageHandler.sendMpesaRequest(phone, amount);
    }
    
    public void sendLogout() {
            messageHandler.logout();
    }

    public void sendUserRegistration(User user) {
        messageHandler.sendRegisterUser(user);
    }
    
    public void sendReduceStock(List<Sale> sales) {
        messageHandler.sendReduceStock(sales);
    }
    
    //Get categories
    public void sendRequestCategories() {
        messageHandler.requestCategories();
    }
    
 // --- Add Category ---
    public void sendAddCategory(String categoryName) {
        messageHandler.sendAddCategory(categoryName);
    }
    
    
    // Sends a request to calculate total stock value grouped by category
    public void sendRequestStockValueByCategory() {
    messageHandler.requestStockValueByCategory();
    }

    //Request sales by receipt number
    public void sendGetSalesByReceipt(String receiptNumber) {
        messageHandler.getSalesByReceipt(receiptNumber);
    }
     
    // Hook to receive data in JavaFX controller
    public void setOnSalesByReceiptReceived(Consumer<JsonNode> callback) {
        messageHandler.setOnSalesByReceiptReceived(callback);
    }
    
    //Stats summary
    public void sendGetStatsSummary(String from, String to) {
        messageHandler.sendGetStatsSummary(from, to);
    } 

    // Top products
    public void sendGetTopProducts(String from, String to) {
        messageHandler.sendGetTopProducts(from, to);
    }
    
    // Daily sales totals
    public void sendGetDailySales(String from, String to) {
        messageHandler.sendGetDailySales(from, to);
    }
    
    // --- Server->Client handler setters (JavaFX callbacks) ---
    public void setOnStatsSummaryReceived(Consumer<JsonNode> cb) { messageHandler.setOnStatsSummaryReceived(cb);
    }

    public void setOnTopProductsReceived(Consumer<JsonNode> cb) { messageHandler.setOnTopProductsReceived(cb);
    }

    public void setOnDailySalesReceived(Consumer<JsonNode> cb) { messageHandler.setOnDailySalesReceived(cb);
    }
    
    
    /**
     * Requests a page of invoices from the server.
     */
    public void sendRequestInvoices(int page, int pageSize) {
        messageHandler.requestInvoices(page, pageSize);
    }
    
    /**
     * Asks the server to mark the given invoice as paid.
     */
    public void sendMarkInvoiceAsPaid(String invoiceNumber) {
        messageHandler.sendMarkInvoiceAsPaid(invoiceNumber);
    }
    
     public void sendInvoice(List<Sale> sales, Long customerId) {
        messageHandler.sendInvoice(sales, customerId);
    }
     
    public void sendCancelInvoice(String receiptNumber) {
            messageHandler.sendCancelInvoice(receiptNumber);
        }
    
    /**
     * Send a partial payment to the server.
     */
    public void sendRecordPartialPayment(String invoiceNumber, double amountPaid, String paymentMethod, String notes) {
        messageHandler.sendRecordPartialPayment(invoiceNumber, amountPaid, paymentMethod, notes);
    }

    /**
     * Request payment history for a given invoice from the server.
     */
    public void sendGetPaymentHistory(String invoiceNumber) {
        messageHandler.sendGetPaymentHistory(invoiceNumber);
    }

    /**
     * Request outstanding amount for a given invoice from the server.
     */
    public void sendGetOutstandingAmount(String invoiceNumber) {
        messageHandler.sendGetOutstandingAmount(invoiceNumber);
    }

    /**
     * Set callback for partial payment recording responses.
     * The callback will receive a JsonNode response from the server.
     */
    public void setOnRecordPartialPaymentResult(Consumer<JsonNode> callback) {
        messageHandler.setOnRecordPartialPaymentResult(callback);
    }

    /**
     * Set callback for payment history responses.
     * The callback will receive a JsonNode containing the payment history.
     */
    public void setOnGetPaymentHistoryResult(Consumer<JsonNode> callback) {
        messageHandler.setOnGetPaymentHistoryResult(callback);
    }

    /**
     * Set callback for outstanding amount responses.
     * The callback will receive a JsonNode containing outstanding amount info.
     */
    public void setOnGetOutstandingAmountResult(Consumer<JsonNode> callback) {
        messageHandler.setOnGetOutstandingAmountResult(callback);
    }
    
    // Send Invoice with payment info
    public void sendInvoice(List<Sale> sales, Long customerId, Double amountPaid, String paymentMethod) {
        messageHandler.sendInvoice(sales, customerId, amountPaid, paymentMethod);
    }
    
    
    public void sendSearchInvoice(String keyword) {
        messageHandler.sendSearchInvoice(keyword);
    }

    public void sendGetInvoiceDetails(String receiptNumber) {
        messageHandler.sendGetInvoiceDetails(receiptNumber);
    }
    
    public void sendGetInvoicesBetween(String startDate, String endDate) {
        messageHandler.sendGetInvoicesBetween(startDate, endDate);
    }
     // --------------------- Pull Invoice by Number ---------
    public void sendGetInvoiceByNumber(String invoiceNumber) {
        messageHandler.getInvoiceByNumber(invoiceNumber);
    }
    
    /**
     * Request a page of stock history in a date range.
     * @param from start date
     * @param to end date
     */
    public void sendGetStockHistoryPaginated(String from, String to, int page, int pageSize) {
         messageHandler.sendGetStockHistoryPaginated(from, to, page, pageSize);
    }
    
    public void setOnStockHistoryPaginatedReceived(Consumer<JsonNode> callback) {
        messageHandler.setOnStockHistoryPaginatedReceived(callback);
    }
    
    public void setOnInvoiceByNumberReceived(Consumer<JsonNode> callback) {
        messageHandler.setOnInvoiceByNumberReceived(callback);
    }
    
    
    /**
     * Request vendor product summary for a date range
     * @param keyword Vendor name
     * @param fromDate Start date
     * @param toDate End date
     */
    public void sendSearchVendorProductSummary(String keyword, LocalDate fromDate, LocalDate toDate) {
       messageHandler.sendSearchVendorProductSummary(keyword, fromDate, toDate);
    }
    
    
    public void setOnAnnouncement(Consumer<String> callback) {
        messageHandler.setOnAnnouncement(callback);
    }
    
    public void sendGetLatestAnnouncement() {
        messageHandler.sendGetLatestAnnouncement();
    }
    
    public void setOnInvoicesReceived(BiConsumer<List<Invoice>, PaginationMetadata> cb) {
    messageHandler.setOnInvoicesReceived(cb);
    }
    
    public void setOnInvoiceCreated(Consumer<String> cb) {
    messageHandler.setOnInvoiceCreated(cb);
    }
    
    public void setOnVendorsListReceived(BiConsumer<List<Vendor>, PaginationMetadata> cb) {
    messageHandler.setOnVendorsListWithMeta(cb);
    }
    
    public void setOnVendorSearchResult(Consumer<List<Vendor>> cb) {
    messageHandler.setOnVendorSearchResult(cb);
    }
    
    public void setOnAddVendorResult(Consumer<JsonNode> cb) {
    messageHandler.setOnAddVendorResult(cb);
    }
    
    public void setOnUpdateVendorResult(Consumer<JsonNode> cb) {
    messageHandler.setOnUpdateVendorResult(cb);
    }
    
    
    public void sendGetGoodsReceived(int page, int size, LocalDate startDate, LocalDate endDate) {
        messageHandler.sendGetGoodsReceived(page, size, startDate, endDate);
    }
    
   public void sendCancelItem(String receiptNumber, long productId) {
    messageHandler.sendCancelItem(receiptNumber, productId);
}
  
   // Request paginated invoices between two dates
    public void sendGetInvoicesPaginated(String startDate, String endDate, int page, int pageSize) {
           messageHandler.sendGetInvoicesPaginated(startDate, endDate, page, pageSize);
        }

    // Client setter to receive paginated invoices with pagination metadata
    public void setOnInvoicesPaginatedReceived(BiConsumer<List<Invoice>, PaginationMetadata> callback) {
          messageHandler.setOnInvoicesPaginatedReceived(callback);
       }
    
    //cancel item
     public void setOnSaleItemCanceled(BiConsumer<String, Integer> callback) {
        messageHandler.setOnSaleItemCanceled(callback);
        }
     //Vendor product summary
    public void setOnVendorProductSummaryResult(BiConsumer<Map<String, List<VendorProductSummary>>, PaginationMetadata> callback) {
    messageHandler.setOnVendorProductSummaryResult(callback);
    }
    
    //Delete vendor
    public void setOnDeleteVendorResult(Consumer<JsonNode> cb) {
    messageHandler.setOnDeleteVendorResult(cb);
    }
    
    public void setOnVendorProductSearchResult(Consumer<List<VendorProductSummary>> listener) {
    messageHandler.setOnVendorProductSearchResult(listener);
    }
    
    public void setOnProductSearchResult(BiConsumer<List<Product>, PaginationMetadata> callback) {
          messageHandler.setOnProductSearchResult(callback);
        }
    
    public void setOnAddCustomerResult(Consumer<JsonNode> callback) {
    messageHandler.setOnAddCustomerResult(callback);
    }
    
    
    public void setOnUpdateCustomerResult(Consumer<JsonNode> callback) {
    messageHandler.setOnUpdateCustomerResult(callback);
    }
    
    // ---------------- Client-side callback for reactive UI ----------------
    public void setOnProductListReceived(BiConsumer<List<Product>, PaginationMetadata> cb) {
    messageHandler.setOnProductListReceived(cb);
    }
    //Sale cancel
    public void setOnSaleCanceled(Consumer<String> onSaleCanceled) {
    this.messageHandler.setOnSaleCanceled(onSaleCanceled);
    }
    
    public void setOnSalesSaved(Consumer<String> handler) {
     messageHandler.setOnSalesSaved(handler);
    }
    
    public void sendGetSalesSummary(LocalDate from, LocalDate to) {
    messageHandler.requestSalesSummary(from, to);
    }
    
    public void setOnSalesSummaryReceived(Consumer<JsonNode> callback) {
    messageHandler.setOnSalesSummaryReceived(callback);
    }
    
   // ======================
    // Sales setters
    // ======================
    public void setOnSalesListReceived(Consumer<List<Sale>> cb) {
        messageHandler.setOnSalesListReceived(cb);
    }
     public void setOnSalesPaginatedReceived(Consumer<JsonNode> callback) {
              messageHandler.setOnSalesPaginatedReceived(callback);
          }

      // Users
    public void setOnUsersListReceived(Consumer<List<User>> cb) { messageHandler.setOnUsersListReceived(cb); 
    }

    // Categories
    public void setOnCategoriesReceived(Consumer<List<Category>> cb) { messageHandler.setOnCategoriesReceived(cb); 
    }

    // Stock value
    public void setOnStockValueByCategoryReceived(Consumer<Map<String, Double>> cb) {  messageHandler.setOnStockValueByCategoryReceived(cb); 
    }

    // Product search
    public void setOnSearchProductResult(BiConsumer<List<Product>, PaginationMetadata> callback) {
            messageHandler.setOnProductSearchResult(callback);
        }
   
}
