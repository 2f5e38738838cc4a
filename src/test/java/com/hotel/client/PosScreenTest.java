/*
 * Drives the cashier's work on the POS screen through its JavaFX controls. It covers building a
 * cart, cash, M-Pesa and customer checkouts, invoices, parked and forwarded carts, preferences,
 * the ticker and offline sales. It checks results in the server's stored sales, invoices and
 * stock. The tests run in a fixed order and share one logged-in screen and one server, so later
 * expectations on stock, receipts and the queue depend on what earlier tests left behind. Each
 * test ends with the cart cleared and payment approval turned off.
 */
package com.hotel.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hotel.client.util.AppState;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.OfflineSalesStorage;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import posserver.PaymentService;
import posserver.PosServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cashier's jobs on the POS screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PosScreenTest extends FxTestSupport {

    /**
     * Adds an eighth product before logging in, so the product list the POS loads already holds
     * it.
     */
    @BeforeAll
    static void logIn() {
        synchronized (server) { // a price in cents: three of it come to no exact double
            // Copies product index 2 so the new entry inherits that product's other fields, then
            // overrides id, name, price and barcode; the lock on server keeps the server from
            // using its product list while it changes.
            server.products.add(server.products.get(2).deepCopy().put("id", 8).put("name", "Juice 300ml").put("price", 65.1)
                    .put("barcode", "6001000000103"));
        }
        openPos("cashier", "cashier123");
    }

    /**
     * Runs after every test so the next one starts with unapproved M-Pesa payments and an empty
     * cart, whatever the last test left.
     */
    @AfterEach
    void emptyCart() {
        PaymentService.approve(false);
        if (!cart().isEmpty()) {
            // Ctrl+Delete on the cart list asks to clear the cart; it is fired with fxAsync
            // because the confirmation dialog it opens is answered on the next line with "Clear".
            fxAsync(() -> node("cartListView").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, true, false, false)));
            answer("Clear");
        }
    }

    /** Sets a product tile's quantity and wholesale box, then presses its Select button. */
    static void select(String product, int qty, boolean wholesale) {
        // The wholesale box is set before the quantity and Select, so the cart line takes the
        // price type chosen here.
        act(() -> {
            Parent card = tile(product);
            ((CheckBox) card.lookup(".check-box")).setSelected(wholesale);
            // Takes the first editable text field on the tile as the quantity box, skipping fields
            // on the tile that can't be edited.
            card.lookupAll(".text-field").stream().map(t -> (TextField) t).filter(TextField::isEditable)
                    .findFirst().orElseThrow().setText(String.valueOf(qty));
            card.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> b.getText().equals("Select"))
                    .findFirst().orElseThrow().fire();
        });
    }

    static Parent tile(String product) {
        // Matches a tile by the text of the first label in a VBox inside productGrid; orElseThrow
        // fails the calling test when no tile carries that name.
        return (Parent) ((Pane) stage.getScene().lookup("#productGrid")).getChildren().stream()
                .filter(n -> n instanceof javafx.scene.layout.VBox
                        && ((Label) ((Parent) n).getChildrenUnmodifiable().get(0)).getText().equals(product))
                .findFirst().orElseThrow();
    }

    static double total() {
        return Double.parseDouble(label("totalLabel"));
    }

    static List<ObjectNode> salesOf(String receipt) {
        return stored(server.sales).stream().filter(s -> receipt.equals(s.path("receiptNumber").asText())).collect(Collectors.toList());
    }

    /**
     * Takes the receipt number of the last sale the server stored, or null when it has stored
     * none.
     */
    static String lastReceipt() {
        List<ObjectNode> all = stored(server.sales);
        return all.isEmpty() ? null : all.get(all.size() - 1).path("receiptNumber").asText();
    }

    /** Every node below this one, into scroll panes and every tab. */
    static java.util.stream.Stream<Node> tree(Node node) {
        // Reads ScrollPane content and each Tab's content directly, so nodes on tabs that are not
        // selected are still reached; a plain Parent gives its children and any other node ends
        // the branch.
        java.util.stream.Stream<Node> children = node instanceof javafx.scene.control.ScrollPane sp ? java.util.stream.Stream.of(sp.getContent())
                : node instanceof javafx.scene.control.TabPane tp ? tp.getTabs().stream().map(javafx.scene.control.Tab::getContent)
                : node instanceof Parent p ? p.getChildrenUnmodifiable().stream() : java.util.stream.Stream.empty();
        // Yields the node first and then recurses depth-first, dropping null contents such as a
        // tab without any.
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(node),
                children.filter(java.util.Objects::nonNull).flatMap(PosScreenTest::tree));
    }

    /** Double-clicks a customer in the checkout's customer picker. */
    static void pickCustomer(int row) {
        Stage picker = window("Select Customer");
        TableView<?> table = fx(() -> (TableView<?>) picker.getScene().getRoot().lookup(".table-view"));
        // Waits for all three customer rows to load before picking one, so the row index lands on
        // a loaded customer.
        waitUntil(() -> table.getItems().size() == 3, "the customers");
        act(() -> table.getSelectionModel().select(row));
        // Selects the row first and then double-clicks the table, which chooses that customer.
        clickOn(table, 2);
    }

    /** The payment dialog of a checkout, answered with OK after the given mode is chosen. */
    static void pay(String mode) {
        DialogPane pane = dialog("Enter payment");
        // With null the payment mode stays at the dialog's default, as the cash checkouts use it.
        if (mode != null) {
            act(() -> ((ComboBox<String>) pane.lookup(".combo-box")).setValue(mode));
        }
        press(pane, "OK");
    }

    /** Laundry Soap's row in the product table. */
    static Node soapRow() {
        // Looks among rendered row cells, so the soap row must be visible in the table for this to
        // find it.
        return node("productTableView").lookupAll(".table-row-cell").stream()
                .filter(r -> ((javafx.scene.control.TableRow<?>) r).getItem() instanceof com.hotel.client.model.Product p
                        && p.getName().equals("Laundry Soap 1kg"))
                .findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void cartTakesTilesAndTableRowsRemovesAndKeepsItself() {
        // Tea is added at the normal price and coffee with the wholesale box ticked, so both price
        // types reach the cart.
        select("Tea Leaves 500g", 3, false);
        select("Instant Coffee 200g", 1, true);
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x3", "Instant Coffee 200g - KES 450.00 x1"), cart());
        // 3 × 250.00 for the tea plus 450.00 for the coffee gives 750 + 450 = 1200.
        assertEquals(1200.0, total());

        // the cart file keeps it over a restart
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x3", "Instant Coffee 200g - KES 450.00 x1"),
                CartStorage.loadCart().stream().map(i -> i.product).collect(Collectors.toList()));

        // part of a quantity, then a whole line, through the remove button
        act(() -> ((ListView<?>) node("cartListView")).getSelectionModel().select(0));
        // The remove button sits inside the tea cell's graphic; it is fired with fxAsync because
        // it opens the removal dialog answered on the next line.
        fxAsync(() -> node("cartListView").lookupAll(".list-cell").stream()
                .map(c -> (javafx.scene.control.ListCell<?>) c)
                .filter(c -> c.getItem() != null && c.getItem().toString().startsWith("Tea"))
                .map(c -> (Button) c.lookup(".button")).findFirst().orElseThrow().fire());
        press(dialog("How would you like to remove"), "OK");
        assertEquals("Tea Leaves 500g - KES 250.00 x2", cart().get(0));
        // The stored price is the line's total, not the unit price: after one tea is removed it
        // reads 2 × 250 = 500.
        assertEquals(500.0, CartStorage.loadCart().get(0).price);

        // paid amount shows the change
        type("paidAmountField", "1000");
        act(() -> node("paidAmountField").fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false)));
        // The key release makes the screen recompute change; the total is now 500 + 450 = 950, so
        // paying 1000 gives 50.00.
        assertEquals("50.00", label("changeLabel"));

        // the table's Enter adds the selected product
        act(() -> ((Button) node("toggleViewButton")).fire());
        // Waits for the table view to be filled after the toggle, since the rows load after the
        // switch.
        waitUntil(() -> !((TableView<?>) stage.getScene().lookup("#productTableView")).getItems().isEmpty(), "the table rows");
        act(() -> {
            TableView<com.hotel.client.model.Product> table = node("productTableView");
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(p -> p.getName().equals("Mineral Water 1L")).findFirst().orElseThrow());
            // An Enter key event on the table adds the selected product to the cart.
            table.fireEvent(keyEnter());
        });
        assertTrue(cart().contains("Mineral Water 1L - KES 60.00 x1"), cart().toString());
        // and its Add button
        act(() -> soapRow().lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getText().equals("Add")).findFirst().orElseThrow().fire());
        // One soap is added through the row's Add button at its price of 210.00.
        assertTrue(cart().contains("Laundry Soap 1kg - KES 210.00 x1"), cart().toString());
        // the Stock column shows what is left
        waitUntil(() -> soapRow().lookupAll(".table-cell").stream().map(c -> (javafx.scene.control.TableCell<?, ?>) c)
                .anyMatch(c -> "stockColumn".equals(c.getTableColumn().getId())
                        && String.valueOf(stock("Laundry Soap 1kg") - 1).equals(c.getText())), "the stock column dropped");
        // Switches back to the tile grid and waits for the tiles, so later tests that select tiles
        // find them.
        act(() -> ((Button) node("toggleViewButton")).fire());
        waitUntil(() -> !((Pane) stage.getScene().lookup("#productGrid")).getChildren().isEmpty(), "the tiles");
    }

    @Test
    @Order(2)
    void cashCheckoutStoresTheSaleReducesStockOncePrintsAndClears() {
        // 2 × 250.00 for the tea plus 55.00 for the milk gives the 555.00 TOTAL the receipt is
        // checked for.
        select("Tea Leaves 500g", 2, false);
        select("Milk 500ml", 1, false);
        click("Checkout");
        pay(null);
        String done = answer("saved and printed");
        String receipt = lastReceipt();
        assertTrue(done.contains(receipt));
        assertTrue(receipt.startsWith("R") && receipt.length() > 7);
        // Each cart line becomes its own sale record under the shared receipt number, so two lines
        // give two records.
        assertEquals(2, salesOf(receipt).size());
        // The stock counts show the sold quantities were taken off the server's stock a single
        // time.
        assertEquals(38, stock("Tea Leaves 500g"));
        assertEquals(2, stock("Milk 500ml"));
        assertTrue(cart().isEmpty());
        Stage shown = window("Receipt");
        String text = fx(() -> ((TextArea) shown.getScene().getRoot()).getText());
        assertTrue(text.contains("Receipt No: " + receipt));
        // Looks for a line on the printed receipt that starts with TOTAL and ends with the amount,
        // whatever padding lies between them.
        assertTrue(text.lines().anyMatch(l -> l.startsWith("TOTAL") && l.endsWith("555.00")), text);
        act(shown::close);
    }

    @Test
    @Order(3)
    void backDatedSaleIsStoredWithItsDate() {
        select("Mineral Water 1L", 1, false);
        // The custom date, its value and the time are all set at once, before checkout reads them.
        act(() -> {
            ((CheckBox) node("useCustomDateCheckbox")).setSelected(true);
            ((DatePicker) node("salesDatePicker")).setValue(LocalDate.of(2026, 1, 5));
            ((TextField) node("salesTimeField")).setText("10:15");
        });
        click("Checkout");
        pay(null);
        answer("Sale Date: 2026-01-05 10:15:00");
        // The confirmation shows the date and time with seconds, while the stored sale's timestamp
        // holds the same moment in ISO form without them.
        assertEquals("2026-01-05T10:15", salesOf(lastReceipt()).get(0).path("timestamp").asText());
        act(() -> ((CheckBox) node("useCustomDateCheckbox")).setSelected(false));
        closeDialogs();
    }

    @Test
    @Order(4)
    void unpaidMpesaLeavesTheCartAndStoresNothingAndPaidGoesThrough() {
        // Counts the stored sales first, so both the unpaid and the paid attempt can be compared
        // against that count.
        int before = stored(server.sales).size();
        select("Laundry Soap 1kg", 1, false);
        click("Checkout");
        pay("M-Pesa");
        DialogPane phone = dialog("phone number");
        act(() -> ((TextField) phone.lookup(".text-field")).setText("0712000001"));
        press(phone, "OK");
        // Payment approval is off after the previous test's cleanup, so the M-Pesa request finds
        // no payment; the message names the phone number, nothing is stored and the cart keeps its
        // soap line.
        assertTrue(answer("Payment not received").contains("0712000001"));
        assertEquals(before, stored(server.sales).size());
        assertEquals(List.of("Laundry Soap 1kg - KES 210.00 x1"), cart());

        // With approval on, the cart holds the soap left from the unpaid try plus three juices at
        // 65.1, which checks a total that is not an exact double.
        PaymentService.approve(true);
        select("Juice 300ml", 3, false);
        click("Checkout");
        pay("M-Pesa");
        DialogPane again = dialog("phone number");
        act(() -> ((TextField) again.lookup(".text-field")).setText("0712000001"));
        press(again, "OK");
        answer("Receipt:");
        // Two lines in the cart (soap and juice) give two new sale records.
        waitUntil(() -> stored(server.sales).size() == before + 2, "the paid sale");
        assertEquals("MPESA", salesOf(lastReceipt()).get(0).path("paymentMethod").asText());
        answer("saved and printed");
        assertTrue(cart().isEmpty());
        closeDialogs();

        // "Check payment" answers from the same payment service
        act(() -> ((javafx.scene.control.ToggleButton) node("paymentLookupToggleButton")).fire());
        // With approval on, the same number now reports a recent payment while an unknown number
        // does not.
        type("phoneField", "0712000001");
        click("Check payment");
        answer("Phone 0712000001 has a recent payment.");
        type("phoneField", "0799999999");
        click("Check payment");
        answer("Phone 0799999999 has no recent payment.");
        act(() -> ((javafx.scene.control.ToggleButton) node("paymentLookupToggleButton")).fire());
    }

    @Test
    @Order(5)
    void customerCheckoutStoresTheSaleWithTheChosenCustomer() {
        select("White Bread 400g", 2, false);
        click("Customer Checkout");
        // Row index 1 picks the customer whose id is 2, as the stored sale's customerId shows.
        pickCustomer(1);
        press(dialog("Otieno Traders"), "OK");
        answer("saved");
        ObjectNode sale = salesOf(lastReceipt()).get(0);
        // The sale record carries the customer's id as well as the product, so a customer sale is
        // stored as an ordinary sale line.
        assertEquals(2, sale.path("customerId").asLong());
        assertEquals("White Bread 400g", sale.path("productName").asText());
        closeDialogs();
    }

    @Test
    @Order(6)
    void invoiceIsStoredUnpaidWrittenAsPdfAndReducesStockOnce() throws Exception {
        select("Instant Coffee 200g", 2, false);
        click("Invoice");
        pickCustomer(0);
        press(dialog("Jane Wanjiku"), "OK");
        // The three prompts for company, email and phone are matched by any dialog and each
        // answered "Test Co"; only their order matters.
        for (String prompt : new String[]{"company", "email", "phone"}) {
            DialogPane p = dialog("");
            act(() -> ((TextField) p.lookup(".text-field")).setText("Test Co"));
            press(p, "OK");
        }
        // Alerts follow in the order PDF written, stock updated and invoice generated, and each is
        // answered in turn.
        answer("PDF:");
        answer("Stock");
        answer("Invoice Generated");
        List<ObjectNode> lines = stored(server.invoices);
        String number = lines.get(lines.size() - 1).path("invoiceNumber").asText();
        // Invoice numbers start with "I" and have at least eight characters, unlike the "R"
        // receipt numbers.
        assertTrue(number.startsWith("I") && number.length() >= 8);
        // Two coffees on the invoice leave 23; the second invoice below then leaves 22, so each
        // invoice takes its stock only once.
        assertEquals(23, stock("Instant Coffee 200g"));
        // The PDF is looked up in the user's Documents folder by the invoice number in its file
        // name and must be the only match.
        File[] pdfs = new File(System.getProperty("user.home"), "Documents").listFiles((d, n) -> n.contains(number) && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        // Reads the file as ISO-8859-1 so the binary bytes survive and the "%PDF" header can be
        // checked.
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(cart().isEmpty());
        closeDialogs();

        // with the company prompt cancelled no PDF is written, but the invoice's stock still goes
        select("Instant Coffee 200g", 1, false);
        click("Invoice");
        pickCustomer(0);
        press(dialog("Jane Wanjiku"), "OK");
        // Cancelling the first prompt skips the PDF but still runs the stock update and the
        // invoice message.
        press(dialog("Enter Company Name"), "Cancel");
        answer("Company name is required");
        answer("Stock");
        answer("Invoice Generated");
        assertEquals(22, stock("Instant Coffee 200g"));
        assertTrue(cart().isEmpty());
        closeDialogs();
    }

    @Test
    @Order(7)
    void savedInvoiceIsListedPreviewedAndAddedToTheCart() {
        // Opens the invoice list through the menu via fxAsync, since the list window stays open
        // while the test works in it.
        fxAsync(() -> StartAndBrowseTest.fireMenu("Load Invoice"));
        Stage list = window("Available Invoices");
        // Finds a list cell naming an invoice file and fires the button in its graphic, which
        // opens the preview.
        fxAsync(() -> list.getScene().getRoot().lookupAll(".list-cell").stream()
                .map(c -> (javafx.scene.control.ListCell<?>) c)
                .filter(c -> c.getItem() != null && c.getItem().toString().contains("_Invoice_"))
                .map(c -> (Button) c.getGraphic()).findFirst().orElseThrow().fire());
        Stage preview = window("Invoice Preview");
        TableView<?> lines = fx(() -> (TableView<?>) preview.getScene().lookup("#invoiceTable"));
        assertEquals(1, fx(() -> lines.getItems().size()));
        click("Add to Cart");
        // The invoice's single line is two coffees, which is the cart line expected here.
        waitUntil(() -> cart().contains("Instant Coffee 200g - KES 480.00 x2"), "the invoice lines in the cart");
        closeDialogs();
    }

    @Test
    @Order(8)
    void parkedCartsAreSavedRestoredRemovedAndKeptOnDisk() throws Exception {
        select("Tea Leaves 500g", 1, false);
        // The first pass parks the tea already in the cart; the second finds the cart empty and
        // adds milk, so two carts are queued under the two names.
        for (String customer : new String[]{"Table 4", "Table 7"}) {
            if (cart().isEmpty()) select("Milk 500ml", 1, false);
            click("Save to Queue");
            DialogPane save = dialog("Save current cart for later");
            act(() -> {
                List<Node> fields = List.copyOf(save.lookupAll(".text-field"));
                ((TextField) fields.get(0)).setText(customer);
                ((TextField) fields.get(1)).setText("waiting");
            });
            press(save, "Save to Queue");
            answer("Cart saved");
            assertTrue(cart().isEmpty());
        }
        // The queue button's text carries the number of parked carts.
        assertEquals("📋 Queue (2)", fx(() -> ((Button) node("queueButton")).getText()));

        click("Saved Queue");
        click("Restore First in Queue");
        // Restoring the first in the queue brings back the oldest parked cart, the tea one.
        answer("Cart for Table 4 restored");
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x1"), cart());

        // a chosen cart, replacing the current one
        fxAsync(() -> ((Button) node("restoreCartButton")).fire());
        // The cart now holds the restored tea, so the button first asks what to do with it;
        // "Discard Current" drops it.
        press(dialog("You have items in your current cart"), "Discard Current");
        // After the first restore only the milk cart is left, so index 0 picks it.
        DialogPane queue = dialog("Select a cart to restore");
        act(() -> ((ListView<?>) queue.lookup(".list-view")).getSelectionModel().select(0));
        press(queue, "Restore Selected");
        // Choosing a cart asks once more before replacing, and "Replace" goes ahead.
        press(dialog("Replace current cart?"), "Replace");
        waitUntil(() -> cart().equals(List.of("Milk 500ml - KES 55.00 x1")), "the chosen cart");
        closeDialogs();

        // remove one, then keep the queue over a restart
        for (String product : new String[]{"Milk 500ml", "Tea Leaves 500g"}) {
            // The loop parks milk first, then tea, without typing a name, so index 0 below is the
            // milk cart.
            if (cart().isEmpty()) select(product, 1, false);
            click("Save to Queue");
            press(dialog("Save current cart for later"), "Save to Queue");
            answer("Cart saved");
        }
        // Fired with fxAsync because it opens the queue dialog that the following lines work in.
        fxAsync(() -> ((Button) node("restoreCartButton")).fire());
        DialogPane again = dialog("Select a cart to restore");
        act(() -> ((ListView<?>) again.lookup(".list-view")).getSelectionModel().select(0));
        // Removing the milk cart leaves only tea, which the button count and the file on disk must
        // both show.
        press(again, "Remove Selected");
        answer("Cart removed");
        closeDialogs();
        // The count drops from 2 to 1 after the removal.
        assertEquals("📋 Queue (1)", fx(() -> ((Button) node("queueButton")).getText()));
        // Leaving the POS screen before reading the queue file shows the queue is kept on disk
        // while the screen is away.
        openAdmin(null);
        // The queue is stored as pos_queue.json in the user's Documents folder.
        String saved = Files.readString(Path.of(System.getProperty("user.home"), "Documents", "pos_queue.json"));
        assertTrue(saved.contains("Tea Leaves 500g") && !saved.contains("Milk"), saved);
        click("Back to POS");
        waitUntil(() -> stage.getScene().lookup("#productGrid") != null, "the POS screen");
        click("Saved Queue");
        click("Restore First in Queue");
        // Back on the POS screen, the queue read again restores the tea cart.
        answer("restored");
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x1"), cart());
    }

    @Test
    @Order(9)
    void cartSentToAnotherTillIsQueuedThere() {
        select("Toilet Paper 4 Pack", 1, false);
        click("Send to Till");
        DialogPane tills = dialog("computer(s)");
        ListView<?> list = fx(() -> (ListView<?>) tills.lookup(".list-view"));
        // The till list must include this machine's own loopback address, so the cart can be sent
        // to the same till.
        assertTrue(fx(() -> list.getItems().contains("127.0.0.1")), "discovered on this machine");
        act(() -> list.getSelectionModel().select(0));
        press(tills, "Forward");
        answer("Cart sent to 127.0.0.1");
        // The received cart appears in this till's queue, seen in the button's count.
        waitUntil(() -> ((Button) stage.getScene().lookup("#queueButton")).getText().contains("(1)"), "the received cart in the queue");
        closeDialogs();
        // The cart is emptied here so the restore below can be compared with the forwarded cart
        // alone.
        emptyCart();
        click("Saved Queue");
        click("Restore First in Queue");
        answer("restored");
        assertEquals(List.of("Toilet Paper 4 Pack - KES 180.00 x1"), cart());
    }

    @Test
    @Order(10)
    void preferencesAreSavedAndUsedByTheNextReceipt() {
        fxAsync(() -> StartAndBrowseTest.fireMenu("Preferences"));
        DialogPane prefs = dialog("Configure your POS settings");
        act(() -> {
            // Uses tree so fields on every tab of the dialog are searched, and picks the field
            // showing the default store name.
            tree(prefs.getContent()).filter(t -> t instanceof TextField).map(t -> (TextField) t)
                    .filter(t -> "SAMPLE STORES".equals(t.getText())).findFirst().orElseThrow().setText("Corner Shop");
        });
        press(prefs, "Save");
        answer("preferences have been saved");
        // The saved value is read back through PreferencesService under store.name.
        assertEquals("Corner Shop", new com.hotel.client.util.PreferencesService().get("store.name", ""));
        // A receipt built with no items and a zero total still carries the new store name in its
        // header.
        assertTrue(com.hotel.client.util.ReceiptPrinter.generateReceipt(List.of(), 0, "R1").contains("Corner Shop"));
    }

    @Test
    @Order(11)
    void calculatorOpensWithItsStyle() {
        fxAsync(() -> StartAndBrowseTest.fireMenu("Calculator"));
        // Picks the first showing window other than the main one whose root has the
        // calculator-root style class, or null when none shows.
        Stage calculator = fx(() -> javafx.stage.Window.getWindows().stream()
                .filter(w -> w != stage && w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot().getStyleClass().contains("calculator-root"))
                .map(w -> (Stage) w).findFirst().orElse(null));
        assertTrue(calculator != null);
        // At least one stylesheet must be attached to the calculator's scene.
        assertFalse(fx(() -> calculator.getScene().getStylesheets().isEmpty()));
        act(calculator::close);
    }

    @Test
    @Order(12)
    void announcementShowsTheTickerAndTheToggleHidesIt() {
        // Asks the server for its latest announcement over the WebSocket client, and the ticker
        // label then shows its text.
        AppState.getWebSocketClient().sendGetLatestAnnouncement();
        waitUntil(() -> ((Label) stage.getScene().lookup("#tickerLabel")).getText().contains("Stock take"), "the ticker");
        assertTrue(fx(() -> node("tickerContainer").isVisible()));
        fxAsync(() -> StartAndBrowseTest.fireMenu("Toggle Ticker"));
        waitUntil(() -> !stage.getScene().lookup("#tickerContainer").isVisible(), "the ticker hidden");
    }

    @Test
    @Order(13)
    void offlineSaleIsKeptUntilConfirmedAndSentOnceOnReconnect() throws Exception {
        // Stops the server, then waits until the client sees the connection drop, so everything
        // below runs offline.
        server.stop(1000);
        waitUntil(() -> !AppState.getWebSocketClient().isOpen(), "the connection to drop");
        select("Mineral Water 1L", 2, false);
        // a stored file that can't be read is neither written over nor taken as stored
        Path file = Path.of(System.getProperty("user.home"), "Documents", "offline_sales.json");
        // Writes a truncated JSON array into the offline sales file so it can't be read.
        Files.writeString(file, "[{\"productName\": ");
        click("Checkout");
        pay(null);
        answer("could not be stored");
        // The unreadable file is left byte for byte, and the cart keeps its two waters, so no sale
        // is lost or counted as stored.
        assertEquals("[{\"productName\": ", Files.readString(file));
        assertEquals(List.of("Mineral Water 1L - KES 60.00 x2"), cart());
        // Deletes the broken file so the next checkout can save locally.
        Files.delete(file);
        // a product edit is refused, not kept on this till alone
        clickOn(() -> tile("Milk 500ml"), 2);
        // Pressing OK while offline is refused with a message, and the edit dialog comes back to
        // be cancelled.
        press(dialog("Update Product"), "OK");
        answer("Not connected to the server");
        press(dialog("Update Product"), "Cancel");
        click("Checkout");
        pay(null);
        answer("Sales saved locally");
        // One offline sale is kept in local storage.
        assertEquals(1, OfflineSalesStorage.loadOfflineSales().size());
        closeDialogs();
        select("Milk 500ml", 1, false); // the next cart, built while the sync runs

        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // The replacement server calls onStart when it is ready, then blocks there until the test
        // releases the held latch.
        server = new PosServer(18443, Path.of("stubs/pos-server")) {
            @Override
            public void onStart() { // takes connections once the test holds the server
                started.countDown();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // The test waits on started so the lock on server below is taken before the server handles
        // any message.
        server.start();
        started.await();
        synchronized (server) { // the server takes no message until the block ends
            held.countDown();
            // While the lock is held the client can reconnect but the server can't answer, so the
            // offline sale has not been confirmed yet.
            waitUntil(() -> AppState.getWebSocketClient().isOpen(), "the connection back");
            // The pause gives the client time to send its offline sale, which must still be in the
            // file when checked.
            sleep(500);
            assertEquals(1, OfflineSalesStorage.loadOfflineSales().size(), "kept until the server confirms it");
        }
        // Once the lock is released the server stores the sale and confirms it.
        waitUntil(() -> stored(server.sales).size() == 1, "the offline sale stored");
        // The pause gives any receipt window or cart change time to show before the checks below.
        sleep(1000);
        // the sync's reply prints no receipt and leaves the cart alone
        assertTrue(fx(() -> Window.getWindows().stream().noneMatch(w -> w.isShowing() && w != stage)));
        // The milk cart built during the sync is untouched by the sync's reply.
        assertEquals(List.of("Milk 500ml - KES 55.00 x1"), cart());
        assertEquals(1, stored(server.sales).size());
        // The stock and the single stored sale show the offline sale was applied only once.
        assertEquals(118, stock("Mineral Water 1L"));
        // The local copy is removed only after the server's confirmation.
        assertTrue(OfflineSalesStorage.loadOfflineSales().isEmpty());
        closeDialogs();
    }

    @Test
    @Order(14)
    void switchAccountLogsInAnotherUser() {
        waitUntil(() -> AppState.getWebSocketClient().isOpen(), "connected");
        click("Switch Account");
        waitUntil(() -> stage.getScene().lookup("#usernameField") != null, "the login screen");
        // Logs in again as admin from the login screen that Switch Account opens.
        openPos("admin", "admin123");
        assertEquals("Hi admin!", label("userLabel"));
    }

    @Test
    @Order(15)
    void doubleClickedTileEditsTheProductAndARefusedEntryKeepsWhatWasTyped() {
        int before = stock("White Bread 400g");
        // A double-click on the tile opens the product edit dialog.
        clickOn(() -> tile("White Bread 400g"), 2);
        DialogPane edit = dialog("Update Product");
        act(() -> {
            ProductsTest.field(edit, "Buying Price:").setText("99");
            ProductsTest.field(edit, "Add Stock:").setText("4");
        });
        press(edit, "OK");
        // A buying price of 99 above the selling price is refused.
        answer("Buying price must be lower than selling price");
        DialogPane again = dialog("Update Product");
        // The dialog comes back with the Add Stock entry of 4 still typed in.
        assertEquals("4", fx(() -> ProductsTest.field(again, "Add Stock:").getText()));
        act(() -> ProductsTest.field(again, "Buying Price:").setText("50"));
        press(again, "OK");
        // With a buying price of 50 the update goes through and the stock rises by exactly the 4
        // added.
        waitUntil(() -> stock("White Bread 400g") == before + 4, "the stock added");
        closeDialogs();
    }
}
