/*
 * Drives the admin Invoices tree table through the running client: grouping and search, partial
 * payments, marking paid, filtering, PDF export and paging. Setup sends invoices over the client's
 * WebSocket, keeps two invoice numbers in first and second, and opens the screen. The tests depend
 * on each other through @Order: test 2 pays the first invoice and test 3 expects both to be PAID.
 * Top-level rows are read through summaries as number, status and line count, and row actions go
 * through each row's context menu.
 */
package com.hotel.client;

import com.hotel.client.model.Invoice;
import com.hotel.client.model.Sale;
import com.hotel.client.util.AppState;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The invoices screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InvoicesTest extends FxTestSupport {

    /**
     * Number of the two-line invoice, read from the first stored entry.
     */
    static String first;
    /**
     * Number of the one-line invoice, read from stored entry 2.
     */
    static String second;

    @BeforeAll
    static void invoiceAndOpen() {
        openPos("admin", "admin123");
        // invoices made as the POS makes them
        AppState.getWebSocketClient().setOnInvoiceCreated(number -> { });
        AppState.getWebSocketClient().sendInvoice(List.of(new Sale("Tea Leaves 500g", 250, 2, "admin"),
                new Sale("Milk 500ml", 55, 2, "admin")), 1L);                                          // 610
        AppState.getWebSocketClient().sendInvoice(List.of(new Sale("Laundry Soap 1kg", 210, 1, "admin")), 2L); // 210
        // The server stores one entry per line, so two invoices with 2 and 1 lines give 3 entries.
        // Entry 2 is therefore the single line of the second invoice.
        waitUntil(() -> stored(server.invoices).size() == 3, "the invoices");
        first = stored(server.invoices).get(0).path("invoiceNumber").asText();
        second = stored(server.invoices).get(2).path("invoiceNumber").asText();
        openAdmin("Invoices");
        // The three stored lines group into two top-level rows.
        waitUntil(() -> summaries().size() == 2, "the invoices grouped");
    }

    /** The invoice rows at the top of the tree: number, status. */
    static List<String> summaries() {
        return fx(() -> {
            TreeTableView<Invoice> tree = (TreeTableView<Invoice>) stage.getScene().lookup("#invoiceTreeTable");
            List<String> rows = new ArrayList<>();
            if (tree == null || tree.getRoot() == null) return rows;
            for (TreeItem<Invoice> item : tree.getRoot().getChildren()) {
                // Each entry reads as number, status and child count; the two-line invoice starts
                // as its number, UNPAID, 2. statusOf and lineCount split on spaces and take fields
                // 1 and 2.
                rows.add(item.getValue().getInvoiceNumber() + " " + item.getValue().getStatus() + " " + item.getChildren().size());
            }
            return rows;
        });
    }

    static String statusOf(String number) {
        // When no row starts with the number, splitting the empty string gives one element and
        // index 1 throws. Inside waitUntil, that fails the test.
        return summaries().stream().filter(s -> s.startsWith(number)).findFirst().orElse("").split(" ")[1];
    }

    static TreeTableRow<Invoice> row(String number) {
        // Only top-level rows qualify: their tree item's parent is the root, which holds a null
        // value. The line rows beneath an invoice are left out this way.
        return fx(() -> node("invoiceTreeTable").lookupAll(".tree-table-row-cell").stream().map(r -> (TreeTableRow<Invoice>) r)
                .filter(r -> r.getItem() != null && number.equals(r.getItem().getInvoiceNumber()) && r.getTreeItem().getParent() != null
                        && r.getTreeItem().getParent().getValue() == null)
                .findFirst().orElseThrow());
    }

    static void menu(String number, String startsWith) {
        TreeTableRow<Invoice> row = row(number);
        // The row's context menu is read first, and the matching item is fired later on the FX
        // thread so any dialog it opens does not block. The item's text need only contain
        // startsWith.
        fxAsync(() -> row.getContextMenu().getItems().stream().filter(i -> i.getText() != null && i.getText().contains(startsWith))
                .findFirst().orElseThrow().fire());
    }

    static void pay(String number, String amount) {
        menu(number, "Add Partial Payment");
        DialogPane pane = dialog("Invoice: " + number);
        // ProductsTest.field finds the amount field by its label text.
        act(() -> ProductsTest.field(pane, "Payment Amount:").setText(amount));
        // Record Payment closes this dialog. The caller answers the dialogs that follow.
        press(pane, "Record Payment");
    }

    @Test
    @Order(1)
    void invoicesAreGroupedWithTheirLinesAndFilteredByStatus() {
        assertTrue(summaries().contains(first + " UNPAID 2"), summaries().toString());
        assertTrue(summaries().contains(second + " UNPAID 1"), summaries().toString());
        // 610 + 210 = 820 across both invoices. The timeout message includes the label's text.
        waitUntil(() -> label("totalAmountLabel").contains("820"), "the total " + label("totalAmountLabel"));

        // Searches by invoice number through the same key-release helper the customers screen
        // uses.
        CustomersTest.search(first);
        waitUntil(() -> summaries().size() == 1 && summaries().get(0).startsWith(first), "the searched invoice");
        CustomersTest.search("");
        waitUntil(() -> summaries().size() == 2, "both invoices");
    }

    @Test
    @Order(2)
    void partialPaymentsGivePartialThenPaidAndAPaymentAboveTheBalanceIsRefused() {
        pay(first, "300");
        // A recorded payment is followed by two dialogs containing Payment, each closed with its
        // first button.
        answer("Payment");
        answer("Payment");
        waitUntil(() -> "PARTIAL".equals(statusOf(first)), "PARTIAL " + summaries());

        // above the balance of 310: the dialog will not record it
        menu(first, "Add Partial Payment");
        DialogPane pane = dialog("Invoice: " + first);
        act(() -> ProductsTest.field(pane, "Payment Amount:").setText("400"));
        // 610 − 300 leaves 310, so an amount of 400 disables the first button and the payment
        // cannot be recorded.
        assertTrue(fx(() -> pane.lookupButton(pane.getButtonTypes().get(0)).isDisabled()));
        press(pane, "Cancel");

        // 310 clears the balance exactly, so the status moves to PAID.
        pay(first, "310");
        answer("Payment");
        answer("Payment");
        waitUntil(() -> "PAID".equals(statusOf(first)), "PAID " + summaries());

        menu(first, "Payment History");
        waitUntil(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot().lookup(".table-view") != null && w != stage), "the payment history");
        // Counts rows in the first other showing window that holds a table: the payments of 300
        // and 310.
        int payments = fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w.isShowing() && w != stage && w.getScene() != null)
                .map(w -> (TableView<?>) w.getScene().getRoot().lookup(".table-view")).filter(t -> t != null)
                .findFirst().orElseThrow().getItems().size());
        assertEquals(2, payments);
        closeDialogs();
    }

    @Test
    @Order(3)
    void balanceMarkPaidAndPdf() throws Exception {
        menu(second, "Outstanding Balance");
        DialogPane balance = dialog(second);
        // PosScreenTest.tree walks the dialog's content, and the text of every Labeled is joined
        // to look for the 210.00 balance.
        String shown = fx(() -> PosScreenTest.tree(balance.getContent()).filter(n -> n instanceof javafx.scene.control.Labeled)
                .map(n -> ((javafx.scene.control.Labeled) n).getText()).collect(java.util.stream.Collectors.joining(" ")));
        assertTrue(shown.contains("210.00"), shown);
        press(balance, balance.getButtonTypes().get(0).getText());

        // The Supplier form looks the row up on the FX thread when the double click fires, since
        // table cells are reused.
        clickOn(() -> row(second), 2);
        press(dialog("Mark invoice " + second + " as paid?"), "OK");
        answer("marked as paid successfully");
        waitUntil(() -> "PAID".equals(statusOf(second)), "PAID " + summaries());

        // With both invoices PAID, the unpaid filter leaves no rows.
        act(() -> ((CheckBox) node("unpaidFilterCheckBox")).setSelected(true));
        waitUntil(() -> summaries().isEmpty(), "no unpaid invoices");
        click("Clear Filters");
        waitUntil(() -> summaries().size() == 2, "both invoices");

        // a search that hides a line of the invoice leaves it in the PDF
        CustomersTest.search("tea");
        // Only the tea line matches the search, so the first invoice shows 1 child.
        waitUntil(() -> summaries().equals(List.of(first + " PAID 1")), "the searched line " + summaries());
        menu(first, "Generate Invoice PDF");
        // Three dialogs come one after another. Any that has a text field gets Test Co, and each
        // is confirmed with OK; dialog("") takes whichever shows first.
        for (int i = 0; i < 3; i++) {
            DialogPane p = dialog("");
            act(() -> {
                TextField f = (TextField) p.lookup(".text-field");
                if (f != null) f.setText("Test Co");
            });
            press(p, "OK");
        }
        answer("PDF generated");
        press(dialog("Open this invoice now?"), "Cancel");
        // Looks in the Documents folder FxTestSupport creates, for a PDF whose name contains the
        // invoice number.
        File[] pdfs = new File(System.getProperty("user.home"), "Documents").listFiles((d, n) -> n.contains(first) && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdfs[0].getPath())).getTextFromPage(1);
        // Both lines are in the PDF even though the search hides the milk line in the table.
        assertTrue(text.contains("Tea Leaves 500g") && text.contains("Milk 500ml"), text);
        closeDialogs();
        CustomersTest.search("");
        waitUntil(() -> summaries().contains(first + " PAID 2"), "every line again " + summaries());
    }

    @Test
    @Order(4)
    void loadMoreAsksForEachPageOnce() {
        List<Sale> lines = new ArrayList<>();
        // One invoice of 55 lines takes the stored count from 3 to 58.
        for (int i = 0; i < 55; i++) lines.add(new Sale("Milk 500ml", 55, 1, "admin"));
        AppState.getWebSocketClient().sendInvoice(lines, 3L);
        waitUntil(() -> stored(server.invoices).size() == 58, "the long invoice");
        click("Clear Filters"); // reloads the first page
        // lineCount sums the children of every top-level row. The first page holds 50 of the 58
        // lines, so paging here is by stored line.
        waitUntil(() -> lineCount() == 50, "the first page " + summaries());
        synchronized (server) { // both clicks come before the first page's reply
            click("Load More");
            click("Load More");
        }
        // A second request for the same page would add lines twice. Instead, one dialog reports
        // all 58 loaded.
        answer("All 58 invoices have been loaded");
        waitUntil(() -> lineCount() == 58, "the second page");
        // A pause, then a recheck that no later reply pushes the count past 58.
        sleep(500);
        assertEquals(58, lineCount());
    }

    static int lineCount() {
        // Sums the third field of each summary, the line count of each top-level invoice.
        return summaries().stream().mapToInt(s -> Integer.parseInt(s.split(" ")[2])).sum();
    }


}
