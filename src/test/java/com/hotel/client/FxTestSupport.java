/*
 * Shared JUnit base for the client UI tests. It runs a PosServer on port 18443 and the real client
 * on a JavaFX stage, and supplies helpers to find nodes, type, click, and find and answer dialogs.
 * Every read or change of the scene runs on the FX thread through fx, act or fxAsync, while the
 * test thread polls with waitUntil. The FX platform and the stage are started once per JVM and
 * kept in static fields, so later test classes reuse them and go back to the login screen. Server
 * lists are read under the server's monitor.
 */
package com.hotel.client;

import com.hotel.client.util.AppState;
import com.hotel.client.util.SessionSwitcher;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import posserver.PosServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the POS server stand-in on loopback and the client as MainApp starts it, and drives the screens. */
public abstract class FxTestSupport {

    /**
     * A new server is created for each test class in startServerAndClient and stopped in
     * stopServer.
     */
    protected static PosServer server;
    /**
     * The client's window, created once. It is null only before the first test class, which is how
     * startServerAndClient tells a first start from a later one.
     */
    protected static Stage stage;

    @BeforeAll
    static void startServerAndClient() throws Exception {
        server = new PosServer(18443, Path.of("stubs/pos-server"));
        server.start();
        if (stage == null) {
            // each run starts from an empty home folder (user.home points into target/)
            Path home = Path.of(System.getProperty("user.home"));
            if (Files.exists(home)) {
                try (var files = Files.walk(home)) {
                    // Paths are deleted in reverse order so children go before their directories,
                    // since File.delete does not remove a non-empty directory. The home folder
                    // itself is deleted too.
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            // Documents is recreated first because the invoice test looks for generated PDFs
            // there.
            Files.createDirectories(home.resolve("Documents"));
            CompletableFuture<Void> started = new CompletableFuture<>();
            // Platform.startup may be called only once per JVM, which is why this branch runs only
            // while stage is null. The future lets this thread wait up to 10 seconds for the
            // toolkit.
            Platform.startup(() -> started.complete(null));
            started.get(10, TimeUnit.SECONDS);
            // Without this, closing the last window, for example in closeDialogs, could end the FX
            // platform and break later test classes.
            Platform.setImplicitExit(false);
            stage = fx(() -> {
                Stage primary = new Stage();
                // The client's start method runs on a Stage made here, not one supplied by
                // Application.launch.
                new MainApp().start(primary);
                return primary;
            });
        } else {
            // Later classes reuse the stage. Since stopServer logged the previous session out,
            // each later class starts again from the login screen.
            fxAsync(() -> SessionSwitcher.switchToLogin(stage));
            waitUntil(() -> stage.getScene().lookup("#usernameField") != null, "login screen");
        }
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Open dialogs are closed first so the next class finds only the main stage. The client
        // then logs out before the server stops.
        closeDialogs();
        if (AppState.getWebSocketClient() != null) AppState.getWebSocketClient().safeLogout();
        server.stop(1000);
    }

    /** Runs on the FX thread and waits for the result. */
    protected static <T> T fx(Callable<T> task) {
        // On the FX thread the task runs inline. Posting it with runLater and waiting would
        // deadlock, because the FX thread would be waiting on itself.
        if (Platform.isFxApplicationThread()) {
            try {
                return task.call();
            } catch (Exception e) {
                // Checked exceptions from the task become AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // If the task does not finish within 20 seconds, the test fails instead of hanging.
            // Timeouts and exceptions from the task both reach the caller as AssertionError.
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void act(Runnable task) {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** For actions that open a modal dialog: starts them on the FX thread without waiting. */
    protected static void fxAsync(Runnable task) {
        // Nothing is awaited, so callers poll for the effect with waitUntil, dialog or window. An
        // exception thrown by the task surfaces on the FX thread, not in the test.
        Platform.runLater(task);
    }

    protected static void waitUntil(Supplier<Boolean> condition, String what) {
        // Polls every 100 ms for up to 15 seconds, evaluating the condition on the FX thread. A
        // condition that throws fails the test at once through fx; it is not retried.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::get)) return;
            sleep(100);
        }
        fail("Timed out waiting for " + what);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of failing, so the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Node> T node(String id) {
        // Returns null when no node has this id. The cast is unchecked, so a wrong type only fails
        // where the caller uses the node.
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    protected static void type(String id, String text) {
        act(() -> ((TextInputControl) stage.getScene().lookup("#" + id)).setText(text));
    }

    /** The showing dialog whose text contains the given words. */
    protected static DialogPane dialog(String containing) {
        // A one-element array lets the lambda hand the match back to the test thread.
        DialogPane[] found = new DialogPane[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane
                        && text(pane).contains(containing)) {
                    found[0] = pane;
                    return true;
                }
            }
            return false;
        }, "a dialog with \"" + containing + "\"");
        return found[0];
    }

    protected static String text(DialogPane pane) {
        // Header and content are joined by a space, with null parts read as empty, and the window
        // title is appended with no separator. For example, header null, content Saved and title
        // Info give " SavedInfo".
        return (pane.getHeaderText() == null ? "" : pane.getHeaderText()) + " "
                + (pane.getContentText() == null ? "" : pane.getContentText())
                + ((Stage) pane.getScene().getWindow()).getTitle();
    }

    /** Presses the dialog button with this text (OK, Cancel, ...). */
    protected static void press(DialogPane pane, String button) {
        // Runs through fxAsync because pressing can close this dialog and open the next one. An
        // unknown label throws only on the FX thread, so the test then fails on its next wait.
        fxAsync(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(button)) {
                    ((javafx.scene.control.Button) pane.lookupButton(type)).fire();
                    return;
                }
            }
            throw new IllegalArgumentException("No button " + button);
        });
        // A short pause so the dialog has closed, or its follow-up has appeared, before the caller
        // looks again.
        sleep(200);
    }

    /** Answers the dialog with its OK button, closing it. */
    protected static String answer(String containing) {
        DialogPane pane = dialog(containing);
        // The text is read while the dialog still shows. The first button type is taken as the
        // answer.
        String text = fx(() -> text(pane));
        press(pane, pane.getButtonTypes().get(0).getText());
        return text;
    }

    protected static void closeDialogs() {
        act(() -> {
            // The window list is copied because closing a window removes it from the live list
            // being iterated.
            for (Window w : new java.util.ArrayList<>(Window.getWindows())) {
                if (w != stage && w.isShowing()) ((Stage) w).close();
            }
        });
    }

    protected static String label(String id) {
        return fx(() -> ((Labeled) stage.getScene().lookup("#" + id)).getText());
    }

    /** Logs in through the login screen. */
    protected static void login(String user, String password) {
        type("usernameField", user);
        type("passwordField", password);
        // Enter on the username field submits the login. Nothing waits here; openPos waits for the
        // result.
        fxAsync(() -> stage.getScene().lookup("#usernameField").fireEvent(keyEnter()));
    }

    /** Logs in and waits for the POS screen to show its products. */
    protected static void openPos(String user, String password) {
        login(user, password);
        // The POS screen counts as open only once its product grid has children, that is, once the
        // products have been shown.
        waitUntil(() -> stage.getScene().lookup("#productGrid") != null
                && !((javafx.scene.layout.Pane) stage.getScene().lookup("#productGrid")).getChildren().isEmpty(), "the POS screen");
    }

    /** Fires the button with this text in any showing window, without waiting for what it opens. */
    protected static void click(String text) {
        javafx.scene.control.ButtonBase button = fx(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || w.getScene() == null) continue;
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    // A button matches on its own text or on any label inside its graphic, so
                    // buttons that carry a label inside their graphic are found too. Invisible
                    // buttons are skipped, and the first match across the showing windows wins.
                    if (n instanceof javafx.scene.control.ButtonBase b && b.isVisible() && (text.equals(b.getText())
                            || b.getGraphic() != null && b.getGraphic().lookupAll(".label").stream()
                            .anyMatch(l -> text.equals(((Labeled) l).getText())))) return b;
                }
            }
            return null;
        });
        if (button == null) fail("No button " + text);
        // The button is found on the FX thread but fired later, so a modal window it opens does
        // not block the test thread. The 150 ms pause gives the action a head start.
        fxAsync(button::fire);
        sleep(150);
    }

    /** The showing window with this title. */
    protected static Stage window(String title) {
        Stage[] found = new Stage[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Stage s && title.equals(s.getTitle())) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        }, "the window " + title);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    protected static java.util.List<String> cart() {
        // Returns a copy, so the test holds a snapshot rather than the live list the FX thread
        // changes.
        return fx(() -> new java.util.ArrayList<>(((javafx.scene.control.ListView<String>) stage.getScene().lookup("#cartListView")).getItems()));
    }

    /** The stock the server holds for a product. */
    protected static int stock(String product) {
        // Reads the products under the server's monitor, the same lock stored takes. orElseThrow
        // fails when no product has this name.
        synchronized (server) {
            return server.products.stream().filter(p -> product.equals(p.path("name").asText()))
                    .findFirst().orElseThrow().path("stock").asInt();
        }
    }

    protected static java.util.List<com.fasterxml.jackson.databind.node.ObjectNode> stored(java.util.List<com.fasterxml.jackson.databind.node.ObjectNode> list) {
        synchronized (server) {
            // Copies the list while holding the server's monitor, the same lock InvoicesTest holds
            // to keep server replies back. The test can then iterate the copy freely.
            return new java.util.ArrayList<>(list);
        }
    }

    /** A mouse click on the node with this click count, without waiting for what it opens. */
    protected static void clickOn(Node node, int clicks) {
        // Wraps a fixed node. The row-safe overload below looks the node up only when the click
        // fires.
        clickOn(() -> node, clicks);
    }

    /** The same, for a node found on the FX thread as the click is made (table rows are reused). */
    protected static void clickOn(Supplier<? extends Node> node, int clicks) {
        // A primary-button MOUSE_CLICKED at 0,0 with the given count. InvoicesTest uses clicks = 2
        // as a double click on a row.
        fxAsync(() -> node.get().fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, clicks, false, false, false, false, true, false, false, false, false, false, null)));
    }

    /** From the POS screen: opens the admin dashboard, then the sidebar entry with this text, if any. */
    protected static void openAdmin(String view) {
        click("Admin");
        // The sales table shows the dashboard has loaded. With a null view, the method stops on
        // the dashboard.
        waitUntil(() -> stage.getScene().lookup("#salesTable") != null, "the admin dashboard");
        if (view != null) click(view);
    }

    /** The rows of the table with this id, each as text; none while the table is not shown. */
    @SuppressWarnings("unchecked")
    protected static <T> java.util.List<String> rowTexts(String tableId, java.util.function.Function<T, String> text) {
        return fx(() -> {
            // When no table has this id, for example while another screen shows, the result is
            // empty, so waits on row counts simply keep polling.
            javafx.scene.control.TableView<T> table = (javafx.scene.control.TableView<T>) stage.getScene().lookup("#" + tableId);
            // Reads the table's items, not its rendered rows, so rows scrolled out of view count
            // too.
            return table == null ? java.util.List.<String>of()
                    : table.getItems().stream().map(text).collect(java.util.stream.Collectors.toList());
        });
    }

    protected static javafx.scene.input.KeyEvent keyEnter() {
        // A KEY_PRESSED for ENTER with no modifiers, for controls that act on Enter.
        return new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
                javafx.scene.input.KeyCode.ENTER, false, false, false, false);
    }
}
