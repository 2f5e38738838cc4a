/*
 * Collects a version, a download link and a changelog, and sends them through the WebSocket client
 * as a software update broadcast request. setWebSocketClient must be called before the button is
 * used, since onBroadcastUpdate calls the client directly.
 */
package com.hotel.client.controller;

import com.hotel.client.websocket.PosWebSocketClient;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Controller for sending software update broadcast requests.
 */
public class UpdateController {

    @FXML private TextField versionField;
    @FXML private TextField downloadUrlField;
    @FXML private TextArea changelogArea;
    @FXML private Button sendUpdateButton;

    private PosWebSocketClient client;

    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;
    }

    @FXML
    public void initialize() {
        sendUpdateButton.setOnAction(e -> onBroadcastUpdate());
    }

    /**
     * Send a software update broadcast request.
     */
    private void onBroadcastUpdate() {
        String version = versionField.getText().trim();
        String downloadUrl = downloadUrlField.getText().trim();
        String changelog = changelogArea.getText().trim();

        // All three fields are required after trimming, so input made only of spaces counts as
        // missing.
        if (version.isEmpty() || downloadUrl.isEmpty() || changelog.isEmpty()) {
            showAlert("Missing Fields", "Please fill in all fields before sending.", Alert.AlertType.WARNING);
            return;
        }

        // Success is reported as soon as the send call returns; no server reply is awaited here.
        client.sendBroadcastUpdate(version, changelog, downloadUrl);
        showAlert("Success", "Update broadcast request sent", Alert.AlertType.INFORMATION);

        // Clear fields
        versionField.clear();
        downloadUrlField.clear();
        changelogArea.clear();
    }

    private void showAlert(String title, String msg, Alert.AlertType type) {
        // runLater defers the dialog, so the fields are already cleared when it appears.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(msg);
            alert.showAndWait();
        });
    }
}
