package com.hotel.client.controller;
import com.hotel.client.model.Category;
import com.hotel.client.model.Customer;
import com.hotel.client.model.Product;
import com.hotel.client.util.AppState;
import com.hotel.client.util.CartStorage;
import com.hotel.client.util.NetworkDiscovery;
import com.hotel.client.util.PreferencesService;
import com.hotel.client.websocket.PosWebSocketClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Duration;
import org.kordamp.ikonli.javafx.FontIcon;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hotel.client.model.SessionData;
import com.hotel.client.util.SessionSwitcher;
import java.awt.Toolkit;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import com.hotel.client.model.PaginationMetadata;
import com.hotel.client.util.ProductDialogUtil;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.scene.control.RadioButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import com.hotel.client.model.Sale;
import com.hotel.client.util.OfflineSalesStorage;
import com.hotel.client.util.ReceiptPrinter;
import java.time.LocalDateTime;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Labeled;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TextInputDialog;
import javafx.scene.Scene;
import javafx.scene.control.ScrollBar;
import javafx.stage.Modality;
import com.hotel.client.model.CompanyInfo;
import com.hotel.client.model.InvoiceManager;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import java.io.File;
import java.net.InetAddress;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hotel.client.util.CalculatorApp;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextArea;
import javafx.util.Pair;
import com.hotel.client.model.SavedCartSerializable;
import com.hotel.client.util.QueueStorage;
import javafx.geometry.Pos;
import javafx.scene.control.Control;
import java.time.LocalDate;
import javafx.scene.Cursor;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Priority;

public class MainController {
    
    // ===================== SCHEDULER =====================
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingSearch;
    
    // ===================== SALES DATE CONTROLS =====================
    @FXML private CheckBox useCustomDateCheckbox;
    @FXML private DatePicker salesDatePicker;
    @FXML private TextField salesTimeField;
    
    // ===================== SELECTED CUSTOMER =====================
    private Customer selectedCustomer;
    private static final String PREF_TABLE_VIEW_MODE = "view.tableViewMode";
    private static final String PREF_SEARCH_ONLY_MODE = "view.searchOnlyMode";

    // ===================== SAVED CART QUEUE =====================
    @FXML private Button queueButton;

    private volatile String currentClientId = null;
    private static final ConcurrentLinkedQueue<SavedCart> savedCartsQueue = 
        new ConcurrentLinkedQueue<>();

    @FXML private Button saveCartButton;
    @FXML private Button restoreCartButton;
    @FXML private Button viewQueueButton;
    
    // ===================== ROOT =====================
    @FXML private VBox cartSection;
    @FXML private Label statusPageLabel;
    @FXML private Label statusProductsLabel;
    @FXML private TilePane productGrid;
    @FXML private ScrollPane scrollPane;
    @FXML private Label userLabel;
    @FXML private Button clearCartButton;
    @FXML private MenuBar menuBar;

    // ===================== CART =====================
    @FXML private ListView<String> cartListView;
    @FXML private Label totalLabel;
    @FXML private TextField scanBarcodeField;
    
    // ===================== PRODUCT GRID =====================
    private Font cachedFont; 

    // ===================== CATEGORY FILTER =====================
    @FXML private HBox categoryFilterContainer;
    @FXML private VBox parentContainer;
    @FXML private Button toggleFilterButton;
    
    // ===================== CATEGORY FILTER STATE =====================
    private boolean categoryMode = false;
    private String selectedCategory = null;
    @FXML private Label clockLabel;
    
    private final ToggleGroup categoryToggleGroup = new ToggleGroup();
    private List<Category> cachedCategories = new ArrayList<>();
    private int failedSearchCount = 0;

    // ===================== SEARCH ONLY / PAYMENT LOOKUP =====================
    @FXML private TextField phoneField;
    @FXML private ToggleButton searchOnlyToggleButton;
    @FXML private ToggleButton paymentLookupToggleButton;
    @FXML private Button checkPaymentButton;
    @FXML private VBox searchModeEmptyState;
    @FXML private Label searchModeTitleLabel;
    @FXML private Label searchModeDescriptionLabel;
    private boolean searchOnlyMode = false;
    private boolean searchRequestPending = false;

    // ===================== CART DATA =====================
    private final ObservableList<String> cartItems =
            FXCollections.observableArrayList();
    private final List<Double> cartPrices = new ArrayList<>();
    private List<Product> productList = new ArrayList<>();
    // ===================== SEARCH DEBOUNCE =====================
    private PauseTransition pause =
            new PauseTransition(Duration.millis(300));

    // ===================== BARCODE SEARCH =====================
    @FXML private TextField searchField;
    @FXML private StackPane productSearchContainer;
    @FXML private HBox productSearchRow;
    @FXML private StackPane searchResizeHandle;

    private static final double MIN_SEARCH_BAR_WIDTH = 420;
    private static final double DEFAULT_SEARCH_BAR_WIDTH = 900;
    private double searchBarWidth = DEFAULT_SEARCH_BAR_WIDTH;
    private double searchResizeStartX;
    private double searchResizeStartWidth;

    @FXML private VBox rootPane;

    private PosWebSocketClient client;
    
    @FXML private Label pageLabel;
    @FXML private Button prevPageBtn;
    @FXML private Button nextPageBtn;
      
    // ===================== STATUS BAR =====================
    @FXML private Label connectionStatusLabel;
    
    // ===================== INFINITE SCROLL =====================
    private boolean isLoadingMore = false;
    private int currentPage = 1;
    private int totalPages = 1;
    private static final int PAGE_SIZE = 50;

    // ===================== SEARCH STATE =====================
    private boolean searchMode = false;
    private volatile String lastSearchKeyword = null;
    private volatile boolean awaitingSearchResponse = false;
    private volatile String inFlightSearchKeyword;
    
    private ScrollPane categoryScrollPane;
    
    private boolean cartLocked = false;    // false = unlocked
    
    // Ticker functionality
    @FXML private Label tickerLabel;
    @FXML private StackPane tickerContainer;
    private boolean tickerVisible = true;
    private TranslateTransition tickerAnimation;

    // ===================== NETWORK SERVICE FIELDS (STATIC) =====================
    // Static so they survive controller recreation
    private static volatile boolean servicesRunning = false;
    private static int cartReceiverPort = 9990;
    private static int discoveryPort = 8880;
    private static ExecutorService cartThreadPool;

    // ===================== BARCODE PAID AMOUNT FIELD =====================
    @FXML private TextField paidAmountField;
     // ===================== QUEUE SYNCHRONIZATION =====================
    private static final Object QUEUE_LOCK = new Object();
	private static MainController instance;

	@FXML private Label changeLabel;
	private int totalItems;
	private int pageSize;
	private int pagerTotalPages;
	private PreferencesService prefs = new PreferencesService();

	// Static so it is shared across all instances
	private static final Set<String> processedCartIds = 
	    Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	@FXML private Button toggleViewButton;
	@FXML private TableView<Product> productTableView;
	@FXML private TableColumn<Product, String> nameColumn;
	@FXML private TableColumn<Product, Double> priceColumn;
	@FXML private TableColumn<Product, Integer> stockColumn;
	@FXML private TableColumn<Product, String> barcodeColumn;
	@FXML private TableColumn<Product, Void> quantityColumn;
	@FXML private TableColumn<Product, Void> wholesaleColumn;
	@FXML private TableColumn<Product, Void> actionColumn;
	
	@FXML private Label statusQueueLabel;
	@FXML private Label statusNetworkLabel;
	@FXML private Label statusDiscoveryLabel;
	@FXML private Label statusPortsLabel;
	@FXML private Label statusMemoryLabel;
	@FXML private FontIcon networkIcon;
	private Timeline statusTimeline;

	private boolean tableViewMode = false;
	private Map<Product, Integer> quantityMap = new HashMap<>();
	private Map<Product, Boolean> wholesaleMap = new HashMap<>();
	private static final String ITEM_FORMAT = "%s - KES %.2f x%d";

	ObservableList<Customer> customerList = FXCollections.observableArrayList();
	private final int customerPageSize = 50;
	private final int[] currentPageCust = { 1 };
	private final boolean[] loadingCust = { false };
	private int customerTotalPages;

    private void setupSearchBarResizing() {
        productSearchContainer.widthProperty().addListener((observable, oldWidth, newWidth) -> onSearchBarWidthChanged(observable, oldWidth, newWidth));
        searchResizeHandle.setOnMousePressed(this::startSearchBarResize);
        searchResizeHandle.setOnMouseDragged(this::resizeSearchBar);
        searchResizeHandle.setOnMouseReleased(event -> event.consume());
        Tooltip.install(searchResizeHandle, new Tooltip("Drag to resize search"));
        Platform.runLater(this::applySearchBarWidth);
    }

    private void startSearchBarResize(MouseEvent event) {
        searchResizeStartX = event.getScreenX();
        searchResizeStartWidth = searchBarWidth;
        event.consume();
    }

    // The search row is centered, so a drag grows it on both sides
    private void resizeSearchBar(MouseEvent event) {
        searchBarWidth = searchResizeStartWidth + ((event.getScreenX() - searchResizeStartX) * 2.0);
        applySearchBarWidth();
        event.consume();
    }

    private void applySearchBarWidth() {
        double availableWidth = productSearchContainer.getWidth() - 24;
        if (availableWidth <= 0) return;
        double maximumWidth = Math.max(1, availableWidth);
        double minimumWidth = Math.min(MIN_SEARCH_BAR_WIDTH, maximumWidth);
        double displayedWidth = Math.max(minimumWidth, Math.min(searchBarWidth, maximumWidth));
        productSearchRow.setPrefWidth(displayedWidth);
        productSearchRow.setMaxWidth(displayedWidth);
    }
	
	public void initialize() {
		setupTableView();
		setupSearchBarResizing();
		tableViewMode = prefs.getBoolean(PREF_TABLE_VIEW_MODE, false);
		searchOnlyMode = prefs.getBoolean(PREF_SEARCH_ONLY_MODE, false);
		searchOnlyToggleButton.setSelected(searchOnlyMode);
		searchOnlyToggleButton.setText(searchOnlyMode ? "Browse catalog" : "Search only");
		updateViewMode();
		updateSearchOnlyView();
        setupInfiniteScroll();
		
        instance = this;
        cartThreadPool = Executors.newFixedThreadPool(5);
    
        AppState.setProductFetchListener(product -> Platform.runLater(() -> {
    		if (product == null) {
    				showAlert("Not Found", "No product found with that barcode.");
    		} else if (product.getStock() <= 0) {
    				showAlert("Out of Stock", "The product is out of stock.");
    		} else {
    				product.setStock(product.getStock() - 1);
    				addToCart(product.getName(), product.getPrice(), 1);
    			}
    		}));

    		// Load saved cart from the previous session
    		List<CartStorage.CartItem> savedCart = CartStorage.loadCart();
    		for (CartStorage.CartItem item : savedCart) {
    		    cartItems.add(item.product);
    		    cartPrices.add(item.price);
    		}
    		cartListView.setItems(cartItems);
    		updateTotal();

    		scanBarcodeField.textProperty()
    		        .addListener((obs, old, val) -> onScannerTextChanged(obs, old, val));

    		categoryFilterContainer.setVisible(true);
    		categoryFilterContainer.setManaged(true);

    		// Create horizontal scroll pane for categories
    		categoryScrollPane = new ScrollPane(categoryFilterContainer);
    		categoryScrollPane.setFitToHeight(true);

    		// Enable only horizontal scrolling
    		categoryScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    		categoryScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    		categoryScrollPane.setPrefViewportWidth(1000);
    		categoryScrollPane.setMinHeight(80);
    		categoryScrollPane.setPrefHeight(60);

    		categoryScrollPane.setStyle("-fx-background-color: transparent; -fx-padding: 5;");
    		categoryScrollPane.setPrefViewportWidth(500);

    		categoryScrollPane.setVisible(false); // Hidden by default
    		categoryScrollPane.setManaged(false);

    		categoryScrollPane.setStyle("-fx-background-color: transparent; -fx-padding: 5;");
    		
    		if (parentContainer.getChildren().contains(categoryFilterContainer)) {

    		    int idx = parentContainer.getChildren().indexOf(categoryFilterContainer);

    		    // Remove original HBox
    		    parentContainer.getChildren().remove(categoryFilterContainer);

    		    // Add scroll pane at same position
    		    parentContainer.getChildren().add(idx, categoryScrollPane);

    		} else if (!parentContainer.getChildren().contains(categoryScrollPane)) {

    		    parentContainer.getChildren().add(categoryScrollPane);
    		}

    		// Add button handler
    		toggleFilterButton.setOnAction(e -> toggleFilterVisibility(e));

    		// Configure cart list view
    		cartListView.setStyle("-fx-control-inner-background: #f8f9fa; -fx-selection-bar: #3498db; -fx-selection-bar-non-focused: #ecf0f1;");
    	      
    		cartListView.setCellFactory(lv -> createCartItemCell(lv));

    		// Update queue button on startup
    		Platform.runLater(this::updateQueueButton);
    		// Keyboard shortcuts
   		 rootPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> onCartKeyPressed(event));

    		// Start clock
    		startClock();    
    		
    		// Update user label
    		updateUserLabel();
    		
    		// Load any saved carts from previous session
    		loadQueueFromDisk();
    		
