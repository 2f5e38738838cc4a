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
	private int mytotalPages;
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
	private final int pageSizeCust = 50;
	private final int[] currentPageCust = { 1 };
	private final boolean[] loadingCust = { false };
	private int totalPagecust;

    private void setupSearchBarResizing() {
        productSearchContainer.widthProperty().addListener((observable, oldWidth, newWidth) -> _lambda$setupSearchBarResizing$0(observable, oldWidth, newWidth));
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
    		        .addListener((obs, old, val) -> _lambda$initialize$4(obs, old, val));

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
    		toggleFilterButton.setOnAction(e -> _lambda$initialize$5(e));

    		// Configure cart list view
    		cartListView.setStyle("-fx-control-inner-background: #f8f9fa; -fx-selection-bar: #3498db; -fx-selection-bar-non-focused: #ecf0f1;");
    	      
    		cartListView.setCellFactory(lv -> _lambda$initialize$6(lv));

    		// Update queue button on startup
    		Platform.runLater(this::updateQueueButton);
    		// Keyboard shortcuts
   		 rootPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> _lambda$initialize$8(event));

    		// Start clock
    		startClock();    
    		
    		// Update user label
    		updateUserLabel();
    		
    		// Load any saved carts from previous session
    		loadQueueFromDisk();
    		
    		if (useCustomDateCheckbox != null) {
    		    useCustomDateCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> _lambda$initialize$9(obs, oldVal, newVal));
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
}
