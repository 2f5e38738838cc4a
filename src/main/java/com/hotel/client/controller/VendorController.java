/*
 * Drives a vendor screen that swaps between a paginated table and an add/edit form inside one
 * container. Requests go out through the WebSocket client; handlers registered in
 * setWebSocketClient receive the replies, move UI work onto the FX thread and fetch the current
 * page again after a successful add or update, or after any delete result. currentPage and
 * totalPages are shared by the page buttons, the search box and the list handler, and a search
 * disables paging until its text is cleared. vendorToEdit decides whether saving sends an update
 * or an add. initialize runs first, and setWebSocketClient must follow before any server action
 * can run.
 */
package com.hotel.client.controller;

import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.model.Vendor;
import com.hotel.client.util.AppState;
import com.hotel.client.websocket.PosWebSocketClient;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class VendorController {

	private static final Logger LOGGER = Logger.getLogger(VendorController.class.getName());
	/**
	 * Page size sent with every vendor page request.
	 */
	private static final int DEFAULT_PAGE_SIZE = 50;

	// CSS Styles
	private static final String STYLE_EDIT_BUTTON = "-fx-background-color: #2ecc71; -fx-text-fill: white;";
	private static final String STYLE_DELETE_BUTTON = "-fx-background-color: #e74c3c; -fx-text-fill: white;";
	private static final String VALIDATION_ERROR_TITLE = "Validation Error";
	private static final String CONNECTION_ERROR_MESSAGE = "Connection error: Cannot perform this action while offline.";
	/**
	 * Optional hook set from outside; called with the vendor of a double-clicked row and skipped
	 * while null.
	 */
	private Consumer<Vendor> onVendorDoubleClickCallback;
	// --- Table View UI Elements ---
	@FXML
	private TableView<Vendor> vendorTable;
	@FXML
	private TableColumn<Vendor, String> nameColumn;
	@FXML
	private TableColumn<Vendor, String> phoneColumn;
	@FXML
	private TableColumn<Vendor, String> emailColumn;
	@FXML
	private TableColumn<Vendor, String> companyColumn;
	@FXML
	private TableColumn<Vendor, Void> actionColumn;
	@FXML
	private Label pageLabel;
	@FXML
	private Button previousButton;
	@FXML
	private Button nextButton;
	@FXML
	private Button addVendorButton;
	@FXML
	private TextField searchField;

	@FXML
	private StackPane mainStackPane;
	@FXML
	private VBox tableContentContainer;
	@FXML
	private VBox formContentContainer;

	// --- Form View UI Elements ---
	@FXML
	private Label formTitleLabel;
	@FXML
	private TextField formNameField;
	@FXML
	private TextField formPhoneField;
	@FXML
	private TextField formEmailField;
	@FXML
	private TextField formCompanyField;
	@FXML
	private Button saveVendorButton;
	@FXML
	private Button cancelFormButton;

	private final ObservableList<Vendor> vendorList = FXCollections.observableArrayList();
	private PosWebSocketClient client;
	/**
	 * One-based; moved only by the page buttons and reset to 1 by a search.
	 */
	private int currentPage = 1;
	/**
	 * Recomputed from server metadata and never below 1.
	 */
	private int totalPages = 1;

	/**
	 * Null while adding; holds the vendor being edited so that saving sends an update carrying its
	 * id.
	 */
	private Vendor vendorToEdit = null;

	 private void setupDoubleClickHandler() {
	        vendorTable.setRowFactory(tv -> {
	            javafx.scene.control.TableRow<Vendor> row = new javafx.scene.control.TableRow<>();
	            row.setOnMouseClicked(event -> {
	                // Only a double click on a row holding a vendor reaches the callback; single
	                // clicks do nothing here.
	                if (!row.isEmpty() && event.getClickCount() == 2) {
	                    Vendor selectedVendor = row.getItem();
	                    if (onVendorDoubleClickCallback != null) {
	                        // Execute the registered callback
	                        onVendorDoubleClickCallback.accept(selectedVendor);
	                    }
	                }
	            });
	            return row;
	        });
	    }
	    
	    public void setOnVendorDoubleClick(Consumer<Vendor> callback) {
	        this.onVendorDoubleClickCallback = callback;
	    }

	@FXML
	public void initialize() {
		
		AppState.setCurrentController("VendorController");
		AppState.setCurrentMode(AppState.Mode.VENDOR_MANAGEMENT);
		
		// The form starts hidden and unmanaged, so it takes no layout space until swapViews shows
		// it.
		formContentContainer.setVisible(false);
		formContentContainer.setManaged(false);

		// Set up cell value factories for the table columns
		nameColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getName()));
		phoneColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPhone()));
		emailColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getEmail()));
		companyColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getCompany()));

		setupActionColumn();

		vendorTable.setItems(vendorList);
		setupDoubleClickHandler();
		// Every key release runs a search, or reloads page 1 when the text is blank.
		searchField.setOnKeyReleased(event -> searchVendors());
	}

	/**
	 * Initializes the controller and registers all necessary message handlers with
	 * the client.
	 */
	public void setWebSocketClient(PosWebSocketClient client) {
		this.client = client;
		if (client != null) {
			client.setOnVendorsListReceived(this::loadVendors);
			requestVendors(currentPage); // after the listener is set, so a quick reply is not lost
			client.setOnVendorSearchResult(this::handleVendorSearchResult);
			// Handler for Delete Vendor response: the list is fetched again without it
			client.setOnDeleteVendorResult(node -> Platform.runLater(() -> requestVendors(currentPage)));

			// Handler for Add Vendor response
			client.setOnAddVendorResult(node -> {
				boolean success = node.get("success").asBoolean();
				// When the server sends no message, a default text is chosen from the success
				// flag.
				String message = node.has("message") ? node.get("message").asText()
						: (success ? "Vendor added successfully." : "Failed to add vendor.");
				Platform.runLater(() -> {
					Alert alert = new Alert(success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
					alert.setTitle("Add Vendor Result");
					alert.setHeaderText(null);
					alert.setContentText(message);
					alert.showAndWait();
					if (success) {
						requestVendors(currentPage);
						onCancelForm(); // Return to the table view on success
					}
				});
			});

			// Handler for Update Vendor response
			client.setOnUpdateVendorResult(node -> {
				boolean success = node.get("success").asBoolean();
				String message = node.get("message").asText();
				Platform.runLater(() -> {
					Alert alert = new Alert(success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
					alert.setTitle("Update Vendor Result");
					alert.setHeaderText(null);
					alert.setContentText(message);
					alert.showAndWait();
					if (success) {
						requestVendors(currentPage);
						onCancelForm(); // Return to the table view on success
					}
				});
			});
			// The add and save buttons are enabled or disabled from the connection state once,
			// when the client is attached.
			Platform.runLater(() -> updateConnectionDependentUI(client.isOpen()));
		}
	}

	/**
	 * Shows the form view, ready to create a new vendor.
	 */
	@FXML
	private void onAddVendor() {
		if (!isClientReady()) {
			showStatusError(CONNECTION_ERROR_MESSAGE);
			return;
		}
		this.vendorToEdit = null; // Null signifies we are adding a new vendor.
		formTitleLabel.setText("Add New Vendor");

		// Clear the form fields
		formNameField.clear();
		formPhoneField.clear();
		formEmailField.clear();
		formCompanyField.clear();

		swapViews(true); // Show the form
	}

	/**
	 * Shows the form view, pre-filled with a vendor's data for editing.
	 */
	private void onEditVendor(Vendor vendor) {
		if (!isClientReady()) {
			showStatusError(CONNECTION_ERROR_MESSAGE);
			return;
		}
		this.vendorToEdit = vendor; // Store the vendor being edited.
		formTitleLabel.setText("Edit Vendor ID: " + vendor.getId());

		// Pre-fill the form fields with the vendor's data
		formNameField.setText(Optional.ofNullable(vendor.getName()).orElse(""));
		formPhoneField.setText(Optional.ofNullable(vendor.getPhone()).orElse(""));
		formEmailField.setText(Optional.ofNullable(vendor.getEmail()).orElse(""));
		formCompanyField.setText(Optional.ofNullable(vendor.getCompany()).orElse(""));

		swapViews(true); // Show the form
	}

	/**
	 * Gathers data from the form and sends an add or update request to the server.
	 */
	@FXML
	private void onSaveVendor() {
		String name = formNameField.getText().trim();
		String phone = formPhoneField.getText().trim();
		String email = formEmailField.getText().trim();
		String company = formCompanyField.getText().trim();

		if (name.isEmpty()) {
			showStatusError("Vendor name cannot be empty!");
			formNameField.requestFocus();
			return;
		}

		// If vendorToEdit is not null, we're updating. Otherwise, creating a new one.
		long id = (vendorToEdit != null) ? vendorToEdit.getId() : 0;
		Vendor vendorToSave = new Vendor(id, name, phone, email, company);

		if (isClientReady()) {
			if (id != 0) {
				client.updateVendor(vendorToSave);
			} else {
				client.addVendor(vendorToSave);
			}
			onCancelForm(); // Switch back to table view immediately to await server response.
		} else {
			showStatusError(CONNECTION_ERROR_MESSAGE);
		}
	}

	/**
	 * Cancels the form view and returns to the table view.
	 */
	@FXML
	private void onCancelForm() {
		// Cleared so that a later save is not taken as an edit of the previous vendor.
		this.vendorToEdit = null;
		swapViews(false); // Show the table
	}

	/**
	 * The core method for managing view transitions.
	 * 
	 * @param showForm If true, shows the form and hides the table. If false, does
	 *                 the opposite.
	 */
	private void swapViews(boolean showForm) {
		// Visibility and managed state are set together, so the hidden pane also leaves the
		// layout.
		tableContentContainer.setVisible(!showForm);
		tableContentContainer.setManaged(!showForm);
		formContentContainer.setVisible(showForm);
		formContentContainer.setManaged(showForm);

		if (showForm) {
			Platform.runLater(formNameField::requestFocus); // Auto-focus the name field for better UX
		}
	}

	// --- Data Loading and Table Management ---

	private void handleVendorSearchResult(List<Vendor> vendors) {
		Platform.runLater(() -> {
			vendorList.clear();
			if (!vendors.isEmpty()) {
				vendorList.addAll(vendors);
			}
			if (pageLabel != null) {
				pageLabel.setText("Search Results");
			}
			previousButton.setDisable(true);
			nextButton.setDisable(true);
		});
	}

	/**
	 * Example: total 120 with size 50 gives ceil(2.4) = 3 pages, while total 0 gives max(1, 0) =
	 * 1. totalPages is set on the calling thread and the list is replaced later on the FX thread;
	 * currentPage is left as it was.
	 */
	private void loadVendors(List<Vendor> vendors, PaginationMetadata metadata) {
		LOGGER.log(Level.INFO, "Received {0} vendors from server.", vendors == null ? 0 : vendors.size());
		if (metadata != null) {
			this.totalPages = Math.max(1, (int) Math.ceil((double) metadata.getTotal() / metadata.getSize()));
		}
		Platform.runLater(() -> {
			vendorList.setAll(vendors != null ? vendors : List.of());
			updatePaginationUI();
		});
	}

	/**
	 * Offline, an error is shown and nothing is sent; callers that already moved currentPage keep
	 * the new value.
	 */
	private void requestVendors(int page) {
		if (client == null || !client.isOpen()) {
			showStatusError(CONNECTION_ERROR_MESSAGE);
			return;
		}
		LOGGER.log(Level.INFO, "Requesting vendors, page {0}", page);
		client.getVendors(page, DEFAULT_PAGE_SIZE);
	}

	/**
	 * Example: page 1 of 3 disables Previous only, and page 3 of 3 disables Next only.
	 */
	private void updatePaginationUI() {
		pageLabel.setText(String.format("Page %d of %d", currentPage, totalPages));
		previousButton.setDisable(currentPage <= 1);
		nextButton.setDisable(currentPage >= totalPages);
	}

	@FXML
	private void onPreviousPage() {
		if (currentPage > 1) {
			currentPage--;
			requestVendors(currentPage);
		}
	}

	@FXML
	private void onNextPage() {
		if (currentPage < totalPages) {
			currentPage++;
			requestVendors(currentPage);
		}
	}

	private void searchVendors() {
		String query = searchField.getText().trim();
		// Reset so that clearing the search shows the first page.
		currentPage = 1;
		if (query.isEmpty()) {
			requestVendors(currentPage);
			// Shows page 1 with the previous totalPages until the list reply recalculates it.
			Platform.runLater(this::updatePaginationUI);
		} else if (isClientReady()) {
			client.searchVendor(query);
		} else {
			showStatusError(CONNECTION_ERROR_MESSAGE);
		}
	}

	// --- Helper Methods ---

	private void setupActionColumn() {
		// Each cell builds its two buttons once and keeps them as the cell is reused; the row's
		// vendor is read at click time through getTableRow, so a reused cell acts on its current
		// row.
		actionColumn.setCellFactory(column -> new TableCell<>() {
			private final Button editBtn = new Button("Edit");
			private final Button deleteBtn = new Button("Delete");
			private final HBox box = new HBox(5, editBtn, deleteBtn);
			{
				box.setAlignment(Pos.CENTER);
				editBtn.setStyle(STYLE_EDIT_BUTTON);
				deleteBtn.setStyle(STYLE_DELETE_BUTTON);
				editBtn.setOnAction(event -> onEditVendor(getTableRow().getItem()));
				deleteBtn.setOnAction(event -> confirmAndDelete(getTableRow().getItem()));
			}

			@Override
			protected void updateItem(Void item, boolean empty) {
				super.updateItem(item, empty);
				// Empty cells and rows without a vendor show no buttons.
				if (empty || getTableRow().getItem() == null) {
					setGraphic(null);
				} else {
					// The buttons follow the connection state at the moment the cell is drawn.
					editBtn.setDisable(!isClientReady());
					deleteBtn.setDisable(!isClientReady());
					setGraphic(box);
				}
			}
		});
	}

	/**
	 * Deletes only on OK; the table is refreshed by the delete result handler, not here.
	 */
	private void confirmAndDelete(Vendor vendor) {
		if (vendor == null)
			return;
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle("Delete Vendor");
		confirm.setHeaderText(null);
		confirm.setContentText("Are you sure you want to delete " + vendor.getName()
				+ "? This action cannot be undone.");
		confirm.showAndWait().ifPresent(response -> {
			if (response != ButtonType.OK) {
				return;
			}
			if (isClientReady()) {
				client.deleteVendor(vendor.getId());
				LOGGER.log(Level.INFO, "Delete request sent for vendor ID: {0}", vendor.getId());
			} else {
				showStatusError(CONNECTION_ERROR_MESSAGE);
			}
		});
	}

	private boolean isClientReady() {
		return client != null && client.isOpen();
	}

	/**
	 * The title is always the validation title, even for connection errors; showing is deferred
	 * with runLater, so this method returns at once.
	 */
	private void showStatusError(String message) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(VALIDATION_ERROR_TITLE);
		alert.setHeaderText(null);
		alert.setContentText(message);
		Platform.runLater(alert::showAndWait);
	}

	private void updateConnectionDependentUI(boolean isConnected) {
		// Only the add and save buttons depend on the connection here.
		addVendorButton.setDisable(!isConnected);
		saveVendorButton.setDisable(!isConnected);
	}
}
