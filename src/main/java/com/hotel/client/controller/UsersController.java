/*
 * Manages user accounts through a JavaFX screen: a table of users filled from server replies, a
 * form for adding or updating a user, a popup editor opened by clicking a row, and an organization
 * registration form. Each user change is sent as a request through the WebSocket client, followed
 * by a fresh users request, and the table changes only when the server's list comes back through
 * loadUsers. setWebSocketClient must be called before any button handler runs, because the
 * handlers use the client field without checking it for null.
 */
package com.hotel.client.controller;

import com.hotel.client.model.User;
import com.hotel.client.websocket.PosWebSocketClient;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class UsersController {

	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private ComboBox<String> roleComboBox;

	@FXML
	private TableView<User> usersTable;
	@FXML
	private TableColumn<User, String> usernameColumn;
	@FXML
	private TableColumn<User, String> roleColumn;

	/**
	 * Backing list of the table, replaced as a whole each time the server sends the users list.
	 */
	private ObservableList<User> users = FXCollections.observableArrayList();
	private PosWebSocketClient client;
	/**
	 * Plain copy of the latest list received from the server, refreshed in loadUsers.
	 */
	private List<User> userList = new ArrayList<>();
	@FXML private TextField orgNameField;
	@FXML private TextField orgLocationField;

	@FXML
	public void initialize() {
		// The popup editor offers the same three role values.
		roleComboBox.setItems(FXCollections.observableArrayList("USER", "ADMIN", "SUPERVISOR"));

		usernameColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUsername()));

		roleColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getRole()));

		usersTable.setItems(users);

		// A single click on a row that holds a user opens the edit popup; empty filler rows report
		// isEmpty and ignore the click.
		usersTable.setRowFactory(tv -> {
			TableRow<User> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if (!row.isEmpty() && event.getClickCount() == 1) {
					User selectedUser = row.getItem();
					showUpdateDialog(selectedUser);
				}
			});
			return row;
		});
	}

	/**
	 * Builds a modal window with its own fields, separate from the main form fields of the same
	 * names, prefilled with the user's current name and role. The old username taken from
	 * selectedUser identifies the account in the request, so the name itself can be changed.
	 */
	private void showUpdateDialog(User selectedUser) {
		Stage popup = new Stage();
		popup.setTitle("Update User");

		Label usernameLabel = new Label("New Username:");
		TextField usernameField = new TextField(selectedUser.getUsername());

		Label passwordLabel = new Label("New Password (leave empty to keep current):");
		PasswordField passwordField = new PasswordField();

		Label roleLabel = new Label("New Role:");
		ComboBox<String> roleCombo = new ComboBox<>();
		roleCombo.setItems(FXCollections.observableArrayList("USER", "ADMIN", "SUPERVISOR"));
		roleCombo.setValue(selectedUser.getRole());

		Button updateButton = new Button("Update");
		Button cancelButton = new Button("Cancel");

		updateButton.setOnAction(event -> {
			String newUsername = usernameField.getText().trim();
			String newPassword = passwordField.getText().trim();
			String newRole = roleCombo.getValue();

			if (newUsername.isEmpty()) {
				showAlert("Input Error", "Username cannot be empty.", Alert.AlertType.WARNING);
				return;
			}

			// An empty password asks for confirmation first; on OK the update is sent with an
			// empty string, while any other answer leaves the popup open for editing.
			if (newPassword.isEmpty()) {
				Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
				confirmAlert.setTitle("Confirm Update");
				confirmAlert.setHeaderText("Password not changed");
				confirmAlert.setContentText("Password field is empty. Do you want to update username and role only?");

				confirmAlert.showAndWait().ifPresent(response -> {
					if (response == ButtonType.OK) {
						client.sendUpdateUserCredentials(selectedUser.getUsername(), newUsername, "", newRole);
		                // The list is requested again so the table shows the change once the
		                // server replies.
		                client.sendGetUsers();
						popup.close();
					}
				});
			} else {
				client.sendUpdateUserCredentials(selectedUser.getUsername(), newUsername, newPassword, newRole);
                client.sendGetUsers();
				popup.close();
			}
		});

		cancelButton.setOnAction(event -> popup.close());

		HBox buttons = new HBox(10, updateButton, cancelButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		VBox layout = new VBox(10, usernameLabel, usernameField, passwordLabel, passwordField, roleLabel, roleCombo,
				buttons);
		layout.setPadding(new Insets(15));
		layout.setPrefWidth(350);

		Scene scene = new Scene(layout);
		popup.setScene(scene);
		popup.initModality(Modality.APPLICATION_MODAL); // Blocks interaction with other windows
		// showAndWait keeps the row's click handler blocked until the popup closes.
		popup.showAndWait();
	}

	public void setWebSocketClient(PosWebSocketClient client) {
		this.client = client;

		// The list handler is registered before the first request so that reply reaches loadUsers.
		this.client.setOnUsersListReceived(this::loadUsers);
		this.client.sendGetUsers();
	}

	@FXML
	private void onAddUser() {
		String username = usernameField.getText();
		String password = passwordField.getText();
		String role = roleComboBox.getValue();

		// Values are not trimmed here, so surrounding spaces are sent as typed; role is null while
		// nothing is selected.
		if (username.isEmpty() || password.isEmpty() || role == null) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION, "All fields must be filled.");
			alert.showAndWait();
			return;
		}

		User newUser = new User(username, password, role);
		client.sendUserRegistration(newUser);
        client.sendGetUsers();

		usernameField.clear();
		passwordField.clear();
		roleComboBox.getSelectionModel().clearSelection();
	}

	/**
	 * Called by the client with the server's list; the plain copy is updated at once, while the
	 * table's list waits for the FX thread.
	 */
	private void loadUsers(List<User> loadedUsers) {
		userList.clear();
		userList.addAll(loadedUsers);
		Platform.runLater(() -> { // the table's list is changed on the FX thread alone
			usersTable.getItems().clear();
			users.setAll(loadedUsers);
		});
	}

	@FXML
	private void onUpdateUser() {
	    // Uses the row selected in the table together with the main form fields; unlike the popup,
	    // all three values are required here, including the password.
	    User selectedUser = usersTable.getSelectionModel().getSelectedItem();
	    if (selectedUser == null) {
	        showAlert("No user selected", "Please select a user to update.", Alert.AlertType.WARNING);
	        return;
	    }

	    String oldUsername = selectedUser.getUsername();
	    String newUsername = usernameField.getText().trim();
	    String newPassword = passwordField.getText().trim();
	    String newRole = roleComboBox.getValue();

	    if (newUsername.isEmpty() || newPassword.isEmpty() || newRole == null) {
	        showAlert("Incomplete", "Username, password, and role cannot be empty.", Alert.AlertType.WARNING);
	        return;
	    }

	    // Send update request via socket client
	    client.sendUpdateUserCredentials(oldUsername, newUsername, newPassword, newRole);
        client.sendGetUsers();
	    
	    // Clear the input fields
	    usernameField.clear();
	    passwordField.clear();
	    roleComboBox.getSelectionModel().clearSelection();
	   
	}


	private void showAlert(String title, String message, Alert.AlertType type) {
	    Alert alert = new Alert(type, message);
	    alert.setTitle(title);
	    // A null header leaves only the message in the dialog body.
	    alert.setHeaderText(null);
	    alert.showAndWait();
	}
	
	@FXML
	private void onRegisterOrganization() {
	    String name = orgNameField.getText().trim();
	    String location = orgLocationField.getText().trim();

	    if (name.isEmpty()) {
	        Alert alert = new Alert(Alert.AlertType.WARNING, "Organization name is required.");
	        alert.showAndWait();
	        return;
	    }

	    // A blank location is sent as "Unknown".
	    if (location.isEmpty()) {
	        location = "Unknown";
	    }

	    // The fields are cleared as soon as the request is sent, without waiting for a reply.
	    client.sendRegisterOrganization(name, location);
	    orgNameField.clear();
	    orgLocationField.clear();
	}


}
