package com.hotel.client.util;

import com.hotel.client.controller.LoginController;
import com.hotel.client.websocket.PosWebSocketClient;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import java.io.IOException;

/** Ends the current session and brings the stage back to the login screen. */
public class SessionSwitcher {

    public static void switchToLogin(Stage stage) {
        PosWebSocketClient client = AppState.getWebSocketClient();
        if (client != null) {
            client.safeLogout(); // clears the stored token, so the next user logs in with their own
        }
        AppState.resetForLogout();
        try {
            FXMLLoader loader = new FXMLLoader(SessionSwitcher.class.getResource("/fxml/login.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root, 1000, 600);
            scene.getStylesheets().add(SessionSwitcher.class.getResource("/css/login.css").toExternalForm());
            LoginController loginController = loader.getController();
            loginController.setStage(stage);
            stage.setScene(scene);
            stage.setTitle("Login - RICOOM POS");
            stage.centerOnScreen();
            stage.setResizable(false);
            stage.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
