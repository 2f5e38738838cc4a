/*
 * Drives the admin dashboard end to end. Setup logs in as admin, sends sales with chosen
 * timestamps through the shared WebSocket client, and opens the dashboard. The tests then check
 * the report's date range, totals and profit; payment filters and search; receipt lookup and
 * reprint; item and whole-sale cancellation with stock returned; M-Pesa settings; broadcasts to a
 * second till; navigation and sidebar; and reconnecting. Tests run in @Order sequence on one stage
 * and one server store, so later ones depend on what earlier ones sold or cancelled; the paging
 * test is order 10 although it appears earlier in the file.
 */
package com.hotel.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hotel.client.model.Sale;
import com.hotel.client.util.AppState;
import com.hotel.client.websocket.PosWebSocketClient;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin dashboard's sales report and its tools, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminDashboardTest extends FxTestSupport {

    /**
     * Read once at class load, and every sale and report date below is built from it, so all tests
     * agree on which day is today.
     */
    static final LocalDate TODAY = LocalDate.now();

    /**
     * The stored count is read before sending, so the wait can only pass once this one line has
     * been stored and cannot be satisfied by an earlier sale.
     */
    static void sell(String product, double price, int qty, String method, LocalDateTime when) {
        Sale sale = new Sale(product, price, qty, "admin");
        sale.setPaymentMethod(method);
        int before = stored(server.sales).size();
        AppState.getWebSocketClient().sendSales(List.of(sale), null, when);
        waitUntil(() -> stored(server.sales).size() == before + 1, "the sale stored");
    }

    @BeforeAll
    static void sellAndOpenTheDashboard() {
        // Four sales over three days with different payment methods: two today, one yesterday and
        // one three days back.
        openPos("admin", "admin123");
        sell("Tea Leaves 500g", 250, 2, "CASH", TODAY.atTime(9, 0));
        // Sold 30 seconds before midnight, so a report that did not include the whole of its last
        // day would miss it.
        sell("Milk 500ml", 55, 1, "MPESA", TODAY.atTime(23, 59, 30));
        sell("Laundry Soap 1kg", 210, 1, "BANK", TODAY.minusDays(1).atTime(12, 0));
        sell("Mineral Water 1L", 60, 3, "CASH", TODAY.minusDays(3).atTime(12, 0));
        openAdmin(null);
    }

    static List<Sale> rows() {
        // Copies the table items on the FX thread, so the test thread gets a fixed snapshot while
        // the table can keep changing.
        return fx(() -> List.copyOf(((TableView<Sale>) stage.getScene().lookup("#salesTable")).getItems()));
    }

    static List<String> products() {
        // Sorted, so assertions compare product names without depending on the table's row order.
        return rows().stream().map(Sale::getProductName).sorted().collect(Collectors.toList());
    }

    static void report(LocalDate from, LocalDate to) {
        // Both pickers are set in one FX action before the button is clicked, so the report sees
        // the new range at both ends.
        act(() -> {
            ((DatePicker) node("fromDatePicker")).setValue(from);
            ((DatePicker) node("toDatePicker")).setValue(to);
        });
        click("Generate Report");
    }

    @Test
    @Order(1)
    void reportCoversWholeDaysWithBothEndsAndShowsTotalsAndProfit() {
        // Yesterday through today takes in yesterday's soap and both of today's lines, but not the
        // sale from three days back.
        report(TODAY.minusDays(1), TODAY);
        waitUntil(() -> rows().size() == 3, "three sale lines");
        assertEquals(List.of("Laundry Soap 1kg", "Milk 500ml", "Tea Leaves 500g"), products());
        // Expected total is 250*2 + 55 + 210 = 765.
        waitUntil(() -> label("totalAmountLabel").contains("765.00"), "the total " + label("totalAmountLabel"));
        // profit from the stand-in's buying prices: (250-180)*2 + (55-45) + (210-160)
        waitUntil(() -> label("totalProfitLabel").contains("200.00"), "the profit " + label("totalProfitLabel"));

        // A one-day range three days back must return only that day's water sale, with nothing
        // from the days around it.
        report(TODAY.minusDays(3), TODAY.minusDays(3));
        waitUntil(() -> products().equals(List.of("Mineral Water 1L")), "only that day's sale");
    }

    @Test
    @Order(2)
    void paymentFiltersAndSearchNarrowTheRows() {
        // The last four days cover all 4 setup sales.
        report(TODAY.minusDays(3), TODAY);
        waitUntil(() -> rows().size() == 4, "all lines");
        // Unticking cash removes the tea and water lines, leaving the MPESA and BANK ones.
        act(() -> ((CheckBox) node("filterCashCheckBox")).setSelected(false));
        assertEquals(List.of("Laundry Soap 1kg", "Milk 500ml"), products());
        act(() -> ((CheckBox) node("filterBankCheckBox")).setSelected(false));
        assertEquals(List.of("Milk 500ml"), products());
        // Select All ticks every payment filter again, bringing all 4 lines back.
        click("Select All");
        assertEquals(4, rows().size());
        // Lowercase "tea" finds "Tea Leaves 500g", so the search is expected to ignore case.
        type("searchField", "tea");
        assertEquals(List.of("Tea Leaves 500g"), products());
        // Clears the search so later tests start from an unfiltered table.
        type("searchField", "");
    }

    @Test
    @Order(3)
    void receiptNumberLooksUpThatSale() {
        // Index 1 is the milk sale, the second one sent during setup.
        String receipt = stored(server.sales).get(1).path("receiptNumber").asText();
        type("searchField", receipt);
        // Firing the field's action runs the receipt lookup, which is expected to replace the rows
        // with that receipt's lines only.
        fxAsync(() -> ((TextField) node("searchField")).fireEvent(new javafx.event.ActionEvent()));
        waitUntil(() -> products().equals(List.of("Milk 500ml")), "the receipt's line");
        type("searchField", "");
    }

    @Test
    @Order(4)
    void reprintShowsTheSelectedReceipt() {
        // At this point today holds two lines, tea and milk.
        report(TODAY, TODAY);
        waitUntil(() -> rows().size() == 2, "today's lines");
        act(() -> ((TableView<?>) node("salesTable")).getSelectionModel().select(0));
        String receipt = rows().get(0).getReceiptNumber();
        click("Print Selected");
        // Expects the on-screen Receipt window that ReceiptPrinter opens when there is no default
        // printer, then checks it carries the selected row's receipt number.
        Stage shown = window("Receipt");
        assertTrue(fx(() -> ((TextArea) shown.getScene().getRoot()).getText()).contains("Receipt No: " + receipt));
        act(shown::close);
    }

    static TableRow<?> row(String product) {
        // Only rows currently drawn as cells can be found; orElseThrow fails the test when no
        // drawn row has that product.
        return fx(() -> node("salesTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                .filter(r -> r.getItem() != null && ((Sale) r.getItem()).getProductName().equals(product))
                .findFirst().orElseThrow());
    }

    @Test
    @Order(5)
    void cancellingAnItemLeavesTheRestAndCancellingASaleGivesStockBackOnce() {
        // one receipt with two lines
        Sale tea = new Sale("Tea Leaves 500g", 250, 1, "admin");
        // Both lines go out in one sendSales call, so they are expected to share a single receipt
        // number.
        Sale soap = new Sale("Laundry Soap 1kg", 210, 2, "admin");
        int before = stored(server.sales).size();
        AppState.getWebSocketClient().sendSales(List.of(tea, soap), null);
        waitUntil(() -> stored(server.sales).size() == before + 2, "the sale stored");
        // Stock is read after the sale, so the later checks measure only what cancelling gives
        // back.
        int teaStock = stock("Tea Leaves 500g");
        int soapStock = stock("Laundry Soap 1kg");
        report(TODAY, TODAY);
        // Today now shows 4 lines: tea and milk from setup plus these two.
        waitUntil(() -> rows().size() == 4, "today's lines");

        TableRow<?> soapRow = row("Laundry Soap 1kg");
        // Opens the row's context menu and fires its first item, which is expected to remove just
        // that line once the dialog is confirmed.
        fxAsync(() -> soapRow.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null)));
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing()), "the row menu");
        fxAsync(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .map(w -> (ContextMenu) w).findFirst().orElseThrow().getItems().get(0).fire());
        press(dialog("Remove 'Laundry Soap 1kg'"), "OK");
        waitUntil(() -> rows().size() == 3, "the item removed");
        // Soap stock rises by the 2 sold on the removed line.
        assertEquals(soapStock + 2, stock("Laundry Soap 1kg"));
        // Uses the last stored line's receipt if sending did not write the number back into the
        // Sale object.
        String receipt = tea.getReceiptNumber() != null ? tea.getReceiptNumber()
                : stored(server.sales).get(stored(server.sales).size() - 1).path("receiptNumber").asText();
        // Only the tea line should remain stored under that receipt.
        assertEquals(List.of("Tea Leaves 500g"), stored(server.sales).stream()
                .filter(s -> receipt.equals(s.path("receiptNumber").asText()))
                .map(s -> s.path("productName").asText()).collect(Collectors.toList()));
        closeDialogs();
        type("searchField", "soap");
        // Searching for soap must not bring the removed line back.
        assertTrue(rows().stream().noneMatch(s -> receipt.equals(s.getReceiptNumber())), "the cancelled item listed again");
        type("searchField", "");

        // After the search is cleared, waits for the sale's row to be drawn again, then
        // double-clicks it to cancel the whole sale.
        waitUntil(() -> fx(() -> rowOfReceipt(receipt)) != null, "the sale's row drawn again");
        clickOn(() -> rowOfReceipt(receipt), 2);
        press(dialog("cancel this sale with receipt: " + receipt), "OK");
        waitUntil(() -> rows().size() == 2, "the sale removed");
        // Tea stock rises by the 1 sold, while soap stays at +2, so the already-removed line is
        // not returned a second time.
        assertEquals(teaStock + 1, stock("Tea Leaves 500g"));
        assertEquals(soapStock + 2, stock("Laundry Soap 1kg"));
        closeDialogs();
        // The expected total is rebuilt from the rows left, in the label's format: tea 500 plus
        // milk 55 gives "KSh 555.00".
        String left = String.format("KSh %,.2f", rows().stream().mapToDouble(s -> s.getPrice() * s.getQuantity()).sum());
        waitUntil(() -> label("totalAmountLabel").equals(left), "the totals of the sales left " + label("totalAmountLabel"));
        type("searchField", "tea");
        assertTrue(rows().stream().noneMatch(s -> receipt.equals(s.getReceiptNumber())), "the cancelled sale listed again");
        type("searchField", "");
    }

    static TableRow<?> rowOfReceipt(String receipt) {
        // Unlike row, this returns null when nothing matches, so waitUntil can keep polling;
        // callers run it on the FX thread.
        return node("salesTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                .filter(r -> r.getItem() != null && receipt.equals(((Sale) r.getItem()).getReceiptNumber()))
                .findFirst().orElse(null);
    }

    @Test
    @Order(10)
    void moreRowsComeOnScroll() {
        openAdmin(null);
        List<Sale> lines = new java.util.ArrayList<>();
        for (int i = 0; i < 55; i++) lines.add(new Sale("Mineral Water 1L", 60, 1, "admin"));
        int before = stored(server.sales).size();
        // Puts 55 lines on a day five back, which no other test uses, so that report holds only
        // these.
        AppState.getWebSocketClient().sendSales(lines, null, TODAY.minusDays(5).atTime(8, 0));
        waitUntil(() -> stored(server.sales).size() == before + 55, "the sale stored");
        report(TODAY.minusDays(5), TODAY.minusDays(5));
        // The first load shows a page of 50 rows; moving the vertical scroll bar to its end should
        // load the remaining 5.
        waitUntil(() -> rows().size() == 50, "the first page of 50");
        act(() -> node("salesTable").lookupAll(".scroll-bar").stream().map(b -> (javafx.scene.control.ScrollBar) b)
                .filter(b -> b.getOrientation() == javafx.geometry.Orientation.VERTICAL).findFirst().orElseThrow().setValue(1.0));
        waitUntil(() -> rows().size() == 55, "the next page added");
    }

    @Test
    @Order(6)
    void mpesaSettingsAreSentAndKept() {
        click("M-Pesa Settings");
        Stage form = window("Register M-Pesa Configuration");
        // Fills the form's text fields by their order in the scene: key, secret, passkey, then
        // short code.
        act(() -> {
            List<TextField> fields = form.getScene().getRoot().lookupAll(".text-field").stream()
                    .map(n -> (TextField) n).collect(Collectors.toList());
            fields.get(0).setText("key-1");
            fields.get(1).setText("secret-1");
            fields.get(2).setText("pass-1");
            fields.get(3).setText("174379");
        });
        click("Submit");
        // Reads the server's kept configuration for the admin user while holding the server's
        // lock.
        waitUntil(() -> {
            synchronized (server) {
                ObjectNode config = server.mpesaConfig.get("admin");
                return config != null && "174379".equals(config.path("shortCode").asText());
            }
        }, "the configuration kept");
        closeDialogs();
    }

    @Test
    @Order(7)
    void broadcastsReachEveryConnectedClient() throws Exception {
        AtomicReference<String> announcement = new AtomicReference<>();
        // A second client logs in as cashier on the same server, with empty callbacks except for
        // the announcement hook.
        PosWebSocketClient otherTill = new PosWebSocketClient(new URI("wss://localhost:18443/pos"), "cashier",
                "cashier123", (p, m) -> { }, login -> { }, com.hotel.client.util.SSLUtil.createSSLSocketFactory());
        otherTill.setOnAnnouncement(announcement::set);
        otherTill.connectWithAuth();
        waitUntil(otherTill::isOpen, "the other till connected");
        try {
            click("Start Ticker");
            waitUntil(() -> announcement.get() != null, "the announcement");
            assertTrue(announcement.get().contains("Stock take"));

            click("Broadcast Update");
            waitUntil(() -> stage.getScene().lookup("#versionField") != null, "the update view");
            type("versionField", "2.0.1");
            // The address is only shown in the offer; both offers are dismissed with Later.
            type("downloadUrlField", "http://127.0.0.1:9/pos-2.0.1.exe");
            fx(() -> {
                ((TextArea) node("changelogArea")).setText("Faster checkout\nReceipts in C:\\POS");
                return null;
            });
            click("Send Update");
            answer("Update broadcast request sent");
            // the same push reaches this client and the other till: both offer the download
            DialogPane offer = dialog("2.0.1");
            // The changelog must arrive with its newline and backslash unchanged.
            assertTrue(fx(() -> text(offer)).contains("Faster checkout\nReceipts in C:\\POS"));
            press(offer, "Later");
            press(dialog("2.0.1"), "Later");
        } finally {
            // Logs the second till out even when an assertion above fails.
            otherTill.safeLogout();
        }
    }

    @Test
    @Order(8)
    void navigationOpensEachViewAndTheSidebarCollapses() {
        // Each pair is a sidebar button label and an fx:id that must appear inside contentArea
        // once that view has loaded.
        String[][] views = {{"Statistics", "summaryCardsContainer"}, {"Products", "productTable"},
                {"Vendors", "vendorTable"}, {"Receive Goods", "grnTreeTable"}, {"Recent Received", "vendorTreeTable"},
                {"Stock History", "movementTable"}, {"Customers", "customersTable"}, {"Invoices", "invoiceTreeTable"},
                {"Users", "usersTable"}, {"Broadcast Update", "versionField"}};
        for (String[] view : views) {
            click(view[0]);
            waitUntil(() -> ((StackPane) stage.getScene().lookup("#contentArea")).lookup("#" + view[1]) != null, view[0]);
        }
        click("Sales Reports");
        waitUntil(() -> stage.getScene().lookup("#salesTable") != null, "the dashboard again");

        VBox sidebar = node("sidebar");
        fx(() -> {
            ((javafx.scene.control.Button) node("toggleSidebarBtn")).fire();
            return null;
        });
        // Collapsing sets the sidebar to 70 wide and hides the label text; the second toggle
        // restores 220 and shows it again.
        waitUntil(() -> sidebar.getPrefWidth() == 70 && !stage.getScene().lookup("#productsText").isVisible(), "collapsed");
        fx(() -> {
            ((javafx.scene.control.Button) node("toggleSidebarBtn")).fire();
            return null;
        });
        waitUntil(() -> sidebar.getPrefWidth() == 220 && stage.getScene().lookup("#productsText").isVisible(), "expanded");
    }

    @Test
    @Order(9)
    void refreshReconnectsAndBackToPosShowsItsData() {
        click("Refresh");
        // Refresh is expected to reconnect and confirm it in a dialog carrying this message.
        answer("Connection re-established");
        waitUntil(() -> AppState.getWebSocketClient().isOpen(), "connected");
        click("Back to POS");
        // The POS screen must show product tiles, proving it loaded data through the reconnected
        // client.
        waitUntil(() -> stage.getScene().lookup("#productGrid") != null
                && !((javafx.scene.layout.Pane) stage.getScene().lookup("#productGrid")).getChildren().isEmpty(), "the POS screen with products");
    }

}