    		if (useCustomDateCheckbox != null) {
    		    useCustomDateCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> onSalesEnabledChanged(obs, oldVal, newVal));
    		}

            // Start network services on first launch
            if (!servicesRunning) {
                System.out.println("\ud83d\ude80 First launch - starting network services...");
                NetworkDiscovery.setPorts(discoveryPort, cartReceiverPort);

                startCartReceiver(cartReceiverPort);
                startDiscoveryResponder(discoveryPort);
                servicesRunning = true;
                System.out.println("\u2705 Network services started on ports - Cart: " + cartReceiverPort + ", Discovery: " + discoveryPort);
            } else {
                System.out.println("\u2705 Network services already running (returned from admin)");
            }
    		
            // Start status bar updates
            startStatusBarUpdates();
    	}
	
	 private void startCartReceiver(int port) {
	        new Thread(() -> {
	            try (ServerSocket serverSocket = new ServerSocket(port)) {
	                serverSocket.setReuseAddress(true);
	                System.out.println("\ud83c\udfaf Cart receiver listening on port " + port);
	                servicesRunning = true;

	                while (servicesRunning && !serverSocket.isClosed()) {
	                    try {
	                        Socket clientSocket = serverSocket.accept();

	                        // Recreate thread pool if needed
	                        if (cartThreadPool == null || cartThreadPool.isShutdown()) {
	                            cartThreadPool = Executors.newFixedThreadPool(5);
	                        }

	                        // Handle in thread pool
	                        cartThreadPool.submit(() -> handleIncomingCart(clientSocket));
	                        
	                    } catch (IOException e) {
	                        if (servicesRunning && !serverSocket.isClosed()) {
	                            System.err.println("\u274c Cart receiver error: " + e.getMessage());
	                        }
	                    }
	                }
	            } catch (IOException e) {
	                System.err.println("\u274c Failed to start cart receiver: " + e.getMessage());
	            } finally {
	                System.out.println("\ud83d\uded1 Cart receiver thread ended");
	            }
	        }).start();
	    }
	  
	    /**
	     * Handle incoming cart data
	     */
	    private void handleIncomingCart(Socket clientSocket) {
	        try (Socket socket = clientSocket;
	             BufferedReader reader = new BufferedReader(
	                     new InputStreamReader(clientSocket.getInputStream()))) {

	            String jsonData = reader.readLine();
	            if (jsonData == null || jsonData.isEmpty()) return;

	            System.out.println("\ud83d\udce8 Received cart data");

	            // Send acknowledgment
	            try (PrintWriter writer = new PrintWriter(clientSocket.getOutputStream(), true)) {
	                writer.println("CART_RECEIVED");
	            }

	            // Process the cart
	            processIncomingCartWithQueue(jsonData);

	        } catch (Exception e) {
	            System.err.println("\u274c Error handling incoming cart: " + e.getMessage());
	        }
	    }

	    private void startDiscoveryResponder(int port) {
	        new Thread(() -> {
	            try (DatagramSocket socket = new DatagramSocket(port)) {
	                socket.setReuseAddress(true);
	                socket.setBroadcast(true);
	                System.out.println("\ud83c\udfaf Discovery responder listening on port " + port);

	                byte[] receiveData = new byte[1024];

	                while (servicesRunning && !socket.isClosed()) {
	                    try {
	                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
	                        socket.receive(receivePacket);

	                        String message = new String(receivePacket.getData(), 0, 
	                                                   receivePacket.getLength()).trim();

	                        if ("POS_DISCOVERY".equals(message)) {
	                            byte[] sendData = "POS_RESPONSE".getBytes();
	                            DatagramPacket sendPacket = new DatagramPacket(sendData,
	                                    sendData.length, receivePacket.getAddress(),
	                                    receivePacket.getPort());
	                            socket.send(sendPacket);
	                        }
	                    } catch (IOException e) {
	                        if (servicesRunning && !socket.isClosed()) {
	                            System.err.println("\u26a0\ufe0f Discovery error: " + e.getMessage());
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                System.err.println("\u274c Failed to start discovery responder: " + e.getMessage());
	            } finally {
	                System.out.println("\ud83d\uded1 Discovery responder thread ended");
	            }
	        }).start();
	    }
	   
	private static class SavedCart {
	    String cartId;
	    List<String> items;
	    List<Double> prices;
	    String customerName;
	    String notes;
	    long savedTime;

	    SavedCart(List<String> items, List<Double> prices, String customerName, String notes) {
	        this.cartId = UUID.randomUUID().toString();
	        this.items = new ArrayList<>(items);
	        this.prices = new ArrayList<>(prices);
	        this.customerName = customerName;
	        this.notes = notes;
	        this.savedTime = System.currentTimeMillis();
	    }

	    double getTotal() {
	        double total = 0;
	        for (Double price : prices) total += price;
	        return total;
	    }

	    @Override
	    public String toString() {
	        return String.format("SavedCart{id=%s, customer=%s, items=%d, total=%.2f}", 
	                             cartId.substring(0, 8), customerName, items.size(), getTotal());
	    }
	}

    private void processIncomingCartWithQueue(String jsonData) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode cartData = mapper.readTree(jsonData);

            if (!cartData.has("type") || !"CART_FORWARD".equals(cartData.get("type").asText())) {
                return;
            }

            final String cartId = cartData.has("cartId") ?
                    cartData.get("cartId").asText() : UUID.randomUUID().toString();
            final String sender = cartData.get("sender").asText();
            final String senderIp = cartData.has("senderIp") ?
                    cartData.get("senderIp").asText() : "Unknown";
            final JsonNode items = cartData.get("items");

            if (processedCartIds.contains(cartId)) {
                System.out.println("🔄 Ignoring duplicate cart: " + cartId);
                return;
            }

            processedCartIds.add(cartId);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    processedCartIds.remove(cartId);
                }
            }, 5 * 60 * 1000);

            List<String> cartItemStrings = new ArrayList<>();
            List<Double> cartItemPrices = new ArrayList<>();

            for (JsonNode item : items) {
                String name = item.get("name").asText();
                double price = item.get("price").asDouble();
                int quantity = item.get("quantity").asInt();

                String itemString = formatCartItem(name, price, quantity);
                cartItemStrings.add(itemString);
                cartItemPrices.add(price * quantity);
            }

            final String customerName = sender + " (" + senderIp + ")";
            final String notes = "Received from network at " +
                    LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

            final SavedCart networkCart = new SavedCart(cartItemStrings, cartItemPrices, customerName, notes);

            final int queueSize;
            synchronized (QUEUE_LOCK) {
                savedCartsQueue.add(networkCart);
                queueSize = savedCartsQueue.size();
                saveQueueToDisk();
                System.out.println("📥 Cart added. Queue size: " + queueSize);
            }

            final String senderName = sender;
            final int itemCount = cartItemStrings.size();
            final double total = networkCart.getTotal();

            refreshQueueButton();

            Platform.runLater(() -> {
                if (instance != null) {
                    boolean canAcceptNow = canAcceptNewCart(senderName);

                    if (canAcceptNow) {
                        showAlert("📥 Network Cart Received",
                                "Cart received from " + senderName + "\n" +
                                        "Items: " + itemCount + "\n" +
                                        "Total: KES " + String.format("%.2f", total) + "\n\n" +
                                        "Queue now has " + queueSize + " cart(s)");
                    } else {
                        // Show queued notification
                        showQueueNotification("📥 Cart Queued",
                                "Cart from " + senderName + " has been queued.\n" +
                                        "Position: " + queueSize +
                                        "\nQueue now has " + queueSize + " cart(s)");
                    }
                } else {
                    System.out.println("📝 Cart received while POS inactive: " +
                            senderName + " - " + itemCount + " items");
                }
            });

        } catch (Exception e) {
            System.err.println("❌ Error processing cart data: " + e.getMessage());
            e.printStackTrace();

            Platform.runLater(() -> {
                if (instance != null) {
                    showAlert("Cart Error", "Failed to process incoming cart: " + e.getMessage());
                }
            });
        }
    }

    private void showQueueNotification(String title, String message) {
        Platform.runLater(() -> {
            // Create an informational alert
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);

            // Customize the dialog
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setStyle("-fx-background-color: #f0f8ff; " +
                    "-fx-border-color: #3498db; " +
                    "-fx-border-width: 2px;");

            // Auto-close after 4 seconds
            PauseTransition pause = new PauseTransition(Duration.seconds(4));
            pause.setOnFinished(event -> alert.close());

            alert.show();
            pause.play();

            // Play a notification sound
            Toolkit.getDefaultToolkit().beep();
        });
    }

    private boolean canAcceptNewCart(String clientId) {
        // Check all conditions
        if (cartLocked) {
            System.out.println("🔒 Cart locked (checkout in progress), queueing incoming cart");
            return false;
        }

        if (!cartItems.isEmpty()) {
            System.out.println("👤 Currently serving a customer, queueing incoming cart");
            return false;
        }

        if (currentClientId != null && !currentClientId.isEmpty()) {
            if (clientId.equals(currentClientId)) {
                return true; // Same client returning
            }
            return false; // Different client while serving someone
        }

        return true; // Available, no current client
    }

    @FXML
    private void onViewPendingCarts() {
        showCartQueueSelection();
    }

    private void setupTableView() {
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        stockColumn.setCellValueFactory(new PropertyValueFactory<>("stock"));
        barcodeColumn.setCellValueFactory(new PropertyValueFactory<>("barcode"));

        quantityColumn.setCellFactory(this::createQuantityCell);
        wholesaleColumn.setCellFactory(this::createWholesaleCell);
        actionColumn.setCellFactory(this::createAddToCartCell);

        // Set column widths
        nameColumn.setPrefWidth(200);
        priceColumn.setPrefWidth(100);
        stockColumn.setPrefWidth(80);
        barcodeColumn.setPrefWidth(150);
        quantityColumn.setPrefWidth(80);
        wholesaleColumn.setPrefWidth(100);
        actionColumn.setPrefWidth(80);

        productTableView.setRowFactory(this::createProductRow);
        productTableView.setOnKeyPressed(this::onTableEnterPressed);
    }

    private void addProductFromTable(Product product) {
        if (product == null) return;

        int quantity = quantityMap.getOrDefault(product, 1);
        boolean wholesale = wholesaleMap.getOrDefault(product, false);

        if (quantity < 1) {
            quantity = 1;
            quantityMap.put(product, 1);
        }

        double priceToUse = wholesale ? product.getWholesalePrice() : product.getPrice();

        if (product.getStock() >= quantity) {
            product.setStock(product.getStock() - quantity);
            addToCart(product.getName(), priceToUse, quantity);
            refreshTableView();
        } else {
            showAlert("Out of Stock",
                    "Insufficient stock for " + product.getName() +
                            ". Available: " + product.getStock() +
                            ", Requested: " + quantity);
        }
    }

    @FXML
    private void onToggleView() {
        tableViewMode = !tableViewMode;
        prefs.set("view.tableViewMode", String.valueOf(tableViewMode));
        prefs.save();
        updateViewMode();

        currentPage = 1;
        productList.clear();
        quantityMap.clear();
        wholesaleMap.clear();
        productGrid.getChildren().clear();
        productTableView.getItems().clear();

        String keyword = searchField.getText() == null ? "" : searchField.getText().trim();
        if (client != null && client.isOpen() && (!searchOnlyMode || keyword.length() >= 3)) {
            if (categoryMode && selectedCategory != null) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, PAGE_SIZE);
            } else if (searchMode && lastSearchKeyword != null) {
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, PAGE_SIZE);
            } else {
                client.sendGetProductsRequest(currentPage, PAGE_SIZE);
            }
        }

        isLoadingMore = false;
        Platform.runLater(this::setupInfiniteScroll);

        refreshStatusBar();
    }

    @FXML
    private void onClearCart() {
        cartLocked = false;
        if (!cartItems.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Clear Cart");
            alert.setHeaderText("Clear entire cart?");
            alert.setContentText("This will remove all " + cartItems.size() + " items from the cart.");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                cartItems.clear();
                cartPrices.clear();
                updateTotal();
                CartStorage.clearCart();
                cartListView.refresh();

                // Clear payment fields
                paidAmountField.clear();
                changeLabel.setText("0.00");
            }
        } else {
            showAlert("Cart Empty", "The cart is already empty.");
        }
    }

    private void updateViewMode() {
        if (tableViewMode) {
            // Switch to table view
            productGrid.setVisible(false);
            productGrid.setManaged(false);
            productTableView.setVisible(true);
            productTableView.setManaged(true);
            toggleViewButton.setText("Tile View");
        } else {
            // Switch to tile view
            productGrid.setVisible(true);
            productGrid.setManaged(true);
            productTableView.setVisible(false);
            productTableView.setManaged(false);
            toggleViewButton.setText("Table View");
        }

        updateSearchOnlyView();
    }

    @FXML
    private void onToggleSearchOnlyMode() {
        searchOnlyMode = searchOnlyToggleButton.isSelected();
        searchOnlyToggleButton.setText(searchOnlyMode ? "Browse catalog" : "Search only");
        prefs.set("view.searchOnlyMode", searchOnlyMode);
        prefs.save();

        if (pendingSearch != null) {
            pendingSearch.cancel(false);
        }
        searchRequestPending = false;
        searchField.clear();
        productGrid.getChildren().clear();
        productTableView.getItems().clear();
        searchMode = false;
        searchRequestPending = false;
        lastSearchKeyword = null;
        currentPage = 1;
        isLoadingMore = false;
        updateSearchOnlyView();

        if (searchOnlyMode) {
            searchField.requestFocus();
            return;
        }

        if (client != null && client.isOpen()) {
            if (categoryMode && selectedCategory != null) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, PAGE_SIZE);
            } else {
                client.sendGetProductsRequest(currentPage, PAGE_SIZE);
            }
        }
    }

    @FXML
    private void onTogglePaymentLookup() {
        boolean showLookup = paymentLookupToggleButton.isSelected();
        phoneField.setVisible(showLookup);
        phoneField.setManaged(showLookup);
        checkPaymentButton.setVisible(showLookup);
        checkPaymentButton.setManaged(showLookup);
        paymentLookupToggleButton.setText(showLookup ? "Hide payment lookup" : "Payment lookup");

        if (showLookup) {
            phoneField.requestFocus();
        } else {
            phoneField.clear();
        }
    }

    private void updateSearchOnlyView() {
        String keyword = searchField != null && searchField.getText() != null
                ? searchField.getText().trim()
                : "";
        boolean hasSearchTerm = keyword.length() >= 3;
        boolean hasResults = tableViewMode
                ? productTableView != null && !productTableView.getItems().isEmpty()
                : productGrid != null && productGrid.getChildren().stream()
                .anyMatch(node -> !"loadingLabel".equals(node.getId()));
        boolean showProducts = !searchOnlyMode || (hasSearchTerm && hasResults);

        if (scrollPane != null) {
            boolean showTileResults = showProducts && !tableViewMode;
            scrollPane.setVisible(showTileResults);
            scrollPane.setManaged(showTileResults);
        }

        if (productTableView != null) {
            boolean showTableResults = showProducts && tableViewMode;
            productTableView.setVisible(showTableResults);
            productTableView.setManaged(showTableResults);
        }

        if (searchModeEmptyState != null) {
            boolean showHint = searchOnlyMode && (!hasSearchTerm || !hasResults);
            searchModeEmptyState.setVisible(showHint);
            searchModeEmptyState.setManaged(showHint);

            if (hasSearchTerm && !hasResults) {
                searchModeTitleLabel.setText(searchRequestPending
                        ? "Searching products..."
                        : "No matching products");
                searchModeDescriptionLabel.setText(searchRequestPending
                        ? "Searching by product name or barcode."
                        : "Try another name or barcode, or switch to Browse catalog.");
            } else if (searchOnlyMode && !keyword.isEmpty() && !hasSearchTerm) {
                searchModeTitleLabel.setText("Keep typing to search");
                searchModeDescriptionLabel.setText("Enter at least 3 characters or scan a barcode.");
            } else {
                searchModeTitleLabel.setText("Ready to find a product");
                searchModeDescriptionLabel.setText("Search by name or scan a barcode. Matching products will appear here.");
            }
        }
    }

    private void refreshTableView() {
        ObservableList<Product> tableItems = FXCollections.observableArrayList(productList);
        productTableView.setItems(tableItems);
        productTableView.refresh(); // same Product objects: redraw their changed stock
    }

    /* =========================
       FXML HANDLERS
       ========================= */
    @FXML
    private void handleSwitchAccount() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        SessionSwitcher.switchToLogin(stage);
    }

    public void startTicker(String message) {
        tickerLabel.setText(message);

        if (tickerAnimation != null) {
            tickerAnimation.stop();
        }

        tickerLabel.applyCss();
        tickerLabel.layout();

        double textWidth = tickerLabel.getLayoutBounds().getWidth();
        double containerWidth = tickerContainer.getWidth();

        if (textWidth <= 0) {
            textWidth = 200;
        }

        double speed = 50;
        double durationSeconds = (containerWidth + textWidth + 50) / speed;

        tickerAnimation = new TranslateTransition(Duration.seconds(durationSeconds), tickerLabel);
        tickerAnimation.setFromX(containerWidth);
        tickerAnimation.setToX(-textWidth - 50);
        tickerAnimation.setCycleCount(TranslateTransition.INDEFINITE);
        tickerAnimation.play();
    }

    @FXML
    private void onToggleTicker() {
        tickerVisible = !tickerVisible;
        tickerContainer.setVisible(tickerVisible);
        tickerContainer.setManaged(tickerVisible);

        if (!tickerVisible && tickerAnimation != null) {
            tickerAnimation.pause();
        } else if (tickerVisible && tickerAnimation != null) {
            tickerAnimation.play();
        }
    }

    private void startClock() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        Timeline clock = new Timeline(
                new KeyFrame(Duration.ZERO, e -> updateClockLabel(formatter, e)),
                new KeyFrame(Duration.seconds(1))
        );
        clock.setCycleCount(Animation.INDEFINITE);
        clock.play();
    }

    public void updateUserLabel() {
        userLabel.setText("Hi " +
                (SessionData.loggedInUsername != null ? SessionData.loggedInUsername : "--") + "!");
    }

    public void setWebSocketClient(PosWebSocketClient client) {
        this.client = client;
        updateConnectionStatus();
        // Product pages go to displayProducts, which itself hops to the FX thread for its UI work.
        client.setOnProductListReceived(this::displayProducts);
        // Non-blank text shows the label and container and starts the ticker; a null or blank
        // announcement hides both, and setManaged(false) also removes their space from the layout.
        client.setOnAnnouncement(msg -> Platform.runLater(() -> {
            if (msg != null && !msg.isBlank()) {
                tickerContainer.setVisible(true);
                tickerContainer.setManaged(true);
                tickerLabel.setVisible(true);
                tickerLabel.setManaged(true);
                startTicker(msg);
            } else {
                tickerLabel.setVisible(false);
                tickerLabel.setManaged(false);
                tickerContainer.setVisible(false);
                tickerContainer.setManaged(false);
            }
        }));


        // Single-product replies go to whichever listener AppState currently holds; with none
        // registered, the product is dropped.
        client.onProductFetchReceived(product -> Platform.runLater(() -> {
            Consumer<Product> listener = AppState.getProductFetchListener();
            if (listener != null) listener.accept(product);
        }));
        refreshData(); // Fetch products on startup
        // Each category list rebuilds the radio row from scratch with "All" preselected and
        // refills cachedCategories, which the edit dialog receives.
        client.setOnCategoriesReceived(categories -> Platform.runLater(() -> {
            cachedCategories.clear();
            categoryFilterContainer.getChildren().clear();
            RadioButton allBtn = new RadioButton("All");
            allBtn.setStyle("-fx-font-size: 13px;");
            allBtn.setToggleGroup(categoryToggleGroup);
            allBtn.setSelected(true);
            allBtn.setOnAction(e -> resetProductFilter(e));
            categoryFilterContainer.getChildren().add(allBtn);
            for (Category cat : categories) {
                cachedCategories.add(cat);
                RadioButton radio = new RadioButton(cat.getName());
                radio.setStyle("-fx-font-size: 13px;");
                radio.setToggleGroup(categoryToggleGroup);
                radio.setOnAction(e -> onCategoryFilterAction(e));
                categoryFilterContainer.getChildren().add(radio);
            }
            // Force layout/clip refresh so radio labels aren't cut off after data changes
            categoryFilterContainer.requestLayout();
            if (categoryScrollPane != null) categoryScrollPane.requestLayout();
        }));
        // Sent only after the categories listener above is registered, so the reply always has a
        // handler.
        client.sendRequestCategories();
        // Update connection status when connected
        client.setOnOpen(this::updateConnectionStatus);
        client.setOnClose(this::updateConnectionStatus);
    }

    /**
     * Switches to category mode for the selected radio's text, restarts paging at page 1 and
     * clears the grid before asking the server; with a closed client the grid simply stays empty.
     */
    private void onCategoryFilterChanged() {
        RadioButton selected = (RadioButton) categoryToggleGroup.getSelectedToggle();
        categoryMode = true;
        selectedCategory = selected.getText();
        currentPage = 1;
        productGrid.getChildren().clear();
        if (client != null && client.isOpen()) {
            client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
        }
        refreshStatusBar();
    }

    /**
     * Wrapped in runLater because it is also registered as the socket's open and close callback.
     */
    public void updateConnectionStatus() {
        Platform.runLater(() -> {
            if (client != null && client.isOpen()) {
                connectionStatusLabel.setText("Online");
                connectionStatusLabel.setStyle("-fx-background-color: red; -fx-text-fill: white; -fx-padding: 5px;");
            } else {
                connectionStatusLabel.setText("Offline");
                connectionStatusLabel.setStyle("-fx-background-color: grey; -fx-text-fill: white; -fx-padding: 5px;");
            }
        });
    }


    /**
     * Builds one tile holding name, price, stock, a read-only barcode field, a quantity box
     * defaulting to "1", a wholesale checkbox and a Select button.
     */
    private VBox createProductCard(Product p, Font customFont) {

        VBox productBox = new VBox(5);

        String baseStyle = "-fx-padding: 10; -fx-border-color: #ccc; -fx-border-radius: 5;";

        // A stock of 0 or below, e.g. -2, gets the tinted background, while any positive stock
        // stays white.
        if (p.getStock() <= 0) {
            productBox.setStyle(baseStyle + " -fx-background-color: #FFA50033;"); // light orange
        } else {
            productBox.setStyle(baseStyle + " -fx-background-color: white;");
        }

        productBox.setEffect(new DropShadow(2, Color.rgb(220,220,220)));

        // Product name
        Label nameLabel = new Label(p.getName());
        nameLabel.getStyleClass().add("product-card-name");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(200);

        // Price
        Label priceLabel = new Label("KES " + p.getPrice());
        priceLabel.getStyleClass().add("product-card-price");

        // Stock
        Label stockLabel = new Label("Stock: " + p.getStock());
        stockLabel.getStyleClass().add("product-card-stock");

        // Barcode (small, subtle)
        TextField barcodeField = new TextField("Code: " + p.getBarcode());
        barcodeField.getStyleClass().add("product-card-barcode");
        barcodeField.setEditable(false);
        barcodeField.setFocusTraversable(false);
        barcodeField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 0;");

        // Quantity input (default value = 1)
        TextField quantityField = new TextField("1");
        quantityField.setPrefWidth(50);
        quantityField.setStyle("-fx-alignment: center;");

        // Wholesale checkbox
        CheckBox wholesaleCheckBox = new CheckBox("Wsale Price");
        wholesaleCheckBox.getStyleClass().add("product-card-wholesale");
        // The handler receives priceLabel and the product so the shown price can be switched for
        // this card only.
        wholesaleCheckBox.setOnAction(
                e -> updateCardPrice(wholesaleCheckBox, p, priceLabel, e));

        // Select button
        Button selectBtn = new Button("Select");
        selectBtn.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                "-fx-background-radius: 5; -fx-cursor: hand;");
        // Select reads the quantity field at click time, so the value the user typed is used
        // rather than the "1" default.
        selectBtn.setOnAction(e -> addProductFromCard(
                quantityField, wholesaleCheckBox, p, stockLabel, e));

        HBox actionBox = new HBox(5, quantityField, selectBtn);
        actionBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);


        // Assemble card
        productBox.getChildren().addAll(
                nameLabel,
                priceLabel,
                stockLabel,
                barcodeField,
                wholesaleCheckBox,
                actionBox
        );

        productBox.setMaxWidth(220);

        applyFont(productBox, customFont);

        // Click to edit product dialog
        productBox.setOnMouseClicked(event -> openProductOnDoubleClick(p, event));
        return productBox;
    }


    private void openProductDialog(Product product) {
        // The completion callback re-requests currentPage rather than page 1, keeping the user's
        // position after an edit.
        ProductDialogUtil.showEditProductDialog(product, cachedCategories, client, () -> requestProducts(currentPage));
    }


    /**
     * Single sink for every product response: plain pages, category pages and search results all
     * arrive here on the socket's thread.
     */
    private void displayProducts(List<Product> products, PaginationMetadata metadata) {
        // Set page/pagination state fields for correct paging logic
        this.pageSize = metadata.getSize();
        this.totalItems = metadata.getTotal();
        // Example: a total of 120 with size 50 gives ceil(2.4) = 3 pages, and a total of 100 gives
        // exactly 2.
        this.pagerTotalPages = (int) Math.ceil((double) totalItems / pageSize);
        this.totalPages= this.pagerTotalPages;

        final Font customFont = getPreferredFont();
        // Sorts the received list in place before the UI hop: out-of-stock rows (key 0) come first
        // and in-stock rows (key 1) after, and since List.sort is stable, server order holds
        // within each group.
        products.sort(Comparator.comparingInt(p -> p.getStock() > 0 ? 1 : 0));

        Platform.runLater(() -> {
            // A reply that arrives while a search is in flight, after the user has left search
            // mode or changed the keyword, is stale. Everything is cleared and, if a search is
            // still wanted, the current keyword is sent at once. Example: "cola" is in flight and
            // the user types "colas"; the reply is dropped and "colas" is scheduled at 0 ms.
            if (inFlightSearchKeyword != null
                    && (!searchMode || !inFlightSearchKeyword.equals(lastSearchKeyword))) {
                inFlightSearchKeyword = null;
                awaitingSearchResponse = false;
                productList.clear();
                productGrid.getChildren().clear();
                productTableView.getItems().clear();
                searchRequestPending = searchMode;
                if (searchMode && lastSearchKeyword != null) {
                    scheduleSearch(lastSearchKeyword, getPreferredFont(), 0);
                }
                isLoadingMore = false;
                showLoadingIndicator(false);
                updateSearchOnlyView();
                refreshStatusBar();
                return;
            }

            // Page 1: replace cache. Later pages: append.
            if (currentPage == 1) {
                // Page 1 also resets every quantity to 1 and every wholesale flag to false, so
                // stale choices from the previous list do not survive.
                productList.clear();
                productList.addAll(products);
                quantityMap.clear();
                wholesaleMap.clear();
                for (Product product : products) {
                    quantityMap.put(product, 1);
                    wholesaleMap.put(product, false);
                }
            } else {
                productList.addAll(products);
                for (Product product : products) {
                    if (!quantityMap.containsKey(product)) quantityMap.put(product, 1);
                    if (!wholesaleMap.containsKey(product)) wholesaleMap.put(product, false);
                }
            }

            // Server-side search path, used only outside category mode with a non-blank keyword.
            if (searchMode && lastSearchKeyword != null && !lastSearchKeyword.trim().isEmpty() && !categoryMode) {
                // The awaited reply is the search result: flags clear, the debounce is cancelled,
                // and productList is shown whole because the server has already filtered it.
                if (awaitingSearchResponse) {
                    awaitingSearchResponse = false;
                    inFlightSearchKeyword = null;
                    searchRequestPending = false;
                    if (pendingSearch != null) pendingSearch.cancel(false);
                    displayProductResults(productList, customFont);
                } else if (searchRequestPending) {
                    // Keep grid empty until the debounced search response arrives.
                    productGrid.getChildren().clear();
                    productTableView.getItems().clear();
                } else if (currentPage == 1) {
                    if (client != null && client.isOpen()) {
                        awaitingSearchResponse = true;
                        inFlightSearchKeyword = lastSearchKeyword;
                        searchRequestPending = true;
                        client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize > 0 ? pageSize : PAGE_SIZE);
                        return;
                    }
                    // With no open connection, the page just cached is filtered locally instead.
                    searchRequestPending = false;
                    displayProductResults(filterProductsByName(lastSearchKeyword), customFont);
                }
            } else if (searchMode && lastSearchKeyword != null && categoryMode) {
                searchRequestPending = false;
                displayProductResults(filterProductsByName(lastSearchKeyword), customFont);
            } else if (tableViewMode) {
                refreshTableView();
            } else if (currentPage == 1) {
                refreshTileView();
            } else {
                // Later pages in tile mode append cards for the new rows only, instead of
                // rebuilding the whole grid.
                for (Product p : products) {
                    productGrid.getChildren().add(createProductCard(p, customFont));
                }
            }
            // Reached by every path except the early search send above.
            isLoadingMore = false;
            showLoadingIndicator(false);
            updateSearchOnlyView();
            refreshStatusBar();
        });
    }

    /**
     * Case-insensitive substring match on name or barcode using Locale.ROOT, so "cola" matches
     * "Coca-Cola 1L"; a null name or barcode simply fails that half of the test.
     */
    private List<Product> filterProductsByName(String keyword) {
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        return productList.stream()
                .filter(product ->
                        (product.getName() != null && product.getName().toLowerCase(Locale.ROOT).contains(lowerKeyword)) ||
                        (product.getBarcode() != null && product.getBarcode().toLowerCase(Locale.ROOT).contains(lowerKeyword))
                )
                .collect(Collectors.toList());
    }

    /**
     * Seeds quantity 1 and wholesale false for rows not seen before, then shows the list in
     * whichever view is active; a prefTileWidth of -1 lets tiles use their computed width.
     */
    private void displayProductResults(List<Product> products, Font customFont) {
        for (Product product : products) {
            quantityMap.putIfAbsent(product, 1);
            wholesaleMap.putIfAbsent(product, false);
        }
        if (tableViewMode) {
            productTableView.setItems(FXCollections.observableArrayList(products));
        } else {
            productGrid.getChildren().clear();
            productGrid.setTileAlignment(javafx.geometry.Pos.TOP_LEFT);
            productGrid.setPrefTileWidth(-1);
            productGrid.setPrefColumns(4);
            for (Product p : products) {
                productGrid.getChildren().add(createProductCard(p, customFont));
            }
        }
        updateSearchOnlyView();
    }

    @FXML
    private void onSearch(KeyEvent event) {
        if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
            return;
        }

        String keyword = searchField.getText().trim();

        currentPage = 1; // Always show starting page of results upon changing search text
        productGrid.getChildren().clear();
        productTableView.getItems().clear(); // Clear table too

        // One or two characters end search mode without searching. awaitingSearchResponse stays
        // true while an earlier request is out, so its late reply is caught as stale.
        if (keyword.length() < 3 && !keyword.isEmpty()) {
            searchMode = false;
            lastSearchKeyword = null;
            searchRequestPending = false;
            awaitingSearchResponse = inFlightSearchKeyword != null;
            if (searchOnlyMode) {
                // Already in search-only view; nothing to reload
            } else if (categoryMode) {
                if (tableViewMode) refreshTableView();
                else refreshTileView();
            } else if (client != null && client.isOpen()) {
                requestProducts(currentPage);
            }
            updateSearchOnlyView();
            return;
        }

        // Clearing the field also resets the empty-result hint count and, outside category mode,
        // reloads page 1 from the server.
        if (keyword.isEmpty()) {
            searchMode = false;
            lastSearchKeyword = null;
            searchRequestPending = false;
            awaitingSearchResponse = inFlightSearchKeyword != null;
            failedSearchCount = 0;
            if (searchOnlyMode) {
                // Stay in search-only view
            } else if (categoryMode) {
                if (tableViewMode) refreshTableView();
                else refreshTileView();
            } else {
                refreshData();
            }
            updateSearchOnlyView();
            return;
        }

        // Three or more characters, e.g. "sug", start a search 300 ms out; each further keystroke
        // cancels it and schedules a new one.
        searchRequestPending = true;
        searchMode = true;
        lastSearchKeyword = keyword;
        // If a request is already out, the flag stays set so the scheduled task skips sending; the
        // stale reply then triggers a fresh send from displayProducts.
        awaitingSearchResponse = inFlightSearchKeyword != null;
        updateSearchOnlyView();
        scheduleSearch(keyword, getPreferredFont());
        refreshStatusBar();
    }

    /**
     * Enter submits with no debounce delay, but only for keywords of at least three characters;
     * shorter ones are left to onSearch.
     */
    @FXML
    private void onSearchSubmit(ActionEvent event) {
        String keyword = searchField.getText().trim();
        if (keyword.length() < 3) {
            return;
        }
        currentPage = 1;
        searchRequestPending = true;
        searchMode = true;
        lastSearchKeyword = keyword;
        awaitingSearchResponse = inFlightSearchKeyword != null;
        updateSearchOnlyView();
        scheduleSearch(keyword, getPreferredFont(), 0);
    }




    private void scheduleSearch(String keyword, Font customFont) {
        scheduleSearch(keyword, customFont, 300);
    }

    private void scheduleSearch(String keyword, Font customFont, long delayMillis) {
        // cancel(false) does not interrupt a task that is already running, so the keyword check
        // inside the task covers that case.
        if (pendingSearch != null && !pendingSearch.isDone()) pendingSearch.cancel(false);
        pendingSearch = scheduler.schedule(() -> {
            // Drops the task if the user has typed something else since it was scheduled.
            if (!keyword.equals(lastSearchKeyword)) return;

            // Outside category mode only one server search may be out at a time; if one is
            // awaited, this task sends nothing.
            if (!categoryMode) {
                // Search on the server unless a search response is already awaited.
                if (awaitingSearchResponse) return;
                if (client != null && client.isOpen()) {
                    searchMode = true;
                    lastSearchKeyword = keyword;
                    awaitingSearchResponse = true;
                    inFlightSearchKeyword = keyword;
                    searchRequestPending = true;
                    // pageSize is 0 before any metadata arrives, so 50 is used until then.
                    int searchPageSize = pageSize > 0 ? pageSize : PAGE_SIZE;
                    client.sendSearchProducts(keyword, currentPage, searchPageSize);
                } else {
                    // With no open connection, the pending flags are cleared on the FX thread so
                    // the view leaves its waiting state.
                    Platform.runLater(() -> {
                        awaitingSearchResponse = false;
                        inFlightSearchKeyword = null;
                        searchRequestPending = false;
                        updateSearchOnlyView();
                    });
                }
            } else {
                // Category filter mode: filter the cached rows locally.
                Platform.runLater(() -> {
                    // Rechecks on the FX thread against both the stored keyword and the field's
                    // live text, since either may have changed after scheduling.
                    if (keyword.equals(lastSearchKeyword) && keyword.equals(searchField.getText().trim())) {
                        List<Product> filtered = filterProductsByName(keyword);
                        searchMode = true;
                        lastSearchKeyword = keyword;
                        searchRequestPending = false;
                        awaitingSearchResponse = false;

                        if (!filtered.isEmpty()) {
                            failedSearchCount = 0;
                            for (Product product : filtered) {
                                if (!quantityMap.containsKey(product)) quantityMap.put(product, 1);
                                if (!wholesaleMap.containsKey(product)) wholesaleMap.put(product, false);
                            }
                            if (tableViewMode) {
                                productTableView.setItems(FXCollections.observableArrayList(filtered));
                            } else {
                                productGrid.getChildren().clear();
                                productGrid.setTileAlignment(javafx.geometry.Pos.TOP_LEFT);
                                productGrid.setPrefTileWidth(-1);
                                productGrid.setPrefColumns(4);
                                for (Product p : filtered) {
                                    productGrid.getChildren().add(createProductCard(p, customFont));
                                }
                            }
                            updateSearchOnlyView();
                        } else {
                            if (tableViewMode) {
                                productTableView.getItems().clear();
                            }
                            productGrid.getChildren().clear();
                            failedSearchCount++;
                            updateSearchOnlyView();
                            // After ten empty local searches in a row, a non-blocking hint
                            // suggests switching to "All", and the counter restarts at 0.
                            if (failedSearchCount >= 10) {
                                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                alert.setTitle("Hint");
                                alert.setHeaderText(null);
                                alert.setContentText("No results found.\nYou might be in a category — try switching filter to 'All' to see more products.");
                                alert.show();
                                failedSearchCount = 0;
                            }
                        }
                    }
                });
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Refresh the product data from the server
     */
    public void refreshData() {
        System.out.println("MainController: Refreshing product data...");
        // Resetting to page 1 makes the reply replace productList rather than append to it.
        currentPage = 1; // Reset to first page

        if (client == null) {
            showAlert("Connection Error", "WebSocket client is null. Cannot refresh data.");
            return;
        }

        // A closed client is asked to reconnect instead, and no fetch request is sent on this
        // call.
        if (client.isOpen()) {
            client.sendGetFreshProductsRequest();
        } else {
            System.err.println("WebSocket client not connected. Attempting to reconnect...");
            client.reconnect();
        }
    }

    /**
     * The success alert follows a refreshData call that found the connection open; a closed one
     * is told as such, while refreshData reconnects. The error alert covers exceptions thrown from it.
     */
    @FXML
    private void onRefresh() {
        try {
            refreshData();
            if (client == null) return; // refreshData has shown the error
            Alert alert = new Alert(client.isOpen() ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
            alert.setTitle("Connection Refresh");
            alert.setHeaderText(null);
            alert.setContentText(client.isOpen() ? "Successfully reconnected to the server!"
                    : "Not connected. Reconnecting to the server...");
            alert.showAndWait();
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Connection Error");
            alert.setHeaderText(null);
            alert.setContentText("Failed to reconnect to the server.");
            alert.showAndWait();
        }
    }



    /**
     * Restart network services.
     * Uses FIXED ports.
     */
    public void restartNetworkServices() {
        System.out.println("🔄 Restarting network services...");

        // Services are stopped first and given a 100 ms pause before being started again on the
        // same ports.
        stopNetworkServices();

        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag instead of swallowing it, and the restart carries on.
            Thread.currentThread().interrupt();
        }

        // Fixed ports (will not change)
        cartReceiverPort = 9990;
        discoveryPort = 8880;

        System.out.println("🔢 Using fixed ports - Cart: "
                + cartReceiverPort + ", Discovery: " + discoveryPort);

        // NetworkDiscovery is given both ports, discovery port first, before either service is
        // started.
        NetworkDiscovery.setPorts(discoveryPort, cartReceiverPort);

        startCartReceiver(cartReceiverPort);
        startDiscoveryResponder(discoveryPort);

        // Set only after both start calls have returned.
        servicesRunning = true;
        System.out.println("✅ Services restarted");
    } // Main panel mode: true=TableView, false=TileView

    /**
     * Result of parseCartItem. A line with no quantity suffix parses with qty 1.
     */
    private static class ParsedItem {
        String name;
        double price;
        int qty;

        ParsedItem(String name, double price, int qty) {
            this.name = name;
            this.price = price;
            this.qty = qty;
        }
    }

    /**
     * Stops all background services and threads.
     */
    public void stopNetworkServices() {
        // Guard on the static flag, so a second call, or a call from another instance, returns at
        // once.
        if (!servicesRunning) {
            return;
        }

        System.out.println("\ud83d\uded1 Stopping network services...");
        // Cleared before the pool is shut down, so code that checks the flag sees the stop before
        // threads are interrupted.
        servicesRunning = false;

        if (cartThreadPool != null && !cartThreadPool.isShutdown()) {
            // shutdownNow interrupts running tasks. The wait below gives them up to one second to
            // finish.
            cartThreadPool.shutdownNow();
            try {
                if (!cartThreadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    cartThreadPool.shutdownNow(); // Force again if needed
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the wait is interrupted, so callers higher up
                // can still see it.
                cartThreadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("\u2705 Services stopped");
    }

    /**
     * Handles a scanned barcode input
     *
     * @param scannedBarcode The barcode string detected
     */
    private void handleScannedBarcode(String scannedBarcode) {
        // An empty scan does nothing and leaves the field as it is. A null argument would throw
        // here.
        if (scannedBarcode.isEmpty())
            return;

        // Uses the first product whose barcode equals the scan exactly; products with a null
        // barcode never match.
        Product matched = productList.stream()
                .filter(p -> scannedBarcode.equals(p.getBarcode()))
                .findFirst()
                .orElse(null);

        if (matched != null) {
            if (matched.getStock() > 0) {
                // Stock is reduced on the local Product before the cart is updated, and the
                // refreshed view then shows the new count.
                matched.setStock(matched.getStock() - 1);
                addToCart(matched.getName(), matched.getPrice(), 1);
                // Refresh the main panel display based on current mode
                if (tableViewMode) {
                    refreshTableView();
                } else {
                    refreshTileView();
                }
            } else {
                // Deferred with runLater so the blocking alert runs after the current event
                // handler.
                Platform.runLater(() -> showAlert("Out of stock", "The product is out of stock."));
            }
        } else {
            // If product not found, ask the backend server for it
            client.searchProductByBarcode(scannedBarcode);
        }

        // The field is cleared on every path, including a lookup that was passed on to the server.
        scanBarcodeField.clear();
    }

    /**
     * Walks the scene graph depth-first. A node that is both Labeled and a Parent, such as a
     * button, gets the font itself and then its children get it too.
     */
    public void applyFont(Node node, Font font) {
        if (node instanceof Labeled) {
            ((Labeled) node).setFont(font);
        } else if (node instanceof TextInputControl) {
            ((TextInputControl) node).setFont(font);
        }

        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                applyFont(child, font);
            }
        }
    }

    public Font getPreferredFont() {
        if (cachedFont == null) {
            String fontName = prefs.get("fontName", Font.getDefault().getName());
            // Integer.parseInt throws NumberFormatException if the stored "fontSize" value is not
            // a whole number; the default is 14.
            int fontSize = Integer.parseInt(prefs.get("fontSize", "14"));
            cachedFont = Font.font(fontName, fontSize);
        }
        return cachedFont;
    }

    // Call this if user changes font settings at runtime
    public void reloadFontPreferences() {
        // Only clears the cache. Nodes already styled keep their font until applyFont is called
        // again with getPreferredFont().
        cachedFont = null; // Force reload
    }

    /** Displays a reusable warning alert dialog */
    private void showAlert(String title, String content) {
        // showAndWait blocks until the user closes the dialog, so the callers' following steps
        // wait for it.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Adds a product to the cart or updates quantity if it already exists.
     *
     * @param productName Name of the product
     * @param price       Unit price
     * @param qty         Quantity to add
     */
    public void addToCart(String productName, double price, int qty) {
        // Adding is refused while onCheckout holds the lock, so the cart cannot change under a
        // payment dialog.
        if (cartLocked) {
            showAlert("Checkout in progress", "Cannot add items while checkout is processing.");
            return;
        }

        // Check if product already exists in cart
        for (int i = 0; i < cartItems.size(); i++) {
            String item = cartItems.get(i);
            // Lines are matched by name prefix only. If a product's price has changed, the merged
            // line is rewritten with the new price.
            if (item.startsWith(productName + " - KES ")) {
                // Parse quantity properly from existing item
                ParsedItem parsed = parseCartItem(item);
                if (parsed != null) {
                    int currentQty = parsed.qty;
                    int newQty = currentQty + qty;

                    // Update UI text
                    String updatedItem = formatCartItem(productName, price, newQty);
                    // Example: existing "Tea - KES 120.00 x2" plus qty 1 gives newQty 3, the line
                    // "Tea - KES 120.00 x3" and a stored line total of 360.0.
                    cartItems.set(i, updatedItem);

                    // Update the price in parallel list (overwrite existing value)
                    if (i < cartPrices.size()) {
                        cartPrices.set(i, price * newQty);
                    } else {
                        cartPrices.add(price * newQty);
                    }

                    updateTotal();
                    // Both lists are saved after every change, so the stored cart follows each
                    // add.
                    CartStorage.saveCart(cartItems, cartPrices);
                    cartListView.refresh();
                    return;
                }
            }
        }

        // Add new item
        String newItem = formatCartItem(productName, price, qty);
        // A new line is appended at the end, and its line total goes to the same index in
        // cartPrices.
        cartItems.add(newItem);
        cartPrices.add(price * qty);

        updateTotal();
        CartStorage.saveCart(cartItems, cartPrices);
        cartListView.refresh();
    }

    /** Whether two amounts in KES are equal once rounded to the cent. */
    private static boolean sameToTheCent(double a, double b) {
        return Math.round(a * 100) == Math.round(b * 100);
    }

    /**
     * Formats cart display string: "Name - KES price xQty"
     */
    private String formatCartItem(String name, double price, int qty) {
        // Example: ("Tea", 120.0, 2) gives "Tea - KES 120.00 x2"; the price is always written with
        // two decimals.
        return String.format(ITEM_FORMAT, name, price, qty);
    }

    /**
     * Parses a cart item string into name, price, and quantity components.
     * Expected Format: "Name - KES Price xQty" OR "Name - KES Price"
     */
    private ParsedItem parseCartItem(String item) {
        // Splitting on the literal " - KES " gives the name on the left. Fewer than two parts
        // means the line is not a cart line and null is returned.
        String[] parts = item.split(" - KES ");
        if (parts.length < 2)
            return null;

        String name = parts[0];
        String right = parts[1];

        double price;
        int qty = 1;

        // Only the right-hand side is checked for "x", so a name containing "x" does not affect
        // this branch.
        if (right.contains("x")) {
            // Quantity exists in string, parse it
            String[] priceQty = right.split("x");
            // "120.00 x2" splits into "120.00 " and "2"; trimming gives price 120.0 and qty 2.
            // Non-numeric text throws NumberFormatException to the caller.
            price = Double.parseDouble(priceQty[0].trim());
            qty = Integer.parseInt(priceQty[1].trim());
        } else {
            // No 'x', assume quantity 1
            price = Double.parseDouble(right.trim());
        }

        return new ParsedItem(name, price, qty);
    }

    /**
     * Recalculates and displays the current total value of the cart by parsing
     * each cart item string.
     */
    private void updateTotal() {
        // The total is rebuilt from the display strings, not from cartPrices, so it always matches
        // what the list shows.
        double total = 0;
        for (String item : cartItems) {
            ParsedItem parsed = parseCartItem(item);
            if (parsed != null) {
                total += parsed.price * parsed.qty;
            }
        }
        // Written without a currency prefix; calculateTotal strips any non-numeric characters
        // anyway.
        totalLabel.setText(String.format("%.2f", total));
        totalLabel.setStyle("-fx-font-size: 22px; -fx-text-fill: green; -fx-font-weight: bold;");
    }

    /**
     * Converts cart items into Sale objects for persistence and receipt
     * generation.
     * Handles cases where quantity might be missing.
     */
    private List<Sale> parseCartToSales(List<String> cartItems, String cashierName) {
        // Lines with the same product name become one Sale: quantities are added, and the price of
        // the first line is kept.
        List<Sale> sales = new ArrayList<>();

        for (String item : cartItems) {
            ParsedItem parsed = parseCartItem(item);
            if (parsed == null)
                continue;

            // Linear search per line, so the merge costs quadratic time in the number of distinct
            // cart lines.
            Sale existing = sales.stream()
                    .filter(s -> s.getProductName().equals(parsed.name))
                    .findFirst()
                    .orElse(null);

            if (existing != null) {
                existing.setQuantity(existing.getQuantity() + parsed.qty);
            } else {
                Sale sale = new Sale(parsed.name, parsed.price, parsed.qty, cashierName);
                // Every Sale starts as "CASH"; onCheckout later replaces this with the chosen
                // payment type.
                sale.setPaymentMethod("CASH"); // Default
                sales.add(sale);
            }
        }

        return sales;
    }

    /**
     * Calculates the current total amount from the UI label
     * Handles various formats: "KES 100.00", "100.00", "Total: 100.00"
     */
    private double calculateTotal() {
        // Keeps only digits and dots: "KES 100.00" and "Total: 100.00" both become "100.00". An
        // empty label or one with extra dots fails to parse and falls to the recompute below.
        try {
            // Get text from label and remove all non-numeric characters except decimal
            // point
            String totalText = totalLabel.getText().replaceAll("[^\\d.]", "").trim();
            return Double.parseDouble(totalText);
        } catch (NumberFormatException e) {
            // Fallback - recalculate from cart items if label parsing fails
            double total = 0.0;
            // Same sum as updateTotal, used when the label text cannot be read as a number.
            for (String item : cartItems) {
                ParsedItem parsed = parseCartItem(item);
                if (parsed != null) {
                    total += parsed.price * parsed.qty;
                }
            }
            return total;
        }
    }

    /**
     * Handles checkout process - shows custom payment dialog and sends sales
     */
    @FXML
    public void onCheckout() {
        // Missing login becomes "Unknown". After the empty-cart check, the cart is locked, and
        // every early return below must clear cartLocked again.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername)
                .orElse("Unknown");

        // Validate cart
        if (cartItems.isEmpty()) {
            // Returns before the lock is taken, so an empty cart never needs unlocking.
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        // Use the safe total calculation
        double total = calculateTotal();

        // Get custom date if set
        LocalDateTime customDate = getCustomSalesDate();

        // Pre-fill amount paid field if user has typed it in the main window
        double amountPaid = 0.0;
        // A value typed in the main window pre-fills the dialog. Bad input is ignored and leaves
        // 0.0, which falls back to the exact total.
        double change = 0.0;
        try {
            if (!paidAmountField.getText().isEmpty()) {
                amountPaid = Double.parseDouble(paidAmountField.getText());
                change = amountPaid - total;
            }
        } catch (NumberFormatException ignored) {
        }

        // Lock cart to prevent duplicate checkouts
        cartLocked = true;

        // Parse cart into Sale objects - need this for display
        List<Sale> sales = parseCartToSales(cartItems, cashierName);

        // Calculate final total from sales
        double finalTotal = sales.stream()
                .mapToDouble(s -> s.getPrice() * s.getQuantity())
                .sum();

        // -----------------------
        // Payment Dialog
        // -----------------------
        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        // From here on, finalTotal is the sum of price times quantity over the merged Sale list,
        // and it drives the change and sufficiency checks.
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment and customer details:");

        // Customer name field
        Label customerLabel = new Label("Customer Name (Optional):");
        TextField customerField = new TextField();
        customerField.setPromptText("Enter customer name");

        // Payment amount fields
        Label amountLabel = new Label("Amount Paid:");
        TextField amountField = new TextField();
        amountField.setPromptText("Enter amount received");

        if (amountPaid > 0) {
            amountField.setText(String.format("%.2f", amountPaid));
        } else {
            // With no usable pre-typed amount, the field starts at the exact total, so the first
            // change shown is 0.00.
            amountField.setText(String.format("%.2f", finalTotal)); // Start with exact amount
        }

        // Change display (read-only)
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Example: with finalTotal 350.0, "500" shows "Change: KES 150.00" in green, "300" shows
        // "Insufficient: -KES 50.00" in red, and an empty field counts as 0.
        Consumer<String> updateChangeDisplay = textValue -> {
            try {
                double paid = textValue.isEmpty() ? 0 : Double.parseDouble(textValue);
                double calculatedChange = paid - finalTotal;
                if (calculatedChange >= 0) {
                    changeDisplay.setText(String.format("Change: KES %.2f", calculatedChange));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");
                } else {
                    changeDisplay.setText(String.format("Insufficient: -KES %.2f", Math.abs(calculatedChange)));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
                }
            } catch (NumberFormatException e) {
                changeDisplay.setText("Invalid amount");
                changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
            }
        };

        // Run once so the label matches the pre-filled amount before any typing.
        updateChangeDisplay.accept(amountField.getText());

        // Update change calculation when amount changes
        amountField.textProperty().addListener((observable, oldValue,
                newValue) -> onCheckoutChangeFieldUpdated(updateChangeDisplay, observable, oldValue, newValue));

        // Payment mode selection
        ComboBox<String> paymentCombo = new ComboBox<>();
        // The mode chosen here ("Cash" or "M-Pesa") decides how the sale is sent. It is separate
        // from the payment-type radio buttons below, which label the Sale records of a Cash sale.
        paymentCombo.getItems().addAll("Cash", "M-Pesa");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // React to payment mode changes
        paymentCombo.valueProperty()
                .addListener((observable, oldValue, newValue) -> onCheckoutPaymentModeChanged(amountField, finalTotal,
                        updateChangeDisplay, observable, oldValue, newValue));

        // Payment type radio buttons
        Label radioLabel = new Label("Payment Type:");
        // Radio texts are stored as-is as the Sale payment method, so "CASH", "MPESA" and "BANK"
        // are the values that reach the sales.
        ToggleGroup paymentGroup = new ToggleGroup();
        RadioButton cashRadio = new RadioButton("CASH");
        cashRadio.setToggleGroup(paymentGroup);
        cashRadio.setSelected(true);
        RadioButton mpesaRadio = new RadioButton("MPESA");
        mpesaRadio.setToggleGroup(paymentGroup);
        RadioButton bankRadio = new RadioButton("BANK");
        bankRadio.setToggleGroup(paymentGroup);

        HBox radioBox = new HBox(10, cashRadio, mpesaRadio, bankRadio);
        radioBox.setPadding(new Insets(5, 0, 0, 0));

        // Create dialog layout
        VBox dialogContent = new VBox(10);
        // Order of children is the on-screen order, top to bottom.
        dialogContent.getChildren().addAll(
                customerLabel, customerField,
                new Separator(),
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay,
                radioLabel, radioBox);
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);
        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // Delegates to buildCheckoutResult, whose map must supply "paymentMode", "amountPaid"
        // and "customerName" for the reads below.
        paymentDialog.setResultConverter(buttonType -> {
            return buildCheckoutResult(okButton, amountField, paymentCombo, customerField, buttonType);
        });

        // Blocks until the dialog closes. An empty Optional is treated as cancel.
        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();

        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return; // User cancelled
        }

        Map<String, Object> paymentData = paymentChoice.get();
        String paymentMode = (String) paymentData.get("paymentMode");
        // The cast unboxes a Double, so a missing or null "amountPaid" entry would throw
        // NullPointerException here.
        double amountReceived = (Double) paymentData.get("amountPaid");
        String customerName = (String) paymentData.get("customerName");
        // May be negative for the non-Cash mode, since only Cash is checked for underpayment.
        double finalChange = amountReceived - finalTotal;

        // Check if amount is sufficient (For Cash mode only)
        if ("Cash".equals(paymentMode) && amountReceived < finalTotal) {
            // Cash needs at least the total. Overpayment is allowed and becomes change.
            showAlert("Insufficient Payment",
                    String.format("Amount paid (KES %.2f) is less than total (KES %.2f).",
                            amountReceived, finalTotal));
            cartLocked = false;
            return;
        }

        // Use the selected radio button for payment method in sales
        RadioButton selectedRadio = (RadioButton) paymentGroup.getSelectedToggle();
        // Falls back to "CASH" if no radio is selected; an M-Pesa payment is always "MPESA".
        String paymentMethod = "CASH";
        if ("M-Pesa".equals(paymentMode)) {
            paymentMethod = "MPESA";
        } else if (selectedRadio != null) {
            paymentMethod = selectedRadio.getText();
        }

        // Set payment method on each sale object
        for (Sale sale : sales) {
            // Every Sale gets the same method and customer, overriding the "CASH" default from
            // parseCartToSales.
            sale.setPaymentMethod(paymentMethod);
            sale.setCustomerName(customerName);
        }

        // -----------------------
        // Send sales according to payment mode
        // -----------------------
        Consumer<String> onSalesSavedCallback = receiptNumber -> Platform.runLater(() -> {
            // Generate receipt with payment details
            String receipt = ReceiptPrinter.generateReceipt(sales, total, receiptNumber, amountReceived, finalChange,
                    customDate);

            // Add customer name to receipt if provided
            if (customerName != null && !customerName.isEmpty()) {
                // The online receipt is built with total, the value read by calculateTotal, plus
                // the receipt number sent back by the server and customDate.
                receipt = addCustomerNameToReceipt(receipt, customerName);
            }

            ReceiptPrinter.printReceipt(receipt);

            // Update change label
            changeLabel.setText(String.format("%.2f", finalChange));

            // The date line appears in the confirmation only when a custom sales date is set.
            String dateInfo = (customDate != null)
                    ? "\nSale Date: " + customDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    : "";
            // customerName.isEmpty() is called directly here, so this message relies on the dialog
            // giving a non-null name.
            showAlert("Checkout Complete",
                    String.format(
                            "Receipt %s saved and printed.\nCustomer: %s\nAmount Paid: KES %.2f\nChange: KES %.2f%s",
                            receiptNumber, customerName.isEmpty() ? "N/A" : customerName,
                            amountReceived, finalChange, dateInfo));

            // Clear cart and reset
            clearAfterCheckout(total);
        });

        // The connection state is checked only after the dialog, so a link lost while the dialog
        // was open still goes offline.
        if (!client.isOpen()) {
            // Offline mode: save sales locally and print receipt
            System.out.println("\u26a0\ufe0f Connection lost. Saving sales offline...");
            // Sales are written locally before printing, so a failure in printing does not lose
            // them; where they can't be written, the cart stays for another try.
            if (!OfflineSalesStorage.saveOfflineSales(sales)) {
                showAlert("Offline Save Failed", "The sale could not be stored on this computer. The cart is kept.");
                cartLocked = false;
                return;
            }

            // The offline receipt has a null receipt number and no custom date, and uses
            // finalTotal.
            String receipt = ReceiptPrinter.generateReceipt(sales, finalTotal, null, amountReceived, finalChange);

            // Add customer name to offline receipt
            if (customerName != null && !customerName.isEmpty()) {
                receipt = addCustomerNameToReceipt(receipt, customerName);
            }

            ReceiptPrinter.printReceipt(receipt);

            // Update change label
            changeLabel.setText(String.format("%.2f", finalChange));

            // The blocking alert comes before clearAfterCheckout, so the cart stays visible until
            // it is dismissed.
            showAlert("Offline Mode", String.format(
                    "Sales saved locally.\nCustomer: %s\nAmount Paid: KES %.2f\nChange: KES %.2f",
                    customerName.isEmpty() ? "N/A" : customerName,
                    amountReceived,
                    finalChange));

            clearAfterCheckout(finalTotal);
            return;
        }

        // Send according to payment mode
        if ("Cash".equals(paymentMode)) {
            // CASH payment (immediate)
            client.setOnSalesSaved(onSalesSavedCallback);

            // The receipt, the confirmation and the clearing of the cart all happen in
            // onSalesSavedCallback when the server reports a receipt number. cartLocked is not
            // reset in this branch.
            client.sendSales(sales, null, customDate);
        } else {
            // M-Pesa payment (requires phone number)
            if (!sameToTheCent(amountReceived, finalTotal)) {
                // Non-Cash payments must be exactly the total, to the cent.
                showAlert("M-Pesa Amount Mismatch", "For M-Pesa payments, amount must equal total. Please enter "
                        + finalTotal);
                cartLocked = false;
                return;
            }

            // The phone number is passed on as typed, with no format check.
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("M-Pesa Payment");
            dialog.setHeaderText("Enter customer's phone number");
            dialog.setContentText("Phone:");

            Optional<String> result = dialog.showAndWait();
            result.ifPresent(phone -> {
                try {
                    // The callback and pending sales are set before the request is sent, so a
                    // reply that arrives quickly already finds them.
                    client.setOnSalesSaved(onSalesSavedCallback);
                    client.setPendingSales(sales);
                    // This only starts the payment. The cart is unlocked just below, before any
                    // result comes back, so items can be added while the payment is pending.
                    client.sendMpesaRequest(phone, finalTotal);

                    // Reset cart lock
                    cartLocked = false;

                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Payment Initiated");
                    alert.setHeaderText(null);
                    alert.setContentText("M-Pesa payment request sent to " + phone +
                            " for KES "
                            + String.format("%.2f", finalTotal) +
                            "\nCustomer: " + (customerName.isEmpty() ? "Not provided" : customerName));
                    alert.showAndWait();

                } catch (Exception e) {
                    // Any failure while sending unlocks the cart and shows an error, so the
                    // cashier can retry.
                    System.err.println("Error sending M-Pesa request: " + e.getMessage());
                    e.printStackTrace();

                    cartLocked = false;
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle("Payment Error");
                    errorAlert.setHeaderText(null);
                    errorAlert.setContentText("Failed to send M-Pesa payment request. Please try again.");
                    errorAlert.showAndWait();
                }
            });

            // If user cancels the phone dialog, unlock the cart
            if (!result.isPresent()) {
                // ifPresent skips a cancelled phone dialog, so the unlock for that case has to be
                // done here.
                cartLocked = false;
            }
        }
    }

    /**
     * Adds customer name to receipt after the receipt number line
     */
    private String addCustomerNameToReceipt(String receipt, String customerName) {
        // A blank or whitespace-only name leaves the receipt unchanged.
        if (customerName == null || customerName.trim().isEmpty()) {
            return receipt;
        }

        // Every line is written back with "\n", so the result always ends in a newline even if the
        // input did not.
        String[] lines = receipt.split("\n");
        StringBuilder modifiedReceipt = new StringBuilder();

        boolean inserted = false;
        for (String line : lines) {
            modifiedReceipt.append(line).append("\n");

            // Insert customer name after the first "Receipt No:" line
            if (!inserted && line.trim().startsWith("Receipt No:")) {
                // Example: "Receipt No: 42\nTea..." becomes "Receipt No: 42\nCustomer:
                // Ann\nTea...\n". Only the first such line gets a customer line.
                modifiedReceipt.append("Customer: ").append(customerName).append("\n");
                inserted = true;
            }
        }

        // If we didn't find "Receipt No:", just append customer name at the end
        if (!inserted) {
            // Offline receipts, which have a null receipt number, may lack this line, so the name
            // is added at the end instead.
            modifiedReceipt.append("Customer: ").append(customerName).append("\n");
        }

        return modifiedReceipt.toString();
    }
    /**
     * Resets the cart after a sale in a fixed order: unlock, empty both lists, recompute the
     * total, clear stored cart data, reset the change and paid fields, and drop the client id.
     * Then it reminds the cashier about any parked carts.
     */
    private void clearAfterCheckout(double total) {
        cartLocked = false;
        cartItems.clear();
        cartPrices.clear();
        updateTotal();
        CartStorage.clearCart();

        changeLabel.setText("0.00");
        paidAmountField.clear();

        currentClientId = null;
        updateQueueButton();
        // The reminder appears only when parked carts exist, and it is queued with runLater so it
        // opens after the current UI work finishes.
        if (!savedCartsQueue.isEmpty()) {
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("📋 Queued Carts Waiting");
                alert.setHeaderText("You have " + savedCartsQueue.size() + " queued cart(s)");

                StringBuilder preview = new StringBuilder();
                int count = 0;
                for (SavedCart cart : savedCartsQueue) {
                    // count++ >= 3 lets entries 0, 1 and 2 through and breaks on the fourth; with
                    // 5 parked carts, three lines are shown followed by "... and 2 more".
                    if (count++ >= 3) break;
                    // The icon depends on whether the name contains "("; a SavedCart with a null
                    // customerName would throw here.
                    String icon = cart.customerName.contains("(") ? "📡" : "💾";
                    preview.append(icon).append(" ").append(cart.customerName)
                            .append(" - KES ").append(String.format("%.2f", cart.getTotal()))
                            .append("\n");
                }

                if (savedCartsQueue.size() > 3) {
                    preview.append("... and ").append(savedCartsQueue.size() - 3).append(" more");
                }

                alert.setContentText("Click the 'Queue' button to view and restore.\n\n" + preview.toString());
                // show() rather than showAndWait(), so the reminder does not block the cleared
                // screen.
                alert.show();

                // Handle the alert after 5 seconds
                PauseTransition pause = new PauseTransition(Duration.seconds(5));
                pause.setOnFinished(event -> closeAfterCheckoutAlert(alert, event));
                pause.play();
            });
        }
    }
    private void updateCustomerPageLabel(int currentPage, int totalPages) {
        // For example, page 2 of 7 reads "Page 2 of 7".
        pageLabel.setText("Page " + currentPage + " of " + totalPages);
    }


    @FXML
    private void onCustomerCheckout() {
        // An empty cart returns before the lock is taken, so cartLocked stays unchanged.
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        cartLocked = true;

        // Setup search field
        TextField searchField = new TextField();
        searchField.setPromptText("Search customers...");
        searchField.setOnKeyReleased(event -> searchCustomersForCheckout(searchField, event));

        // Search results replace the list; an empty result leaves the list cleared.
        client.setOnCustomerSearchResult(customers -> Platform.runLater(() -> {
            customerList.clear();
            if (!customers.isEmpty()) customerList.addAll(customers);
        }));

        // Page responses append rather than replace, so pages pile up as more are loaded.
        client.setOnCustomersListReceived((customers, metadata) -> Platform.runLater(() -> {
            if (!customers.isEmpty()) customerList.addAll(customers);
            // Ceiling of total over page size: 120 customers at size 50 gives 2.4, rounded up to 3
            // pages.
            customerTotalPages = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
            updateCustomerPageLabel(currentPageCust[0], customerTotalPages);
            loadingCust[0] = false;
        }));

        // Sent only after both callbacks are registered, so the reply already has a handler; asks
        // for 50 customers per page.
        // The picker opens on page 1 without the customers an earlier opening listed
        customerList.clear();
        currentPageCust[0] = 1;
        client.sendGetCustomersRequest(currentPageCust[0], customerPageSize);

        // Create TableView
        TableView<Customer> table = new TableView<>(customerList);

        TableColumn<Customer, Long> idCol = new TableColumn<>("ID");
        // PropertyValueFactory reads each value through a getter found by name, so these strings
        // must match Customer's property names.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Customer, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Customer, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));

        TableColumn<Customer, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));

        List<TableColumn<Customer, ?>> columns = List.of(idCol, nameCol, phoneCol, emailCol);
        table.getColumns().addAll(columns);

        // Handle customer select
        table.setOnMouseClicked(event -> sendCustomerSalesOnDoubleClick(table, event));

        // Listen to the table's vertical scroll bar
        Platform.runLater(() -> {
            // Deferred because lookup finds the vertical scroll bar only after the table's skin is
            // built; if it is still absent, no scroll listener is attached.
            ScrollBar scrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.valueProperty().addListener((obs, oldVal, newVal) ->
                        loadMoreCustomersOnScroll(obs, oldVal, newVal));
            }
        });

        // Add spacing between search field and table
        VBox container = new VBox(10, searchField, table);
        showCustomerTablePopup(container);
    }

    // Popup showing the given content
    private void showCustomerTablePopup(Node content) {
        // Application-modal but opened with show(), so onCustomerCheckout returns at once while
        // the popup stays open.
        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.setTitle("Select Customer");

        VBox root = new VBox(10, content);
        root.setPadding(new Insets(10));

        Scene scene = new Scene(root, 500, 400);
        popupStage.setScene(scene);
        popupStage.show();
    }

    private void sendCustomerSales(long customerId, String customerName) {
        // A null logged-in username is recorded as "Unknown" on the sales.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername).orElse("Unknown");

        // When no line can be parsed, the flow stops and the lock is released.
        List<Sale> sales = parseCartToSales(cartItems, cashierName);
        if (sales.isEmpty()) {
            showAlert("Error", "Could not process any items in the cart.");
            cartLocked = false;
            return;
        }

        // Total is price times quantity over all sales, e.g. 2 × 150.0 + 1 × 80.0 = 380.0.
        double total = sales.stream().mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();
        LocalDateTime customDate = getCustomSalesDate();

        double amountPaid = 0;
        // Text that is not a number leaves amountPaid at 0, so the dialog then pre-fills the total
        // instead.
        try {
            if (!paidAmountField.getText().isEmpty()) {
                amountPaid = Double.parseDouble(paidAmountField.getText());
            }
        } catch (NumberFormatException ex) {
            // Will be handled by payment dialog
        }

        // Create payment dialog
        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment details for " + customerName + ":");

        // Customer name field
        Label customerLabel = new Label("Customer Name:");
        TextField customerField = new TextField(customerName);
        customerField.setPromptText("Enter customer name");
        customerField.setEditable(true);

        // Amount paid field
        Label amountLabel = new Label("Amount Paid:");
        TextField amountField = new TextField();
        amountField.setPromptText("Enter amount received");
        // Pre-fills a positive amount already typed on the main screen; otherwise it pre-fills the
        // exact total.
        if (amountPaid > 0) {
            amountField.setText(String.format("%.2f", amountPaid));
        } else {
            // Pre-fill with total amount as default
            amountField.setText(String.format("%.2f", total));
        }

        // Change display
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Update change when amount changes
        Consumer<String> updateChangeDisplay = (textValue) -> {
            try {
                double paid = textValue.isEmpty() ? 0 : Double.parseDouble(textValue);
                double calculatedChange = paid - total;

                if (calculatedChange >= 0) {
                    changeDisplay.setText(String.format("Change: KES %.2f", calculatedChange));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");
                } else {
                    changeDisplay.setText(String.format("Insufficient: -KES %.2f", Math.abs(calculatedChange)));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
                }
            } catch (NumberFormatException e) {
                changeDisplay.setText("Invalid amount");
                changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
            }
        };

        // Run once up front so the label matches the pre-filled amount before any edit.
        updateChangeDisplay.accept(amountField.getText());
        amountField.textProperty().addListener((obs, oldVal, newVal) ->
                onPaymentChangeFieldUpdated(updateChangeDisplay, obs, oldVal, newVal));

        // Payment mode
        ComboBox<String> paymentCombo = new ComboBox<>();
        paymentCombo.getItems().addAll("Cash", "M-Pesa");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // React to payment mode changes
        paymentCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                onPaymentModeChanged(amountField, total, updateChangeDisplay, obs, oldVal, newVal));

        // Add payment method radio buttons
        Label radioLabel = new Label("Payment Type:");
        // The radio buttons are separate from the Mode combo; only the selected radio's text
        // becomes the sales' payment method.
        ToggleGroup paymentGroup = new ToggleGroup();

        RadioButton cashRadio = new RadioButton("CASH");
        cashRadio.setToggleGroup(paymentGroup);
        cashRadio.setSelected(true);

        RadioButton mpesaRadio = new RadioButton("MPESA");
        mpesaRadio.setToggleGroup(paymentGroup);

        RadioButton bankRadio = new RadioButton("BANK");
        bankRadio.setToggleGroup(paymentGroup);

        HBox radioBox = new HBox(10, cashRadio, mpesaRadio, bankRadio);
        radioBox.setPadding(new Insets(5, 0, 0, 0));

        // Arrange vertically
        VBox dialogContent = new VBox(10);
        dialogContent.getChildren().addAll(
                customerLabel, customerField,
                new Separator(),
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay,
                radioLabel, radioBox
        );
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // The converted map must hold the keys "paymentMode" and "amountPaid", which are read
        // right after the dialog closes.
        paymentDialog.setResultConverter(button ->
                buildPaymentResult(okButton, amountField, paymentCombo, button));

        // Blocks until the dialog closes; Cancel or closing the window gives an empty result,
        // which releases the lock.
        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();
        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return;
        }

        String paymentMode = (String) paymentChoice.get().get("paymentMode");
        double amountReceived = (double) paymentChoice.get().get("amountPaid");
        double finalChange = amountReceived - total;

        // Validation
        if ("Cash".equals(paymentMode) && amountReceived < total) {
            showAlert("Insufficient Payment", String.format(
                    "Amount paid (KES %.2f) is less than total (KES %.2f).",
                    amountReceived, total));
            cartLocked = false;
            return;
        }

        // Get selected payment radio
        RadioButton selectedRadio = (RadioButton) paymentGroup.getSelectedToggle();
        // Falls back to "CASH" when no radio is selected; an M-Pesa payment is always "MPESA".
        String paymentMethod = "CASH";
        if ("M-Pesa".equals(paymentMode)) {
            paymentMethod = "MPESA";
        } else if (selectedRadio != null) {
            paymentMethod = selectedRadio.getText();
        }

        // Set customer name and payment method in sales
        for (Sale sale : sales) {
            sale.setPaymentMethod(paymentMethod);
            sale.setCustomerName(customerName);
        }

        // Shared by both payment modes and run on the FX thread. It builds the receipt with the
        // server's receipt number, appends the customer id, prints it, shows the change and then
        // clears the cart.
        Consumer<String> onSalesSavedCallback = serverReceiptNumber -> Platform.runLater(() -> {
            String receipt = ReceiptPrinter.generateReceipt(
                    sales,
                    total,
                    serverReceiptNumber,
                    amountReceived,
                    finalChange,
                    customDate
            );

            receipt = addCustomerNameToReceipt(receipt, "Customer ID: " + customerId);
            ReceiptPrinter.printReceipt(receipt);

            changeLabel.setText(String.format("%.2f", finalChange));

            String successMsg = String.format(
                    "Receipt %s saved and printed for customer %d.\nAmount Paid: KES %.2f\nChange: KES %.2f",
                    serverReceiptNumber, customerId, amountReceived, finalChange
            );

            showAlert("Checkout Complete", successMsg);
            clearAfterCheckout(total);
        });

        // The callback is registered before sending, so even an immediate reply finds it.
        if ("Cash".equals(paymentMode)) {
            client.setOnSalesSaved(onSalesSavedCallback);
            client.sendSales(sales, customerId, customDate);
        } else if ("M-Pesa".equals(paymentMode)) {
            // The received amount must equal the total to the cent, e.g. 380.00 for a total of 380.0.
            if (!sameToTheCent(amountReceived, total)) {
                showAlert("M-Pesa Amount Mismatch",
                        "For M-Pesa payments, amount must equal total. Please enter " + total);
                cartLocked = false;
                return;
            }

            // Cancelling the phone prompt releases the lock without sending anything.
            TextInputDialog phoneDialog = new TextInputDialog();
            phoneDialog.setTitle("M-Pesa Payment");
            phoneDialog.setHeaderText("Enter customer's phone number");
            phoneDialog.setContentText("Phone:");

            Optional<String> phoneResult = phoneDialog.showAndWait();
            if (phoneResult.isPresent()) {
                try {
                    // Registers the receipt callback and hands the sales to the client as pending
                    // before sending the payment request for the total.
                    client.setOnSalesSaved(onSalesSavedCallback);
                    client.setPendingSales(sales);
                    client.sendMpesaRequest(phoneResult.get(), total);

                    // Confirms only that the request went out; the cart stays locked until the
                    // saved-sales callback clears it.
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Payment Initiated");
                    alert.setHeaderText(null);
                    alert.setContentText("M-Pesa payment request sent for KES " +
                            String.format("%.2f", total));
                    alert.showAndWait();

                } catch (Exception e) {
                    System.err.println("Error sending M-Pesa request: " + e.getMessage());
                    e.printStackTrace();
                    cartLocked = false;

                    Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                    errorAlert.setTitle("Payment Error");
                    errorAlert.setHeaderText(null);
                    errorAlert.setContentText("Failed to send M-Pesa payment request.");
                    errorAlert.showAndWait();
                }
            } else {
                cartLocked = false;
            }
        }
    }
    @FXML
    private void onCustomerCheckoutForInvoice() {
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty", "Please add items to cart before checkout.");
            return;
        }

        cartLocked = true;

        // Setup search field
        TextField searchField = new TextField();
        searchField.setPromptText("Search customers...");
        searchField.setOnKeyReleased(event -> searchCustomersForInvoice(searchField, event));

        // Unlike the plain checkout, the list is always cleared and refilled, even when the result
        // is empty.
        client.setOnCustomerSearchResult(customers -> Platform.runLater(() -> {
            customerList.clear();
            customerList.addAll(customers);
        }));

        client.setOnCustomersListReceived((customers, metadata) -> Platform.runLater(() -> {
            if (!customers.isEmpty()) customerList.addAll(customers);
            customerTotalPages = (int) Math.ceil((double) metadata.getTotal() / metadata.getSize());
            updateCustomerPageLabel(currentPageCust[0], customerTotalPages);
            loadingCust[0] = false;
        }));

        // Uses the same shared page counter and page size of 50 as the plain checkout.
        // The picker opens on page 1 without the customers an earlier opening listed
        customerList.clear();
        currentPageCust[0] = 1;
        client.sendGetCustomersRequest(currentPageCust[0], customerPageSize);

        // Create TableView
        TableView<Customer> table = new TableView<>(customerList);

        TableColumn<Customer, Long> idCol = new TableColumn<>("ID");
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Customer, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Customer, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(new PropertyValueFactory<>("phone"));

        TableColumn<Customer, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(new PropertyValueFactory<>("email"));

        List<TableColumn<Customer, ?>> columns = List.of(idCol, nameCol, phoneCol, emailCol);
        table.getColumns().addAll(columns);

        // Handle customer select
        table.setOnMouseClicked(event -> handleInvoiceCustomerClick(table, event));

        // Listen to the table's vertical scroll bar
        Platform.runLater(() -> {
            ScrollBar scrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.valueProperty().addListener((obs, oldVal, newVal) ->
                        onInvoiceCustomerScrolled(obs, oldVal, newVal));
            }
        });

        // Add spacing between search field and table
        VBox container = new VBox(10, searchField, table);
        showCustomerTablePopup(container);
    }

    private void generateInvoiceForCustomer(Customer customer) {
        // Falls back to "Unknown" when no user name is stored in the session.
        String cashierName = Optional.ofNullable(SessionData.loggedInUsername).orElse("Unknown");
        List<Sale> sales = parseCartToSales(cartItems, cashierName);
        // Total is the sum of price times quantity, e.g. 2 × 150.00 plus 1 × 50.00 gives 350.00.
        double total = sales.stream().mapToDouble(s -> s.getPrice() * s.getQuantity()).sum();

        Dialog<Map<String, Object>> paymentDialog = new Dialog<>();
        paymentDialog.setTitle("Payment Details");
        paymentDialog.setHeaderText("Enter payment details for " + customer.getName() + ":");

        Label amountLabel = new Label("Amount Paid:");
        // Prefilled with the exact total, so the change shown at first is 0.00.
        TextField amountField = new TextField(String.format("%.2f", total));
        amountField.setPromptText("Enter amount received");

        // Create a label to display change amount
        Label changeDisplay = new Label("Change: KES 0.00");
        changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");

        // Function to update change display
        Consumer<String> updateChangeDisplay = (text) -> {
            try {
                // Empty text counts as 0, so it shows the whole total as insufficient; text that
                // is not a number shows "Invalid amount". With a total of 350, typing 500 shows
                // "Change: KES 150.00" and 300 shows "Insufficient: -KES 50.00".
                double paid = text.isEmpty() ? 0 : Double.parseDouble(text);
                double calculatedChange = paid - total;
                if (calculatedChange >= 0) {
                    changeDisplay.setText(String.format("Change: KES %.2f", calculatedChange));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #2E7D32;");
                } else {
                    changeDisplay.setText(String.format("Insufficient: -KES %.2f", Math.abs(calculatedChange)));
                    changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
                }
            } catch (NumberFormatException e) {
                changeDisplay.setText("Invalid amount");
                changeDisplay.setStyle("-fx-font-weight: bold; -fx-text-fill: #D32F2F;");
            }
        };

        // Initial calculation
        updateChangeDisplay.accept(amountField.getText());

        // Listen for text changes in amount field
        amountField.textProperty().addListener((observable, oldValue, newValue) ->
                updateChangeDisplay.accept(newValue)
        );

        ComboBox<String> paymentCombo = new ComboBox<>();
        paymentCombo.getItems().addAll("Cash", "M-Pesa", "Bank");
        paymentCombo.setValue("Cash");
        paymentCombo.setPrefWidth(200);

        // Add listener to combo box to adjust amount field based on payment mode
        paymentCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Choosing M-Pesa or Bank resets the amount to the exact total; switching back to Cash
            // keeps whatever is in the field and only recalculates.
            if ("M-Pesa".equals(newValue) || "Bank".equals(newValue)) {
                amountField.setText(String.format("%.2f", total));
            }
            updateChangeDisplay.accept(amountField.getText());
        });

        VBox dialogContent = new VBox(10);
        dialogContent.getChildren().addAll(
                new Label("Mode:"), paymentCombo,
                amountLabel, amountField,
                changeDisplay
        );
        dialogContent.setPadding(new Insets(10));

        paymentDialog.getDialogPane().setContent(dialogContent);

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        paymentDialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

        // Collect payment mode and amount when OK is pressed
        paymentDialog.setResultConverter(buttonType -> {
            if (buttonType == okButton) {
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                try {
                    // Text that does not parse becomes 0.0, which fails the cash check below
                    // unless the total is also 0.
                    result.put("amountPaid", Double.parseDouble(amountField.getText()));
                } catch (NumberFormatException e) {
                    result.put("amountPaid", 0.0);
                }
                return result;
            }
            return null;
        });

        Optional<Map<String, Object>> paymentChoice = paymentDialog.showAndWait();
        // Cancel or closing the dialog makes the converter return null, giving an empty Optional.
        if (!paymentChoice.isPresent()) {
            cartLocked = false;
            return;
        }

        Map<String, Object> paymentData = paymentChoice.get();
        String paymentMode = (String) paymentData.get("paymentMode");
        double amountReceived = (double) paymentData.get("amountPaid");
        double finalChange = amountReceived - total;

        // Validate payment only for cash payments
        if ("Cash".equals(paymentMode) && amountReceived < total) {
            showAlert("Insufficient Payment",
                    String.format("Amount paid (KES %.2f) is less than total (KES %.2f).", amountReceived, total));
            cartLocked = false;
            return;
        }

        // Update the sales with payment details
        for (Sale sale : sales) {
            sale.setCustomerName(customer.getName());
            // Stored upper-cased, e.g. "M-PESA" or "CASH".
            sale.setPaymentMethod(paymentMode.toUpperCase());
        }

        // Set up callback to handle invoice creation AFTER payment details are sent
        client.setOnInvoiceCreated(invoiceNumber -> {
            Platform.runLater(() -> {
                generatePdfInvoice(sales, total, customer, invoiceNumber);

                // Print receipt with the actual invoice number and change
                String receipt = ReceiptPrinter.generateReceipt(sales, total, invoiceNumber, amountReceived, finalChange);
                receipt = addCustomerNameToReceipt(receipt, customer.getName());
                ReceiptPrinter.printReceipt(receipt);

                showAlert("Invoice Generated",
                        String.format("Invoice %s for %s saved and printed.\n" +
                                        "Amount Paid: KES %.2f\n" +
                                        "Change: KES %.2f",
                                invoiceNumber, customer.getName(), amountReceived, finalChange));

                clearAfterCheckout(total);
            });
        });

        // Handle payment processing
        if ("M-Pesa".equals(paymentMode)) {
            // M-Pesa requires the entered amount to equal the total, to the cent.
            if (!sameToTheCent(amountReceived, total)) {
                showAlert("M-Pesa Amount Mismatch", "For M-Pesa payments, amount must equal total. Please enter " + total);
                cartLocked = false;
                return;
            }
            TextInputDialog phoneDialog = new TextInputDialog();
            phoneDialog.setTitle("M-Pesa Payment");
            phoneDialog.setHeaderText("Enter customer's phone number");
            phoneDialog.setContentText("Phone:");

            Optional<String> phoneResult = phoneDialog.showAndWait();
            // Only whether a phone number was entered matters here; sendInvoice receives just the
            // sales and customer id.
            phoneResult.ifPresent(phone -> {
                // Send the invoice with payment details
                client.sendInvoice(sales, customer.getId());
            });
            if (!phoneResult.isPresent()) {
                cartLocked = false;
            }
        } else {
            // For Cash and Bank payments, send invoice with payment details
            client.sendInvoice(sales, customer.getId());
        }
    }
    /**
     * Asks for company details, writes a PDF and a JSON copy of the sales, requests stock
     * reduction and empties the cart. If the company prompt is cancelled, nothing is written and
     * the cart is not cleared by this method; the stock reduction is still requested.
     */
    private void generatePdfInvoice(List<Sale> sales, double total, Customer customer, String invoiceNumber) {
        // Prompt for company details first
        CompanyInfo company = promptForCompanyDetails();
        if (company == null) {
            // User cancelled: no PDF, but the server holds the invoice, so its stock still goes
            if (client != null && client.isOpen()) client.sendReduceStock(sales);
            return;
        }

        String timestamp = String.valueOf(System.currentTimeMillis());
        // Each run of non-word characters becomes one underscore, so "A & B Ltd." becomes
        // "A_B_Ltd_".
        String safeCompanyName = company.name.replaceAll("\\W+", "_");
        // The millisecond timestamp makes repeated invoices with the same number and company get
        // distinct file names.
        String fileName = safeCompanyName + "_Invoice_" + invoiceNumber + "_" + timestamp;
        String pdfPath = System.getProperty("user.home") + "/Documents/" + fileName + ".pdf";
        String jsonPath = System.getProperty("user.home") + "/Documents/" + fileName + ".json";

        try {
            new File(pdfPath).getParentFile().mkdirs();
            PdfWriter writer = new PdfWriter(pdfPath);
            PdfDocument pdfDoc = new PdfDocument(writer);
            Document document = new Document(pdfDoc);

            document.add(new Paragraph("INVOICE")
                    .setBold().setFontSize(20)
                    .setTextAlignment(TextAlignment.CENTER));

            document.add(new Paragraph("Invoice #: " + invoiceNumber)
                    .setFontSize(10).setTextAlignment(TextAlignment.CENTER));

            document.add(new Paragraph(company.name)
                    .setBold().setFontSize(11).setTextAlignment(TextAlignment.CENTER));
            // Company email and phone are never null, because promptForCompanyDetails substitutes
            // empty strings; customer fields below are checked for null as well.
            if (!company.email.isEmpty()) {
                document.add(new Paragraph("Email: " + company.email)
                        .setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }
            if (!company.phone.isEmpty()) {
                document.add(new Paragraph("Phone: " + company.phone)
                        .setFontSize(8).setTextAlignment(TextAlignment.CENTER));
            }

            LocalDateTime now = LocalDateTime.now();
            // Twelve-hour clock with an AM/PM marker and the month written out in full.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMMM yyyy, hh:mm a");
            String formattedDate = now.format(formatter);

            document.add(new Paragraph("Date: " + formattedDate));
            document.add(new Paragraph("Customer: " + customer.getName()));

            if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
                document.add(new Paragraph("Phone: " + customer.getPhone()));
            }
            if (customer.getEmail() != null && !customer.getEmail().isEmpty()) {
                document.add(new Paragraph("Email: " + customer.getEmail()));
            }

            // Host name of the machine producing the invoice; a lookup failure throws and lands in
            // the catch below.
            document.add(new Paragraph("From: " + InetAddress.getLocalHost().getHostName()));
            document.add(new Paragraph("\n"));

            // Relative widths 4:2:2:2 give the product column 40% and the other three 20% each.
            Table table = new Table(UnitValue.createPercentArray(new float[]{4, 2, 2, 2})).useAllAvailableWidth();
            table.addHeaderCell("Product");
            table.addHeaderCell("Unit Price (KES)");
            table.addHeaderCell("Qty");
            table.addHeaderCell("Subtotal");

            for (Sale sale : sales) {
                table.addCell(sale.getProductName());
                table.addCell(String.format("%.2f", sale.getPrice()));
                table.addCell(String.valueOf(sale.getQuantity()));
                table.addCell(String.format("%.2f", sale.getPrice() * sale.getQuantity()));
            }
            document.add(table);

            document.add(new Paragraph("\nTotal: KES " + String.format("%.2f", total)).setBold());
            // Closing the document flushes and finishes the PDF file; the JSON is written only
            // after this succeeds.
            document.close();

            ObjectMapper mapper = new ObjectMapper();
            File jsonFile = new File(jsonPath);
            jsonFile.getParentFile().mkdirs();
            // Jackson serializes the list as a JSON array of Sale objects.
            mapper.writeValue(jsonFile, sales);

            showAlert("Invoice Saved", "PDF: " + pdfPath + "\nData: " + jsonPath);

            // Stock is reduced only when the socket is open; otherwise the failure is logged and
            // not retried here.
            if (client != null && client.isOpen()) {
                client.sendReduceStock(sales);
                System.out.println("📦 Sent stock reduction for " + sales.size() + " products.");
            } else {
                System.err.println("⚠️ WebSocket not connected. Cannot reduce stock now.");
            }

            // Reached only after both files are written, so any exception above leaves the cart
            // intact.
            cartItems.clear();
            cartPrices.clear();
            updateTotal();

            CartStorage.clearCart();

        } catch (Exception e) {
            // Any failure, including file, PDF or host lookup errors, ends with a stack trace and
            // an error alert.
            e.printStackTrace();
            showAlert("Error", "Failed to generate invoice: " + e.getMessage());
        }
    }



    /**
     * Shows three dialogs in sequence; a missing or whitespace-only name aborts with null before
     * the others appear. The name is returned as typed, untrimmed, and a cancelled email or phone
     * dialog yields an empty string.
     */
    public CompanyInfo promptForCompanyDetails() {
        // Company Name (Required)
        TextInputDialog nameDialog = new TextInputDialog();
        nameDialog.setTitle("Company Information");
        nameDialog.setHeaderText("Enter Company Name (Required)");
        nameDialog.setContentText("Company Name:");

        Optional<String> name = nameDialog.showAndWait();
        if (name.isEmpty() || name.get().trim().isEmpty()) {
            showAlert("Missing Information", "Company name is required.");
            return null;
        }

        // Email (Optional)
        TextInputDialog emailDialog = new TextInputDialog();
        emailDialog.setTitle("Company Information");
        emailDialog.setHeaderText("Enter Email (Optional)");
        emailDialog.setContentText("Email:");
        Optional<String> email = emailDialog.showAndWait();

        // Phone (Optional)
        TextInputDialog phoneDialog = new TextInputDialog();
        phoneDialog.setTitle("Company Information");
        phoneDialog.setHeaderText("Enter Phone Number (Optional)");
        phoneDialog.setContentText("Phone:");
        Optional<String> phone = phoneDialog.showAndWait();

        // Return CompanyInfo with empty strings for optional fields
        return new CompanyInfo(
                name.get(),
                email.orElse(""),
                phone.orElse("")
        );
    }

    @FXML
    private void onLoadInvoicePreview() {
        // Sales chosen in the invoice list are put back into the cart one unit at a time, so a
        // sale with quantity 3 makes three addToCart calls of quantity 1.
        InvoiceManager invoiceManager = new InvoiceManager();
        Stage currentStage = (Stage) productGrid.getScene().getWindow();
        invoiceManager.showInvoiceList(currentStage, selectedSales -> {
            for (Sale sale : selectedSales) {
                for (int i = 0; i < sale.getQuantity(); i++) {
                    addToCart(sale.getProductName(), sale.getPrice(), 1);
                }
            }
        });
    }


    @FXML
    private void onSwitchToAdmin(ActionEvent event) {
        // Queue is saved before the view changes, even if finding the window then fails.
        saveQueueToDisk();
        try {
            // Get the current stage from the source component
            Stage currentStage = null;
            // A MenuItem is not a Node, so its window is reached through the popup's owner; other
            // controls go through their scene.
            if (event.getSource() instanceof MenuItem) {
                currentStage = (Stage) ((MenuItem) event.getSource())
                        .getParentPopup()
                        .getOwnerWindow();
            } else if (event.getSource() instanceof Node) {
                currentStage = (Stage) ((Node) event.getSource())
                        .getScene()
                        .getWindow();
            }

            if (currentStage == null) {
                showAlert("Error", "Could not determine current window");
                return;
            }

            // Load admin dashboard FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/adminDashboard.fxml"));
            Parent adminRoot = loader.load();

            // The admin controller gets the same client, so both views share one connection.
            AdminController adminController = loader.getController();

            // Pass WebSocket client to AdminController
            if (adminController != null) {
                adminController.setWebSocketClient(this.client);
            }

            // Set the new root instead of creating new scene
            Scene currentScene = currentStage.getScene();
            // Swapping the root of the existing scene keeps the current window and its size
            // instead of opening a new one.
            currentScene.setRoot(adminRoot);

        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "Failed to switch to admin dashboard: " + e.getMessage());
        }
    }


    @FXML
    private void onPreviousPage() {
        // Needs more than one page and a current page above 1; the label is updated before the
        // request is sent.
        if (pagerTotalPages > 1 && currentPage > 1) {
            currentPage--;
            updatePageLabel();
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                // Search state is set before the request so the response can be matched to
                // lastSearchKeyword.
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    @FXML
    private void onNextPage() {
        // E.g. on page 2 of 5 this moves to page 3; on page 5 of 5 nothing happens.
        if (currentPage < pagerTotalPages) {
            currentPage++;
            updatePageLabel();
            if (categoryMode) {
                client.sendGetProductsByCategory(selectedCategory, currentPage, pageSize);
            } else if (searchMode) {
                awaitingSearchResponse = true;
                inFlightSearchKeyword = lastSearchKeyword;
                searchRequestPending = true;
                client.sendSearchProducts(lastSearchKeyword, currentPage, pageSize);
            } else {
                requestProducts(currentPage);
            }
        }
    }

    private void requestProducts(int page) {
        // Plain browsing requests pages of the size the first page came in (pageSize).
        client.sendGetProductsRequest(page, pageSize);

    }


    private void updatePageLabel() {
        // Shows, e.g., "Page 3 of 5".
        pageLabel.setText("Page " + currentPage + " of " + pagerTotalPages);
    }

    @FXML
    private void onExit(ActionEvent event) {
        System.out.println("🛑 Exiting application...");

        // Stop network services first
        stopNetworkServices();

        // Save any pending data
        saveQueueToDisk();

        // Close WebSocket connection if open
        if (client != null) {
            client.closeConnection(() -> {
                System.out.println("🔌 WebSocket connection closed");
            });
        }

        // Shut down schedulers
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow also interrupts any task currently running on the scheduler thread.
            scheduler.shutdownNow();
        }

        if (pendingSearch != null && !pendingSearch.isDone()) {
            // Passing false does not interrupt a search that is already running.
            pendingSearch.cancel(false);
        }

        // Suggest GC (may not run immediately)
        System.gc();

        // Exit in a background thread to avoid blocking UI
        new Thread(() -> {
            try {
                // A pause of 500 ms lets the UI settle before shutdown.
                Thread.sleep(500); // Give UI time to update
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // Inside finally, so the application still exits when the sleep is interrupted,
                // even though the catch returns.
                Platform.exit();
                System.exit(0);
            }
        }).start();
    }
    
    @FXML
    private void onPreferences() { 
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("POS Preferences");
            dialog.setHeaderText("Configure your POS settings");

            // The font values are read up front because the Appearance tab needs them much later
            // in the method. With no saved key, the fallback string "14" is parsed to 14.
            String savedFontName = prefs.get("fontName", Font.getDefault().getName());
            // fontSize is stored as text (the save step writes getValue().toString()), so it is
            // parsed back to an int here.
            int savedFontSize = Integer.parseInt(prefs.get("fontSize", "14"));

            // Create TabPane for different categories
            TabPane tabPane = new TabPane();

            // ========== BUSINESS INFO TAB ==========
            Tab businessTab = new Tab("Business Info");
            // Each tab is marked unclosable here, and the whole pane is set to UNAVAILABLE again
            // near the end. This keeps a category from being dismissed while Save still reads its
            // controls.
            businessTab.setClosable(false);

            // The three business fields are plain text. Whatever they hold on Save, including an
            // empty string, is written back under the store.* keys.
            TextField storeName = new TextField(prefs.get("store.name", "SAMPLE STORES"));
            storeName.setPromptText("Business name");
            // Lifting the maximum width lets the field stretch across its container instead of
            // stopping at its preferred width. The same call recurs on every stretched control
            // below.
            storeName.setMaxWidth(Double.MAX_VALUE);

            TextField storeLocation = new TextField(prefs.get("store.location", "Kenya"));
            storeLocation.setPromptText("Business location");
            storeLocation.setMaxWidth(Double.MAX_VALUE);

            TextField storeContact = new TextField(prefs.get("store.contact", "+254 700000000"));
            storeContact.setPromptText("Business contact");
            storeContact.setMaxWidth(Double.MAX_VALUE);

            // The 10 passed first is the vertical gap in pixels between the labelled rows.
            VBox businessContent = new VBox(10,
                createLabeledField("Business Name:", storeName),
                createLabeledField("Location:", storeLocation),
                createLabeledField("Contact:", storeContact)
            );
            businessContent.setPadding(new Insets(20));
            
            // Fitting the content to the viewport width with no horizontal bar means only a
            // vertical bar can appear, and only when the tab is taller than the dialog.
            ScrollPane businessScroll = new ScrollPane(businessContent);
            businessScroll.setFitToWidth(true);
            businessScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            businessScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            businessTab.setContent(businessScroll);

            // ========== M-PESA SETTINGS TAB ==========
            Tab mpesaTab = new Tab("M-Pesa Settings");
            mpesaTab.setClosable(false);

            // M-Pesa type selection
            ToggleGroup mpesaTypeGroup = new ToggleGroup();
            // Putting the three radios in one ToggleGroup makes them mutually exclusive. The
            // user-data strings mirror the values stored under mpesa.type, but the save step
            // compares toggle identity rather than reading this data.
            RadioButton noneRadio = new RadioButton("None (Don't show M-Pesa details)");
            noneRadio.setToggleGroup(mpesaTypeGroup);
            noneRadio.setUserData("none");
            
            RadioButton paybillRadio = new RadioButton("Paybill (with Account Number)");
            paybillRadio.setToggleGroup(mpesaTypeGroup);
            paybillRadio.setUserData("paybill");
            
            RadioButton tillRadio = new RadioButton("Till Number");
            tillRadio.setToggleGroup(mpesaTypeGroup);
            tillRadio.setUserData("till");

            // Set selected based on saved preference
            String savedMpesaType = prefs.get("mpesa.type", "none");
            // Any stored value other than paybill or till, including a missing key, selects None.
            // An unknown type therefore opens the dialog with no M-Pesa details chosen.
            if ("paybill".equals(savedMpesaType)) {
                paybillRadio.setSelected(true);
            } else if ("till".equals(savedMpesaType)) {
                tillRadio.setSelected(true);
            } else {
                noneRadio.setSelected(true);
            }

            // Paybill fields (enabled when Paybill selected)
            VBox paybillBox = new VBox(10);
            // The insets are top, right, bottom, left, so the 20-pixel left inset indents the
            // paybill box under its radio.
            paybillBox.setPadding(new Insets(10, 0, 10, 20));
            paybillBox.setStyle("-fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 5; -fx-padding: 10;");
            
            // The empty fallbacks leave the fields blank with only the prompt text showing when
            // nothing has been saved for them.
            TextField paybillNumber = new TextField(prefs.get("paybill.number", ""));
            paybillNumber.setPromptText("e.g., 522522");
            paybillNumber.setMaxWidth(Double.MAX_VALUE);
            
            TextField paybillBusiness = new TextField(prefs.get("paybill.business", ""));
            paybillBusiness.setPromptText("Business name for Paybill");
            paybillBusiness.setMaxWidth(Double.MAX_VALUE);
            
            TextField paybillAccount = new TextField(prefs.get("paybill.account", ""));
            paybillAccount.setPromptText("Account reference (e.g., Phone Number or Customer ID)");
            paybillAccount.setMaxWidth(Double.MAX_VALUE);
            
            paybillBox.getChildren().addAll(
                new Label("PAYBILL DETAILS:"),
                createLabeledField("Paybill Number:", paybillNumber),
                createLabeledField("Business Name:", paybillBusiness),
                createLabeledField("Account Format:", paybillAccount)
            );

            // Till fields (enabled when Till selected)
            VBox tillBox = new VBox(10);
            tillBox.setPadding(new Insets(10, 0, 10, 20));
            tillBox.setStyle("-fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 5; -fx-padding: 10;");
            
            TextField tillNumber = new TextField(prefs.get("till.number", ""));
            tillNumber.setPromptText("e.g., 123456");
            tillNumber.setMaxWidth(Double.MAX_VALUE);
            
            TextField tillBusiness = new TextField(prefs.get("till.business", ""));
            tillBusiness.setPromptText("Business name for Till");
            tillBusiness.setMaxWidth(Double.MAX_VALUE);
            
            tillBox.getChildren().addAll(
                new Label("TILL NUMBER DETAILS:"),
                createLabeledField("Till Number:", tillNumber),
                createLabeledField("Business Name:", tillBusiness)
            );

            // Enable/disable based on selection
            paybillNumber.disableProperty().bind(paybillRadio.selectedProperty().not());
            paybillBusiness.disableProperty().bind(paybillRadio.selectedProperty().not());
            paybillAccount.disableProperty().bind(paybillRadio.selectedProperty().not());
            tillNumber.disableProperty().bind(tillRadio.selectedProperty().not());
            tillBusiness.disableProperty().bind(tillRadio.selectedProperty().not());
            
            // Add checkbox for showing M-Pesa on receipt bottom (large font)
            CheckBox showMpesaOnReceipt = new CheckBox("Show M-Pesa details on receipt (bottom with large font)");
            // This flag defaults to true and is saved whatever M-Pesa type is chosen.
            showMpesaOnReceipt.setSelected(prefs.getBoolean("showMpesaOnReceipt", true));
            showMpesaOnReceipt.setMaxWidth(Double.MAX_VALUE);

            // Preview panel
            Label mpesaPreview = new Label();
            mpesaPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc; -fx-pref-width: 400;");
            
            // Picks the preview by checking both the radio and whether its number field is
            // non-empty. For example, Paybill with number 555, a business name and a blank account
            // prints the header, the number line and the business line, and omits the account
            // line. A selected type with an empty number falls through to the same "No M-Pesa
            // details" text as None.
            Runnable updatePreview = () -> {
                if (paybillRadio.isSelected() && !paybillNumber.getText().isEmpty()) {
                    mpesaPreview.setText(
                        "Preview on receipt (bottom with larger font):\n" +
                        "════════════════════════════════\n" +
                        "        MPESA PAYBILL\n" +
                        "         📱 " + paybillNumber.getText() + " 📱\n" +
                        (paybillBusiness.getText().isEmpty() ? "" : "       " + paybillBusiness.getText() + "\n") +
                        (paybillAccount.getText().isEmpty() ? "" : "     Account: " + paybillAccount.getText() + "\n") +
                        "════════════════════════════════"
                    );
                } else if (tillRadio.isSelected() && !tillNumber.getText().isEmpty()) {
                    mpesaPreview.setText(
                        "Preview on receipt (bottom with larger font):\n" +
                        "════════════════════════════════\n" +
                        "      MPESA TILL NUMBER\n" +
                        "         📱 " + tillNumber.getText() + " 📱\n" +
                        (tillBusiness.getText().isEmpty() ? "" : "       " + tillBusiness.getText() + "\n") +
                        "════════════════════════════════"
                    );
                } else {
                    mpesaPreview.setText("Preview on receipt:\n════════════════════════════════\n   (No M-Pesa details selected)\n════════════════════════════════");
                }
            };

            // Every input the preview reads has a listener, so typing in any field rebuilds the
            // whole text. Text typed into a disabled field cannot happen, since the bindings above
            // block input there.
            paybillNumber.textProperty().addListener((obs, old, n) -> updatePreview.run());
            paybillBusiness.textProperty().addListener((obs, old, n) -> updatePreview.run());
            paybillAccount.textProperty().addListener((obs, old, n) -> updatePreview.run());
            tillNumber.textProperty().addListener((obs, old, n) -> updatePreview.run());
            tillBusiness.textProperty().addListener((obs, old, n) -> updatePreview.run());
            // Switching type is observed on the group rather than on each radio, so one switch
            // triggers a single rebuild.
            mpesaTypeGroup.selectedToggleProperty().addListener((obs, old, n) -> updatePreview.run());

            // None of the listeners fire for the state loaded above, because they were attached
            // after it was set. This queued run fills the label once the event loop next runs.
            Platform.runLater(updatePreview);

            // Each detail box is placed directly under its radio, so the enabled box always sits
            // beside the choice that enables it.
            VBox mpesaContent = new VBox(15,
                new Label("Select M-Pesa Display Type:"),
                noneRadio,
                paybillRadio,
                paybillBox,
                tillRadio,
                tillBox,
                new Separator(),
                showMpesaOnReceipt,
                new Label("Preview:"),
                mpesaPreview
            );
            mpesaContent.setPadding(new Insets(20));
            
            ScrollPane mpesaScroll = new ScrollPane(mpesaContent);
            mpesaScroll.setFitToWidth(true);
            mpesaScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            mpesaScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            mpesaTab.setContent(mpesaScroll);

            // ========== RECEIPT TAB ==========
            Tab receiptTab = new Tab("Receipt");
            receiptTab.setClosable(false);

            CheckBox autoPrintReceipt = new CheckBox("Auto-print receipt after checkout");
            // Auto-print defaults to true. Double printing and the logo default to false when no
            // key is saved.
            autoPrintReceipt.setSelected(prefs.getBoolean("autoPrintReceipt", true));
            autoPrintReceipt.setMaxWidth(Double.MAX_VALUE);

            CheckBox doubleReceiptPrint = new CheckBox("Print double receipt (2 copies)");
            doubleReceiptPrint.setSelected(prefs.getBoolean("doubleReceiptPrint", false));
            doubleReceiptPrint.setMaxWidth(Double.MAX_VALUE);

            CheckBox showLogoOnReceipt = new CheckBox("Show logo on receipt");
            showLogoOnReceipt.setSelected(prefs.getBoolean("showLogoOnReceipt", false));
            showLogoOnReceipt.setMaxWidth(Double.MAX_VALUE);
            
            // Add barcode printing checkbox
            CheckBox printBarcodeCheckBox = new CheckBox("Print barcode on receipt");
            // This key carries a receipt. prefix, unlike its neighbours. The save step writes the
            // same spelling, so the two must change together.
            printBarcodeCheckBox.setSelected(prefs.getBoolean("receipt.printBarcode", true));
            printBarcodeCheckBox.setTooltip(new Tooltip("Prints receipt number as scannable barcode at bottom of receipt"));
            printBarcodeCheckBox.setMaxWidth(Double.MAX_VALUE);

            TextField thankYouMessage = new TextField(prefs.get("thankYouMessage", "Thank you for shopping with us!"));
            thankYouMessage.setPromptText("Thank you message");
            thankYouMessage.setMaxWidth(Double.MAX_VALUE);

            ComboBox<String> currencyComboBox = new ComboBox<>();
            currencyComboBox.getItems().addAll("KES", "USD", "EUR", "GBP");
            // setValue accepts a saved code outside the four listed; it then shows as the current
            // value without appearing in the drop-down.
            currencyComboBox.setValue(prefs.get("currency", "KES"));
            currencyComboBox.setMaxWidth(Double.MAX_VALUE);

            // Receipt width settings
            Label widthLabel = new Label("Receipt Width Settings:");
            widthLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

            ToggleGroup widthGroup = new ToggleGroup();
            RadioButton width32Radio = new RadioButton("32 columns (58mm paper)");
            width32Radio.setToggleGroup(widthGroup);
            // The user data is boxed as Integer 32 or 48. The save step unboxes it directly into
            // receipt.lineWidth.
            width32Radio.setUserData(32);
            RadioButton width48Radio = new RadioButton("48 columns (80mm paper)");
            width48Radio.setToggleGroup(widthGroup);
            width48Radio.setUserData(48);

            // Only an exact 32 selects the narrow layout. The default 48 and any other stored
            // width, such as 40, select 48, so the group always starts with one toggle selected.
            int savedWidth = prefs.getInt("receipt.lineWidth", 48);
            if (savedWidth == 32) {
                width32Radio.setSelected(true);
            } else {
                width48Radio.setSelected(true);
            }

            CheckBox condensedFont = new CheckBox("Use condensed font (fits more characters)");
            condensedFont.setSelected(prefs.getBoolean("receipt.condensedFont", false));
            condensedFont.setMaxWidth(Double.MAX_VALUE);

            // Width preview
            Label widthPreview = new Label();
            widthPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc;");
            
            // Builds the whole sample from scratch on every call. The width is derived from
            // width32Radio alone, so any state where it is unselected renders as 48 columns. The
            // ruler lines use repeat(width), so each dash row is exactly as long as the chosen
            // column count.
            Runnable updateWidthPreview = () -> {
                int width = width32Radio.isSelected() ? 32 : 48;
                boolean condensed = condensedFont.isSelected();
                boolean showBarcode = printBarcodeCheckBox.isSelected();
                StringBuilder preview = new StringBuilder();
                preview.append("Receipt Preview (").append(width).append(" columns");
                if (condensed) {
                    preview.append(", condensed font");
                }
                preview.append("):\n");
                preview.append("-".repeat(width)).append("\n");
                
                // Simulate items section
                if (width == 48) {
                    // At 48 columns the header is 22+1+5+1+18 = 47 characters. The item line is
                    // 22+1+2+1+1+4+1+11 = 43, with 2, 150.0 and 300.0 rendered as " 2", " 150" and
                    // "     300.00".
                    preview.append(String.format("%-22s %5s %18s\n", "Item Name", "Qty", "Price"));
                    preview.append("-".repeat(width)).append("\n");
                    preview.append(String.format("%-22s %2d x%4.0f %11.2f\n", "Sample Product", 2, 150.0, 300.0));
                } else {
                    // At 32 columns the header is 14+1+5+1+10 = 31 characters and the item line is
                    // 14+1+2+1+1+4+1+7 = 31. "Sample Product" is 14 characters, so it exactly
                    // fills its slot with no padding.
                    preview.append(String.format("%-14s %5s %10s\n", "Item Name", "Qty", "Price"));
                    preview.append("-".repeat(width)).append("\n");
                    preview.append(String.format("%-14s %2d x%4.0f %7.2f\n", "Sample Product", 2, 150.0, 300.0));
                }
                
                preview.append("-".repeat(width)).append("\n");
                // This line uses one format for both widths: 18+1+13 = 32 characters, with "KES
                // 300.00" right-aligned in the last 13.
                preview.append(String.format("%-18s %13s\n", "TOTAL:", "KES 300.00"));
                
                // Add barcode to preview
                if (showBarcode) {
                    preview.append("\n");
                    preview.append("[BARCODE] 123456\n");
                    preview.append("▌▌▌▌ ▌▌▌▌ ▌▌▌▌ ▌▌▌▌\n"); // Simulate barcode lines
                } else {
                    preview.append("\n");
                    preview.append("(Barcode printing disabled)\n");
                }
                
                widthPreview.setText(preview.toString());
            };
            
            // Update preview when any checkbox changes
            printBarcodeCheckBox.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            width32Radio.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            width48Radio.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            condensedFont.selectedProperty().addListener((obs, old, n) -> updateWidthPreview.run());
            // As with the M-Pesa preview, this queued run covers the initial state, which no
            // listener reports.
            Platform.runLater(updateWidthPreview);

            VBox receiptContent = new VBox(10,
                autoPrintReceipt,
                doubleReceiptPrint,
                showLogoOnReceipt,
                printBarcodeCheckBox,  // Add barcode checkbox
                createLabeledField("Thank You Message:", thankYouMessage),
                createLabeledField("Currency:", currencyComboBox),
                new Separator(),
                widthLabel,
                width32Radio,
                width48Radio,
                condensedFont,
                new Label("Preview:"),
                widthPreview
            );
            receiptContent.setPadding(new Insets(20));

            ScrollPane receiptScroll = new ScrollPane(receiptContent);
            receiptScroll.setFitToWidth(true);
            receiptScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            receiptScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            receiptTab.setContent(receiptScroll);

            // ========== TAX EXEMPT TAB ==========
            Tab taxExemptTab = new Tab("Tax Exempt");
            taxExemptTab.setClosable(false);
            
            // Tax Exempt Header
            Label taxExemptHeader = new Label("Tax Exempt Settings:");
            taxExemptHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
           
            // Tax Exempt Indicator checkbox
            CheckBox showTaxExemptIndicator = new CheckBox("Show tax exempt indicator (*) on receipts");
            // The indicator defaults to false, so a fresh preview shows unmarked rows.
            showTaxExemptIndicator.setSelected(prefs.getBoolean("receipt.showTaxExemptIndicator", false));
            showTaxExemptIndicator.setTooltip(new Tooltip("Adds an asterisk (*) next to tax-exempt items on receipts"));
            showTaxExemptIndicator.setMaxWidth(Double.MAX_VALUE);
         
            // Tax Exempt Preview
            Label taxExemptPreview = new Label();
            taxExemptPreview.setStyle("-fx-font-family: 'Consolas'; -fx-font-size: 11px; -fx-background-color: #f0f0f0; -fx-padding: 10; -fx-border-color: #ccc; -fx-pref-width: 400;");
            
            // Reads width32Radio from the Receipt tab, so this preview follows the width chosen
            // there. It formats two sample rows with the same column widths as the header row of
            // the width preview. When the indicator is on, it appends an asterisk to Milk and adds
            // a legend after a blank line.
            Runnable updateTaxExemptPreview = () -> {
                int width = width32Radio.isSelected() ? 32 : 48;
                boolean showIndicator = showTaxExemptIndicator.isSelected();
                
                StringBuilder preview = new StringBuilder();
                preview.append("Receipt Preview (").append(width).append(" columns):\n");
                preview.append("-".repeat(width)).append("\n");
                
                if (width == 48) {
                    if (showIndicator) {
                        preview.append(String.format("%-22s %5s %18s\n", "Milk*", "2 x100", "200.00"));
                        preview.append(String.format("%-22s %5s %18s\n", "Bread", "1 x50", "50.00"));
                        preview.append("\n");
                        preview.append("* Tax exempt item(s)\n");
                    } else {
                        preview.append(String.format("%-22s %5s %18s\n", "Milk", "2 x100", "200.00"));
                        preview.append(String.format("%-22s %5s %18s\n", "Bread", "1 x50", "50.00"));
                    }
                } else {
                    if (showIndicator) {
                        preview.append(String.format("%-14s %5s %10s\n", "Milk*", "2 x100", "200.00"));
                        preview.append(String.format("%-14s %5s %10s\n", "Bread", "1 x50", "50.00"));
                        preview.append("\n");
                        preview.append("* Tax exempt item(s)\n");
                    } else {
                        preview.append(String.format("%-14s %5s %10s\n", "Milk", "2 x100", "200.00"));
                        preview.append(String.format("%-14s %5s %10s\n", "Bread", "1 x50", "50.00"));
                    }
                }
                
                taxExemptPreview.setText(preview.toString());
            };
            
            // Update preview when settings change
            showTaxExemptIndicator.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            // The width radios carry a second pair of listeners for this preview. A single width
            // change therefore reruns both the width and the tax-exempt previews.
            width32Radio.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            width48Radio.selectedProperty().addListener((obs, old, n) -> updateTaxExemptPreview.run());
            
            // This queued run fills the tax-exempt label for the starting width and checkbox
            // state.
            Platform.runLater(updateTaxExemptPreview);
            
            VBox taxExemptContent = new VBox(10,
                taxExemptHeader,
                showTaxExemptIndicator,
                new Separator(),
                new Label("Preview:"),
                taxExemptPreview
            );
            taxExemptContent.setPadding(new Insets(20));
            
            ScrollPane taxExemptScroll = new ScrollPane(taxExemptContent);
            taxExemptScroll.setFitToWidth(true);
            taxExemptScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            taxExemptScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            taxExemptTab.setContent(taxExemptScroll);

            // ========== APPEARANCE TAB ==========
            Tab appearanceTab = new Tab("Appearance");
            appearanceTab.setClosable(false);

            CheckBox darkThemeToggle = new CheckBox("Enable dark theme");
            darkThemeToggle.setSelected(prefs.getBoolean("darkTheme", false));
            darkThemeToggle.setMaxWidth(Double.MAX_VALUE);

            ComboBox<String> fontNameComboBox = new ComboBox<>();
            // The list holds the font families available to JavaFX on this machine. The saved name
            // is set as the value even if that family is absent from the list.
            fontNameComboBox.getItems().addAll(Font.getFamilies());
            fontNameComboBox.setValue(savedFontName);
            fontNameComboBox.setMaxWidth(Double.MAX_VALUE);

            ComboBox<Integer> fontSizeComboBox = new ComboBox<>();
            // The list offers common sizes. setValue with a saved size selects it when listed; any
            // other parsed size is shown as the value without a list entry.
            fontSizeComboBox.getItems().addAll(10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 24);
            fontSizeComboBox.setEditable(true);
            fontSizeComboBox.setValue(savedFontSize);
            fontSizeComboBox.setMaxWidth(Double.MAX_VALUE);
            
            CheckBox lowStockWarning = new CheckBox("Warn when stock is low");
            lowStockWarning.setSelected(prefs.getBoolean("lowStockWarning", true));
            lowStockWarning.setMaxWidth(Double.MAX_VALUE);

            VBox appearanceContent = new VBox(10,
                darkThemeToggle,
                lowStockWarning,
                new Separator(),
                createLabeledField("Font Family:", fontNameComboBox),
                createLabeledField("Font Size:", fontSizeComboBox)
            );
            appearanceContent.setPadding(new Insets(20));

            ScrollPane appearanceScroll = new ScrollPane(appearanceContent);
            appearanceScroll.setFitToWidth(true);
            appearanceScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            appearanceScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            appearanceTab.setContent(appearanceScroll);

            // Add all tabs
            tabPane.getTabs().addAll(businessTab, mpesaTab, receiptTab, taxExemptTab, appearanceTab);
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

            // Wrap in ScrollPane
            ScrollPane mainScrollPane = new ScrollPane(tabPane);
            mainScrollPane.setFitToWidth(true);
            // Fitting to height as well as width makes the TabPane fill the dialog's content area,
            // so the outer bar appears only below the tab pane's minimum height.
            mainScrollPane.setFitToHeight(true);
            mainScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            mainScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

            dialog.getDialogPane().setContent(mainScrollPane);
            // The preferred 650 by 650 size sets the opening size. The minimums of 550 wide and
            // 500 high limit how far the dialog can be shrunk.
            dialog.getDialogPane().setPrefWidth(650);
            dialog.getDialogPane().setPrefHeight(650);
            dialog.getDialogPane().setMinHeight(500);
            dialog.getDialogPane().setMinWidth(550);

            // OK_DONE marks Save as the affirmative button, so the ButtonBar places it in the
            // platform's usual position beside Cancel.
            ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

            // The converter runs with whichever button closed the dialog. Only Save writes
            // anything; Cancel leaves every stored value untouched. All writes happen here as side
            // effects because the dialog's result type is Void.
            dialog.setResultConverter(button -> onPreferencesSaveResult(saveButtonType, storeName,
                    storeLocation, storeContact, mpesaTypeGroup, paybillNumber, paybillBusiness,
                    paybillAccount, tillNumber, tillBusiness, showMpesaOnReceipt, autoPrintReceipt,
                    doubleReceiptPrint, showLogoOnReceipt, printBarcodeCheckBox, thankYouMessage,
                    currencyComboBox, widthGroup, condensedFont, width32Radio, showTaxExemptIndicator,
                    darkThemeToggle, fontNameComboBox, fontSizeComboBox, lowStockWarning, paybillRadio,
                    tillRadio, button));

            // showAndWait blocks this handler while the dialog runs its own nested event loop.
            // That loop is where the queued initial preview runs take effect.
            dialog.showAndWait();
        }


    private VBox createLabeledField(String label, Node field) {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");
        VBox box = new VBox(5, lbl, field);
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    @FXML
    private void onOpenCalculator(ActionEvent actionEvent) {
        CalculatorApp.showCalculator();
    }

    @FXML
    private void onCheckPayment() {
        // Blank or whitespace-only input sends nothing and only logs to standard output.
        String phone = phoneField.getText().trim();
        if (!phone.isEmpty()) {
            client.sendCheckRecentPayment(phone);
        } else {
            System.out.println("Phone number is required.");
        }
    }

    @FXML
    private void onPaidAmountChanged() {
        try {
            // Both values must parse as plain numbers; any text around the total, or an empty paid
            // field, throws NumberFormatException and the change shows 0.00.
            String totalStr = totalLabel.getText();
            double total = Double.parseDouble(totalStr);
            double paid = Double.parseDouble(paidAmountField.getText());
            double change = paid - total;
            // Underpayment is clamped to zero: total 450 and paid 500 give 50.00, while paid 400
            // gives 0.00 rather than -50.00.
            changeLabel.setText(String.format("%.2f", Math.max(change, 0)));
        } catch (NumberFormatException e) {
            changeLabel.setText("0.00");
        }
    }

    @FXML
    private void onAccountSettings() {}

    @FXML
    private void onThemeSettings() {}

    private void removeCartItem(int index) {
        // Indexes outside the list are ignored, so a stale or -1 selection index is harmless.
        if (index < 0 || index >= cartItems.size()) return;
        String item = cartItems.get(index);
        ParsedItem parsed = parseCartItem(item);
        if (parsed == null) {
            cartItems.remove(index);
            // The size check removes a price only if cartPrices actually reaches this index, so a
            // shorter price list does not throw.
            if (index < cartPrices.size()) cartPrices.remove(index);
            updateAndSave();
            return;
        }
        // A single unit, or an unreadable line, is removed without asking; only quantities above
        // one open the choice dialog.
        if (parsed.qty == 1) {
            cartItems.remove(index);
            if (index < cartPrices.size()) cartPrices.remove(index);
            updateAndSave();
        } else {
            showQuantityRemovalDialog(index, parsed);
        }
    }

    private void showQuantityRemovalDialog(int index, ParsedItem parsed) {
        ChoiceDialog<String> dialog = new ChoiceDialog<>("Remove One", Arrays.asList("Remove One", "Remove Some", "Remove All"));
        dialog.setTitle("Remove Quantity");
        dialog.setHeaderText("How would you like to remove items?");
        dialog.setContentText(parsed.name + "\nCurrent quantity: " + parsed.qty);

        // Closing the dialog without a choice leaves the cart unchanged.
        Optional<String> choice = dialog.showAndWait();
        if (choice.isPresent()) {
            switch (choice.get()) {
                case "Remove One":
                    // Decrements the parsed copy, then writes it back as a new display string and
                    // price through updateCartItem.
                    parsed.qty--;
                    updateCartItem(index, parsed);
                    updateAndSave();
                    break;
                case "Remove Some":
                    askForQuantityToRemove(index, parsed);
                    break;
                case "Remove All":
                    cartItems.remove(index);
                    if (index < cartPrices.size()) cartPrices.remove(index);
                    updateAndSave();
                    break;
            }
        }
    }

    private void askForQuantityToRemove(int index, ParsedItem parsed) {
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle("Remove Quantity");
        dialog.setHeaderText("How many items to remove from " + parsed.name + "?");

        ButtonType removeButton = new ButtonType("Remove", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(removeButton, ButtonType.CANCEL);

        Spinner<Integer> spinner = new Spinner<>();
        // Range is 1 to qty-1 starting at 1: for qty 5 the user can remove 1 to 4, and removing 3
        // leaves 2. This dialog is reached only with qty of at least 2, so the range is never
        // empty.
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, parsed.qty - 1, 1);
        spinner.setValueFactory(valueFactory);
        spinner.setEditable(true);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Current quantity: " + parsed.qty),
                new HBox(10, new Label("Quantity to remove:"), spinner)
        );
        dialog.getDialogPane().setContent(content);

        // The value this call returns becomes the Optional read below; an empty Optional leaves
        // the cart unchanged.
        dialog.setResultConverter(buttonType -> onRemoveQuantityResult(removeButton, spinner, buttonType));

        Optional<Integer> result = dialog.showAndWait();
        result.ifPresent(quantityToRemove -> {
            // Removing the whole quantity deletes the line and its price instead of writing a
            // zero-quantity item.
            if (quantityToRemove == parsed.qty) {
                cartItems.remove(index);
                if (index < cartPrices.size()) cartPrices.remove(index);
            } else {
                parsed.qty -= quantityToRemove;
                updateCartItem(index, parsed);
            }
            updateAndSave();
        });
    }

    private void updateCartItem(int index, ParsedItem parsed) {
        // The display string is rebuilt from the same name and price with the new quantity.
        cartItems.set(index, formatCartItem(parsed.name, parsed.price, parsed.qty));
        if (index < cartPrices.size()) {
            // The parsed price is the unit price, so the stored line price is it times the quantity
            // left. Example: unit price 100 with qty now 2 gives a stored price of 200.
            cartPrices.set(index, parsed.price * parsed.qty);
        }
    }

    /**
     * Order matters: the total is recalculated first, then both lists are persisted, then the
     * ListView is refreshed so in-place set() changes are redrawn.
     */
    private void updateAndSave() {
        updateTotal();
        CartStorage.saveCart(cartItems, cartPrices);
        cartListView.refresh();
    }

    @FXML
    private void onForwardCart() {
        if (cartItems.isEmpty()) {
            showAlert("Cart Empty", "Cannot forward empty cart.");
            return;
        }

        Alert loadingAlert = new Alert(Alert.AlertType.INFORMATION);
        loadingAlert.setTitle("Searching");
        loadingAlert.setHeaderText("Scanning network for other POS terminals...");
        loadingAlert.setContentText("Please wait...");
        // show() rather than showAndWait() keeps the FX thread free while the scan runs; the alert
        // is closed from runLater in both the success and the error path.
        loadingAlert.show();

        new Thread(() -> {
            try {
                // Discovery blocks, with 2000 passed as its timeout, so it runs on a separate
                // thread to keep the UI responsive.
                List<String> computers = NetworkDiscovery.discoverComputers(discoveryPort, 2000);
                Platform.runLater(() -> {
                    loadingAlert.close();
                    if (computers.isEmpty()) {
                        showAlert("No Computers Found",
                                "No other POS terminals found on the network.\n" +
                                        "Make sure they're running and on the same network.");
                    } else {
                        showComputerSelectionDialog(computers);
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    loadingAlert.close();
                    showAlert("Discovery Error", "Failed to scan network: " + e.getMessage());
                });
            }
        }).start();
    }

    private void showComputerSelectionDialog(List<String> computers) {
        Dialog<Pair<String, Integer>> dialog = new Dialog<>();
        dialog.setTitle("Select Computer");
        dialog.setHeaderText("Found " + computers.size() + " computer(s)");

        List<String> allOptions = new ArrayList<>();
        // The local machine is always the first option, so a cart can be forwarded even when the
        // scan finds nothing else.
        allOptions.add("This Computer (localhost:" + cartReceiverPort + ")");
        allOptions.addAll(computers);

        ListView<String> listView = new ListView<>(FXCollections.observableArrayList(allOptions));
        listView.setPrefHeight(200);

        TextField portField = new TextField(String.valueOf(cartReceiverPort));
        portField.setPromptText("Port (default: " + cartReceiverPort + ")");

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Select a computer to forward cart to:"),
                listView,
                new Label("Port on target computer:"),
                portField,
                new Label("⚠️  Target must be listening on this port")
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);

        ButtonType forwardButton = new ButtonType("Forward", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(forwardButton, ButtonType.CANCEL);

        // The value this call returns becomes the target pair below; cancelling yields an empty
        // Optional and nothing is sent.
        dialog.setResultConverter(dialogButton -> onComputerSelectionResult(forwardButton, listView, portField, dialogButton));

        Optional<Pair<String, Integer>> result = dialog.showAndWait();
        // The pair key is used as the target host and the value as the port.
        result.ifPresent(pair -> forwardCartToComputer(pair.getKey(), pair.getValue()));
    }

    private String parseIPFromSelection(String selection) {
        // Any entry containing "This Computer" maps to the loopback address; every other entry is
        // returned unchanged apart from trimming.
        if (selection.contains("This Computer")) {
            return "127.0.0.1";
        }
        return selection.trim();
    }

    private void forwardCartToComputer(String ipAddress, int port) {
        try {
            // The JSON is built on the calling thread from the current cart state, so later edits
            // to the cart do not change what is sent.
            ObjectMapper mapper = new ObjectMapper();

            ObjectNode cartData = mapper.createObjectNode();
            cartData.put("type", "CART_FORWARD");
            cartData.put("cartId", UUID.randomUUID().toString());
            // Falls back to "Unknown" when no user is logged in.
            cartData.put("sender", SessionData.loggedInUsername != null ? SessionData.loggedInUsername : "Unknown");
            cartData.put("senderIp", getLocalIPAddress());
            cartData.put("timestamp", System.currentTimeMillis());

            ArrayNode itemsArray = mapper.createArrayNode();
            for (String item : cartItems) {
                ParsedItem parsed = parseCartItem(item);
                // Lines that cannot be parsed are left out, so the delivered count reported below
                // can be smaller than the number of cart lines.
                if (parsed != null) {
                    ObjectNode itemNode = mapper.createObjectNode();
                    itemNode.put("name", parsed.name);
                    itemNode.put("price", parsed.price);
                    itemNode.put("quantity", parsed.qty);
                    itemsArray.add(itemNode);
                }
            }
            cartData.set("items", itemsArray);

            String jsonData = mapper.writeValueAsString(cartData);

            new Thread(() -> {
                try (Socket socket = new Socket()) {
                    // The connect attempt is limited to 3000 ms; running out of time raises
                    // SocketTimeoutException, which is handled by the catch below.
                    socket.connect(new InetSocketAddress(ipAddress, port), 3000);

                    try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {

                        // The protocol is one line each way: the whole JSON document goes out as a
                        // single line, and one reply line is read back.
                        out.println(jsonData);
                        String response = in.readLine();

                        // Only the exact reply CART_RECEIVED produces a success message; any other
                        // reply, or a connection closed without a line, shows nothing.
                        if ("CART_RECEIVED".equals(response)) {
                            Platform.runLater(() -> {
                                showAlert("Success",
                                        "Cart sent to " + ipAddress + "\n" +
                                                itemsArray.size() + " items delivered");
                            });
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Platform.runLater(() -> {
                        showAlert("Timeout", "No response from " + ipAddress);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        showAlert("Failed", "Could not send cart: " + e.getMessage());
                    });
                }
            }).start();

        } catch (Exception e) {
            // Reached only by failures while building or serialising the JSON, because failures on
            // the socket thread are reported inside that thread.
            showAlert("Error", "Failed to prepare cart: " + e.getMessage());
        }
    }

    private String getLocalIPAddress() {
        try {
            // Returns the address the local host name resolves to, or "Unknown" if the lookup
            // throws.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    @FXML
    private void onRestoreCartFromQueue() {
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        // Carts whose customer name holds parentheses count as network carts
        long networkCarts = savedCartsQueue.stream()
                .filter(c -> c.customerName.contains("(") && c.customerName.contains(")"))
                .count();
        // Every cart that is not a network cart is counted as local, so the two counts always add
        // up to the queue size.
        long localCarts = savedCartsQueue.size() - networkCarts;

        if (!cartItems.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Current Cart Not Empty");
            alert.setHeaderText("You have items in your current cart");
            alert.setContentText("Saved carts: " + savedCartsQueue.size() +
                    " (Network: " + networkCarts + ", Local: " + localCarts + ")\n\n" +
                    "What would you like to do with the current cart?");

            ButtonType saveToQueueButton = new ButtonType("Save Current to Queue", ButtonBar.ButtonData.YES);
            ButtonType discardButton = new ButtonType("Discard Current", ButtonBar.ButtonData.NO);
            ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

            // Replacing the default buttons means dismissing the dialog or choosing Cancel leaves
            // both the current cart and the queue unchanged.
            alert.getButtonTypes().setAll(saveToQueueButton, discardButton, cancelButton);

            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent()) {
                if (result.get() == saveToQueueButton) {
                    // onSaveCartToQueue runs before the selection dialog is built, so whatever it
                    // does to the queue shows in the list.
                    onSaveCartToQueue();
                    showCartQueueSelection();
                } else if (result.get() == discardButton) {
                    showCartQueueSelection();
                }
            }
        } else {
            showCartQueueSelection();
        }
    }

    private void showCartQueueSelection() {
        // Checked again because this method is also reached directly and after saving, not only
        // through the empty check in onRestoreCartFromQueue.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        Dialog<SavedCart> dialog = new Dialog<>();
        dialog.setTitle("📋 Saved Carts Queue");
        dialog.setHeaderText("Select a cart to restore (" + savedCartsQueue.size() + " in queue)");

        ListView<String> listView = new ListView<>();
        ObservableList<String> cartList = FXCollections.observableArrayList();
        int position = 1;

        for (SavedCart cart : savedCartsQueue) {
            String timeAgo = formatWaitTime(System.currentTimeMillis() - cart.savedTime);
            // Uses the same parentheses test as the network count: the antenna icon marks network
            // carts and the disk icon marks local ones.
            String icon = cart.customerName.contains("(") && cart.customerName.contains(")") ? "📡" : "💾";

            // Names longer than 30 characters are cut to 27 plus "...", giving 30 characters, and
            // notes are appended only when non-empty, so customerName and notes must be non-null.
            String entry = String.format("%s %d. %s - %d items - KES %.2f (%s ago)%s",
                    icon,
                    position++,
                    cart.customerName.length() > 30 ?
                            cart.customerName.substring(0, 27) + "..." :
                            cart.customerName,
                    cart.items.size(),
                    cart.getTotal(),
                    timeAgo,
                    cart.notes.isEmpty() ? "" : " - " + cart.notes);

            cartList.add(entry);
        }

        listView.setItems(cartList);
        listView.setPrefHeight(200);
        // Preselects the first cart so there is a selection as soon as the dialog opens.
        listView.getSelectionModel().select(0);

        TextArea previewArea = new TextArea();
        previewArea.setEditable(false);
        previewArea.setPrefHeight(250);
        previewArea.setWrapText(true);
        previewArea.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: 12px;");
        previewArea.setPromptText("Select a cart to preview items");

        listView.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) ->
                onCartQueueSelectionChanged(previewArea, obs, oldVal, newVal));

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Select cart to restore:"),
                listView,
                new Label("Preview:"),
                previewArea
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(600);
        dialog.getDialogPane().setPrefHeight(500);

        ButtonType restoreButton = new ButtonType("Restore Selected", ButtonBar.ButtonData.OK_DONE);
        ButtonType removeButton = new ButtonType("Remove Selected", ButtonBar.ButtonData.OTHER);
        ButtonType removeAllButton = new ButtonType("Remove All", ButtonBar.ButtonData.OTHER);
        dialog.getDialogPane().getButtonTypes().addAll(restoreButton, removeButton, removeAllButton, ButtonType.CANCEL);

        // The value this call returns, using the four buttons and the list selection, is the cart
        // handed to ifPresent below; an empty result restores nothing.
        dialog.setResultConverter(buttonType -> onCartQueueSelectionResult(restoreButton, listView, removeButton,
                removeAllButton, dialog, buttonType));

        Optional<SavedCart> result = dialog.showAndWait();

        result.ifPresent(selectedCart -> {
            if (!cartItems.isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Current Cart Not Empty");
                alert.setHeaderText("Replace current cart?");
                alert.setContentText("Your current cart has " + cartItems.size() + " items. What would you like to do?");

                ButtonType replaceButton = new ButtonType("Replace", ButtonBar.ButtonData.YES);
                ButtonType addButton = new ButtonType("Add to Current", ButtonBar.ButtonData.NO);
                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

                alert.getButtonTypes().setAll(replaceButton, addButton, cancelButton);

                Optional<ButtonType> choice = alert.showAndWait();
                if (choice.isPresent()) {
                    if (choice.get() == replaceButton) {
                        // Replace discards the current lines and copies in the saved strings, then
                        // rebuilds prices as price times quantity from each parsed line; only
                        // lines that parse add a price.
                        cartItems.clear();
                        cartPrices.clear();
                        cartItems.addAll(selectedCart.items);
                        cartPrices.clear();
                        for (String item : selectedCart.items) {
                            ParsedItem parsed = parseCartItem(item);
                            if (parsed != null) {
                                cartPrices.add(parsed.price * parsed.qty);
                            }
                        }
                        // remove() uses object identity because SavedCart does not override
                        // equals, so only this exact snapshot leaves the queue.
                        savedCartsQueue.remove(selectedCart);
                        updateTotal();
                        CartStorage.saveCart(cartItems, cartPrices);
                        cartListView.refresh();
                        showAlert("Cart Restored", "Cart for " + selectedCart.customerName + " restored.\nItems: " + selectedCart.items.size() + "\nTotal: KES " + String.format("%.2f", selectedCart.getTotal()));
                    } else if (choice.get() == addButton) {
                        for (String item : selectedCart.items) {
                            ParsedItem parsed = parseCartItem(item);
                            if (parsed != null) {
                                // Adding goes through addToCart line by line instead of copying
                                // strings, so saved items are added to the current cart through
                                // the same path as new items.
                                addToCart(parsed.name, parsed.price, parsed.qty);
                            }
                        }
                        savedCartsQueue.remove(selectedCart);
                        showAlert("Items Added", "Items from " + selectedCart.customerName + " added to current cart.");
                    }
                }
            } else {
                // With an empty current cart the saved cart is restored straight away, following
                // the same steps as Replace.
                cartItems.clear();
                cartPrices.clear();
                cartItems.addAll(selectedCart.items);
                cartPrices.clear();
                for (String item : selectedCart.items) {
                    ParsedItem parsed = parseCartItem(item);
                    if (parsed != null) {
                        cartPrices.add(parsed.price * parsed.qty);
                    }
                }
                savedCartsQueue.remove(selectedCart);
                updateTotal();
                CartStorage.saveCart(cartItems, cartPrices);
                cartListView.refresh();
                showAlert("Cart Restored", "Cart for " + selectedCart.customerName + " restored.\nItems: " + selectedCart.items.size() + "\nTotal: KES " + String.format("%.2f", selectedCart.getTotal()));
            }

            // Runs after every outcome, including cancelling the replace prompt, so the queue
            // button matches the current queue.
            updateQueueButton();
        });
    }
    // Helper method for text truncation
    private String truncate(String str, int length) {
        // Null gives an empty string. A longer string keeps its first length-3 characters plus
        // "...", so truncate("Grand Ballroom", 10) returns "Grand B...".
        if (str == null) return "";
        if (str.length() <= length) return str;
        return str.substring(0, length - 3) + "...";
    }

    // ================ QUEUE UI METHODS ================
    @FXML
    private void onViewSavedQueue() {
        // Returning here stops an empty dialog from opening.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty", "No saved carts in queue.");
            return;
        }

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("\ud83d\udccb Saved Carts Queue");
        dialog.setHeaderText("Carts waiting: " + savedCartsQueue.size());

        ListView<String> listView = new ListView<>();
        ObservableList<String> cartList = FXCollections.observableArrayList();

        // Entries are numbered from 1 in queue order, for example "1. Guest - 3 items - KES 450.00
        // (2m 5s ago)". A bracketed note is appended only when notes is non-empty.
        int position = 1;
        for (SavedCart cart : savedCartsQueue) {
            String timeAgo = formatWaitTime(System.currentTimeMillis() - cart.savedTime);
            String entry = String.format("%d. %s - %d items - KES %.2f (%s ago)%s",
                    position++,
                    cart.customerName,
                    cart.items.size(),
                    cart.getTotal(),
                    timeAgo,
                    cart.notes.isEmpty() ? "" : " [" + cart.notes + "]"
            );
            cartList.add(entry);
        }

        listView.setItems(cartList);
        listView.setPrefHeight(200);

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER);

        Button restoreFirstBtn = new Button("Restore First in Queue");
        // Each button hands the dialog along with its event to its handler.
        restoreFirstBtn.setOnAction(e -> onRestoreQueuedCartClicked(dialog, e));

        Button clearBtn = new Button("Clear Queue");
        clearBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white;");
        clearBtn.setOnAction(e -> onClearQueueClicked(dialog, e));

        buttonBox.getChildren().addAll(restoreFirstBtn, clearBtn);

        VBox content = new VBox(10);
        content.getChildren().addAll(
                new Label("Saved carts (FIFO - First In, First Out):"),
                listView,
                buttonBox
        );
        content.setPadding(new Insets(15));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(500);
        // CLOSE is the only dialog button, so the dialog yields no value. showAndWait blocks the
        // caller until the dialog is dismissed.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        dialog.showAndWait();
    }

    /**
     * Integer division drops fractions. Under a minute only seconds are printed; otherwise minutes
     * plus the remaining seconds, with no hour unit. So 125000 ms gives "2m 5s" and 3700000 ms
     * gives "61m 40s".
     */
    private String formatWaitTime(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + "m " + seconds + "s";
    }

    @FXML
    private void onViewQueue() {
        // Same empty check as onViewSavedQueue, but with a hint about saving. A non-empty queue is
        // handed to showCartQueueSelection.
        if (savedCartsQueue.isEmpty()) {
            showAlert("Queue Empty",
                    "No saved carts in queue.\n\n" +
                            "Use 'Save Cart' to save your current cart for later.");
            return;
        }
        showCartQueueSelection();
    }

    /**
     * Lets code without a controller reference refresh the button. It posts to the JavaFX thread
     * and calls updateQueueButton through instance; when instance is null it only logs, and the
     * button catches up on the next refresh.
     */
    private static void refreshQueueButton() {
        Platform.runLater(() -> {
            if (instance != null) {
                instance.updateQueueButton();
                System.out.println("\ud83d\udd04 Queue button updated via static reference");
            } else {
                System.out.println("\ud83d\udcdd Queue updated while POS inactive (instance null)");
            }
        });
    }

    /**
     * The body is posted with runLater, so callers on any thread can use it. When called from
     * refreshQueueButton, which is already on the FX thread, this adds a second queued hop.
     */
    private void updateQueueButton() {
        Platform.runLater(() -> {
            if (queueButton != null) {
                int count = savedCartsQueue.size();

                // A non-empty queue turns the button orange, shows the count and builds a tooltip
                // listing the carts. An empty queue reverts the button to blue with a fixed
                // tooltip.
                if (count > 0) {
                    queueButton.setText("\ud83d\udccb Queue (" + count + ")");
                    queueButton.setStyle("-fx-background-color: #e67e22; -fx-text-fill: white; -fx-font-weight: bold;");

                    StringBuilder tooltipText = new StringBuilder("Queued Carts:\n");
                    int i = 1;
                    for (SavedCart cart : savedCartsQueue) {
                        // Names containing "(" get a different icon. showQueueRestoredNotification
                        // applies a similar parenthesis test to count network carts.
                        String icon = cart.customerName.contains("(") ? "\ud83d\udce1" : "\ud83d\udcbe";
                        // Names longer than 20 characters are cut to 17 characters plus "...", so
                        // a name never takes more than 20 characters on a tooltip line.
                        tooltipText.append(String.format("%s %d. %s - KES %.2f\n",
                                icon, i++, cart.customerName.length() > 20 ?
                                        cart.customerName.substring(0, 17) + "..." : cart.customerName,
                                cart.getTotal()));
                        // i is incremented inside the format call, so after the fifth entry it
                        // reads 6 and the loop stops. With 8 carts the tooltip lists five and ends
                        // with "... and 3 more".
                        if (i > 5) { // Show first 5 only
                            if (savedCartsQueue.size() > 5) {
                                tooltipText.append("   ... and " + (savedCartsQueue.size() - 5) + " more");
                            }
                            break;
                        }
                    }
                    Tooltip tooltip = new Tooltip(tooltipText.toString());
                    tooltip.setShowDelay(Duration.millis(100));
                    queueButton.setTooltip(tooltip);
                } else {
                    queueButton.setText("\ud83d\udccb Queue (0)");
                    queueButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white;");
                    queueButton.setTooltip(new Tooltip("No queued carts"));
                }
            }

            // The restore button mirrors the same count, dropping the number entirely when the
            // queue is empty.
            if (restoreCartButton != null) {
                int count = savedCartsQueue.size();
                restoreCartButton.setText(count > 0 ?
                        "\ud83d\udccb Saved (" + count + ")" : "\ud83d\udccb Saved");
            }
        });
    }

    @FXML
    private void onSaveCartToQueue() {
        // An empty cart is rejected before any dialog is built.
        if (cartItems.isEmpty()) {
            showAlert("Empty Cart", "Cannot save an empty cart to queue.");
            return;
        }

        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle("Save Cart to Queue");
        dialog.setHeaderText("Save current cart for later");

        Label customerLabel = new Label("Customer Name (Optional):");
        TextField customerField = new TextField();
        customerField.setPromptText("Enter customer name");

        Label notesLabel = new Label("Notes (Optional):");
        TextField notesField = new TextField();
        notesField.setPromptText("e.g., Waiting for payment, On hold, etc.");

        VBox content = new VBox(10);
        content.getChildren().addAll(
                customerLabel, customerField,
                notesLabel, notesField
        );
        content.setPadding(new Insets(10));

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(300);

        ButtonType saveButton = new ButtonType("Save to Queue", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        // The converter turns the clicked button and both fields into the dialog's result.
        // Cancelling yields an empty Optional, so the ifPresent block below never runs.
        dialog.setResultConverter(buttonType -> onSaveCartResult(saveButton, customerField, notesField, buttonType)
        );

        Optional<Pair<String, String>> result = dialog.showAndWait();

        result.ifPresent(data -> {
            String customerName = data.getKey();
            String notes = data.getValue();

            // An empty customer name becomes "Guest". The lists are copied here and again inside
            // the SavedCart constructor.
            SavedCart savedCart = new SavedCart(
                    new ArrayList<>(cartItems),
                    new ArrayList<>(cartPrices),
                    customerName.isEmpty() ? "Guest" : customerName,
                    notes
            );

            // The cart is added at the tail, so the oldest saved cart stays at the head for FIFO
            // restore.
            savedCartsQueue.add(savedCart);

            // Clear current cart
            cartItems.clear();
            // The live cart is emptied only after the snapshot is queued. updateTotal then
            // refreshes the displayed total, and CartStorage.clearCart also clears the stored
            // cart.
            cartPrices.clear();
            updateTotal();

            // Clear cart file
            CartStorage.clearCart();

            // Read after the add, so the third cart saved onto an empty queue reports position 3.
            int queueSize = savedCartsQueue.size();
            showAlert("\u2705 Cart Saved",
                    "Cart saved to queue.\n" +
                            "Customer: " + savedCart.customerName + "\n" +
                            "Items: " + savedCart.items.size() + "\n" +
                            "Total: KES " + String.format("%.2f", savedCart.getTotal()) + "\n\n" +
                            "Position in queue: " + queueSize + "\n" +
                            "Click the 'Queue' button to view all queued carts.");

            updateQueueButton();
        });
    }

// ================ QUEUE PERSISTENCE METHODS ================
    private void saveQueueToDisk() {
        // The static lock makes saving and loading exclusive across all instances, so a save never
        // runs in the middle of a load's clear-and-rebuild.
        synchronized(QUEUE_LOCK) {
            try {
                // Convert SavedCart objects to serializable versions
                List<SavedCartSerializable> serializableQueue = new ArrayList<>();
                // Each cart is converted with its original id and saved time, so a later load can
                // restore them unchanged.
                for (SavedCart cart : savedCartsQueue) {
                    serializableQueue.add(new SavedCartSerializable(
                            cart.cartId,
                            cart.items,
                            cart.prices,
                            cart.customerName,
                            cart.notes,
                            cart.savedTime
                    ));
                }

                // QueueStorage takes a ConcurrentLinkedQueue
                QueueStorage.saveQueue(new ConcurrentLinkedQueue<>(serializableQueue));

                System.out.println("\ud83d\udcbe Queue saved to " + QueueStorage.getQueueFilePath() +
                        " (" + savedCartsQueue.size() + " carts)");

            } catch (Exception e) {
                // Failures are logged and swallowed, and the in-memory queue is left as it was.
                System.err.println("\u274c Failed to save queue to disk: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void loadQueueFromDisk() {
        synchronized(QUEUE_LOCK) {
            try {
                // Load the list using QueueStorage utility
                List<SavedCartSerializable> loadedList =
                        QueueStorage.loadQueue(SavedCartSerializable[].class);

                // Clear current queue
                savedCartsQueue.clear();

                // Convert serializable carts back to SavedCart objects
                for (SavedCartSerializable serializable : loadedList) {
                    // The queue was cleared just before this loop, so loaded carts replace the
                    // current ones rather than join them. If loadQueue throws, the clear is never
                    // reached and the existing queue stays.
                    SavedCart cart = new SavedCart(
                            serializable.getItems(),
                            serializable.getPrices(),
                            serializable.getCustomerName(),
                            serializable.getNotes()
                    );
                    // Restore original values
                    cart.cartId = serializable.getCartId();
                    // Overwriting the constructor's fresh id and timestamp keeps wait times
                    // measured from the original save. A cart saved ten minutes before a restart
                    // still shows about "10m" waiting.
                    cart.savedTime = serializable.getSavedTime();

                    savedCartsQueue.add(cart);
                }

                System.out.println("\ud83d\udcc2 Loaded queue from " + QueueStorage.getQueueFilePath() +
                        " (" + savedCartsQueue.size() + " carts)");

                // Update UI on JavaFX thread
                Platform.runLater(() -> {
                    // Runs on the FX thread after loading. The notification appears only when at
                    // least one cart came back.
                    updateQueueButton();

                    // Show notification if carts were restored
                    if (!savedCartsQueue.isEmpty()) {
                        showQueueRestoredNotification();
                    }
                });

            } catch (Exception e) {
                System.err.println("\u274c Failed to load queue from disk: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void showQueueRestoredNotification() {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("\ud83d\udccb Queue Restored");
            alert.setHeaderText("Previous session queue restored");

            // Count network vs manual carts
            long networkCarts = savedCartsQueue.stream()
                    .filter(c -> c.customerName.contains("(") && c.customerName.contains(")"))
                    .count();
            // Network carts are those whose name contains both "(" and ")"; the rest count as
            // saved carts. So 5 carts with 2 such names report 2 network and 3 saved.
            long localCarts = savedCartsQueue.size() - networkCarts;

            String content = String.format(
                    "Found %d saved cart(s) from your last session:\n" +
                            "\u2022 Network carts: %d\n" +
                            "\u2022 Saved carts: %d\n\n" +
                            "Click the '\uD83D\uDCCB Queue (%d)' button to view them.\n\n" +
                            "Location: %s",
                    savedCartsQueue.size(),
                    networkCarts,
                    localCarts,
                    savedCartsQueue.size(),
                    QueueStorage.getQueueFilePath()
            );

            alert.setContentText(content);

            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setStyle("-fx-background-color: #f0f8ff; -fx-border-color: #3498db; -fx-border-width: 2px;");

            // Auto-hide after 5 seconds
            alert.show();
            // show() returns at once, unlike showAndWait, so this five-second pause starts while
            // the alert is open. This local pause is separate from the pause field.
            PauseTransition pause = new PauseTransition(Duration.seconds(5));
            pause.setOnFinished(e -> onRestoredNotificationClose(alert, e));
            pause.play();
        });
    }

    private void startStatusBarUpdates() {
        statusTimeline = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> onStatusBarTick(e))
        );
        // Repeats until stopped. KeyFrame handlers run on the FX thread, so updateStatusBar can
        // set labels directly.
        statusTimeline.setCycleCount(Timeline.INDEFINITE);
        statusTimeline.play();
    }

    private void updateStatusBar() {
        if (statusQueueLabel != null) {
            statusQueueLabel.setText("Queue: " + savedCartsQueue.size());
        }

        if (statusNetworkLabel != null && networkIcon != null) {
            // A null client counts as disconnected; the icon turns green or red to match.
            boolean connected = client != null && client.isOpen();
            statusNetworkLabel.setText("Network: " + (connected ? "Connected" : "Disconnected"));

            if (connected) {
                networkIcon.setIconColor(Color.web("#2ecc71"));
            } else {
                networkIcon.setIconColor(Color.web("#e74c3c"));
            }
        }

        // Reads the paging fields directly, for example "Page: 3/7".
        if (statusPageLabel != null) {
            statusPageLabel.setText(String.format("Page: %d/%d",
                    currentPage, totalPages));
        }

        if (statusProductsLabel != null) {
            String viewType = tableViewMode ? "Table" : "Tile";
            // Counts productList entries, not the rows or tiles currently displayed.
            statusProductsLabel.setText(String.format("%s: %d", viewType, productList.size()));
        }

        if (statusDiscoveryLabel != null) {
            statusDiscoveryLabel.setText("Discovery: " + (servicesRunning ? "On" : "Off"));
        }

        if (statusPortsLabel != null) {
            statusPortsLabel.setText("Cart: " + cartReceiverPort + " | Discovery: " + discoveryPort);
        }

        if (statusMemoryLabel != null) {
            Runtime runtime = Runtime.getRuntime();
            // Integer division gives whole megabytes. Used memory is the allocated heap minus its
            // free part, and the total is the currently allocated heap.
            long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            long totalMemory = runtime.totalMemory() / (1024 * 1024);
            statusMemoryLabel.setText(String.format("Mem: %dMB/%dMB", usedMemory, totalMemory));
        }
    }

    /**
     * Lets callers off the FX thread request a status bar refresh.
     */
    private void refreshStatusBar() {
        Platform.runLater(() -> {
            updateStatusBar();
        });
    }

    private void setupInfiniteScroll() {
        // The mode is read at call time, and a listener is attached only to the view active then.
        if (tableViewMode) {
            setupTableViewInfiniteScroll();
        } else {
            setupTileViewInfiniteScroll();
        }
    }
    private void setupTileViewInfiniteScroll() {
        scrollPane.vvalueProperty().addListener((obs, oldVal, newVal) -> {
            onTileViewScrolledNearEnd(obs, oldVal, newVal);
        });
    }

    private void setupTableViewInfiniteScroll() {
        Platform.runLater(() -> {
            // runLater defers the lookup until pending layout work has run, because lookupAll only
            // finds the scroll bar once the table's skin has created it. If it is still absent, no
            // listener is attached.
            ScrollBar tableViewScrollBar = findScrollBar(productTableView, ".scroll-bar:vertical");
            if (tableViewScrollBar != null) {
                tableViewScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                    onTableViewScrolledNearEnd(obs, oldVal, newVal);
                });
            }
        });
    }

    /**
     * Returns the first node matching the selector that is a ScrollBar, or null when none matches.
     */
    private ScrollBar findScrollBar(Control control, String styleClass) {
        for (Node node : control.lookupAll(styleClass)) {
            if (node instanceof ScrollBar) {
                return (ScrollBar) node;
            }
        }
        return null;
    }


    private void loadNextPage() {
        // isLoadingMore is set before the request, and currentPage is advanced before sending, so
        // a view on page 2 requests page 3.
        isLoadingMore = true;
        currentPage++;

        showLoadingIndicator(true);

        // A category selection takes priority over a search, and a search over the plain product
        // list. Every request asks for 50 items.
        if (categoryMode && selectedCategory != null) {
            client.sendGetProductsByCategory(selectedCategory, currentPage, PAGE_SIZE);
        } else if (searchMode && lastSearchKeyword != null) {
            // The search flags and the in-flight keyword are recorded before the request is sent.
            awaitingSearchResponse = true;
            inFlightSearchKeyword = lastSearchKeyword;
            searchRequestPending = true;
            client.sendSearchProducts(lastSearchKeyword, currentPage, PAGE_SIZE);
        } else {
            client.sendGetProductsRequest(currentPage, PAGE_SIZE);
        }
    }

    private void showLoadingIndicator(boolean show) {
        Platform.runLater(() -> {
            if (tableViewMode) {
                // For table view
                if (show) {
                    // The table placeholder is a bare Product whose name is "Loading more
                    // products...". The existence check keeps repeated calls from adding
                    // duplicates, and removal matches on that same name.
                    boolean exists = productTableView.getItems().stream()
                            .anyMatch(item -> item instanceof Product &&
                                    "Loading more products...".equals(item.getName()));

                    if (!exists) {
                        Product loadingProduct = new Product();
                        loadingProduct.setName("Loading more products...");
                        productTableView.getItems().add(loadingProduct);
                    }
                } else {
                    productTableView.getItems().removeIf(item ->
                            item instanceof Product &&
                                    "Loading more products...".equals(item.getName()));
                }
            } else {
                // For tile view
                if (show) {
                    // The tile placeholder is a Label identified by the id "loadingLabel", which
                    // is used both to avoid duplicates and to remove it.
                    boolean exists = productGrid.getChildren().stream()
                            .anyMatch(node -> node instanceof Label &&
                                    "loadingLabel".equals(node.getId()));

                    if (!exists) {
                        Label loadingLabel = new Label("Loading more products...");
                        loadingLabel.setId("loadingLabel");
                        loadingLabel.setStyle(
                                "-fx-text-fill: #666; -fx-font-style: italic; " +
                                        "-fx-padding: 10; -fx-alignment: center;"
                        );
                        // Lets the label grow to the available width instead of its text width.
                        loadingLabel.setMaxWidth(Double.MAX_VALUE);
                        productGrid.getChildren().add(loadingLabel);
                    }
                } else {
                    productGrid.getChildren().removeIf(node ->
                            node instanceof Label &&
                                    "loadingLabel".equals(node.getId()));
                }
            }
        });
    }
    private void refreshTileView() {
        // Clearing the grid also removes any loading label before the cards are rebuilt from
        // productList.
        productGrid.getChildren().clear();

        // Make sure TilePane layout is correct
        productGrid.setTileAlignment(Pos.TOP_LEFT);
        // -1 is JavaFX's computed-size value, so tile width follows the children's preferred
        // widths.
        productGrid.setPrefTileWidth(-1); // Auto width
        productGrid.setPrefColumns(4); // 4 columns

        Font customFont = getPreferredFont();

        // One card per product, in list order. The preferred font is fetched once and shared by
        // every card.
        for (Product p : productList) {
            productGrid.getChildren().add(createProductCard(p, customFont));
        }
    }

  /**
   * Get the custom sales date and time if enabled, otherwise return null
   */
  private LocalDateTime getCustomSalesDate() {
    // A custom date applies only when the checkbox is ticked and a date is picked. In every other
    // case the method returns null.
    if (useCustomDateCheckbox != null && useCustomDateCheckbox.isSelected()
        && salesDatePicker != null && salesDatePicker.getValue() != null) {

      LocalDate selectedDate = salesDatePicker.getValue();

      // Parse time from text field, default to current time if empty
      LocalTime selectedTime = LocalTime.now();
      // LocalTime.parse takes ISO times such as "09:05" or "09:05:30". Text like "9:05" or "9 am"
      // throws, and the current time is used instead.
      if (salesTimeField != null && !salesTimeField.getText().isEmpty()) {
        try {
          selectedTime = LocalTime.parse(salesTimeField.getText());
        } catch (Exception e) {
          // If parsing fails, use current time
          selectedTime = LocalTime.now();
        }
      }

      // For example, a picked date of 2 March with "14:30" in the field gives 2 March at 14:30:00.
      return LocalDateTime.of(selectedDate, selectedTime);
    }
    return null;
  }

  // ======================================================================
  // PAGINATION
  // ======================================================================
  private void onTableViewScrolledNearEnd(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // Fires when the scroll value passes 0.85 (on a 0–1 range, 0.86 triggers and 0.85 does not).
    // The guards also stop a second load while one is running, and stop any load after the last
    // page.
    boolean nearBottom = newVal.doubleValue() > 0.85;
    if (nearBottom && !isLoadingMore && currentPage < totalPages) {
      loadNextPage();
    }
  }

  private void onTileViewScrolledNearEnd(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    boolean nearBottom = newVal.doubleValue() > 0.85;
    // Uses the same rule as the table view, so both views page the same way.
    if (nearBottom && !isLoadingMore && currentPage < totalPages) {
      loadNextPage();
    }
  }


  // ======================================================================
  // STATUS BAR UPDATE
  // ======================================================================
  private void onStatusBarTick(javafx.event.ActionEvent e) {
    // The event is ignored; each tick only triggers a status bar update.
    updateStatusBar();
  }

  /**
   * The alert is passed in so that one static handler can close whichever notification it was
   * wired to.
   */
  private static void onRestoredNotificationClose(Alert alert, javafx.event.ActionEvent e) {
    alert.close();
  }

  private static Pair<String, String> onSaveCartResult(
      ButtonType saveButton, TextField customerField, TextField notesField, ButtonType buttonType) {
    // Result converter for the save-cart dialog: returns (customer, notes) trimmed, so "  Table 4
    // " becomes "Table 4". Any other button, or closing the dialog, gives null.
    if (buttonType == saveButton) {
      return new Pair<>(customerField.getText().trim(), notesField.getText().trim());
    }
    return null;
  }


  private void onClearQueueClicked(javafx.scene.control.Dialog dialog, javafx.event.ActionEvent e) {
    // Empties the whole shared queue without asking for confirmation, then closes the dialog
    // before showing the alert.
    savedCartsQueue.clear();
    dialog.close();
    showAlert("Queue Cleared", "All saved carts have been removed.");
    updateQueueButton();
  }

  private void onRestoreQueuedCartClicked(javafx.scene.control.Dialog dialog,
      javafx.event.ActionEvent e) {
    // Peeks instead of polling, so cancelling below leaves the queue untouched. This method always
    // restores the head cart, whatever is selected in the list.
    SavedCart first = savedCartsQueue.peek();
    if (first != null) {
      // Check if current cart has items
      if (!cartItems.isEmpty()) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Current Cart Not Empty");
        alert.setHeaderText("Save current cart before restoring?");
        alert.setContentText("Choose an option:");

        ButtonType saveButton = new ButtonType("Save Current", ButtonBar.ButtonData.YES);
        ButtonType discardButton = new ButtonType("Discard Current", ButtonBar.ButtonData.NO);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(saveButton, discardButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent()) {
          // On "Save Current", onSaveCartToQueue runs before the head is polled below. Cancel, or
          // closing the alert, returns without restoring.
          if (result.get() == saveButton) {
            // Save current cart first
            onSaveCartToQueue();
          } else if (result.get() != discardButton) {
            // Cancelled, don't restore
            return;
          }
          // If discard, just continue to restore
        } else {
          // User closed dialog without choosing
          return;
        }
      }

      // Restore the cart
      SavedCart restored = savedCartsQueue.poll();
      // Both lists are cleared and then refilled from the same saved cart, which keeps items and
      // prices aligned by index.
      cartItems.clear();
      cartPrices.clear();

      cartItems.addAll(restored.items);
      cartPrices.addAll(restored.prices);

      // The total is recomputed from the new lists, then the cart is persisted with CartStorage
      // and the list view is redrawn.
      updateTotal();
      CartStorage.saveCart(cartItems, cartPrices);
      cartListView.refresh();

      showAlert("Cart Restored", "Cart for " + restored.customerName + " restored.");
      updateQueueButton();
      // The dialog closes last, after the alerts and queue-button update have run.
      dialog.close();
    }
  }

  private SavedCart onCartQueueSelectionResult(ButtonType restoreButton, ListView listView,
      ButtonType removeButton, ButtonType removeAllButton, Dialog dialog, ButtonType buttonType) {
    // Restore returns the selected cart but leaves it in the queue. The index is looked up in a
    // snapshot listed head first, and -1 (nothing selected) falls through to null.
    if (buttonType == restoreButton) {
      int index = listView.getSelectionModel().getSelectedIndex();
      if (index >= 0) {
        return new ArrayList<>(savedCartsQueue).get(index);
      }
    } else if (buttonType == removeButton) {
      int index = listView.getSelectionModel().getSelectedIndex();
      if (index >= 0) {
        SavedCart toRemove = new ArrayList<>(savedCartsQueue).get(index);
        // SavedCart does not override equals, so remove matches this exact instance, never a
        // different cart with the same contents.
        savedCartsQueue.remove(toRemove);
        showAlert("Cart Removed", "Cart removed from queue.");
        updateQueueButton();
        // Refresh the dialog
        showCartQueueSelection();
      }
    } else if (buttonType == removeAllButton) {
      Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
      confirm.setTitle("Clear Queue");
      confirm.setHeaderText("Remove all saved carts?");
      confirm.setContentText("This will remove all " + savedCartsQueue.size() + " carts from the queue.");

      Optional<ButtonType> result = confirm.showAndWait();
      // Only OK clears the queue. A confirmation alert's default buttons are OK and Cancel.
      if (result.isPresent() && result.get() == ButtonType.OK) {
        savedCartsQueue.clear();
        updateQueueButton();
        dialog.close();
        showAlert("Queue Cleared", "All saved carts have been removed.");
      }
    }
    // Remove, remove-all and an empty selection all yield null, so only restore returns a cart.
    return null;
  }

  private void onCartQueueSelectionChanged(
      TextArea previewArea, javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // The index is checked against the current queue size because the queue may have shrunk since
    // the list was filled.
    int index = newVal.intValue();
    if (index >= 0 && index < savedCartsQueue.size()) {
      SavedCart selected = new ArrayList<>(savedCartsQueue).get(index);
      StringBuilder preview = new StringBuilder();
      // Builds a fixed-layout text receipt for the preview area, framed by banner rules.
      preview.append(
          "═══════════════════════════════════════════\n");
      preview.append(String.format("CART FOR: %s\n", selected.customerName));
      preview.append(String.format("SAVED: %s ago\n",
          formatWaitTime(System.currentTimeMillis() - selected.savedTime)));
      // The notes line is printed only when the notes are not empty.
      if (!selected.notes.isEmpty()) {
        preview.append(String.format("NOTES: %s\n", selected.notes));
      }
      preview.append(
          "═══════════════════════════════════════════\n\n");
      preview.append("ITEMS:\n");
      preview.append(
          "-------------------------------------------\n");

      double runningTotal = 0;
      for (String item : selected.items) {
        // Lines that parseCartItem cannot read come back null. They are shown raw with a bullet
        // and add nothing to the subtotal.
        ParsedItem parsed = parseCartItem(item);
        if (parsed != null) {
          // For example, a parsed price of 50.00 with quantity 3 adds 150.00 to the subtotal.
          double subtotal = parsed.price * parsed.qty;
          runningTotal += subtotal;
          // Names are cut to 25 characters; the quantity gets 3 columns, the price 7 with 2
          // decimals, and the line total 8.
          String itemLine = String.format("%-25s %3d x KES %7.2f = KES %8.2f\n",
              truncate(parsed.name, 25), parsed.qty, parsed.price, subtotal);
          preview.append(itemLine);
        } else {
          preview.append("  • ").append(item).append("\n");
        }
      }

      preview.append(
          "-------------------------------------------\n");
      // SUBTOTAL comes from the parsed quantities and prices.
      preview.append(String.format("%-47s KES %8.2f\n", "SUBTOTAL:", runningTotal));
      preview.append(
          "═══════════════════════════════════════════\n");
      // TOTAL sums the stored prices instead, so it can differ from SUBTOTAL when some lines did
      // not parse.
      preview.append(String.format("%-47s KES %8.2f\n", "TOTAL:", selected.getTotal()));

      previewArea.setText(preview.toString());
    }
  }

  private Pair<String, Integer> onComputerSelectionResult(
      ButtonType forwardButton, ListView<String> listView, TextField portField, ButtonType dialogButton) {
    if (dialogButton == forwardButton) {
      // List entries are display strings, and parseIPFromSelection pulls the address out of the
      // selected one.
      String selected = listView.getSelectionModel().getSelectedItem();
      if (selected != null) {
        try {
          String ip = parseIPFromSelection(selected);
          // "8080" gives 8080. A value such as "80a" throws, shows the alert and leads to a null
          // result.
          int port = Integer.parseInt(portField.getText());
          return new Pair<>(ip, port);
        } catch (NumberFormatException e) {
          showAlert("Invalid Port", "Please enter a valid port number.");
        }
      }
    }
    return null;
  }

  private static Integer onRemoveQuantityResult(
      ButtonType removeButton, Spinner<Integer> spinner, ButtonType dialogButton) {
    if (dialogButton == removeButton) {
      // Returns the spinner's current count for the Remove button and null for any other button.
      return spinner.getValue();
    }
    return null;
  }


  // ======================================================================
  // PREFERENCES
  // ======================================================================
  private Void onPreferencesSaveResult(ButtonType saveButtonType, TextField storeName,
      TextField storeLocation, TextField storeContact, ToggleGroup mpesaTypeGroup,
      TextField paybillNumber, TextField paybillBusiness, TextField paybillAccount,
      TextField tillNumber, TextField tillBusiness, CheckBox showMpesaOnReceipt,
      CheckBox autoPrintReceipt, CheckBox doubleReceiptPrint, CheckBox showLogoOnReceipt,
      CheckBox printBarcodeCheckBox, TextField thankYouMessage, ComboBox<String> currencyComboBox,
      ToggleGroup widthGroup, CheckBox condensedFont, RadioButton width32Radio,
      CheckBox showTaxExemptIndicator, CheckBox darkThemeToggle, ComboBox<String> fontNameComboBox,
      ComboBox<Integer> fontSizeComboBox, CheckBox lowStockWarning, RadioButton paybillRadio,
      RadioButton tillRadio, ButtonType button) {
    // Everything below runs only for the save button. Any other button returns null and writes no
    // preferences.
    if (button == saveButtonType) {
      prefs.set("store.name", storeName.getText());
      prefs.set("store.location", storeLocation.getText());
      prefs.set("store.contact", storeContact.getText());

      // Save M-Pesa settings
      RadioButton selected = (RadioButton) mpesaTypeGroup.getSelectedToggle();
      // mpesa.type is written only when a toggle is selected, using its user data as the stored
      // text.
      if (selected != null) {
        prefs.set("mpesa.type", (String) selected.getUserData());
      }
      prefs.set("paybill.number", paybillNumber.getText());
      prefs.set("paybill.business", paybillBusiness.getText());
      prefs.set("paybill.account", paybillAccount.getText());
      prefs.set("till.number", tillNumber.getText());
      prefs.set("till.business", tillBusiness.getText());

      // Save all settings
      prefs.set("showMpesaOnReceipt", String.valueOf(showMpesaOnReceipt.isSelected()));
      // Boolean options are stored as "true" or "false" strings.
      prefs.set("autoPrintReceipt", String.valueOf(autoPrintReceipt.isSelected()));
      prefs.set("doubleReceiptPrint", String.valueOf(doubleReceiptPrint.isSelected()));
      prefs.set("showLogoOnReceipt", String.valueOf(showLogoOnReceipt.isSelected()));
      prefs.set("receipt.printBarcode", String.valueOf(printBarcodeCheckBox.isSelected()));
      prefs.set("thankYouMessage", thankYouMessage.getText());
      prefs.set("currency", currencyComboBox.getValue());

      // Save receipt width setting
      RadioButton widthSelected = (RadioButton) widthGroup.getSelectedToggle();
      if (widthSelected != null) {
        // Receipt width is stored from the selected toggle's user data.
        prefs.set("receipt.lineWidth", String.valueOf(widthSelected.getUserData()));
      }

      prefs.set("receipt.condensedFont", String.valueOf(condensedFont.isSelected()));

      // The name limit follows the 32-column radio: 32 columns give 14 characters, and anything
      // else counts as 48 and gives 22.
      int lineWidth = width32Radio.isSelected() ? 32 : 48;
      int itemNameMax = lineWidth == 48 ? 22 : 14;
      prefs.set("receipt.itemNameMax", String.valueOf(itemNameMax));

      prefs.set("receipt.showTaxExemptIndicator",
          String.valueOf(showTaxExemptIndicator.isSelected()));
      prefs.set("darkTheme", String.valueOf(darkThemeToggle.isSelected()));
      prefs.set("fontName", fontNameComboBox.getValue());
      // String.valueOf turns an empty combo selection into the text "null".
      prefs.set("fontSize", String.valueOf(fontSizeComboBox.getValue()));
      prefs.set("lowStockWarning", String.valueOf(lowStockWarning.isSelected()));

      // All keys are set before the single save, and fonts reload only after it, so the applied
      // font matches what is stored.
      prefs.save();

      reloadFontPreferences();

      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Settings Saved");
      alert.setHeaderText(null);

      // The confirmation text uses the same width32Radio rule as itemNameMax, not the stored
      // toggle data.
      String widthMessage = "\nReceipt width set to " + lineWidth + " columns";
      if (condensedFont.isSelected()) {
        widthMessage += " (condensed font)";
      }

      String taxExemptMessage = "";
      if (showTaxExemptIndicator.isSelected()) {
        taxExemptMessage = "\nTax exempt items will show * on receipts";
      } else {
        taxExemptMessage = "\nTax exempt items will be hidden on receipts";
      }

      String mpesaMessage = "";
      // Paybill wins when its radio is selected. Either message is left out when its number field
      // is empty.
      if (paybillRadio.isSelected() && !paybillNumber.getText().isEmpty()) {
        mpesaMessage = "\nPaybill " + paybillNumber.getText() + " will appear on receipts.";
      } else if (tillRadio.isSelected() && !tillNumber.getText().isEmpty()) {
        mpesaMessage = "\nTill Number " + tillNumber.getText() + " will appear on receipts.";
      }

      alert.setContentText("Your preferences have been saved successfully." + widthMessage
          + taxExemptMessage + mpesaMessage);
      alert.showAndWait();
    }
    // Dialog result converter of type Void, so it always returns null.
    return null;
  }


  // ======================================================================
  // INVOICE PAYMENT
  // ======================================================================
  private Map onInvoicePaymentConfirmed(
      ButtonType okButton, TextField amountField, ComboBox paymentCombo, ButtonType buttonType) {
    // The amount must parse as a double, so "1,000" throws, shows the alert and leads to null. On
    // success the map holds paymentMode and amountPaid as a Double.
    if (buttonType == okButton) {
      try {
        double paidAmount = Double.parseDouble(amountField.getText());
        Map<String, Object> result = new HashMap<>();
        result.put("paymentMode", paymentCombo.getValue());
        result.put("amountPaid", paidAmount);
        return result;
      } catch (NumberFormatException e) {
        showAlert("Invalid Amount", "Please enter a valid amount.");
      }
    }
    return null;
  }



  private void onInvoiceCustomerScrolled(
      javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
    // Fires at 0.9 or more of the scroll range. The flag is set before the request so further
    // scrolling cannot send duplicates, and nothing here clears it. The page moves first, so from
    // page 1 it requests page 2 at 50 customers per page.
    if (!loadingCust[0] && newVal.doubleValue() >= 0.9 && (currentPageCust[0] < customerTotalPages)) {
      loadingCust[0] = true;
      currentPageCust[0]++;
      client.sendGetCustomersRequest(currentPageCust[0], customerPageSize);
    }
  }


    /**
     * On a double-click, the invoice is generated first and the window holding the customer table
     * is closed afterwards. A double-click with no row selected does nothing.
     */
    private void handleInvoiceCustomerClick(TableView<Customer> customerTableView, MouseEvent event) {
        if (event.getClickCount() == 2) {
            Customer selected = customerTableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                generateInvoiceForCustomer(selected);

                // Close popup
                Stage popup = (Stage) customerTableView.getScene().getWindow();
                popup.close();
            }
        }
    }


    /**
     * Runs on every key event, so typing "ab" clears the list and sends two requests. An empty or
     * all-blank field goes back to page 1 of the default list, 50 customers per page.
     */
    private void searchCustomersForInvoice(TextField customerSearchField, KeyEvent event) {

        String keyword = customerSearchField.getText().trim();
        customerList.clear();
        currentPageCust[0] = 1;
        if (keyword.isEmpty()) {
            client.sendGetCustomersRequest(currentPageCust[0], customerPageSize);
        } else {
            // Send search to server
            client.sendSearchCustomer(keyword);
        }
    }



    /**
     * Dialog result converter. It returns a map only for the OK button and a parseable amount.
     * Cancel returns null. An amount like "abc" or an empty field makes parseDouble throw, which
     * shows an alert and also returns null.
     */
    private Map buildPaymentResult(ButtonType okButton, TextField amountField, ComboBox paymentCombo, ButtonType buttonType) {
        if (buttonType == okButton) {

            try {
                double paidAmount = Double.parseDouble(amountField.getText());
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                result.put("amountPaid", paidAmount);
                return result;
            } catch (NumberFormatException e) {
                showAlert("Invalid Amount", "Please enter a valid amount.");
                return null;
            }
        }
        return null;
    }


    /**
     * M-Pesa locks the amount to the exact total, formatted to two decimals. Any other mode
     * unlocks the field, and if the amount still equals the total, suggests 100 more. Example:
     * total 250 becomes "250.00" under M-Pesa, and switching to cash parses 250.0, which matches,
     * so the field shows "350.00". The change display is refreshed in both branches.
     */
    private static void onPaymentModeChanged(
            TextField amountField,
            double total,
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue obs,
            String oldVal,
            String newVal
    ) {
        if ("M-Pesa".equals(newVal)) {
            amountField.setText(String.format("%.2f", total));
            amountField.setEditable(false);
            updateChangeDisplay.accept(amountField.getText());
        } else {
            amountField.setEditable(true);
            // The comparison works because the field was written with two decimals, so a total
            // that is already at two decimals parses back exactly.
            if (Double.parseDouble(amountField.getText()) == total) {
                amountField.setText(String.format("%.2f", total + 100));
            }
            updateChangeDisplay.accept(amountField.getText());
        }
    }
    /**
     * Passes every edit of the amount text straight to the change display, so it updates as the
     * cashier types.
     */
    private static void onPaymentChangeFieldUpdated(
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue observable,
            String oldValue,
            String newValue
    ) {
        updateChangeDisplay.accept(newValue);
    }

    /**
     * Infinite scroll. When the observed scroll value reaches 0.9 or more, nothing is loading and
     * pages remain, the next page of 50 is requested. Example: on page 2 of 5, a value of 0.92
     * requests page 3 and sets the loading flag.
     */
    private void loadMoreCustomersOnScroll(javafx.beans.value.ObservableValue obs, Number oldVal, Number newVal) {
        if (!loadingCust[0] && newVal.doubleValue() >= 0.9 && currentPageCust[0] < customerTotalPages) {
            loadingCust[0] = true;
            currentPageCust[0]++;
            client.sendGetCustomersRequest(currentPageCust[0], customerPageSize);
        }
    }


    /**
     * A double-click on a selected customer sends that customer's id and name. A single click, or
     * a double-click with no row selected, is ignored.
     */
    private void sendCustomerSalesOnDoubleClick(TableView<Customer> customerTableView, MouseEvent event) {
        if (event.getClickCount() == 2) {
            Customer selected = customerTableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                sendCustomerSales(selected.getId(), selected.getName());
            }
        }
    }

    /**
     * Same reset-and-query flow as the invoice search, run against the checkout customer field.
     */
    private void searchCustomersForCheckout(TextField customerNameField, KeyEvent event) {
        String keyword = customerNameField.getText().trim();
        customerList.clear();
        currentPageCust[0] = 1;

        if (keyword.isEmpty()) {
            client.sendGetCustomersRequest(currentPageCust[0], customerPageSize); // load default customers if no search
        } else {
            client.sendSearchCustomer(keyword);  // send search request if text entered
        }
    }


    /**
     * The event argument goes unused; this exists only to fit an action-handler shape.
     */
    private static void closeAfterCheckoutAlert(Alert alert, ActionEvent e) {
        alert.close();
    }

    /**
     * Works like buildPaymentResult and also records the customer field text, trimmed, so a blank
     * field is stored as an empty string.
     */
    private Map buildCheckoutResult(ButtonType okButton, TextField amountField, ComboBox paymentCombo, TextField customerField, ButtonType buttonType) {
        if (buttonType == okButton) {
            try {
                double paidAmount = Double.parseDouble(amountField.getText());
                Map<String, Object> result = new HashMap<>();
                result.put("paymentMode", paymentCombo.getValue());
                result.put("amountPaid", paidAmount);
                result.put("customerName", customerField.getText().trim());
                return result;
            } catch (NumberFormatException e) {
                showAlert("Invalid Amount", "Please enter a valid amount.");
                return null;
            }
        }
        return null;
    }

    /**
     * Same M-Pesa lock and cash suggestion as onPaymentModeChanged, applied to the checkout's
     * final total.
     */
    private static void onCheckoutPaymentModeChanged(
            TextField amountField,
            double finalTotal,
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue obs,
            String oldVal,
            String newVal
    ) {
        if ("M-Pesa".equals(newVal)) {
            amountField.setText(String.format("%.2f", finalTotal));
            amountField.setEditable(false);
            updateChangeDisplay.accept(amountField.getText());
        } else {
            amountField.setEditable(true);
            if (Double.parseDouble(amountField.getText()) == finalTotal) {
                amountField.setText(String.format("%.2f", finalTotal + 100)); // Suggest a default cash amount
            }
            updateChangeDisplay.accept(amountField.getText());
        }
    }

    private static void onCheckoutChangeFieldUpdated(
            Consumer updateChangeDisplay,
            javafx.beans.value.ObservableValue observable,
            String oldValue,
            String newValue
    ) {
        updateChangeDisplay.accept(newValue);
    }



    /**
     * Single clicks are ignored, so only a double-click on a card opens the product dialog.
     */
    private void openProductOnDoubleClick(Product p, MouseEvent event) {
        if (event.getClickCount() == 2) {  // Detect double-click
            openProductDialog(p);   // Open the product dialog
        }

    }

    /**
     * Quantity falls back to 1 for text that is not a number or for values below 1: "x" and "0"
     * both become 1. Stock is checked and lowered on the Product object before the item goes to
     * the cart. Example: stock 5 with quantity 3 leaves 2 and updates the label, while quantity 6
     * shows the out-of-stock alert and changes nothing.
     */
    private void addProductFromCard(TextField quantityField, CheckBox wholesaleCheckBox, Product p, Label stockLabel, ActionEvent e) {
        int qty = 1;
        try {
            qty = Integer.parseInt(quantityField.getText());
            if (qty < 1) qty = 1;
        } catch (NumberFormatException ex) {
            qty = 1;
        }
        // The price is chosen at click time from the card's checkbox, so toggling wholesale later
        // does not reprice items already in the cart.
        double priceToUse = wholesaleCheckBox.isSelected() ? p.getWholesalePrice().doubleValue() : p.getPrice();
        if (p.getStock() >= qty) {
            p.setStock(p.getStock() - qty);
            addToCart(p.getName(), priceToUse, qty);
            stockLabel.setText("Stock: " + p.getStock());
        } else {
            showAlert("Out of Stock", "Please re-stock this product!");
        }
    }

    /**
     * String concatenation prints the raw double, so a price of 150 shows as "KES 150.0", not with
     * two decimals.
     */
    private static void updateCardPrice(CheckBox wholesaleCheckBox, Product p, Label priceLabel, ActionEvent e) {
        double priceToShow = wholesaleCheckBox.isSelected() ? p.getWholesalePrice().doubleValue() : p.getPrice();
        priceLabel.setText("KES " + priceToShow);
    }

    private void onCategoryFilterAction(ActionEvent ev) {
        onCategoryFilterChanged();
    }


    /**
     * Leaves category mode and returns to the first page of 50 before asking for products again.
     */
    private void resetProductFilter(ActionEvent e) {
        categoryMode = false;
        selectedCategory = null;
        pageSize = PAGE_SIZE;
        currentPage = 1;
        requestProducts(currentPage);
    }

    /**
     * Formats the current local time with the given formatter each time the handler runs.
     */
    private void updateClockLabel(DateTimeFormatter formatter, ActionEvent e) {
        clockLabel.setText(LocalTime.now().format(formatter));
    }


    /**
     * Enter adds the selected product the same way the Add button does. With no selection, nothing
     * happens.
     */
    private void onTableEnterPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Get the selected row
            if (productTableView.getSelectionModel().getSelectedItem() != null) {
                Product product = productTableView.getSelectionModel().getSelectedItem();
                addProductFromTable(product);
            }
        }
    }

    /**
     * Row factory. Double-clicks on empty filler rows are skipped because those rows have no item.
     */
    private TableRow createProductRow(TableView p) {
        TableRow<Product> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && !row.isEmpty()) {
                // Double-click opens product dialog
                Product product = row.getItem();
                openProductDialog(product);
            }
        });
        return row;
    }


    /**
     * Each cell owns one Add button. The product is read from the row when the button is clicked,
     * not captured up front, because the cell may have moved to another row since it was created.
     */
    private TableCell createAddToCartCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final Button addButton = new Button("Add");

            {
                addButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                        "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                addButton.setOnAction(event -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        addProductFromTable(product);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = getTableRow().getItem();
                    // Both branches set the style, because a reused cell may still carry the grey
                    // disabled look from a product that had no stock.
                    if (product.getStock() <= 0) {
                        addButton.setDisable(true);
                        addButton.setStyle("-fx-background-color: #cccccc; -fx-text-fill: #666666; " +
                                "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                    } else {
                        addButton.setDisable(false);
                        addButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; " +
                                "-fx-background-radius: 3; -fx-padding: 3 8 3 8;");
                    }
                    setGraphic(addButton);
                }
            }
        };
    }

    /**
     * The checkbox listener writes to wholesaleMap for whatever product the row holds at that
     * moment.
     */
    private TableCell createWholesaleCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        wholesaleMap.put(product, newVal);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = getTableRow().getItem();
                    // setSelected here fires the listener above, which stores the same value back
                    // for this row's product, so the map and the checkbox stay in step.
                    checkBox.setSelected(wholesaleMap.getOrDefault(product, false));
                    setGraphic(checkBox);
                }
            }
        };
    }

    /**
     * The spinner accepts 1 to 100 and starts at 1, so a quantity above 100 cannot be entered
     * here. Its listener stores each change in quantityMap for the current row's product.
     */
    private TableCell createQuantityCell(TableColumn column) {
        return new TableCell<Product, Void>() {
            private final Spinner<Integer> spinner = new Spinner<>(1, 100, 1);

            {
                spinner.setEditable(true);
                spinner.setMaxWidth(60);
                spinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        quantityMap.put(product, newVal);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Product product = getTableRow().getItem();
                    int currentQty = quantityMap.getOrDefault(product, 1);
                    // Restores the quantity saved for this product, because the spinner may still
                    // show the value from a different row this cell displayed before.
                    spinner.getValueFactory().setValue(currentQty);
                    setGraphic(spinner);
                }
            }
        };
    }


    /**
     * Enables or disables the date and time inputs together. Turning sales on with no date chosen
     * fills in today's date.
     */
    private void onSalesEnabledChanged(javafx.beans.value.ObservableValue obs, Boolean oldVal, Boolean newVal) {
        if (salesDatePicker != null) {
            salesDatePicker.setDisable(!newVal);
        }
        if (salesTimeField != null) {
            salesTimeField.setDisable(!newVal);
        }
        if (newVal && salesDatePicker.getValue() == null) {
            salesDatePicker.setValue(LocalDate.now());
        }
    }


    /**
     * Ctrl+Delete clears the whole cart. Consuming the event stops other handlers from acting on
     * the same key press.
     */
    private void onCartKeyPressed(KeyEvent event) {
        if (event.isControlDown() && event.getCode() == KeyCode.DELETE) {
            onClearCart();
            event.consume();
        }
    }

    /**
     * The ListView argument goes unused; every call returns a new CartItemCell.
     */
    private javafx.scene.control.ListCell createCartItemCell(ListView cartListView) {
        return new CartItemCell();
    }

    /**
     * The label, button and layout are built once per cell and reused for every item the cell
     * displays. Only the label text and the remove action change in updateItem.
     */
    private class CartItemCell extends ListCell<String> {
        private final HBox content;
        private final Label itemLabel;
        private final Button removeButton;
        private Font customFont;

        public CartItemCell() {
            customFont = getPreferredFont();

            itemLabel = new Label();
            itemLabel.setFont(customFont);
            itemLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(itemLabel, Priority.ALWAYS);

            // The hover handlers below swap only the background color, darker on enter and back to
            // the base red on exit. The rest of the style string must stay identical in all three
            // places or the button will change shape on hover.
            removeButton = new Button("✕");
            removeButton.setStyle(
                    "-fx-background-color: #e74c3c; " +
                            "-fx-text-fill: white; " +
                            "-fx-font-weight: bold; " +
                            "-fx-background-radius: 50%; " +
                            "-fx-min-width: 24px; " +
                            "-fx-min-height: 24px; " +
                            "-fx-padding: 0;"
            );
            removeButton.setCursor(Cursor.HAND);
            removeButton.setTooltip(new Tooltip("Remove item"));

            removeButton.setOnMouseEntered(event ->
                    removeButton.setStyle(
                            "-fx-background-color: #c0392b; " +
                                    "-fx-text-fill: white; " +
                                    "-fx-font-weight: bold; " +
                                    "-fx-background-radius: 50%; " +
                                    "-fx-min-width: 24px; " +
                                    "-fx-min-height: 24px; " +
                                    "-fx-padding: 0;"
                    )
            );

            removeButton.setOnMouseExited(event ->
                    removeButton.setStyle(
                            "-fx-background-color: #e74c3c; " +
                                    "-fx-text-fill: white; " +
                                    "-fx-font-weight: bold; " +
                                    "-fx-background-radius: 50%; " +
                                    "-fx-min-width: 24px; " +
                                    "-fx-min-height: 24px; " +
                                    "-fx-padding: 0;"
                    )
            );

            // The label is set to grow horizontally, which pushes the remove button to the right
            // edge, 10 px from the text.
            content = new HBox(10, itemLabel, removeButton);
            content.setAlignment(Pos.CENTER_LEFT);
            content.setPadding(new javafx.geometry.Insets(5));

            setGraphic(content);
            // The Delete key fires the remove button, so it goes through the same cartLocked check
            // as a click.
            setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.DELETE) {
                    removeButton.fire();
                }
            });
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells drop their graphic so that reused filler rows show no stray remove
            // button.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                itemLabel.setText(item);
                // The action is set again on every update, and getIndex is read at click time, so
                // it always removes the row this cell currently shows.
                removeButton.setOnAction(event -> {
                    if (!cartLocked) {
                        removeCartItem(getIndex());
                    } else {
                        showAlert("Checkout in progress", "Cannot remove items while checkout is processing.");
                    }
                });
                setGraphic(content);
            }
        }
    }
    /**
     * Visibility and managed are flipped together, so a hidden category pane also gives its layout
     * space back to the other controls.
     */
    private void toggleFilterVisibility(ActionEvent e) {
        boolean visible = !categoryScrollPane.isVisible();
        categoryScrollPane.setVisible(visible);
        categoryScrollPane.setManaged(visible);
        toggleFilterButton.setText(visible ? "Hide Filters ⏶" : "Show Filters ⏷");
    }

    /**
     * Each change replaces the timer's finish handler with one that captures the newest text. Only
     * the text from the last change inside the 300 ms window is trimmed and handled, so a fast
     * scanner burst produces a single lookup.
     */
    private void onScannerTextChanged(javafx.beans.value.ObservableValue obs, String oldText, String newText){

        pause.setOnFinished(event -> {
            String barcode = newText.trim();
             handleScannedBarcode(barcode);
        });
            pause.playFromStart();
    }

    // Re-applies the search bar width whenever the observed width changes
    private void onSearchBarWidthChanged(javafx.beans.value.ObservableValue observable, Number oldWidth, Number newWidth) {
        applySearchBarWidth();
    }
}
