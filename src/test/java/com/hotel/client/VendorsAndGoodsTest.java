/*
 * Drives the admin Vendors area in a fixed order. It searches, adds, edits and deletes vendors,
 * receives goods for a vendor and checks that stock rises, reads the goods-received tree, and
 * pages through the vendor and product dropdowns. The helpers read tables and dropdowns back as
 * name lists, find a vendor's table row, send the key release event that follows typing into a
 * search field, and walk the goods-received tree. The last test adds 60 vendors and 60 products
 * straight to the server's lists so each dropdown spans two pages.
 */
package com.hotel.client;

import com.hotel.client.model.GoodsReceivedItem;
import com.hotel.client.model.Product;
import com.hotel.client.model.Vendor;
import com.hotel.client.model.VendorProductSummary;
import javafx.scene.control.Button;
import javafx.geometry.Orientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Vendors, receiving goods and the goods-received list, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VendorsAndGoodsTest extends FxTestSupport {

    @BeforeAll
    static void openVendors() {
        openPos("admin", "admin123");
        openAdmin("Vendors");
        // The server starts with two vendors.
        waitUntil(() -> vendors().size() == 2, "the vendors");
    }

    static List<String> vendors() {
        return rowTexts("vendorTable", Vendor::getName);
    }

    /**
     * Waits until a row cell shows the vendor, then returns that cell. Cells with no item are
     * empty and are skipped.
     */
    static TableRow<?> vendorRow(String name) {
        waitUntil(() -> stage.getScene().lookup("#vendorTable").lookupAll(".table-row-cell").stream()
                .anyMatch(r -> ((TableRow<?>) r).getItem() != null && ((Vendor) ((TableRow<?>) r).getItem()).getName().equals(name)), "the row");
        return fx(() -> node("vendorTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                .filter(r -> r.getItem() != null && ((Vendor) r.getItem()).getName().equals(name)).findFirst().orElseThrow());
    }

    static void keyReleased(String id) {
        // Sends one KEY_RELEASED event to the node. The tests send one after each type into a
        // search field to run the search.
        act(() -> node(id).fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false)));
    }

    @Test
    @Order(1)
    void vendorsAreSearchedAddedEditedAndDeleted() {
        type("searchField", "amina");
        keyReleased("searchField");
        waitUntil(() -> vendors().equals(List.of("Amina Hassan")), "the search result");
        type("searchField", "");
        keyReleased("searchField");
        waitUntil(() -> vendors().size() == 2, "all vendors");

        click("Add Vendor");
        type("formNameField", "Grace Wambui");
        type("formPhoneField", "0700300300");
        type("formEmailField", "grace@example.com");
        type("formCompanyField", "Highland Farms");
        click("Save");
        answer("Vendor added");
        waitUntil(() -> vendors().contains("Grace Wambui"), "the new vendor");

        // The row is looked up once to wait for it, then again inside fxAsync when the click
        // happens. Edit is fired through fxAsync so the test can go on to the form.
        vendorRow("Grace Wambui");
        fxAsync(() -> vendorRow("Grace Wambui").lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getText().equals("Edit")).findFirst().orElseThrow().fire());
        waitUntil(() -> ((javafx.scene.control.Label) stage.getScene().lookup("#formTitleLabel")).getText().startsWith("Edit"), "the form");
        type("formCompanyField", "Highland Farms Ltd");
        click("Save");
        answer("Vendor updated");
        // The new vendor is the third stored one, index 2, after the two starting vendors.
        assertEquals("Highland Farms Ltd", stored(server.vendors).get(2).path("company").asText());

        vendorRow("Grace Wambui");
        fxAsync(() -> vendorRow("Grace Wambui").lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getText().equals("Delete")).findFirst().orElseThrow().fire());
        // Delete asks for confirmation using the vendor's name, and OK confirms it.
        press(dialog("Are you sure you want to delete Grace Wambui"), "OK");
        waitUntil(() -> !vendors().contains("Grace Wambui") && vendors().size() == 2, "the vendor gone from the list");
    }

    @Test
    @Order(2)
    void doubleClickedVendorOpensReceiveGoodsAndTheNoteRaisesStock() {
        // Stock levels are read before receiving so the final checks can compare against them.
        int tea = stock("Tea Leaves 500g");
        int soap = stock("Laundry Soap 1kg");
        vendorRow("Peter Kamau");
        // A double click on a vendor opens Receive Goods with that vendor already chosen.
        clickOn(() -> vendorRow("Peter Kamau"), 2);
        waitUntil(() -> stage.getScene().lookup("#grnTreeTable") != null, "receive goods");
        waitUntil(() -> ((ComboBox<Vendor>) stage.getScene().lookup("#vendorComboBox")).getValue() != null
                && ((ComboBox<Vendor>) stage.getScene().lookup("#vendorComboBox")).getValue().getName().equals("Peter Kamau"), "the chosen vendor");

        // a note with no lines is refused by the screen
        click("Submit GRN");
        answer("Add at least one item to the GRN");

        type("productSearchField", "tea");
        keyReleased("productSearchField");
        // The search narrows the product dropdown to the tea product alone.
        waitUntil(() -> ((ComboBox<Product>) stage.getScene().lookup("#productComboBox")).getItems().size() == 1, "the search result");
        addLine("Tea Leaves 500g", "12", "175");
        type("productSearchField", "");
        keyReleased("productSearchField");
        waitUntil(() -> ((ComboBox<Product>) stage.getScene().lookup("#productComboBox")).getItems().size() > 1, "all products");
        addLine("Laundry Soap 1kg", "4", "150");
        addLine("Milk 500ml", "1", "40");
        // Total = 12 × 175 + 4 × 150 + 1 × 40 = 2100 + 600 + 40 = 2740, shown with a thousands
        // separator.
        assertEquals("KES 2,740", label("totalAmountLabel"));
        // remove a line
        fxAsync(() -> node("grnTreeTable").lookupAll(".button").stream().map(b -> (Button) b)
                .reduce((a, b) -> b).orElseThrow().fire());
        // Firing the last button in the tree removed the last line added, the milk line, so two
        // lines remain and the total becomes 2740 - 40 = 2700.
        waitUntil(() -> ((TreeTableView<?>) stage.getScene().lookup("#grnTreeTable")).getRoot().getChildren().size() == 2, "two lines");
        assertEquals("KES 2,700", label("totalAmountLabel"));

        click("Submit GRN");
        answer("Goods Received submitted successfully");
        // Only the submitted lines raise stock: tea by 12 and soap by 4.
        assertEquals(tea + 12, stock("Tea Leaves 500g"));
        assertEquals(soap + 4, stock("Laundry Soap 1kg"));
    }

    /**
     * The product must be among the dropdown's current items, which a search may have narrowed, so
     * the helper waits for it before selecting it by name.
     */
    static void addLine(String product, String qty, String cost) {
        waitUntil(() -> ((ComboBox<Product>) stage.getScene().lookup("#productComboBox")).getItems().stream()
                .anyMatch(p -> p.getName().equals(product)), product + " to choose");
        act(() -> {
            ComboBox<Product> box = node("productComboBox");
            box.getSelectionModel().select(box.getItems().stream().filter(p -> p.getName().equals(product)).findFirst().orElseThrow());
        });
        type("quantityField", qty);
        type("unitCostField", cost);
        click("Add Item");
    }

    @Test
    @Order(3)
    void receivedGoodsAreListedByVendorAndSearched() {
        click("Recent Received");
        waitUntil(() -> stage.getScene().lookup("#vendorTreeTable") != null, "the goods received list");
        // Vendor nodes carry their label in the product-name field, so vendor and product names
        // come back in one list.
        waitUntil(() -> lines().contains("🚚 Vendor: Peter Kamau"), "the vendor's goods " + lines());
        assertTrue(lines().containsAll(List.of("Tea Leaves 500g", "Laundry Soap 1kg")), lines().toString());

        type("searchField", "soap");
        keyReleased("searchField");
        waitUntil(() -> lines().contains("Laundry Soap 1kg") && !lines().contains("Tea Leaves 500g"), "the search result " + lines());

        // a search cleared before it runs leaves the whole listing
        type("searchField", "tea");
        keyReleased("searchField");
        type("searchField", "");
        keyReleased("searchField");
        waitUntil(() -> lines().containsAll(List.of("Tea Leaves 500g", "Laundry Soap 1kg")), "the listing " + lines());
        // The sleep gives the earlier tea search time to return. The listing must still be whole
        // afterwards.
        sleep(600);
        assertTrue(lines().containsAll(List.of("Tea Leaves 500g", "Laundry Soap 1kg")), lines().toString());
    }

    @Test
    @Order(4)
    void dropdownsLoadTheirNextPageWhenScrolledToTheEnd() {
        // The server's lists are changed while holding its lock. Each copy of the first vendor or
        // product gets a new id (101 to 160) and a new name, and each product copy also gets a new
        // barcode.
        synchronized (server) {
            for (int i = 1; i <= 60; i++) {
                server.vendors.add(server.vendors.get(0).deepCopy().put("id", 100 + i).put("name", "Vendor " + i));
                server.products.add(server.products.get(0).deepCopy().put("id", 100 + i).put("name", "Product " + i).put("barcode", "7" + i));
            }
        }
        // The counts are read after the additions, so they cover every item the dropdowns must
        // reach.
        int vendorCount = server.vendors.size();
        int productCount = server.products.size();
        click("Receive Goods");
        // At first, each dropdown loads only its first page of 50.
        waitUntil(() -> choices("productComboBox", Product::getName).size() == 50
                && choices("vendorComboBox", Vendor::getName).size() == 50, "the first pages");

        scrollToEnd("productComboBox");
        waitUntil(() -> choices("productComboBox", Product::getName).size() == productCount, "the products' second page");
        scrollToEnd("vendorComboBox");
        waitUntil(() -> choices("vendorComboBox", Vendor::getName).size() == vendorCount, "the vendors' second page");
        // A set of names the same size as the item count shows that no item was loaded twice
        // across the pages.
        assertEquals(productCount, new HashSet<>(choices("productComboBox", Product::getName)).size());
        assertEquals(vendorCount, new HashSet<>(choices("vendorComboBox", Vendor::getName)).size());
        // Both popups opened by scrollToEnd are closed again at the end of the test.
        act(() -> List.of("productComboBox", "vendorComboBox").forEach(id -> ((ComboBox<?>) node(id)).hide()));
    }

    /**
     * Reads a dropdown's items as names. The cast to ComboBox<T> is unchecked, so name has to fit
     * the real item type.
     */
    @SuppressWarnings("unchecked")
    static <T> List<String> choices(String id, Function<T, String> name) {
        return fx(() -> ((ComboBox<T>) node(id)).getItems().stream().map(name).toList());
    }

    /** Opens the dropdown and drags its list's scroll bar to the end, as a user would. */
    static void scrollToEnd(String id) {
        // The dropdown is shown first so its popup list and scroll bar exist for the lookup.
        act(() -> ((ComboBox<?>) node(id)).show());
        // Only the vertical bar of the popup's list is moved. If there is none, orElseThrow fails
        // the test.
        act(() -> ((ComboBoxListViewSkin<?>) ((ComboBox<?>) node(id)).getSkin()).getPopupContent().lookupAll(".scroll-bar").stream()
                .map(n -> (ScrollBar) n).filter(b -> b.getOrientation() == Orientation.VERTICAL).findFirst().orElseThrow().setValue(1));
    }

    /** Every name shown in the goods-received tree, vendors and products. */
    static List<String> lines() {
        return fx(() -> {
            TreeTableView<VendorProductSummary> tree = (TreeTableView<VendorProductSummary>) stage.getScene().lookup("#vendorTreeTable");
            // A missing tree or root gives an empty list, so waits that use this keep polling
            // instead of failing.
            if (tree == null || tree.getRoot() == null) return List.<String>of();
            List<String> names = new java.util.ArrayList<>();
            collect(tree.getRoot(), names);
            return names;
        });
    }

    static void collect(TreeItem<VendorProductSummary> item, List<String> names) {
        // Walks depth first, adding each parent before its children. Items with no value add
        // nothing, but their children are still visited.
        if (item.getValue() != null) names.add(item.getValue().getProductName());
        item.getChildren().forEach(child -> collect(child, names));
    }

}
