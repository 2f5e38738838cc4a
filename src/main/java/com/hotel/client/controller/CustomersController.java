/*
 * Drives the customer screen: a table filled page by page through the WebSocket client, a search
 * box, and an add/edit form that takes the table's place inside the same view. initialize() wires
 * the columns and listeners, but nothing is fetched until setWebSocketClient registers the reply
 * callbacks and asks for the current page. Replies are applied to customerList through
 * Platform.runLater. currentPage, totalPages and isLoading are shared by the paging buttons, the
 * scroll listener and the page reply handler, and isLoading holds back new page requests until a
 * reply arrives. customerToEdit decides whether saving sends an add or an update.
 */
package com.hotel.client.controller;

import com.hotel.client.model.Customer;
import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.util.AppState;
import com.hotel.client.websocket.PosWebSocketClient;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class CustomersController {

    private static final Logger LOGGER = Logger.getLogger(CustomersController.class.getName());
    private static final int DEFAULT_PAGE_SIZE = 50;

    private static final String STYLE_EDIT_BUTTON = "-fx-background-color: #2ecc71; -fx-text-fill: white;";
    private static final String STYLE_DELETE_BUTTON = "-fx-background-color: #e74c3c; -fx-text-fill: white;";
    private static final String VALIDATION_ERROR_TITLE = "Validation Error";
    private static final String CONNECTION_ERROR_MESSAGE = "Connection error: Cannot perform this action while offline.";
    /**
     * Set when a page request is sent and cleared when its reply reaches loadCustomers; while it
     * is set, requestCustomers sends no further page request.
     */
    private boolean isLoading = false;
    @FXML
    private VBox loadingOverlay;

    @FXML
    private TableView<Customer> customersTable;
    @FXML
    private TableColumn<Customer, String> nameColumn;
    @FXML
    private TableColumn<Customer, String> phoneColumn;
    @FXML
    private TableColumn<Customer, String> emailColumn;
    @FXML
    private TableColumn<Customer, String> kraPinColumn;
    @FXML
    private TableColumn<Customer, Void> actionColumn;
    @FXML
    private Label pageLabel;
    @FXML
    private Button previousButton;
    @FXML
    private Button nextButton;
    @FXML
    private Button addCustomerButton;
    @FXML
    private TextField searchField;

    @FXML
    private StackPane mainStackPane;
    @FXML
    private VBox tableContentContainer;
    @FXML
    private VBox formContentContainer;
    @FXML
    private Label formTitleLabel;
    @FXML
    private TextField formNameField;
    @FXML
    private TextField formPhoneField;
    @FXML
    private TextField formEmailField;
    @FXML
    private TextField formKraPinField;
    @FXML
    private Button saveCustomerButton;
    @FXML
    private Button cancelFormButton;

    /**
     * The table's backing list: with paging it accumulates page after page, and with search it
     * holds only the search results.
     */
    private final ObservableList<Customer> customerList = FXCollections.observableArrayList();

    private PosWebSocketClient client;
    /**
     * Page numbers start at 1; after infinite scrolling the list holds pages 1 through
     * currentPage.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    // One listener object, so that removing it before adding it again finds it
    private final javafx.beans.value.ChangeListener<Number> scrollListener = this::handleScroll;

    /**
     * Null while adding a customer; set to the row being edited, so onSaveCustomer reuses its id
     * and sends an update.
     */
    private Customer customerToEdit = null;

    @FXML
    public void initialize() {
        AppState.setCurrentController("CustomersController");
        AppState.setCurrentMode(AppState.Mode.CUSTOMER_MANAGEMENT);

        formContentContainer.setVisible(false);
        formContentContainer.setManaged(false);

        nameColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getName()));
        phoneColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPhone()));
        emailColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getEmail()));
        // kraPinColumn and formKraPinField may be absent from the FXML, hence the null checks here
        // and in the form code.
        if (kraPinColumn != null) {
            kraPinColumn.setCellValueFactory(data -> new SimpleStringProperty(
                    data.getValue().getKraPin() != null ? data.getValue().getKraPin() : ""));
        }

        setupActionColumn();

        // Bind data
        customersTable.setItems(customerList);
        searchField.setOnKeyReleased(event -> searchCustomers());
        setupInfiniteScroll();
        // Each key release restarts at page 1 and clears the table, so every keystroke sends a
        // fresh search, or refetches page 1 when the box is empty.
        searchField.setOnKeyReleased(event -> {
            currentPage = 1;
            searchCustomers();
        });

    }

    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;

        if (client != null) {
            client.setOnCustomersListReceived(this::loadCustomers);
            requestCustomers(currentPage); // after the listener is set, so a quick reply is not lost
            client.setOnCustomerSearchResult(this::handleCustomerSearchResult);
            // Listen for success confirmation on "Add"
            client.setOnAddCustomerResult(result -> {
                // result is a raw JsonNode
                boolean success = result.get("success").asBoolean();
                String message = result.get("message").asText();
                Platform.runLater(() -> {
                    Alert alert = new Alert(success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
                    alert.setTitle("Add Customer Result");
                    alert.setHeaderText(null);
                    alert.setContentText(message);
                    alert.showAndWait();
                    // On success the current page is requested again so the change shows up;
                    // onCancelForm also resets customerToEdit.
                    if (success) {
                        requestCustomers(currentPage);
                        onCancelForm();
                    }
                });
            });

            // Listen for success confirmation on "Update"
            client.setOnUpdateCustomerResult(result -> {
                boolean success = result.get("success").asBoolean();
                String message = result.get("message").asText();
                Platform.runLater(() -> {
                    Alert alert = new Alert(success ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
                    alert.setTitle("Update Customer Result");
                    alert.setHeaderText(null);
                    alert.setContentText(message);
                    alert.showAndWait();
                    if (success) {
                        requestCustomers(currentPage);
                        onCancelForm();
                    }
                });
            });

            // Enable/disable buttons based on connection
            Platform.runLater(() -> updateConnectionDependentUI(client.isOpen()));
        }
    }

    private void updateConnectionDependentUI(boolean isConnected) {
        if (addCustomerButton != null) {
            // Add and save depend on the connection; the other actions check isClientReady at the
            // moment they are used.
            addCustomerButton.setDisable(!isConnected);
        }
        if (saveCustomerButton != null) {
            saveCustomerButton.setDisable(!isConnected);
        }
    }

    @FXML
    private void onAddCustomer() {
        // The form opens only while connected, because saving needs the client.
        if (!isClientReady()) {
            showStatusError(CONNECTION_ERROR_MESSAGE);
            return;
        }
        customerToEdit = null;
        formTitleLabel.setText("Add New Customer");
        formNameField.clear();
        formPhoneField.clear();
        formEmailField.clear();
        if (formKraPinField != null) {
            formKraPinField.clear();
        }
        swapViews(true);
    }

    private void onEditCustomer(Customer customer) {
        if (!isClientReady()) {
            showStatusError(CONNECTION_ERROR_MESSAGE);
            return;
        }
        // The form fields are filled from the row, with null values shown as empty text, and the
        // id goes into the title.
        customerToEdit = customer;
        formTitleLabel.setText("Edit Customer ID: " + customer.getId());
        formNameField.setText(Optional.ofNullable(customer.getName()).orElse(""));
        formPhoneField.setText(Optional.ofNullable(customer.getPhone()).orElse(""));
        formEmailField.setText(Optional.ofNullable(customer.getEmail()).orElse(""));
        if (formKraPinField != null) {
            formKraPinField.setText(Optional.ofNullable(customer.getKraPin()).orElse(""));
        }
        swapViews(true);
    }

    @FXML
    private void onSaveCustomer() {
        // Only the name is required; a blank phone, email or PIN is sent as an empty string.
        String name = formNameField.getText().trim();
        String phone = formPhoneField.getText().trim();
        String email = formEmailField.getText().trim();
        String kraPin = (formKraPinField != null) ? formKraPinField.getText().trim() : "";

        if (name.isEmpty()) {
            showStatusError("Customer name cannot be empty!");
            formNameField.requestFocus();
            return;
        }

        // An id of 0 marks a new customer: an edit keeps its stored id and goes out as an update,
        // and everything else goes out as an add.
        long id = (customerToEdit != null) ? customerToEdit.getId() : 0L;
        Customer customerToSave = new Customer(id, name, phone, email, kraPin);

        if (isClientReady()) {
            if (id != 0L) {
                client.sendUpdateCustomer(customerToSave);
            } else {
                client.sendAddCustomer(customerToSave);
            }
            // The form closes as soon as the request is sent; the result arrives later through the
            // add or update callback.
            onCancelForm();
        } else {
            showStatusError(CONNECTION_ERROR_MESSAGE);
        }
    }

    @FXML
    private void onCancelForm() {
        customerToEdit = null;
        swapViews(false);
    }

    /**
     * Both visible and managed are toggled, so the hidden container also gives up its layout
     * space.
     */
    private void swapViews(boolean showForm) {
        tableContentContainer.setVisible(!showForm);
        tableContentContainer.setManaged(!showForm);

        formContentContainer.setVisible(showForm);
        formContentContainer.setManaged(showForm);

        if (showForm) {
            // Deferred so that focus is requested after the form is shown and laid out.
            Platform.runLater(formNameField::requestFocus);
        }
    }

    private void handleCustomerSearchResult(List<Customer> customers) {
        Platform.runLater(() -> {
            customerList.clear();
            if (!customers.isEmpty()) {
                customerList.addAll(customers);
            }
            // Search replies replace the whole list and carry no paging metadata, so paging stays
            // off until the box is emptied and updatePaginationUI runs again.
            if (pageLabel != null)
                pageLabel.setText("Search Results");
            // Disable pagination during search
            if (previousButton != null)
                previousButton.setDisable(true);
            if (nextButton != null)
                nextButton.setDisable(true);
        });
    }

    private void loadCustomers(List<Customer> customers, PaginationMetadata metadata) {
        // Cleared before the UI update, so the next page request can go out as soon as this reply
        // is in.
        isLoading = false;
        if (metadata != null) {
            // Example: a total of 120 with a size of 50 gives ceil(2.4) = 3 pages. A null metadata
            // keeps the previous totalPages.
            totalPages = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
        }
        Platform.runLater(() -> {
            // Hide spinner
            if (loadingOverlay != null)
                loadingOverlay.setVisible(false);

            // A null list leaves the rows as they are, but the spinner is still hidden and the
            // label still updated.
            if (customers != null) {
                if (currentPage == 1) {
                    customerList.setAll(customers); // First page resets list
                } else {
                    customerList.addAll(customers); // Subsequent pages append
                }
            }

            if (pageLabel != null && metadata != null) {
                // Counts the rows loaded so far, for example 100 of 120 after two pages of 50.
                pageLabel.setText(String.format("Showing %d of %d customers",
                        customerList.size(), metadata.getTotal()));
            }
        });
    }

    private void requestCustomers(int page) {
        // Sends only when the client is open and no page reply is pending; loadCustomers clears
        // the flag.
        if (isClientReady() && !isLoading) {
            isLoading = true;
            // Show spinner
            if (loadingOverlay != null)
                loadingOverlay.setVisible(true);

            LOGGER.log(Level.INFO, "Requesting customers, page {0}", page);
            client.sendGetCustomersRequest(page, DEFAULT_PAGE_SIZE);
        } else {
            LOGGER.log(Level.WARNING, "WebSocket client is not ready. Cannot request customers.");
            Platform.runLater(() -> showStatusError(CONNECTION_ERROR_MESSAGE));
        }
    }

    private void updatePaginationUI() {
        if (pageLabel == null || previousButton == null || nextButton == null) {
            LOGGER.log(Level.WARNING, "Pagination UI components not initialized when attempting update.");
            return;
        }

        boolean isClientReady = isClientReady();

        // Example: page 2 of 3 enables both buttons, page 3 disables next, and both stay disabled
        // while offline.
        pageLabel.setText(String.format("Page %d of %d", currentPage, totalPages));

        previousButton.setDisable(!isClientReady || currentPage <= 1);
        nextButton.setDisable(!isClientReady || currentPage >= totalPages);
    }

    @FXML
    private void onPreviousPage() {
        if (currentPage > 1) {
            currentPage--;
            // The request goes out before the rows are removed; the reply is applied later through
            // Platform.runLater on this same FX thread, so it lands after the removal.
            requestCustomers(currentPage);
            // the list holds pages 1 to currentPage: the rows of this page and later ones go, this page comes again
            customerList.remove(Math.min((currentPage - 1) * DEFAULT_PAGE_SIZE, customerList.size()), customerList.size());
        }
    }

    @FXML
    private void onNextPage() {
        // Paging forward appends: loadCustomers adds the new page after the rows already shown.
        if (currentPage < totalPages) {
            currentPage++;
            requestCustomers(currentPage);
        }
    }

    private void searchCustomers() {
        String query = searchField.getText().trim();
        currentPage = 1;
        // Cleared at once so old rows do not stay visible while the reply is pending; the reply
        // for page 1 then resets the list with setAll.
        customerList.clear(); // clear old results first

        if (query.isEmpty()) {
            requestCustomers(currentPage); // reset to paginated view
            // Deferred so that the label and buttons reflect the reset page after this handler
            // returns.
            Platform.runLater(this::updatePaginationUI); // update pagination controls
        } else if (isClientReady()) {
            client.sendSearchCustomer(query);
        } else {
            LOGGER.log(Level.WARNING, "WebSocket client not ready for search.");
            showStatusError(CONNECTION_ERROR_MESSAGE);
        }
    }

    private void setupActionColumn() {
        // Each cell owns one pair of buttons that is reused as rows scroll. The row item is read
        // at click time rather than stored, so a reused cell acts on the customer it currently
        // shows.
        actionColumn.setCellFactory(column -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button deleteBtn = new Button("Delete");
            private final HBox box = new HBox(5, editBtn, deleteBtn);

            {
                box.setAlignment(Pos.CENTER);
                editBtn.setStyle(STYLE_EDIT_BUTTON);
                deleteBtn.setStyle(STYLE_DELETE_BUTTON);

                editBtn.setOnAction(event -> {
                    Customer c = getTableRow().getItem();
                    onEditCustomer(c);
                });

                deleteBtn.setOnAction(event -> {
                    Customer c = getTableRow().getItem();
                    confirmAndDelete(c);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows, or rows without an item, show no buttons. The ready state is checked
                // on each redraw, so the buttons follow the connection only when cells are
                // refreshed.
                if (empty || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    boolean ready = isClientReady();
                    editBtn.setDisable(!ready);
                    deleteBtn.setDisable(!ready);
                    setGraphic(box);
                }
            }
        });
    }

    private void confirmAndDelete(Customer customer) {
        if (customer == null)
            return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Customer");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to delete " + customer.getName() + "? This action cannot be undone.");

        // showAndWait blocks until the dialog closes; closing it without choosing OK sends
        // nothing.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                if (isClientReady()) {
                    client.sendDeleteCustomer(customer.getId());
                    requestCustomers(currentPage); // the list is fetched again without it
                    LOGGER.log(Level.INFO, "Delete request sent for customer ID: {0}", customer.getId());
                } else {
                    showStatusError(CONNECTION_ERROR_MESSAGE);
                }
            }
        });
    }

    private boolean isClientReady() {
        return client != null && client.isOpen();
    }

    /**
     * The alert is built here but shown later on the FX thread, so the caller returns at once.
     */
    private void showStatusError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(VALIDATION_ERROR_TITLE);
        alert.setHeaderText(null);
        alert.setContentText(message);
        Platform.runLater(alert::showAndWait);
    }

    private void setupInfiniteScroll() {
        customerList.addListener((ListChangeListener<Customer>) change -> {
            // The vertical bar may not exist yet, in which case lookup returns null, so attaching
            // is retried on every list change. Removing before adding keeps exactly one
            // registration.
            ScrollBar verticalBar = (ScrollBar) customersTable.lookup(".scroll-bar:vertical");
            if (verticalBar != null) {
                // Add scroll listener once the table is populated
                verticalBar.valueProperty().removeListener(scrollListener);
                verticalBar.valueProperty().addListener(scrollListener);
            }
        });
    }

    private void handleScroll(ObservableValue<? extends Number> obs, Number oldValue,
            Number newValue) {
        ScrollBar verticalBar = (ScrollBar) customersTable.lookup(".scroll-bar:vertical");
        if (verticalBar == null)
            return;

        // Example: with a max of 1.0, a value above 0.9 requests the next page, unless a page is
        // already loading, the last page is shown, or the search box holds text.
        double value = newValue.doubleValue();
        double max = verticalBar.getMax();

        // If scrolled to 90% and there are more pages, trigger load; search results get none appended
        if (value > (max * 0.9) && currentPage < totalPages && !isLoading && searchField.getText().trim().isEmpty()) {
            currentPage++;
            requestCustomers(currentPage);
        }
    }
}
