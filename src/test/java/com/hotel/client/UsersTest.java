/*
 * Exercises the admin Users screen in a fixed order. The tests cover refused empty forms, adding a
 * user who can then log in, changing a password from a row's popup, renaming a user through the
 * form, and registering an organisation. logsIn moves between accounts by going back through the
 * POS screen to the login screen. openUsers reopens the Users screen as admin from wherever the
 * previous test stopped.
 */
package com.hotel.client;

import com.hotel.client.model.User;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The users screen, against the POS server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsersTest extends FxTestSupport {

    static void openUsers(String user, String password) {
        // On the login screen, a plain login is enough. Otherwise the session is first switched to
        // the given account.
        if (fx(() -> stage.getScene().lookup("#usernameField") != null)) openPos(user, password);
        else assertTrue(logsIn(user, password));
        openAdmin("Users");
        waitUntil(() -> !users().isEmpty(), "the users");
    }

    @BeforeAll
    static void open() {
        openUsers("admin", "admin123");
    }

    static List<String> users() {
        // Rows are sorted as "name:ROLE" strings, so comparisons do not depend on table order.
        return rowTexts("usersTable", (User u) -> u.getUsername() + ":" + u.getRole()).stream().sorted().collect(Collectors.toList());
    }

    /** Back to the login screen and in again as another user; true when the POS screen opens. */
    static boolean logsIn(String user, String password) {
        // From the admin area, the POS screen has to be reached first, because Switch Account is
        // clicked from there.
        if (fx(() -> stage.getScene().lookup("#sidebar") != null)) {
            click("Back to POS");
            waitUntil(() -> stage.getScene().lookup("#productGrid") != null, "the POS screen");
        }
        if (fx(() -> stage.getScene().lookup("#productGrid") != null)) {
            click("Switch Account");
            waitUntil(() -> stage.getScene().lookup("#usernameField") != null, "the login screen");
        }
        // Clearing the error label first keeps an Invalid message left from an earlier attempt
        // from being read as this attempt's answer.
        act(() -> ((Label) stage.getScene().lookup("#errorLabel")).setText(""));
        login(user, password);
        // Polls for up to 8 seconds. false means the login was refused or neither screen appeared
        // in time.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            if (fx(() -> stage.getScene().lookup("#productGrid") != null)) return true;
            if (fx(() -> stage.getScene().lookup("#errorLabel") != null
                    && ((Label) stage.getScene().lookup("#errorLabel")).getText().contains("Invalid"))) return false;
            sleep(100);
        }
        return false;
    }

    @Test
    @Order(1)
    void emptyFieldsAreRefused() {
        type("usernameField", "nobody");
        click("Add User");
        assertTrue(answer("All fields must be filled").contains("All fields must be filled"));
        click("Update User");
        // Update with no row selected is also refused.
        answer("Please select a user to update");
    }

    @Test
    @Order(2)
    void addedUserIsListedAndLogsIn() {
        // The server starts with these two users.
        assertEquals(List.of("admin:ADMIN", "cashier:USER"), users());
        type("usernameField", "mary");
        type("passwordField", "mary-pass");
        act(() -> ((ComboBox<String>) node("roleComboBox")).setValue("SUPERVISOR"));
        click("Add User");
        waitUntil(() -> users().contains("mary:SUPERVISOR"), "the new user");
        assertTrue(logsIn("mary", "mary-pass"));
        assertEquals("Hi mary!", label("userLabel"));
    }

    @Test
    @Order(3)
    void updatedPasswordIsTheOneThatLogsIn() {
        openUsers("admin", "admin123");
        // A double click on the added user's row opens the Update User popup.
        clickOn(() -> (javafx.scene.Node) (node("usersTable").lookupAll(".table-row-cell").stream().map(r -> (TableRow<?>) r)
                .filter(r -> r.getItem() != null && ((User) r.getItem()).getUsername().equals("mary")).findFirst().orElseThrow()), 1);
        Stage popup = window("Update User");
        // The popup's password field is found by its style class.
        act(() -> ((PasswordField) popup.getScene().getRoot().lookup(".password-field")).setText("new-pass"));
        click("Update");
        answer("User mary updated");
        assertTrue(users().contains("mary:SUPERVISOR"));

        // the form changes name and role; an empty password in the popup keeps the password
        act(() -> ((TableView<User>) node("usersTable")).getSelectionModel().select(
                ((TableView<User>) node("usersTable")).getItems().stream().filter(u -> u.getUsername().equals("cashier")).findFirst().orElseThrow()));
        type("usernameField", "till1");
        type("passwordField", "till1-pass");
        act(() -> ((ComboBox<String>) node("roleComboBox")).setValue("USER"));
        click("Update User");
        answer("User till1 updated");
        waitUntil(() -> users().contains("till1:USER") && !users().contains("cashier:USER"), "the renamed user");

        // After the popup change, the user's old password is refused and the new one works.
        assertTrue(!logsIn("mary", "mary-pass"), "the old password is refused");
        assertTrue(logsIn("mary", "new-pass"));
    }

    @Test
    @Order(4)
    void organisationIsRegistered() {
        openUsers("admin", "admin123");
        type("orgNameField", "Lakeside Hotel");
        type("orgLocationField", "Kisumu");
        click("Register");
        answer("Organisation Lakeside Hotel registered");
        // The server's list is read while holding the server's monitor, the same lock the tests
        // take when they change server lists.
        synchronized (server) {
            assertEquals("Kisumu", server.organizations.get(0).path("location").asText());
        }
        // A second Register is refused for a missing name, which shows the form is left empty
        // after a successful registration.
        click("Register");
        answer("Organization name is required");
    }
}
