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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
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

    @BeforeAll
    static void logIn() {
        openPos("cashier", "cashier123");
    }

    @AfterEach
    void emptyCart() {
        PaymentService.approve(false);
        if (!cart().isEmpty()) {
            fxAsync(() -> node("cartListView").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, true, false, false)));
            answer("Clear");
        }
    }

    /** Sets a product tile's quantity and wholesale box, then presses its Select button. */
    static void select(String product, int qty, boolean wholesale) {
        act(() -> {
            Parent card = (Parent) ((Pane) stage.getScene().lookup("#productGrid")).getChildren().stream()
                    .filter(n -> n instanceof javafx.scene.layout.VBox
                            && ((Label) ((Parent) n).getChildrenUnmodifiable().get(0)).getText().equals(product))
                    .findFirst().orElseThrow();
            ((CheckBox) card.lookup(".check-box")).setSelected(wholesale);
            card.lookupAll(".text-field").stream().map(t -> (TextField) t).filter(TextField::isEditable)
                    .findFirst().orElseThrow().setText(String.valueOf(qty));
            card.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> b.getText().equals("Select"))
                    .findFirst().orElseThrow().fire();
        });
    }

    static double total() {
        return Double.parseDouble(label("totalLabel"));
    }

    static List<ObjectNode> salesOf(String receipt) {
        return stored(server.sales).stream().filter(s -> receipt.equals(s.path("receiptNumber").asText())).collect(Collectors.toList());
    }

    static String lastReceipt() {
        List<ObjectNode> all = stored(server.sales);
        return all.isEmpty() ? null : all.get(all.size() - 1).path("receiptNumber").asText();
    }

    /** The payment dialog of a checkout, answered with OK after the given mode is chosen. */
    static void pay(String mode) {
        DialogPane pane = dialog("Enter payment");
        if (mode != null) {
            act(() -> ((ComboBox<String>) pane.lookup(".combo-box")).setValue(mode));
        }
        press(pane, "OK");
    }

    @Test
    @Order(1)
    void cartTakesTilesAndTableRowsRemovesAndKeepsItself() {
        select("Tea Leaves 500g", 3, false);
        select("Instant Coffee 200g", 1, true);
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x3", "Instant Coffee 200g - KES 450.00 x1"), cart());
        assertEquals(1200.0, total());

        // the cart file keeps it over a restart
        assertEquals(List.of("Tea Leaves 500g - KES 250.00 x3", "Instant Coffee 200g - KES 450.00 x1"),
                CartStorage.loadCart().stream().map(i -> i.product).collect(Collectors.toList()));

        // part of a quantity, then a whole line, through the remove button
        act(() -> ((ListView<?>) node("cartListView")).getSelectionModel().select(0));
        fxAsync(() -> node("cartListView").lookupAll(".list-cell").stream()
                .map(c -> (javafx.scene.control.ListCell<?>) c)
                .filter(c -> c.getItem() != null && c.getItem().toString().startsWith("Tea"))
                .map(c -> (Button) c.lookup(".button")).findFirst().orElseThrow().fire());
        press(dialog("How would you like to remove"), "OK");
        assertEquals("Tea Leaves 500g - KES 250.00 x2", cart().get(0));

        // paid amount shows the change
        type("paidAmountField", "1000");
        act(() -> node("paidAmountField").fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false)));
        assertEquals("50.00", label("changeLabel"));

        // the table's Enter adds the selected product
        act(() -> ((Button) node("toggleViewButton")).fire());
        waitUntil(() -> !((TableView<?>) stage.getScene().lookup("#productTableView")).getItems().isEmpty(), "the table rows");
        act(() -> {
            TableView<com.hotel.client.model.Product> table = node("productTableView");
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(p -> p.getName().equals("Mineral Water 1L")).findFirst().orElseThrow());
            table.fireEvent(keyEnter());
        });
        assertTrue(cart().contains("Mineral Water 1L - KES 60.00 x1"), cart().toString());
        act(() -> ((Button) node("toggleViewButton")).fire());
        waitUntil(() -> !((Pane) stage.getScene().lookup("#productGrid")).getChildren().isEmpty(), "the tiles");
    }

    @Test
    @Order(2)
    void cashCheckoutStoresTheSaleReducesStockOncePrintsAndClears() {
        select("Tea Leaves 500g", 2, false);
        select("Milk 500ml", 1, false);
        click("Checkout");
        pay(null);
        String done = answer("saved and printed");
        String receipt = lastReceipt();
        assertTrue(done.contains(receipt));
        assertTrue(receipt.startsWith("R") && receipt.length() > 7);
        assertEquals(2, salesOf(receipt).size());
        assertEquals(38, stock("Tea Leaves 500g"));
        assertEquals(2, stock("Milk 500ml"));
        assertTrue(cart().isEmpty());
        Stage shown = window("Receipt");
        String text = fx(() -> ((TextArea) shown.getScene().getRoot()).getText());
        assertTrue(text.contains("Receipt No: " + receipt));
        assertTrue(text.lines().anyMatch(l -> l.startsWith("TOTAL") && l.endsWith("555.00")), text);
        act(shown::close);
    }

    @Test
    @Order(3)
    void backDatedSaleIsStoredWithItsDate() {
        select("Mineral Water 1L", 1, false);
        act(() -> {
            ((CheckBox) node("useCustomDateCheckbox")).setSelected(true);
            ((DatePicker) node("salesDatePicker")).setValue(LocalDate.of(2026, 1, 5));
            ((TextField) node("salesTimeField")).setText("10:15");
        });
        click("Checkout");
        pay(null);
        answer("Sale Date: 2026-01-05 10:15:00");
        assertEquals("2026-01-05T10:15", salesOf(lastReceipt()).get(0).path("timestamp").asText());
        act(() -> ((CheckBox) node("useCustomDateCheckbox")).setSelected(false));
        closeDialogs();
    }

    @Test
    @Order(4)
    void unpaidMpesaLeavesTheCartAndStoresNothingAndPaidGoesThrough() {
        int before = stored(server.sales).size();
        select("Laundry Soap 1kg", 1, false);
        click("Checkout");
        pay("M-Pesa");
        DialogPane phone = dialog("phone number");
        act(() -> ((TextField) phone.lookup(".text-field")).setText("0712000001"));
        press(phone, "OK");
        assertTrue(answer("Payment not received").contains("0712000001"));
        assertEquals(before, stored(server.sales).size());
        assertEquals(List.of("Laundry Soap 1kg - KES 210.00 x1"), cart());

        PaymentService.approve(true);
        click("Checkout");
        pay("M-Pesa");
        DialogPane again = dialog("phone number");
        act(() -> ((TextField) again.lookup(".text-field")).setText("0712000001"));
        press(again, "OK");
        answer("Receipt:");
        waitUntil(() -> stored(server.sales).size() == before + 1, "the paid sale");
        answer("saved and printed");
        assertTrue(cart().isEmpty());
        closeDialogs();
    }

    @Test
    @Order(5)
    void customerCheckoutStoresTheSaleWithTheChosenCustomer() {
        select("White Bread 400g", 2, false);
        click("Customer Checkout");
        Stage picker = window("Select Customer");
        TableView<?> table = fx(() -> (TableView<?>) picker.getScene().getRoot().lookup(".table-view"));
        waitUntil(() -> table.getItems().size() == 3, "the customers");
        act(() -> table.getSelectionModel().select(1));
        fxAsync(() -> table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null)));
        press(dialog("Otieno Traders"), "OK");
        answer("saved");
        ObjectNode sale = salesOf(lastReceipt()).get(0);
        assertEquals(2, sale.path("customerId").asLong());
        assertEquals("White Bread 400g", sale.path("productName").asText());
        closeDialogs();
    }

    @Test
    @Order(6)
    void invoiceIsStoredUnpaidWrittenAsPdfAndReducesStockOnce() throws Exception {
        select("Instant Coffee 200g", 2, false);
        click("Invoice");
        Stage picker = window("Select Customer");
        TableView<?> table = fx(() -> (TableView<?>) picker.getScene().getRoot().lookup(".table-view"));
        waitUntil(() -> table.getItems().size() == 3, "the customers");
        act(() -> table.getSelectionModel().select(0));
        fxAsync(() -> table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null)));
        press(dialog("Jane Wanjiku"), "OK");
        for (String prompt : new String[]{"company", "email", "phone"}) {
            DialogPane p = dialog("");
            act(() -> ((TextField) p.lookup(".text-field")).setText("Test Co"));
            press(p, "OK");
        }
        answer("PDF:");
        answer("Stock");
        answer("Invoice Generated");
        List<ObjectNode> lines = stored(server.invoices);
        String number = lines.get(lines.size() - 1).path("invoiceNumber").asText();
        assertTrue(number.startsWith("I") && number.length() >= 8);
        assertEquals(23, stock("Instant Coffee 200g"));
        File[] pdfs = new File(System.getProperty("user.home"), "Documents").listFiles((d, n) -> n.contains(number) && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(cart().isEmpty());
        closeDialogs();
    }
}
