/*
 * Drives the login screen: it checks the entered credentials, opens an authenticated WebSocket
 * connection to an address read from a classpath properties file, and on a success reply replaces
 * the window's scene with the dashboard. The login reply is handled in a callback given to the
 * client, and every UI change that callback makes is posted with Platform.runLater. setStage must
 * be called before a successful login, because loadDashboard reuses that stage. The new client is
 * stored in AppState so the dashboard controller gets the same connection, and AppState's
 * dashboard-loaded flag is checked before the dashboard is built.
 */
package com.hotel.client.controller;

import com.hotel.client.model.SessionData;
import com.hotel.client.util.AppState;
import com.hotel.client.util.SSLUtil;
import com.hotel.client.websocket.PosWebSocketClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.net.ssl.SSLSocketFactory;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the login screen.
 * Handles user input, WebSocket authentication, and transition to Dashboard.
 */
public class LoginController {

    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    /**
     * Plain-text twin of passwordField; the two share their text through the binding in
     * initialize, and togglePasswordVisibility shows one at a time.
     */
    @FXML private TextField visiblePasswordField;
    @FXML private Button togglePasswordButton;
    @FXML private FontIcon passwordVisibilityIcon;
    @FXML private Label errorLabel;

    /**
     * Set through setStage; loadDashboard shows an error alert instead of switching scenes while
     * this is still null.
     */
    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void initialize() {
        // The bidirectional binding keeps both fields holding the same text, so handleLogin can
        // read passwordField even when the plain-text field is the one being edited.
        passwordField.textProperty().bindBidirectional(visiblePasswordField.textProperty());

        togglePasswordButton.setTooltip(new Tooltip("Show password"));
        togglePasswordButton.setOnAction(event -> togglePasswordVisibility());

        // Enter in any of the three input fields submits the form; a fresh ActionEvent is passed
        // because handleLogin never reads its argument.
        usernameField.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ENTER -> handleLogin(new ActionEvent());
                default -> {
                }
            }
        });

        passwordField.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ENTER -> handleLogin(new ActionEvent());
                default -> {
                }
            }
        });

        visiblePasswordField.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ENTER -> handleLogin(new ActionEvent());
                default -> {
                }
            }
        });

        // Deferred so the focus request runs after initialize returns and FXML loading has
        // finished.
        Platform.runLater(() -> usernameField.requestFocus());
    }

    private void togglePasswordVisibility() {
        // The plain field's current visibility sets the direction: hidden now means show.
        // setManaged follows visibility so the hidden field takes no layout space and the two fill
        // the same slot.
        boolean showPassword = !visiblePasswordField.isVisible();

        visiblePasswordField.setVisible(showPassword);
        visiblePasswordField.setManaged(showPassword);
        passwordField.setVisible(!showPassword);
        passwordField.setManaged(!showPassword);

        String accessibleText = showPassword ? "Hide password" : "Show password";
        togglePasswordButton.setAccessibleText(accessibleText);
        togglePasswordButton.getTooltip().setText(accessibleText);
        passwordVisibilityIcon.setIconLiteral(showPassword ? "fas-eye-slash" : "fas-eye");

        // Focus moves to whichever field is now shown, with the caret at the end, so typing can
        // continue without a click; with "abc" entered the caret goes to index 3.
        TextField activeField = showPassword ? visiblePasswordField : passwordField;
        activeField.requestFocus();
        activeField.positionCaret(activeField.getText().length());
    }

    /**
     * If the resource is missing, load throws and the localhost fallback is returned. If the file
     * loads but lacks websocket.uri, null is returned and new URI(null) in handleLogin throws,
     * which is reported there as a connection failure.
     */
    private String getWebSocketURI() {
        try (InputStream input = getClass().getResourceAsStream("/config.properties")) {
            Properties prop = new Properties();
            prop.load(input);
            return prop.getProperty("websocket.uri");
        } catch (Exception e) {
            e.printStackTrace();
            return "ws://localhost:8080/pos"; // fallback
        }
    }

    @FXML
    private void handleLogin(ActionEvent event) {
        // Both values are trimmed before the check and the send, so input made only of spaces
        // counts as empty.
        String username = usernameField.getText().trim();
        String password = passwordField.getText().trim();

        if (username.isEmpty() || password.isEmpty()) {
            showError("Username and Password cannot be empty.");
            return;
        }

        try {
            URI wsUri = new URI(getWebSocketURI());

            SSLSocketFactory sslSocketFactory = SSLUtil.createSSLSocketFactory();

            // Each attempt builds a new client. The first callback only logs the size of a product
            // list; the second handles the login reply.
            PosWebSocketClient client = new PosWebSocketClient(wsUri, username, password,
                    (items, metadata) -> {
                        System.out.println("Received product list of size: " + items.size());
                    },
                    loginJson -> {
                        try {
                            // Any reply without status "success" (any letter case), including one
                            // with no status at all, is a failure: the server's message is shown
                            // if present, otherwise a generic one, and the password is cleared for
                            // another try.
                            if (!loginJson.has("status") || !"success".equalsIgnoreCase(loginJson.get("status").asText())) {
                                String errorMessage = loginJson.has("message") ? loginJson.get("message").asText() : "Invalid username or password";
                                Platform.runLater(() -> {
                                    showError(errorMessage);
                                    passwordField.clear();
                                    passwordField.requestFocus();
                                });
                                return;
                            }

                            if (!AppState.isDashboardLoaded()) {
                                // Stores the field's text as it stands, without the trim applied
                                // above.
                                SessionData.loggedInUsername = usernameField.getText();
                                Platform.runLater(() -> {
                                    loadDashboard();
                                    // The flag is set on the FX thread, right after loadDashboard
                                    // returns.
                                    AppState.setDashboardLoaded(true);
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Platform.runLater(() -> showError("Invalid login response."));
                        }
                    }, sslSocketFactory);

            // Stored before connecting so loadDashboard can give this same instance to
            // MainController.
            AppState.setWebSocketClient(client);
            client.connectWithAuth();

        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building the URI, the SSL factory or the client, or any exception
            // thrown by connectWithAuth, end here.
            showError("Failed to connect to server.");
        }
    }

    /**
     * Shows the message inline when the FXML injected errorLabel, and falls back to a warning
     * dialog when it did not.
     */
    private void showError(String message) {
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setStyle("-fx-text-fill: red;");
            errorLabel.setVisible(true);
        } else {
            showAlert("Login Error", message);
        }
    }

    private void loadDashboard() {
        try {
            if (stage == null) {
                System.err.println("Error: Stage not set for LoginController.");
                showAlert("Application Error", "Internal error: Cannot load dashboard. Stage not initialized.");
                return;
            }

            URL fxmlLocation = getClass().getResource("/fxml/main_layout.fxml");
            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            Parent root = loader.load();

            MainController controller = loader.getController();
            controller.setWebSocketClient(AppState.getWebSocketClient());

            // The screen is chosen from the login window's current bounds, so the dashboard opens
            // on the monitor that window was on, sized to that screen's visual bounds.
            Screen currentScreen = Screen.getScreensForRectangle(
                    stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).get(0);
            Rectangle2D screenBounds = currentScreen.getVisualBounds();

            Scene mainScene = new Scene(root, screenBounds.getWidth(), screenBounds.getHeight());
            String css = getClass().getResource("/css/hotel-pos-styles.css").toExternalForm();
            mainScene.getStylesheets().add(css);

            stage.setScene(mainScene);
            stage.setTitle("Main Dashboard");
            stage.setResizable(true);
            stage.setX(screenBounds.getMinX());
            stage.setY(screenBounds.getMinY());
            stage.setWidth(screenBounds.getWidth());
            stage.setHeight(screenBounds.getHeight());
            stage.show();

        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Login Error", "Failed to load dashboard.");
        }
    }

    /**
     * Posted with runLater so it can be called from any thread; showAndWait then blocks only
     * inside that posted task.
     */
    private void showAlert(String title, String content) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.showAndWait();
        });
    }

}
