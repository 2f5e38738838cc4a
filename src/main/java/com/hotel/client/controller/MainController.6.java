/*
 * Runs the point-of-sale screen: it pages through products from the server over the WebSocket
 * client in category, search or plain browsing mode, keeps a cart, and handles checkout and exit.
 * Checkout starts in generateInvoiceForCustomer, which collects payment through dialogs, registers
 * a callback on the client, then sends the invoice. When the server replies with an invoice
 * number, that callback runs on the FX thread to write a PDF and JSON copy, print a receipt and
 * clear the cart. Every path that abandons checkout resets cartLocked so the cart can be used
 * again.
 */
package com.hotel.client.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.model.CompanyInfo;
import com.hotel.client.model.Customer;
import com.hotel.client.model.InvoiceManager;
import com.hotel.client.model.Sale;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.ReceiptPrinter;
import com.hotel.client.websocket.PosWebSocketClient;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MainController {

    /**
     * One background thread for scheduled work; pendingSearch keeps the last scheduled task so
     * onExit can cancel it.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingSearch;

    @FXML private TilePane productGrid;

    /**
     * categoryMode and searchMode pick which request the paging handlers send; category is checked
     * first, so it wins if both are true.
     */
    private boolean categoryMode = false;
    private String selectedCategory = null;
    private boolean searchRequestPending = false;


    /**
     * Display strings for the cart; parseCartToSales rebuilds Sale objects from these at checkout,
     * and cartPrices is cleared together with it.
     */
    private final ObservableList<String> cartItems = FXCollections.observableArrayList();
    private final List<Double> cartPrices = new ArrayList<>();
    private PosWebSocketClient client;

    @FXML private Label pageLabel;

    private int currentPage = 1;

    private boolean searchMode = false;

    /**
     * Volatile so writes made on the FX thread are visible to any other thread reading these
     * search fields.
     */
    private volatile String lastSearchKeyword = null;
    private volatile boolean awaitingSearchResponse = false;
    /**
     * Set from lastSearchKeyword each time a paged search is sent, recording which keyword the
     * outstanding request was for.
     */
    private volatile String inFlightSearchKeyword;

    /**
     * Every early return in generateInvoiceForCustomer sets this back to false.
     */
    private boolean cartLocked = false;






    private int pageSize;
    /**
     * Upper bound for paging; while it is 0 or 1, neither paging handler changes the page.
     */
    private int mytotalPages;

    private void generateInvoiceForCustomer(Customer customer) {
        // Falls back to "Unknown" when no user name is stored in the session.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername).orElse("Unknown");
        List<Sale> sales = parseCartToSales(cartItems, cashierName);
        // Total is the sum of price times quantity, e.g. 2 × 150.00 plus 1 × 50.00 gives 350.00.
        double total = sales.stream().mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();

        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment details for " + customer.getName() + ":");

        Label amountLabel = new Label("Amount Paid:");
        // Prefilled with the exact total, so the change shown at first is 0.00.
        TextField amountField = new TextField(String.format("%.2f", total));
        amountField.setPromptText("Enter amount received");

        // Create a label to display change amount
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Function to update change display
        Consumer<String> updateChangeDisplay = (text) -> {
            try {
                // Empty text counts as 0, so it shows the whole total as insufficient; text that
                // is not a number shows "Invalid amount". With a total of 350, typing 500 shows
                // "Change: KES 150.00" and 300 shows "Insufficient: -KES 50.00".
                double paid = text.isEmpty() ? 0 : Double.parseDouble(text);
                double calculatedChange = paid - total;
                if (calculatedChange >= 0) {
                    changeDisplay.setText(String.format("Change: KES %.2f", calculatedChange));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");
                } else {
                    changeDisplay.setText(String.format("Insufficient: -KES %.2f", Math.abs(calculatedChange)));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
                }
            } catch (NumberFormatException e) {
                changeDisplay.setText("Invalid amount");
                changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
            }
        };

        // Initial calculation
        updateChangeDisplay.accept(amountField.getText());

        // Listen for text changes in amount field
        amountField.textProperty().addListener((observable, oldValue, newValue) ->
                updateChangeDisplay.accept(newValue)
        );

        ComboBox<String> paymentCombo = new ComboBox<>();
        paymentCombo.getItems().addAll("Cash", "M-Pesa", "Bank");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // Add listener to combo box to adjust amount field based on payment mode
        paymentCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Choosing M-Pesa or Bank resets the amount to the exact total; switching back to Cash
            // keeps whatever is in the field and only recalculates.
            if ("M-Pesa".equals(newValue) || "Bank".equals(newValue)) {
                amountField.setText(String.format("%.2f", total));
            }
            updateChangeDisplay.accept(amountField.getText());
        });

        VBox dialogContent = new VBox(10);
        dialogContent.getChildren().addAll(
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay
        );
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // Collect payment mode and amount when OK is pressed
        paymentDialog.setResultConverter(buttonType -> {
            if (buttonType == okButton) {
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                try {
                    // Text that does not parse becomes 0.0, which fails the cash check below
                    // unless the total is also 0.
                    result.put("amountPaid", Double.parseDouble(amountField.getText()));
                } catch (NumberFormatException e) {
                    result.put("amountPaid", 0.0);
                }
                return result;
            }
            return null;
        });

        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();
        // Cancel or closing the dialog makes the converter return null, giving an empty Optional.
        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return;
        }

        Map<String, Object> paymentData = paymentChoice.get();
        String paymentMode = (String) paymentData.get("paymentMode");
        double amountReceived = (double) paymentData.get("amountPaid");
        double finalChange = amountReceived - total;

        // Validate payment only for cash payments
        if ("Cash".equals(paymentMode) && amountReceived < total) {
            showAlert("Insufficient Payment",
                    String.format("Amount paid (KES %.2f) is less than total (KES %.2f).", amountReceived, total));
            cartLocked = false;
            return;
        }

        // Update the sales with payment details
        for (Sale sale : sales) {
            sale.setCustomerName(customer.getName());
            // Stored upper-cased, e.g. "M-PESA" or "CASH".
            sale.setPaymentMethod(paymentMode.toUpperCase());
        }

        // Set up callback to handle invoice creation AFTER payment details are sent
        client.setOnInvoiceCreated(invoiceNumber -> {
            Platform.runLater(() -> {
                generatePdfInvoice(sales, total, customer, invoiceNumber);

                // Print receipt with the actual invoice number and change
                String receipt = ReceiptPrinter.generateReceipt(sales, total, invoiceNumber, amountReceived, finalChange);
                receipt = addCustomerNameToReceipt(receipt, customer.getName());
                ReceiptPrinter.printReceipt(receipt);

                showAlert("Invoice Generated",
                        String.format("Invoice %s for %s saved and printed.\n" +
                                        "Amount Paid: KES %.2f\n" +
                                        "Change: KES %.2f",
                                invoiceNumber, customer.getName(), amountReceived, finalChange));

                clearAfterCheckout(total);
            });
        });

        // Handle payment processing
        if ("M-Pesa".equals(paymentMode)) {
            // M-Pesa requires the entered amount to equal the total exactly.
            if (amountReceived != total) {
                showAlert("M-Pesa Amount Mismatch", "For M-Pesa payments, amount must equal total. Please enter " + total);
                cartLocked = false;
                return;
            }
            TextInputDialog phoneDialog = new TextInputDialog();
            phoneDialog.setTitle("M-Pesa Payment");
            phoneDialog.setHeaderText("Enter customer's phone number");
            phoneDialog.setContentText("Phone:");

            Optional<String> phoneResult = phoneDialog.showAndWait();
            // Only whether a phone number was entered matters here; sendInvoice receives just the
            // sales and customer id.
            phoneResult.ifPresent(phone -> {
                // Send the invoice with payment details
                client.sendInvoice(sales, customer.getId());
            });
            if (!phoneResult.isPresent()) {
                cartLocked = false;
            }
        } else {
            // For Cash and Bank payments, send invoice with payment details
            client.sendInvoice(sales, customer.getId());
        }
    }
    /**
     * Asks for company details, writes a PDF and a JSON copy of the sales, requests stock
     * reduction and empties the cart. If the company prompt is cancelled, nothing is written and
     * the cart is not cleared by this method.
     */
    private void generatePdfInvoice(List<Sale> sales, double total, Customer customer, String invoiceNumber) {
        // Prompt for company details first
        CompanyInfo company = promptForCompanyDetails();
        if (company == null) {
            return; // User cancelled, exit
        }

        String timestamp = String.valueOf(System.currentTimeMillis());
        // Each run of non-word characters becomes one underscore, so "A & B Ltd." becomes
        // "A_B_Ltd_".
        String safeCompanyName = company.name.replaceAll("\\W+", "_");
        // The millisecond timestamp makes repeated invoices with the same number and company get
        // distinct file names.
        String fileName = safeCompanyName + "_Invoice_" + invoiceNumber + "_" + timestamp;
        String pdfPath = System.getProperty("user.home") + "/Documents/" + fileName + ".pdf";
        String jsonPath = System.getProperty("user.home") + "/Documents/" + fileName + ".json";

        try {
            PdfWriter writer = new PdfWriter(pdfPath);
            PdfDocument pdfDoc = new PdfDocument(writer);
            Document document = new Document(pdfDoc);

            document.add(new Paragraph("INVOICE")
                    .setBold().setFontSize(20)
                    .setTextAlignment(TextAlignment.CENTER));

            document.add(new Paragraph("Invoice #: " + invoiceNumber)
                    .setFontSize(10).setTextAlignment(TextAlignment.CENTER));

            document.add(new Paragraph(company.name)
                    .setBold().setFontSize(11).setTextAlignment(TextAlignment.CENTER));
            // Company email and phone are never null, because promptForCompanyDetails substitutes
            // empty strings; customer fields below are checked for null as well.
            if (!company.email.isEmpty()) {
                document.add(new Paragraph("Email: " + company.email)
                        .setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }
            if (!company.phone.isEmpty()) {
                document.add(new Paragraph("Phone: " + company.phone)
                        .setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }

            LocalDateTime now = LocalDateTime.now();
            // Twelve-hour clock with an AM/PM marker and the month written out in full.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMMM yyyy, hh:mm a");
            String formattedDate = now.format(formatter);

            document.add(new Paragraph("Date: " + formattedDate));
            document.add(new Paragraph("Customer: " + customer.getName()));

            if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
                document.add(new Paragraph("Phone: " + customer.getPhone()));
            }
            if (customer.getEmail() != null && !customer.getEmail().isEmpty()) {
                document.add(new Paragraph("Email: " + customer.getEmail()));
            }

            // Host name of the machine producing the invoice; a lookup failure throws and lands in
            // the catch below.
            document.add(new Paragraph("From: " + InetAddress.getLocalHost().getHostName()));
            document.add(new Paragraph("\n"));

            // Relative widths 4:2:2:2 give the product column 40% and the other three 20% each.
            Table table = new Table(UnitValue.createPercentArray(new float[]{4, 2, 2, 2})).useAllAvailableWidth();
            table.addHeaderCell("Product");
            table.addHeaderCell("Unit Price (KES)");
            table.addHeaderCell("Qty");
            table.addHeaderCell("Subtotal");

            for (Sale sale : sales) {
                table.addCell(sale.getProductName());
                table.addCell(String.format("%.2f", sale.getPrice()));
                table.addCell(String.valueOf(sale.getQuantity()));
                table.addCell(String.format("%.2f", sale.getPrice() * sale.getQuantity()));
            }
            document.add(table);

            document.add(new Paragraph("\nTotal: KES " + String.format("%.2f", total)).setBold());
            // Closing the document flushes and finishes the PDF file; the JSON is written only
            // after this succeeds.
            document.close();

            ObjectMapper mapper = new ObjectMapper();
            File jsonFile = new File(jsonPath);
            jsonFile.getParentFile().mkdirs();
            // Jackson serializes the list as a JSON array of Sale objects.
            mapper.writeValue(jsonFile, sales);

            showAlert("Invoice Saved", "PDF: " + pdfPath + "\nData: " + jsonPath);

            // Stock is reduced only when the socket is open; otherwise the failure is logged and
            // not retried here.
            if (client != null && client.isOpen()) {
                client.sendReduceStock(sales);
                System.out.println("📦 Sent stock reduction for " + sales.size() + " products.");
            } else {
                System.err.println("⚠️ WebSocket not connected. Cannot reduce stock now.");
            }

            // Reached only after both files are written, so any exception above leaves the cart
            // intact.
            cartItems.clear();
            cartPrices.clear();
            updateTotal();

            CartStorage.clearCart();

        } catch (Exception e) {
            // Any failure, including file, PDF or host lookup errors, ends with a stack trace and
            // an error alert.
            e.printStackTrace();
            showAlert("Error", "Failed to generate invoice: " + e.getMessage());
        }
    }



    /**
     * Shows three dialogs in sequence; a missing or whitespace-only name aborts with null before
     * the others appear. The name is returned as typed, untrimmed, and a cancelled email or phone
     * dialog yields an empty string.
     */
    public CompanyInfo promptForCompanyDetails() {
        // Company Name (Required)
        TextInputDialog nameDialog = new TextInputDialog();
        nameDialog.setTitle("Company Information");
        nameDialog.setHeaderText("Enter Company Name (Required)");
        nameDialog.setContentText("Company Name:");

        Optional<String> name = nameDialog.showAndWait();
        if (name.isEmpty() || name.get().trim().isEmpty()) {
            showAlert("Missing Information", "Company name is required.");
            return null;
        }

        // Email (Optional)
        TextInputDialog emailDialog = new TextInputDialog();
        emailDialog.setTitle("Company Information");
        emailDialog.setHeaderText("Enter Email (Optional)");
        emailDialog.setContentText("Email:");
        Optional<String> email = emailDialog.showAndWait();

        // Phone (Optional)
        TextInputDialog phoneDialog = new TextInputDialog();
        phoneDialog.setTitle("Company Information");
        phoneDialog.setHeaderText("Enter Phone Number (Optional)");
        phoneDialog.setContentText("Phone:");
        Optional<String> phone = phoneDialog.showAndWait();

        // Return CompanyInfo with empty strings for optional fields
        return new CompanyInfo(
                name.get(),
                email.orElse(""),
                phone.orElse("")
        );
    }

    @FXML
    private void onLoadInvoicePreview() {
        // Sales chosen in the invoice list are put back into the cart one unit at a time, so a
        // sale with quantity 3 makes three addToCart calls of quantity 1.
        InvoiceManager invoiceManager = new InvoiceManager();
        Stage currentStage = (Stage) productGrid.getScene().getWindow();
        invoiceManager.showInvoiceList(currentStage, selectedSales -> {
            for (Sale sale : selectedSales) {
                for (int i = 0; i < sale.getQuantity(); i++) {
                    addToCart(sale.getProductName(), sale.getPrice(), 1);
                }
            }
        });
    }


    @FXML
    private void onSwitchToAdmin(ActionEvent event) {
        // Queue is saved before the view changes, even if finding the window then fails.
        saveQueueToDisk();
        try {
            // Get the current stage from the source component
            Stage currentStage = null;
            // A MenuItem is not a Node, so its window is reached through the popup's owner; other
            // controls go through their scene.
            if (event.getSource() instanceof MenuItem) {
                currentStage = (Stage) ((MenuItem) event.getSource())
                        .getParentPopup()
                        .getOwnerWindow();
            } else if (event.getSource() instanceof Node) {
                currentStage = (Stage) ((Node) event.getSource())
                        .getScene()
                        .getWindow();
            }

            if (currentStage == null) {
                showAlert("Error", "Could not determine current window");
                return;
            }

            // Load admin dashboard FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/adminDashboard.fxml"));
            Parent adminRoot = loader.load();

            // The admin controller gets the same client, so both views share one connection.
            AdminController adminController = loader.getController();

            // Pass WebSocket client to AdminController
            if (adminController != null) {
                adminController.setWebSocketClient(this.client);
            }

            // Set the new root instead of creating new scene
            Scene currentScene = currentStage.getScene();
            // Swapping the root of the existing scene keeps the current window and its size
            // instead of opening a new one.
            currentScene.setRoot(adminRoot);

        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "Failed to switch to admin dashboard: " + e.getMessage());
        }
    }


    @FXML
    private void onPreviousPage() {
        // Needs more than one page and a current page above 1; the label is updated before the
        // request is sent.
        if (mytotalPages > 1 && currentPage > 1) {
            currentPage--;
            updatePageLabel();
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                // Search state is set before the request so the response can be matched to
                // lastSearchKeyword.
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    @FXML
    private void onNextPage() {
        // E.g. on page 2 of 5 this moves to page 3; on page 5 of 5 nothing happens.
        if (currentPage < mytotalPages) {
            currentPage++;
            updatePageLabel();
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    private void requestProducts(int page) {
        // Plain browsing always requests a fixed 100 items per page, independent of the pageSize
        // field.
        client.sendGetProductsRequest(page, 100); // pageSize = 100

    }


    private void updatePageLabel() {
        // Shows, e.g., "Page 3 of 5".
        pageLabel.setText("Page " + currentPage + " of " + mytotalPages);
    }

    @FXML
    private void onExit(ActionEvent event) {
        System.out.println("🛑 Exiting application...");

        // Stop network services first
        stopNetworkServices();

        // Save any pending data
        saveQueueToDisk();

        // Close WebSocket connection if open
        if (client != null) {
            client.closeConnection(() -> {
                System.out.println("🔌 WebSocket connection closed");
            });
        }

        // Shut down schedulers
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow also interrupts any task currently running on the scheduler thread.
            scheduler.shutdownNow();
        }

        if (pendingSearch != null && !pendingSearch.isDone()) {
            // Passing false does not interrupt a search that is already running.
            pendingSearch.cancel(false);
        }

        // Suggest GC (may not run immediately)
        System.gc();

        // Exit in a background thread to avoid blocking UI
        new Thread(() -> {
            try {
                // A pause of 500 ms lets the UI settle before shutdown.
                Thread.sleep(500); // Give UI time to update
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // Inside finally, so the application still exits when the sleep is interrupted,
                // even though the catch returns.
                Platform.exit();
                System.exit(0);
            }
        }).start();
    }


}
