/*
 * Makes eight stock changes through the client, covering sales, cancellations, an invoice, goods
 * received and a product edit. It checks that each change yields one stock history row with a
 * signed quantity, that the admin Stock History screen lists them for a date range, and that the
 * screen's search and an earlier range filter them. until waits for the server's row count after
 * every step, so each change is stored before the next starts and the rows keep that order.
 */
package com.hotel.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hotel.client.model.GoodsReceived;
import com.hotel.client.model.GoodsReceivedItem;
import com.hotel.client.model.Product;
import com.hotel.client.model.Sale;
import com.hotel.client.util.AppState;
import com.hotel.client.websocket.PosWebSocketClient;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Stock movements: every kind of stock change gives one row with its sign, shown on the screen. */
class StockMovementTest extends FxTestSupport {

    /**
     * Blocks until the server holds exactly historyRows stock history rows.
     */
    static void until(int historyRows) {
        waitUntil(() -> stored(server.stockHistory).size() == historyRows, historyRows + " stock rows");
    }

    @Test
    void eachStockChangeGivesOneSignedRowShownForTheRange() {
        openPos("admin", "admin123");
        PosWebSocketClient client = AppState.getWebSocketClient();

        client.sendSales(List.of(new Sale("Tea Leaves 500g", 250, 3, "admin")), null);           // sale: -3
        until(1);
        // The first stored sale's receipt number is kept so that sale can be cancelled later.
        String receipt = stored(server.sales).get(0).path("receiptNumber").asText();
        // A two-line sale gives two rows, so the count goes from 1 to 3.
        client.sendSales(List.of(new Sale("Milk 500ml", 55, 1, "admin"), new Sale("Mineral Water 1L", 60, 2, "admin")), null);
        until(3);
        String second = stored(server.sales).get(1).path("receiptNumber").asText();
        client.sendCancelSale(receipt);                                                            // cancelled sale: +3
        until(4);
        // Cancels one line of the second sale. The row that follows returns the 2 Mineral Water
        // units.
        client.sendCancelItem(second, 3);                                                          // cancelled item: +2
        until(5);
        // The invoice's stock drop comes from this callback, which sends the reduction once the
        // client is told the invoice was created. The sixth row waits on it.
        client.setOnInvoiceCreated(number -> client.sendReduceStock(List.of(new Sale("Laundry Soap 1kg", 210, 2, "admin"))));
        client.sendInvoice(List.of(new Sale("Laundry Soap 1kg", 210, 2, "admin")), 1L);          // invoice: -2
        until(6);
        GoodsReceived grn = new GoodsReceived();
        grn.setVendorId(1);
        GoodsReceivedItem item = new GoodsReceivedItem();
        item.setProductId(7);
        item.setProductName("Toilet Paper 4 Pack");
        item.setQuantity(10);
        item.setUnitCostPrice(new BigDecimal("125"));
        item.setTotalLineCost(new BigDecimal("1250"));
        client.sendAddGoodsReceived(grn, List.of(item));                                          // goods received: +10
        until(7);
        // Saving the product with quantity 20 where the server held 25 records the difference, 20
        // - 25 = -5, as an edit row.
        Product coffee = new Product(2, "Instant Coffee 200g", 480, 20, "6001000000028", 1L);     // edit: 25 -> 20
        client.sendUpdateProduct(coffee);
        until(8);

        openAdmin("Stock History");
        waitUntil(() -> stage.getScene().lookup("#movementTable") != null, "the stock movements");
        act(() -> {
            ((DatePicker) node("fromDatePicker")).setValue(LocalDate.now().minusDays(1));
            ((DatePicker) node("toDatePicker")).setValue(LocalDate.now());
        });
        click("Fetch");
        waitUntil(() -> ((TableView<?>) stage.getScene().lookup("#movementTable")).getItems().size() == 8, "eight rows");
        // Rows become "name quantity notes" strings and are sorted, so the check does not depend
        // on table order. "-" sorts before digits, which puts the negative Mineral Water row
        // before the positive one.
        List<String> rows = fx(() -> ((TableView<Map<String, Object>>) node("movementTable")).getItems().stream()
                .map(r -> r.get("productName") + " " + r.get("quantity") + " " + r.get("notes"))
                .sorted().collect(Collectors.toList()));
        assertEquals(List.of(
                "Instant Coffee 200g -5 Product edited",
                "Laundry Soap 1kg -2 Invoice",
                "Milk 500ml -1 Sale",
                "Mineral Water 1L -2 Sale",
                "Mineral Water 1L 2 Item cancelled",
                "Tea Leaves 500g -3 Sale",
                "Tea Leaves 500g 3 Sale cancelled",
                "Toilet Paper 4 Pack 10 Goods received"), rows);
        List<ObjectNode> history = stored(server.stockHistory);
        // Rows follow the order of the changes: row 0 is the first sale, row 5 the invoice and row
        // 6 the goods received note.
        assertEquals(receipt, history.get(0).path("reference").asText());
        assertEquals(stored(server.invoices).get(0).path("invoiceNumber").asText(), history.get(5).path("reference").asText());
        assertEquals(true, history.get(6).path("reference").asText().startsWith("GRN"));

        // search within them
        type("searchField", "tea");
        // The search filters the fetched rows without a new Fetch. Only the tea sale and its
        // cancellation match.
        assertEquals(2, fx(() -> ((TableView<?>) node("movementTable")).getItems().size()));
        // a range before today shows none
        act(() -> {
            ((DatePicker) node("fromDatePicker")).setValue(LocalDate.now().minusDays(5));
            ((DatePicker) node("toDatePicker")).setValue(LocalDate.now().minusDays(1));
        });
        // The search is cleared before fetching, so the empty result comes from the range alone.
        type("searchField", "");
        click("Fetch");
        waitUntil(() -> ((TableView<?>) stage.getScene().lookup("#movementTable")).getItems().isEmpty(), "no rows");
    }
}
