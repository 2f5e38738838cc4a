/*
 * Drives the admin Customers screen through the running JavaFX client against the PosServer that
 * FxTestSupport starts, covering paging, search and the add, edit and delete form. Setup logs in,
 * adds 105 customers over the client's WebSocket connection and waits until the server holds 108,
 * then opens the screen and waits for its first page of 50 rows. The tests run in @Order and share
 * that data: paging counts on exactly 108 customers, and the last test deletes what it adds and
 * ends back on the first page.
 */
package com.hotel.client;

import com.hotel.client.model.Customer;
import com.hotel.client.util.AppState;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The customers screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomersTest extends FxTestSupport {

    @BeforeAll
    static void openCustomers() {
        openPos("admin", "admin123");
        // Names are zero-padded to two digits: i = 7 gives Guest 07 and i = 105 gives Guest 105.
        // The phone is 0700 followed by i unpadded, so i = 7 gives 07007.
        for (int i = 1; i <= 105; i++) {
            AppState.getWebSocketClient().sendAddCustomer(new Customer(0, String.format("Guest %02d", i), "0700" + i, "", ""));
        }
        // The server list grows from 3 to 108. All 105 sends must be stored before the screen
        // loads, or the page counts below would not hold.
        waitUntil(() -> stored(server.customers).size() == 108, "the customers added");
        openAdmin("Customers");
        // Pages of 50 rows are what the paging test depends on: 50, then 50 more, then the last 8.
        waitUntil(() -> names().size() == 50, "the first page");
    }

    static List<String> names() {
        return rowTexts("customersTable", Customer::getName);
    }

    static void search(String text) {
        type("searchField", text);
        // Setting the text alone does not filter the table. A key release fired on the field is
        // what makes the screen search, with code A as if the user had typed.
        act(() -> node("searchField").fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false)));
    }

    static void rowButton(String customer, String button) {
        // Table rows are virtualised cells that are filled lazily. The method first waits until a
        // rendered row holds this customer, and only then looks for its button.
        waitUntil(() -> stage.getScene().lookup("#customersTable").lookupAll(".table-row-cell").stream()
                .anyMatch(r -> ((TableRow<?>) r).getItem() != null && ((Customer) ((TableRow<?>) r).getItem()).getName().equals(customer)), "the row");
        // The button is fired through fxAsync because Edit and Delete may open a modal window. If
        // the row or button is missing, orElseThrow throws on the FX thread rather than in the
        // test.
        fxAsync(() -> node("customersTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                .filter(r -> r.getItem() != null && ((Customer) r.getItem()).getName().equals(customer)).findFirst().orElseThrow()
                .lookupAll(".button").stream().map(b -> (Button) b).filter(b -> b.getText().equals(button)).findFirst().orElseThrow().fire());
    }

    @Test
    @Order(1)
    void pagesGoOnPastTheFirst() {
        // Next appends the following page rather than replacing the rows. The count goes 50, 100,
        // 108, and the label reports loaded rows out of the total.
        click("Next");
        waitUntil(() -> names().size() == 100, "the second page added");
        click("Next");
        waitUntil(() -> names().size() == 108, "the third page added");
        assertTrue(label("pageLabel").contains("108 of 108"));
        click("Previous");
        waitUntil(() -> label("pageLabel").contains("100 of 108"), "the second page again");
        // After Previous, 100 rows carry 100 distinct names, so no page was added twice.
        assertEquals(100, java.util.Set.copyOf(names()).size());
        click("Previous");
        waitUntil(() -> names().size() == 50, "the first page again");
    }

    @Test
    @Order(2)
    void searchFindsByNamePhoneOrEmailAndMayFindNothing() {
        // A lower-case query matches a capitalised name, so the search ignores case.
        search("otieno");
        waitUntil(() -> names().equals(List.of("Otieno Traders")), "by name");
        search("0733000003");
        waitUntil(() -> names().equals(List.of("Mama Mboga Kiosk")), "by phone");
        search("jane@example");
        waitUntil(() -> names().equals(List.of("Jane Wanjiku")), "by email");
        // scrolled to the end, search results get no page of the whole list appended
        search("guest");
        // All 105 added guests come back at once, more than one page of 50.
        waitUntil(() -> names().size() == 105, "the guests");
        act(() -> {
            javafx.scene.control.ScrollBar bar = (javafx.scene.control.ScrollBar) node("customersTable").lookup(".scroll-bar:vertical");
            bar.setValue(bar.getMax());
        });
        // A fixed pause is used because the check is that nothing happens. Any page load set off
        // by scrolling to the bottom has time to add rows before the count is asserted.
        sleep(500);
        assertEquals(105, names().size());
        search("zzz-nobody");
        waitUntil(() -> names().isEmpty(), "nothing");
        // An empty search brings back the paged list at its first 50 rows.
        search("");
        waitUntil(() -> names().size() == 50, "the first page");
    }

    @Test
    @Order(3)
    void addEditAndDelete() {
        click("Add Customer");
        // Saving with an empty name is refused with a dialog. answer returns the dialog's text and
        // closes it with its first button.
        click("Save");
        assertTrue(answer("Customer name cannot be empty").contains("Customer name cannot be empty"));
        type("formNameField", "Baraka Stores");
        type("formPhoneField", "0744000004");
        type("formEmailField", "baraka@example.com");
        type("formKraPinField", "P000000009Z");
        click("Save");
        answer("Customer added");
        waitUntil(() -> stored(server.customers).stream().anyMatch(c -> c.path("name").asText().equals("Baraka Stores")), "stored");
        // The new customer is stored at index 108, after the 108 already there. Its KRA PIN is
        // checked as a separate field.
        assertEquals("P000000009Z", stored(server.customers).get(108).path("kraPin").asText());

        search("baraka");
        waitUntil(() -> names().equals(List.of("Baraka Stores")), "the new customer");
        rowButton("Baraka Stores", "Edit");
        // The shared form is in edit mode once its title label starts with Edit Customer.
        waitUntil(() -> ((javafx.scene.control.Label) stage.getScene().lookup("#formTitleLabel")).getText().startsWith("Edit Customer"), "the form");
        type("formPhoneField", "0755000005");
        click("Save");
        answer("Customer updated");
        // The updated customer keeps its place at index 108.
        assertEquals("0755000005", stored(server.customers).get(108).path("phone").asText());

        search("baraka");
        waitUntil(() -> names().equals(List.of("Baraka Stores")), "the customer");
        rowButton("Baraka Stores", "Delete");
        // Delete asks for confirmation. Only after OK does the server drop back to 108 customers
        // and the table return to its first 50 rows.
        press(dialog("Are you sure you want to delete Baraka Stores"), "OK");
        waitUntil(() -> stored(server.customers).size() == 108 && names().size() == 50 && !names().contains("Baraka Stores"), "the customer gone");
    }
}
