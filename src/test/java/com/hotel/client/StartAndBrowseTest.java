/*
 * Drives the client's login and POS screens on one shared stage through seven tests in a fixed
 * order, because each test starts from the screen and server state the previous one left. The
 * first two tests stay on the login screen, the third logs in, and the rest work on the POS
 * screen. tiles reads the product grid back as names, and fireMenu fires a menu item by its text.
 * Most checks wait for a condition rather than asserting at once, since the screen changes only
 * after the server replies.
 */
package com.hotel.client;

import com.hotel.client.model.Product;
import com.hotel.client.util.AppState;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start, login and browsing the POS screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndBrowseTest extends FxTestSupport {

    /**
     * Returns the grid's tile names in display order. Only VBox children count as tiles, and each
     * tile's first child must be the Label holding the name, or the cast fails.
     */
    static List<String> tiles() {
        return fx(() -> ((Pane) stage.getScene().lookup("#productGrid")).getChildren().stream()
                .filter(n -> n instanceof javafx.scene.layout.VBox)
                .map(n -> ((Label) ((Parent) n).getChildrenUnmodifiable().get(0)).getText())
                .collect(Collectors.toList()));
    }

    @Test
    @Order(1)
    void emptyFieldsAreRefusedAndThePasswordCanBeShown() {
        assertEquals("Login - RICOOM POS", fx(() -> stage.getTitle()));
        type("usernameField", "cashier");
        type("passwordField", "");
        // An Enter key event on the username field submits the form while the password is still
        // empty.
        act(() -> stage.getScene().lookup("#usernameField").fireEvent(keyEnter()));
        assertEquals("Username and Password cannot be empty.", label("errorLabel"));

        type("passwordField", "secret");
        // The toggle swaps in a plain text field that must show the same text as the password
        // field. A second press hides it again.
        act(() -> ((Button) node("togglePasswordButton")).fire());
        TextField visible = node("visiblePasswordField");
        assertTrue(fx(visible::isVisible));
        assertEquals("secret", fx(visible::getText));
        act(() -> ((Button) node("togglePasswordButton")).fire());
        assertFalse(fx(visible::isVisible));
    }

    @Test
    @Order(2)
    void wrongPasswordShowsTheServersErrorAndIsNotRetried() {
        login("cashier", "wrong");
        waitUntil(() -> "Invalid username or password".equals(
                ((Label) stage.getScene().lookup("#errorLabel")).getText()) , "the login error");
        sleep(6000); // the client's reconnect delay
        // After waiting longer than that delay, the login screen is still up, the server has no
        // connection and the client is closed. So a refused login does not lead to a reconnect.
        assertTrue(fx(() -> stage.getScene().lookup("#usernameField") != null));
        assertTrue(server.getConnections().isEmpty());
        assertTrue(AppState.getWebSocketClient().isClosed());
    }

    @Test
    @Order(3)
    void loginOpensThePosScreenWithTheFirstPageOfProducts() {
        login("cashier", "cashier123");
        waitUntil(() -> stage.getScene().lookup("#productGrid") != null, "the POS screen");
        // Seven tiles is the whole starting catalogue, which fits on one page.
        waitUntil(() -> tiles().size() == 7, "the products");
        assertEquals("Hi cashier!", label("userLabel"));
        assertTrue(tiles().contains("Tea Leaves 500g"));
        waitUntil(() -> "Online".equals(((Label) stage.getScene().lookup("#connectionStatusLabel")).getText()), "online");
        // The clock text is read once and then must change, which shows the clock keeps updating
        // after it is first set.
        String clock = label("clockLabel");
        assertFalse(clock.isEmpty());
        waitUntil(() -> !clock.equals(((Label) stage.getScene().lookup("#clockLabel")).getText()), "the clock to tick");
    }

    @Test
    @Order(4)
    void categoryFilterShowsOnlyItsProductsAndAllBringsThemBack() {
        Pane radios = node("categoryFilterContainer");
        waitUntil(() -> radios.getChildren().size() == 4, "one radio per category");
        act(() -> radios.getChildren().stream().map(n -> (RadioButton) n)
                .filter(r -> r.getText().equals("Bakery")).findFirst().orElseThrow().fire());
        // equals also compares order, so the two Bakery products must appear in this order.
        waitUntil(() -> tiles().equals(List.of("White Bread 400g", "Milk 500ml")), "the Bakery products");
        // The first radio covers every category and brings back all seven tiles.
        act(() -> ((RadioButton) radios.getChildren().get(0)).fire());
        waitUntil(() -> tiles().size() == 7, "all products");
    }

    @Test
    @Order(5)
    void searchFindsByNameOrBarcodeAndViewsAreRemembered() {
        TextField search = node("searchField");
        act(() -> {
            search.setText("laundry");
            // setText fires no key event on its own, so a KEY_RELEASED event is fired by hand
            // after it. The key code makes no difference to the checks.
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.Y, false, false, false, false));
        });
        waitUntil(() -> tiles().equals(List.of("Laundry Soap 1kg")), "the search result");
        act(() -> {
            // This is part of a barcode, not a name, and only Milk 500ml matches it.
            search.setText("0000059");
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT9, false, false, false, false));
        });
        waitUntil(() -> tiles().equals(List.of("Milk 500ml")), "the barcode search result");

        act(() -> ((ToggleButton) node("searchOnlyToggleButton")).fire());
        // In search-only mode the grid gives way to an empty-state node. The second press leaves
        // that mode.
        assertTrue(fx(() -> node("searchModeEmptyState").isVisible()));
        act(() -> ((ToggleButton) node("searchOnlyToggleButton")).fire());
        act(() -> ((Button) node("toggleViewButton")).fire());
        assertTrue(fx(() -> node("productTableView").isVisible()));
        // The view choice is stored as the view.tableViewMode preference and read back through a
        // new PreferencesService. The defaults are false here and true below, so each check fails
        // if the key is missing.
        assertTrue(new com.hotel.client.util.PreferencesService().getBoolean("view.tableViewMode", false));
        act(() -> ((Button) node("toggleViewButton")).fire());
        assertFalse(new com.hotel.client.util.PreferencesService().getBoolean("view.tableViewMode", true));
        waitUntil(() -> tiles().size() == 7, "the catalog again");
    }

    @Test
    @Order(6)
    void scannedBarcodeGoesIntoTheCartAndAnUnknownOneIsReported() {
        type("scanBarcodeField", "6001000000042");
        // Cart rows are strings of name, price and quantity, and one scan adds one unit.
        waitUntil(() -> ((javafx.scene.control.ListView<?>) stage.getScene().lookup("#cartListView")).getItems()
                .contains("White Bread 400g - KES 65.00 x1"), "the scanned product in the cart");
        type("scanBarcodeField", "999999");
        // answer returns the dialog's text, which is checked for the full message.
        assertTrue(answer("No product found").contains("No product found with that barcode"));
        // The button is fired through fxAsync so the test can answer the confirmation that
        // follows. The cart emptying shows that Clear was taken.
        fxAsync(() -> ((Button) node("clearCartButton")).fire());
        answer("Clear");
        waitUntil(() -> ((javafx.scene.control.ListView<?>) stage.getScene().lookup("#cartListView")).getItems().isEmpty(), "an empty cart");
    }

    @Test
    @Order(7)
    void nextPageAndScrollBringMoreProducts() {
        // Adding 150 products takes the catalogue from 7 to 157, so it spans several pages of 50.
        for (int i = 0; i < 150; i++) {
            Product p = new Product(0, "Extra item " + i, 10 + i, 5, "7000" + i);
            AppState.getWebSocketClient().sendAddProduct(p);
        }
        waitUntil(() -> server.getConnections().size() == 1, "connected");
        // Refresh leads to a reconnection notice, which is answered. The catalogue then loads
        // again from its first page.
        fxAsync(() -> fireMenu("Refresh"));
        answer("reconnected");
        waitUntil(() -> tiles().size() == 50, "the first page of 50");
        // 157 products: page 2 holds products 51-100, extra items 43-92
        act(() -> ((Button) node("nextPageBtn")).fire());
        waitUntil(() -> tiles().contains("Extra item 92"), "the next page");
        sleep(300);
        // After Next, the grid holds 100 distinct names, so page 2 is added below page 1 rather
        // than replacing it. The short sleep lets any further tiles arrive before the count. Extra
        // item 93 belongs to page 3.
        assertEquals(100, tiles().stream().distinct().count());
        assertFalse(tiles().contains("Extra item 93"));
        // Page count: ceil(157 / 50) = 4.
        assertEquals("Page 2 of 4", label("pageLabel"));
        act(() -> ((Button) node("prevPageBtn")).fire());
        waitUntil(() -> tiles().size() == 50 && !tiles().contains("Extra item 92"), "page 1 again");
        // Scrolling the grid to its bottom appends the next page, again giving 100 tiles.
        act(() -> ((javafx.scene.control.ScrollPane) node("scrollPane")).setVvalue(1.0));
        waitUntil(() -> tiles().size() == 100, "the next page appended on scroll");
    }

    /**
     * Fires the first item whose text equals the given text, searching the direct items of every
     * top-level menu. Submenus are not searched, and if nothing matches, orElseThrow fails the
     * test.
     */
    static void fireMenu(String text) {
        javafx.scene.control.MenuBar bar = (javafx.scene.control.MenuBar) stage.getScene().lookup("#menuBar");
        bar.getMenus().stream().flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText()))
                .findFirst().orElseThrow().fire();
    }

}
