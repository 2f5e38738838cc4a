/*
 * Builds a standalone window with seven labelled text fields for M-Pesa settings and, on Submit,
 * passes their texts to the PosWebSocketClient given at construction, then shows a confirmation
 * and closes the window. Each call to show() creates a fresh window and fields, while the client
 * is shared across calls. No field is checked before sending, so empty fields go out as they are.
 */
package com.hotel.client.model;

import com.hotel.client.websocket.PosWebSocketClient;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class MpesaConfigForm {
    private PosWebSocketClient client;

    public MpesaConfigForm(PosWebSocketClient client) {
        this.client = client;
    }

    public void show() {
        Stage stage = new Stage();
        stage.setTitle("Register M-Pesa Configuration");

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20));
        grid.setHgap(10);
        grid.setVgap(10);

        // Input fields
        TextField consumerKeyField = new TextField();
        TextField consumerSecretField = new TextField();
        TextField passKeyField = new TextField();
        TextField shortCodeField = new TextField();
        // Only the transaction type starts with a value, "CustomerPayBillOnline", and the user may
        // still edit it.
        TextField transactionTypeField = new TextField("CustomerPayBillOnline");
        TextField accountReferenceField = new TextField();
        TextField transactionDescField = new TextField();

        Button submitButton = new Button("Submit");

        // Rows 0 to 6 pair a label in column 0 with its field in column 1, and the button sits in
        // row 7 under the fields, so adding a field means moving the button down a row.
        grid.add(new Label("Consumer Key:"), 0, 0);
        grid.add(consumerKeyField, 1, 0);
        grid.add(new Label("Consumer Secret:"), 0, 1);
        grid.add(consumerSecretField, 1, 1);
        grid.add(new Label("Pass Key:"), 0, 2);
        grid.add(passKeyField, 1, 2);
        grid.add(new Label("Short Code:"), 0, 3);
        grid.add(shortCodeField, 1, 3);
        grid.add(new Label("Transaction Type:"), 0, 4);
        grid.add(transactionTypeField, 1, 4);
        grid.add(new Label("Account Reference:"), 0, 5);
        grid.add(accountReferenceField, 1, 5);
        grid.add(new Label("Transaction Description:"), 0, 6);
        grid.add(transactionDescField, 1, 6);
        grid.add(submitButton, 1, 7);

        // Field texts are read when the button is clicked, so they reflect whatever the user last
        // typed.
        submitButton.setOnAction(e -> {
            String consumerKey = consumerKeyField.getText();
            String consumerSecret = consumerSecretField.getText();
            String passKey = passKeyField.getText();
            String shortCode = shortCodeField.getText();
            String transactionType = transactionTypeField.getText();
            String accountReference = accountReferenceField.getText();
            String transactionDesc = transactionDescField.getText();

            // Send data via WebSocket
            client.sendRegisterMpesaConfig(consumerKey, consumerSecret, passKey, shortCode, transactionType,
                    accountReference, transactionDesc);
            // The confirmation appears right after sendRegisterMpesaConfig returns; no reply from
            // the server is checked here.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Submitted M-Pesa Config");
            alert.showAndWait();
            // showAndWait blocks until the alert is dismissed, so the form closes only after that.
            stage.close();
        });

        stage.setScene(new Scene(grid));
        stage.show();
    }
}
