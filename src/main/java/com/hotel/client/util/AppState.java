/*
 * Holds process-wide client session state in static fields: the WebSocket client, the active work
 * mode, a product-fetch callback, a dashboard-loaded flag and the name of the current screen
 * controller. Callers read and write these through static accessors. resetForLogout returns each
 * field to its starting value so the next login begins fresh.
 */
package com.hotel.client.util;

import com.hotel.client.model.Product;
import com.hotel.client.websocket.PosWebSocketClient;

import java.util.function.Consumer;

public class AppState {
    /**
     * Four modes exist, but only SALES and PRODUCT_MANAGEMENT have predicate helpers below; the
     * other modes are checked through getCurrentMode.
     */
    public enum Mode { SALES, PRODUCT_MANAGEMENT, CUSTOMER_MANAGEMENT, VENDOR_MANAGEMENT }

    private static PosWebSocketClient webSocketClient;
    public static PosWebSocketClient getWebSocketClient() { return webSocketClient; }
    public static void setWebSocketClient(PosWebSocketClient client) { webSocketClient = client; }
    /**
     * True once a client has been set, and false again after resetForLogout.
     */
    public static boolean hasClient() { return webSocketClient != null; }
    private static Mode currentMode = Mode.SALES;
    private static Consumer<Product> productFetchListener;

    // Cache flag: whether the dashboard has been loaded before.
    private static boolean dashboardLoaded = false;

    // Current UI scene controller name.
    private static String currentController = "LoginController";

    // Getters/setters for the current mode
    public static Mode getCurrentMode() { return currentMode; }
    public static void setCurrentMode(Mode mode) { currentMode = mode; }
    public static boolean isSalesMode() { return currentMode == Mode.SALES; }
    public static boolean isProductManagementMode() { return currentMode == Mode.PRODUCT_MANAGEMENT; }

    // Listener that receives fetched products.
    public static void setProductFetchListener(Consumer<Product> listener) { productFetchListener = listener; }
    public static Consumer<Product> getProductFetchListener() { return productFetchListener; }

    public static boolean isDashboardLoaded() {
        return dashboardLoaded;
    }

    // Mark whether the dashboard is loaded.
    public static void setDashboardLoaded(boolean loaded) {
        dashboardLoaded = loaded;
    }

    public static void setCurrentController(String controllerName) {
        currentController = controllerName;
    }

    public static String getCurrentController() {
        // Falls back to the login controller name if null was stored, so callers never receive
        // null.
        return currentController != null ? currentController : "LoginController";
    }

    // Reset on logout.
    public static void resetForLogout() {
        // Only drops the reference; nothing is called on the client itself here.
        webSocketClient = null;
        dashboardLoaded = false;
        currentController = "LoginController";
        currentMode = Mode.SALES;
        productFetchListener = null;
    }
}
