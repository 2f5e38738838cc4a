/*
 * Sends sales invoices to a fiscal signing device and reads back its receipt data, over one of
 * three transports chosen from preferences when the connector is built: an HTTP bridge API
 * speaking JSON, UDP datagrams, or a serial port, the last two carrying an XML receipt.
 * testConnection and sendInvoiceToVSCU both branch the same way: bridge mode first, then UDP,
 * otherwise serial. On the bridge path, per-item data and a sign structure are built from
 * calculateTaxSummary and posted. A non-200 reply goes through handleApiError and becomes an
 * exception with a readable message; a 200 reply fills a KraReceipt. The XML path builds the
 * request with formatVSCURequest and reads tags back from the reply by plain string search.
 * uploadPluData pushes a product catalogue through the bridge only.
 */
package com.hotel.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fazecast.jSerialComm.SerialPort;
import com.hotel.client.model.InvoiceData;
import com.hotel.client.model.KraReceipt;
import com.hotel.client.model.Product;
import com.hotel.client.model.Sale;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every setting is read once in the constructor, so a changed preference only takes effect in a
 * new connector. devicePort is the one field that changes later, when UDP auto-detection finds a
 * port.
 */
public class ComstoreVSCUConnector {
    /**
     * The preferences store is static and shared by all instances; besides being read, it is
     * written when UDP auto-detection saves a found port.
     */
    private static final PreferencesService prefs = new PreferencesService();
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Serves as the HTTP connect and read timeout, the UDP receive timeout and the length of the
     * serial polling loop, and is the fallback whenever the timeout preference is missing,
     * non-numeric or not positive.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10_000;

    private String comPort;
    private int baudRate;
    private int timeout;
    private boolean useUdp;
    private String deviceIp;
    /**
     * A null value means no usable port was configured: sendViaUdp then falls back to 8888, and
     * testUdpConnection goes straight to scanning the common ports.
     */
    private Integer devicePort;
    /**
     * Sent to the bridge in the "ip" field of init and invoice requests; deviceIp is only used for
     * direct UDP traffic.
     */
    private String bridgeDeviceIp;

    // Bridge API settings
    private boolean useBridgeApi;
    private String bridgeUrl;
    /**
     * An empty serial number makes testBridgeApiConnection skip the device init call. It is still
     * sent as "sn" in invoice and upload requests.
     */
    private String deviceSerialNumber;

    // Common UDP ports for VSCU devices to try
    private static final int[] DEFAULT_UDP_PORTS = {8888, 8899, 8088, 9000, 7777, 8889, 8080};

    // Error codes map
    private static final Map<String, String> ERROR_CODES = new HashMap<>();

    static {
        // Keys use the "E" plus digits form that extractErrorCode produces. Several codes share
        // one text, for example E351 and E090. handleApiError uses this map to tell a known code
        // from an unknown one and to supply the detail line of the message.
        ERROR_CODES.put("E337", "NO FIND PLU DATA - Item not found in eTIMS inventory");
        ERROR_CODES.put("E325", "Pinofshop is error - Invalid KRA PIN format");
        ERROR_CODES.put("E351", "Insufficient Stock - Stock depleted for this item");
        ERROR_CODES.put("E090", "Insufficient Stock - Stock depleted for this item");
        ERROR_CODES.put("E218", "TAX Exceeds the original - Tax value exceeds original invoice");
        ERROR_CODES.put("E331", "TAX Exceeds the original - Tax value exceeds original invoice");
        ERROR_CODES.put("E219", "Price exceeds the original - Sales price exceeds original invoice");
        ERROR_CODES.put("E332", "Price exceeds the original - Sales price exceeds original invoice");
        ERROR_CODES.put("E220", "Quantity exceeds the original - Quantity exceeds original invoice");
        ERROR_CODES.put("E333", "Quantity exceeds the original - Quantity exceeds original invoice");
        ERROR_CODES.put("E221", "already credited - This invoice has already been credited");
        ERROR_CODES.put("E334", "already credited - This invoice has already been credited");
        ERROR_CODES.put("E312", "InvoiceCategory is error - Invalid invoice type");
        ERROR_CODES.put("E313", "relevantInvoiceNumber is error - Invalid relevant invoice number");
        ERROR_CODES.put("E314", "receiptNo is error - Invalid receipt number");
        ERROR_CODES.put("E315", "InvoiceCategory is invalid - Invalid invoice type");
        ERROR_CODES.put("E321", "taxrate is error - Tax rate doesn't match item in inventory");
        ERROR_CODES.put("E322", "SaleAmount is error - Incorrect sale amount calculation");
        ERROR_CODES.put("E335", "credit exceeds the amount - Credit amount exceeds original invoice");
        ERROR_CODES.put("E341", "PLU SALES SUM ERROR - Amounts don't match sign structure");
        ERROR_CODES.put("E353", "THE SAME NAME - Duplicate product name");
        ERROR_CODES.put("E358", "Pinofbuyer is error - Invalid customer PIN format");
        ERROR_CODES.put("E034", "Input data error - Invalid data format");
    }

    /**
     * Always ends by throwing; it never returns normally. The body must parse as a JSON object. A
     * parse failure, or a body that is not an object (the cast fails inside the same try), gives
     * "Unknown error" with the raw body. A missing "message" field becomes an empty string, which
     * yields no code and so the generic "API Error (code): " text.
     */
    private void handleApiError(String responseBody, int responseCode) throws Exception {
        String message;
        try {
            ObjectNode errorNode = (ObjectNode) mapper.readTree(responseBody);
            message = errorNode.has("message") ? errorNode.get("message").asText() : "";
        } catch (Exception e) {
            throw new Exception("Unknown error: " + responseBody);
        }

        String errorCode = extractErrorCode(message);

        // Only codes present in the map get a friendly message. A code that is found but not
        // listed, such as E999, falls through to the generic branch along with messages that
        // contain no code.
        if (errorCode != null && ERROR_CODES.containsKey(errorCode)) {
            String userMessage = ERROR_CODES.get(errorCode);

            switch (errorCode) {
                // Example: a message containing "Code 337" becomes E337, and the user sees the
                // sync hint followed by the mapped description.
                case "E337":
                    throw new Exception("Product not found in device. Please sync products first.\n" + userMessage);
                case "E351":
                case "E090":
                    throw new Exception("Insufficient stock. Please increase stock in device.\n" + userMessage);
                case "E321":
                    throw new Exception("Tax rate mismatch. Check if product has correct tax type.\n" + userMessage);
                case "E034":
                    throw new Exception("Invalid data format. Check product names for special characters.\n" + userMessage);
                case "E353":
                    throw new Exception("Duplicate product name. Each product must have a unique name.\n" + userMessage);
                // Mapped codes without their own hint keep the device's original message after the
                // description, so no detail is lost.
                default:
                    throw new Exception(userMessage + "\nOriginal: " + message);
            }
        } else {
            throw new Exception("API Error (" + responseCode + "): " + message);
        }
    }

    /**
     * Tries two formats in order, and the first match wins. "Code " followed by any number of
     * digits gets an "E" prefix, so "Code 351" gives E351. Because the digit count is not fixed,
     * "Code 34" gives E34, which is not in the map; the map lists E034. Failing that, the first
     * literal "E" plus exactly three digits is returned as found. Null or no match gives null.
     */
    private String extractErrorCode(String message) {
        if (message == null) return null;

        // Both patterns are compiled again on every call.
        Pattern pattern = Pattern.compile("Code (\\d+)");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return "E" + matcher.group(1);
        }

        pattern = Pattern.compile("E\\d{3}");
        matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    // Helper method to check for invalid characters
    private boolean hasInvalidCharacters(String text) {
        // Null counts as clean. Any character outside space through tilde counts as invalid,
        // including tabs, newlines and every non-ASCII letter. An empty string matches the pattern
        // and is therefore valid.
        if (text == null) return false;
        // Check if any character is not in standard ASCII printable range
        return !text.matches("^[\\x20-\\x7E]*$");
    }

    // Helper method to sanitize product names
    private String sanitizeProductName(String name) {
        // Drops exactly the characters that hasInvalidCharacters rejects. It is only used to
        // suggest a new name in the error message, never to alter the data that is sent.
        if (name == null) return "";
        // Remove all non-printable characters and non-ASCII characters
        return name.replaceAll("[^\\x20-\\x7E]", "");
    }

    /**
     * A non-numeric baud rate preference makes this constructor throw NumberFormatException. The
     * timeout and device port preferences fall back instead.
     */
    public ComstoreVSCUConnector() {
        this.comPort = prefs.get("etims.comPort", "COM3");
        this.baudRate = Integer.parseInt(prefs.get("etims.baudRate", "9600"));
        this.timeout = resolveTimeout(prefs.get("etims.timeout", String.valueOf(DEFAULT_TIMEOUT_MS)));
        this.useUdp = prefs.getBoolean("etims.useUdp", false);
        this.deviceIp = prefs.get("etims.deviceIp", "192.168.1.200");

        // Load Bridge API settings
        this.useBridgeApi = prefs.getBoolean("etims.useBridgeApi", false);
        this.bridgeUrl = prefs.get("etims.bridgeUrl", "http://localhost:4000");
        this.bridgeDeviceIp = prefs.get("etims.bridgeDeviceIp", "192.168.1.200");
        this.deviceSerialNumber = prefs.get("etims.deviceSn", "");

        // Surrounding whitespace is trimmed, so " 8899 " gives 8899. A blank or non-numeric value
        // leaves the port null.
        String portStr = prefs.get("etims.devicePort", "");
        if (portStr != null && !portStr.trim().isEmpty()) {
            try {
                this.devicePort = Integer.parseInt(portStr.trim());
            } catch (NumberFormatException e) {
                this.devicePort = null;
            }
        } else {
            this.devicePort = null;
        }
    }

    /**
     * Example: "0" or "-5" give 10000 silently, while "abc" gives 10000 and prints a warning. A
     * positive value such as "3000" is used as is.
     */
    private int resolveTimeout(String timeoutStr) {
        try {
            int configuredTimeout = Integer.parseInt(timeoutStr);
            return configuredTimeout > 0 ? configuredTimeout : DEFAULT_TIMEOUT_MS;
        } catch (NumberFormatException e) {
            System.err.println("Invalid eTIMS timeout preference; using " + DEFAULT_TIMEOUT_MS + " ms.");
            return DEFAULT_TIMEOUT_MS;
        }
    }

    /**
     * Never throws. Each transport test either catches its own failures or is wrapped here, so a
     * failure always comes back as false. Bridge mode takes precedence even when UDP is also
     * enabled.
     */
    public boolean testConnection() {
        if (useBridgeApi) {
            System.out.println("🔍 Testing Bridge API connection to " + bridgeUrl);
            return testBridgeApiConnection();
        } else if (useUdp) {
            System.out.println("🔍 Testing UDP connection to " + deviceIp);
            try {
                return testUdpConnection();
            } catch (Exception e) {
                System.err.println("❌ UDP test failed: " + e.getMessage());
                return false;
            }
        } else {
            System.out.println("🔍 Testing COM connection on " + comPort + " at " + baudRate + " baud");
            try {
                return sendTestCommand();
            } catch (Exception e) {
                System.err.println("❌ COM test failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Only a 200 from the health endpoint counts. When a serial number is set, the overall result
     * is that of the init call, so a healthy bridge with a failing device still reports false.
     */
    private boolean testBridgeApiConnection() {
        try {
            // Test health endpoint
            URL healthUrl = new URL(bridgeUrl + "/api/health");
            HttpURLConnection conn = (HttpURLConnection) healthUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                System.out.println("✅ Bridge API is healthy");

                // Initialize the device when a serial number is configured
                if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                    return testDeviceInit();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            System.err.println("❌ Bridge API health check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Posts the serial number and bridge device IP as JSON, and succeeds only on a 200 status.
     * Exceptions and other statuses are logged and reported as false.
     */
    private boolean testDeviceInit() {
        try {
            URL url = new URL(bridgeUrl + "/api/init");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            ObjectNode request = mapper.createObjectNode();
            request.put("sn", deviceSerialNumber);
            request.put("ip", bridgeDeviceIp);
            String jsonRequest = mapper.writeValueAsString(request);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                System.out.println("✅ Device initialized successfully");
                return true;
            }
            System.err.println("❌ Device init failed with code: " + responseCode);
            return false;
        } catch (Exception e) {
            System.err.println("❌ Device init failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The configured port is tried first. If it fails, the common ports are scanned in list order,
     * and the first port that answers is stored in devicePort and saved to preferences, so later
     * sends and new connectors use it. Each try can wait a full timeout, so the worst case is
     * eight tries; with the default that is about 80 seconds. A configured port that is also in
     * the list gets tried twice.
     */
    private boolean testUdpConnection() throws Exception {
        if (devicePort != null) {
            System.out.println("📡 Trying specified port: " + devicePort);
            if (testUdpPort(devicePort)) {
                return true;
            }
            System.out.println("⚠️ Specified port " + devicePort + " failed, trying common ports...");
        }

        System.out.println("🔍 Auto-detecting UDP port...");
        for (int port : DEFAULT_UDP_PORTS) {
            System.out.println("   Trying port " + port + "...");
            if (testUdpPort(port)) {
                System.out.println("✅ Found device on port " + port);
                this.devicePort = port;
                prefs.set("etims.devicePort", String.valueOf(port));
                prefs.save();
                return true;
            }
        }

        return false;
    }

    /**
     * Sends "STATUS" and waits for a single reply datagram of up to 1024 bytes. Success needs "OK"
     * or "READY" anywhere in the reply. A timeout, an unresolvable host or any other exception
     * yields false.
     */
    private boolean testUdpPort(int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);

            String testCommand = "STATUS\r\n";
            byte[] sendData = testCommand.getBytes(StandardCharsets.UTF_8);

            InetAddress address = InetAddress.getByName(deviceIp);
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, port);
            socket.send(sendPacket);

            byte[] receiveBuffer = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            socket.receive(receivePacket);

            String response = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
            System.out.println("📡 Response: " + response);

            return response.contains("OK") || response.contains("READY");

        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One request datagram and one reply datagram. A reply longer than 8192 bytes is cut to the
     * buffer size. A timeout or send failure propagates to sendInvoiceToVSCU as an exception.
     */
    private String sendViaUdp(String data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);

            int port = (devicePort != null) ? devicePort : 8888;

            byte[] sendData = data.getBytes(StandardCharsets.UTF_8);
            InetAddress address = InetAddress.getByName(deviceIp);
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, port);
            socket.send(sendPacket);

            byte[] receiveBuffer = new byte[8192];
            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            socket.receive(receivePacket);

            return new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uses 8 data bits, 1 stop bit and no parity. Returns false when the port cannot be opened,
     * and the port is closed in the finally block once it is open.
     */
    private boolean sendTestCommand() throws Exception {
        SerialPort port = SerialPort.getCommPort(comPort);
        port.setBaudRate(baudRate);
        port.setNumDataBits(8);
        port.setNumStopBits(1);
        port.setParity(SerialPort.NO_PARITY);

        if (port.openPort()) {
            try {
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);

                String testCommand = "STATUS\r\n";
                // String length equals byte count here because the command is plain ASCII.
                port.writeBytes(testCommand.getBytes(StandardCharsets.UTF_8), testCommand.length());

                // Semi-blocking reads return as soon as any byte arrives. The pause lets more of
                // the reply arrive first, so the check below sees a fuller response.
                Thread.sleep(500);
                byte[] buffer = new byte[256];
                int bytesRead = port.readBytes(buffer, buffer.length);

                if (bytesRead > 0) {
                    String response = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8).trim();
                    System.out.println("📡 COM Device response: " + response);
                    return response.contains("OK") || response.contains("READY");
                }

                return false;
            } finally {
                port.closePort();
            }
        }
        return false;
    }

    /**
     * Writes the whole XML request, then polls every 50 ms until the timeout. It returns as soon
     * as the accumulated text contains "</Receipt>". At the timeout it returns whatever has
     * arrived, or throws if nothing has. An unopenable port throws instead of returning false as
     * the test command does.
     */
    private String sendViaSerial(String data) throws Exception {
        SerialPort port = SerialPort.getCommPort(comPort);
        port.setBaudRate(baudRate);
        port.setNumDataBits(8);
        port.setNumStopBits(1);
        port.setParity(SerialPort.NO_PARITY);

        if (port.openPort()) {
            try {
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0);

                byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
                port.writeBytes(dataBytes, dataBytes.length);

                byte[] buffer = new byte[8192];
                long startTime = System.currentTimeMillis();
                int totalBytesRead = 0;

                while (System.currentTimeMillis() - startTime < timeout) {
                    if (port.bytesAvailable() > 0) {
                        // appended after what came before: a reply may arrive in several chunks
                        int bytesRead = port.readBytes(buffer, buffer.length - totalBytesRead, totalBytesRead);
                        if (bytesRead > 0) {
                            totalBytesRead += bytesRead;

                            // The whole buffer is decoded on every pass, so a closing tag that is
                            // split across two chunks is still found.
                            String partialResponse = new String(buffer, 0, totalBytesRead, StandardCharsets.UTF_8);
                            if (partialResponse.contains("</Receipt>")) {
                                return partialResponse;
                            }
                        }
                    }
                    Thread.sleep(50);
                }

                // A partial reply without the closing tag is still returned; parseVSCUResponse
                // then fills only the fields whose tags it finds.
                if (totalBytesRead > 0) {
                    return new String(buffer, 0, totalBytesRead, StandardCharsets.UTF_8);
                } else {
                    throw new Exception("No response from VSCU device within timeout");
                }
            } finally {
                port.closePort();
            }
        } else {
            throw new Exception("Cannot open COM port: " + comPort);
        }
    }

    /**
     * Uses the same transport priority as testConnection. Unlike the test, every failure
     * propagates as an exception to the caller.
     */
    public KraReceipt sendInvoiceToVSCU(InvoiceData invoice) throws Exception {
        if (useBridgeApi) {
            System.out.println("📤 Sending invoice via Bridge API");
            return sendViaBridgeApi(invoice);
        } else if (useUdp) {
            String xmlRequest = formatVSCURequest(invoice);
            String response = sendViaUdp(xmlRequest);
            System.out.println("UDP Response: " + response);
            return parseVSCUResponse(response);
        } else {
            String xmlRequest = formatVSCURequest(invoice);
            String response = sendViaSerial(xmlRequest);
            System.out.println("COM Response: " + response);
            return parseVSCUResponse(response);
        }
    }

    /**
     * Builds one JSON request of item lines plus a sign structure, posts it, and turns a 200 reply
     * into a KraReceipt. The request carries the bridge device IP and sets is_test to false.
     */
    private KraReceipt sendViaBridgeApi(InvoiceData invoice) throws Exception {
        URL url = new URL(bridgeUrl + "/api/complete-workflow");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        ObjectNode request = mapper.createObjectNode();
        request.put("sn", deviceSerialNumber);
        request.put("ip", bridgeDeviceIp);
        request.put("is_test", false);

        ArrayNode pluData = mapper.createArrayNode();
        for (Sale sale : invoice.getItems()) {
            // When a sale has no barcode, the first 20 characters of the product name stand in,
            // through getProductCode.
            String barcode = (sale.getBarcode() != null) ? sale.getBarcode() : getProductCode(sale.getProductName());

            // Check for invalid characters before sending to API
            if (hasInvalidCharacters(sale.getProductName())) {
                String sanitized = sanitizeProductName(sale.getProductName());
                throw new Exception("Product name contains invalid characters: '" + sale.getProductName() +
                        "'\nPlease rename to: '" + sanitized + "'\n" +
                        "Only standard English characters are allowed.");
            }

            ObjectNode item = mapper.createObjectNode();
            item.put("item_Name", sale.getProductName());
            item.put("Barcode", barcode);
            // Prices and amounts are tax-inclusive. Example: price 116 and quantity 2 give
            // SalePrice "116.00" and SaleAmount "232.00".
            item.put("SalePrice", String.format("%.2f", sale.getPrice())); // Gross price

            item.put("SaleQty", String.valueOf(sale.getQuantity()));
            double gross = sale.getPrice() * sale.getQuantity();
            item.put("SaleAmount", String.format("%.2f", gross));

            // The item's tax letter and the sign-structure buckets both come from getTaxType, so
            // an item always lands in the bucket matching its line.
            String taxType = getTaxType(sale);
            item.put("TaxType", taxType);
            item.put("ItemDisCount(%)", "0");
            item.put("ItemDisCount", "0");
            item.put("Schg", "0");
            item.put("Levy", "0");
            pluData.add(item);
        }

        request.set("plu_data", pluData);

        // Totals are computed over the same items as the lines above, so the line amounts and the
        // sign structure agree before rounding.
        TaxSummary tax = calculateTaxSummary(invoice.getItems());

        System.out.println("=== TAX CALCULATION DEBUG ===");
        System.out.println("A-Exempt net: " + tax.subtotalExempt);
        System.out.println("B-16% net: " + tax.subtotalStandard);
        System.out.println("B-16% VAT: " + tax.vatStandard);
        System.out.println("C-0% net: " + tax.subtotalZeroRated);
        System.out.println("D-Non-Vat net: " + tax.subtotalNonVat);
        System.out.println("E-8% net: " + tax.subtotalReduced);
        System.out.println("E-8% VAT: " + tax.vatReduced);
        System.out.println("Total VAT: " + tax.vatTotal);
        System.out.println("Total (gross): " + tax.grossTotal);
        System.out.println("=============================");

        ObjectNode signStructure = mapper.createObjectNode();
        signStructure.put("SignType", "1");
        signStructure.put("DiscAmt", "0");
        // The full gross total is always declared as cash, with check and card set to zero.
        signStructure.put("CashAmt", String.format("%.2f", tax.grossTotal));
        signStructure.put("CheckAmt", "0");
        signStructure.put("CardAmt", "0");
        signStructure.put("InvoiceType", "original");
        signStructure.put("relevantInvoiceNumber", "");
        signStructure.put("pinOfBuyer", invoice.getCustomerPin() != null ? invoice.getCustomerPin() : "");
        signStructure.put("exemptionNumber", "");
        signStructure.put("pinOfshop", getKraPin());
        signStructure.put("TraderSystemInvoiceNumber", invoice.getReceiptNumber());
        // Only the B and E buckets carry a tax value; A, C and D values, along with F and G, are
        // always sent as zero.
        signStructure.put("Vat A(Exempt) net", String.format("%.2f", tax.subtotalExempt));
        signStructure.put("Vat A(Exempt) value", "0");
        signStructure.put("Vat B(16.00%) net", String.format("%.2f", tax.subtotalStandard));
        signStructure.put("Vat B(16.00%) value", String.format("%.2f", tax.vatStandard));
        signStructure.put("Vat C(0%) net", String.format("%.2f", tax.subtotalZeroRated));
        signStructure.put("Vat C(0%) value", "0");
        signStructure.put("Vat D(Non-VAT) net", String.format("%.2f", tax.subtotalNonVat));
        signStructure.put("Vat D(Non-VAT) value", "0");
        signStructure.put("Vat E(8%) net", String.format("%.2f", tax.subtotalReduced));
        signStructure.put("Vat E(8%) value", String.format("%.2f", tax.vatReduced));
        signStructure.put("Schg F(10.00%) net", "0");
        signStructure.put("Schg F(10.00%) value", "0");
        signStructure.put("Levy G(2.00%) net", "0");
        signStructure.put("Levy G(2.00%) value", "0");
        signStructure.put("rfdRsnCd", "");
        
        // Example: a B-16% item of gross 116 and an A-Exempt item of 50 give NetTotal 100 + 50 =
        // "150.00", VAT "16.00" and CashAmt "166.00".
        double netTotal = tax.subtotalExempt + tax.subtotalStandard + tax.subtotalZeroRated + 
                         tax.subtotalNonVat + tax.subtotalReduced;
        signStructure.put("NetTotal", String.format("%.2f", netTotal));
        signStructure.put("EXCHANGERate", "");

        request.set("sign_structure", signStructure);

        String jsonRequest = mapper.writeValueAsString(request);
        System.out.println("📤 Invoice JSON: " + jsonRequest);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
        }

        // The status is read first. For an error status getInputStream throws, and the catch then
        // reads the error stream, so responseBody holds the bridge's error JSON.
        int responseCode = conn.getResponseCode();
        String responseBody = "";

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            responseBody = response.toString();
        } catch (Exception e) {
            try (BufferedReader br1 = new BufferedReader(
                    new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                StringBuilder error = new StringBuilder();
                String line;
                while ((line = br1.readLine()) != null) {
                    error.append(line);
                }
                responseBody = error.toString();
            }
        }

        System.out.println("Response Code: " + responseCode);
        System.out.println("Response: " + responseBody);

        // handleApiError always throws, so the parsing below only runs on a 200.
        if (responseCode != 200) {
            handleApiError(responseBody, responseCode);
        }

        // Each field is copied only if the reply contains it; a missing one keeps the KraReceipt
        // default. The result is set to "0000"/"Success" whatever fields were present.
        ObjectNode respNode = (ObjectNode) mapper.readTree(responseBody);
        KraReceipt receipt = new KraReceipt();

        if (respNode.has("signature")) {
            receipt.setSignature(respNode.get("signature").asText());
        }
        if (respNode.has("signature_link")) {
            receipt.setQrCodeUrl(respNode.get("signature_link").asText());
        }
        if (respNode.has("cu-inv-no")) {
            receipt.setReceiptNumber(respNode.get("cu-inv-no").asText());
        }
        if (respNode.has("invoice_number")) {
            receipt.setInvoiceNumber(respNode.get("invoice_number").asText());
        }
        if (respNode.has("Receipt Signature")) {
            receipt.setReceiptSignature(respNode.get("Receipt Signature").asText());
        }
        if (respNode.has("internal-data")) {
            receipt.setInternalData(respNode.get("internal-data").asText());
        }
        if (respNode.has("scu_id")) {
            receipt.setScuId(respNode.get("scu_id").asText());
        }
        if (respNode.has("serial_number")) {
            receipt.setSerialNumber(respNode.get("serial_number").asText());
        }

        receipt.setResultCode("0000");
        receipt.setResultMessage("Success");

        return receipt;
    }

    /**
     * Builds the XML receipt for the UDP and serial paths: seller PIN, branch, invoice number and
     * the current local time in 14-digit yyyyMMddHHmmss form, followed by items and totals. Text
     * values pass through escapeXml; numbers are written directly.
     */
    private String formatVSCURequest(InvoiceData invoice) {
        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<Receipt>\n");

        xml.append("  <Tin>").append(escapeXml(getKraPin())).append("</Tin>\n");
        xml.append("  <BhfId>").append(escapeXml(getBranchId())).append("</BhfId>\n");
        xml.append("  <InvcNo>").append(escapeXml(invoice.getReceiptNumber())).append("</InvcNo>\n");

        String currentDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        xml.append("  <SalesDt>").append(currentDateTime).append("</SalesDt>\n");

        xml.append("  <SalesTrnsItems>\n");

        for (Sale sale : invoice.getItems()) {
            xml.append("    <Item>\n");
            // The item code is the name cut to 20 characters, even when the sale has a barcode.
            // The displayed name has a trailing "_TE" removed.
            xml.append("      <ItemCd>").append(escapeXml(getProductCode(sale.getProductName()))).append("</ItemCd>\n");
            xml.append("      <ItemNm>").append(escapeXml(getReceiptProductName(sale.getProductName())))
               .append("</ItemNm>\n");
            xml.append("      <Qty>").append(sale.getQuantity()).append("</Qty>\n");
            xml.append("      <Prc>").append(String.format("%.2f", sale.getPrice())).append("</Prc>\n");
            double lineTotal = sale.getPrice() * sale.getQuantity();
            // Tax is taken out of the inclusive line total. A non-exempt line of 116 gives 116 −
            // 116/1.16 = 16.00. An exempt line typed E-8% of 108 gives 108 − 100 = 8.00. Other
            // exempt lines give 0.
            double taxAmount = 0;
            if (!sale.isTaxExempt()) {
                double netExact = lineTotal / 1.16;
                taxAmount = lineTotal - netExact;
            } else if ("E-8%".equals(getTaxType(sale))) {
                taxAmount = lineTotal - lineTotal / 1.08; // reduced rate, as the tax summary counts it
            }
            xml.append("      <TaxAmt>").append(String.format("%.2f", taxAmount)).append("</TaxAmt>\n");
            xml.append("    </Item>\n");
        }
        xml.append("  </SalesTrnsItems>\n");
        // Totals come from the tax summary, so the item TaxAmt values, each rounded on its own,
        // can differ from the total by a cent.
        TaxSummary tax = calculateTaxSummary(invoice.getItems());
        xml.append("  <TotalAmt>").append(String.format("%.2f", tax.grossTotal)).append("</TotalAmt>\n");
        xml.append("  <TaxAmt>").append(String.format("%.2f", tax.vatTotal)).append("</TaxAmt>\n");
        // Customer name and PIN elements are omitted entirely when null or empty.
        if (invoice.getCustomerName() != null && !invoice.getCustomerName().isEmpty()) {
            xml.append("  <CustNm>").append(escapeXml(invoice.getCustomerName())).append("</CustNm>\n");
        }

        if (invoice.getCustomerPin() != null && !invoice.getCustomerPin().isEmpty()) {
            xml.append("  <CustTin>").append(escapeXml(invoice.getCustomerPin())).append("</CustTin>\n");
        }

        xml.append("</Receipt>");

        return xml.toString();
    }

    /**
     * Fields are found by plain string search and set only when their opening tag appears.
     * ResultCd is stored, not checked, so a device error still returns a receipt. A null response
     * throws inside the try and comes back wrapped in a RuntimeException.
     */
    private KraReceipt parseVSCUResponse(String xmlResponse) {
        KraReceipt receipt = new KraReceipt();

        try {
            if (xmlResponse.contains("<RcptNo>")) {
                String rcptNo = extractTag(xmlResponse, "RcptNo");
                receipt.setReceiptNumber(rcptNo);
            }

            if (xmlResponse.contains("<RcptSgn>")) {
                String signature = extractTag(xmlResponse, "RcptSgn");
                receipt.setSignature(signature);
            }

            if (xmlResponse.contains("<QrCodeUrl>")) {
                String qrCodeUrl = extractTag(xmlResponse, "QrCodeUrl");
                receipt.setQrCodeUrl(qrCodeUrl);
            }

            if (xmlResponse.contains("<ResultCd>")) {
                String resultCode = extractTag(xmlResponse, "ResultCd");
                receipt.setResultCode(resultCode);
            }

            if (xmlResponse.contains("<ResultMsg>")) {
                String resultMsg = extractTag(xmlResponse, "ResultMsg");
                receipt.setResultMessage(resultMsg);
            }

            return receipt;

        } catch (Exception e) {
            System.err.println("Error parsing VSCU response: " + e.getMessage());
            throw new RuntimeException("Failed to parse VSCU response", e);
        }
    }

    /**
     * Returns the trimmed text between the first opening tag and the next closing tag. For example
     * "<RcptNo> 42 </RcptNo>" gives "42". A tag with attributes does not match, and a missing
     * opening or closing tag gives null.
     */
    private String extractTag(String xml, String tagName) {
        String startTag = "<" + tagName + ">";
        String endTag = "</" + tagName + ">";

        int start = xml.indexOf(startTag);
        if (start == -1) return null;

        start += startTag.length();
        int end = xml.indexOf(endTag, start);
        if (end == -1) return null;

        return xml.substring(start, end).trim();
    }

    private String getKraPin() {
        // When the preference is unset, the fixed fallback string is sent as the seller PIN on
        // both the XML and the bridge paths.
        return prefs.get("store.pin", "P000000000R");
    }

    private String getBranchId() {
        return prefs.get("etims.branchId", "00");
    }

    /**
     * Null gives "UNKNOWN". A name longer than 20 characters is cut to its first 20, so two long
     * names sharing a prefix get the same code.
     */
    private String getProductCode(String productName) {
        if (productName == null) return "UNKNOWN";
        return productName.length() > 20 ? productName.substring(0, 20) : productName;
    }

    /**
     * Only a trailing "_TE" is removed: "Water_TE" becomes "Water", while "_TE" elsewhere in the
     * name stays.
     */
    private String getReceiptProductName(String productName) {
        if (productName == null) return "";

        if (productName.endsWith("_TE")) {
            return productName.substring(0, productName.length() - 3);
        }

        return productName;
    }

    private boolean isTaxExempt(String productName) {
        return productName != null && productName.endsWith("_TE");
    }

    /**
     * The ampersand must be replaced first; otherwise the entities produced by the later
     * replacements would be escaped again. Example: "A&B<C" becomes "A&amp;B&lt;C".
     */
    private String escapeXml(String text) {
        if (text == null) return "";

        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Outside bridge mode it returns false without any network call. In bridge mode it returns
     * true on a 200 or throws through handleApiError, so false only ever means the wrong mode.
     */
    public boolean uploadPluData(List<Product> products) throws Exception {
        if (!useBridgeApi) {
            System.out.println("⚠️ Not in Bridge API mode, cannot upload PLU");
            return false;
        }

        URL url = new URL(bridgeUrl + "/api/upload-plu-data");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        ObjectNode request = mapper.createObjectNode();
        request.put("sn", deviceSerialNumber);

        // These range and flag values are the same on every upload, whatever the product list
        // holds.
        request.put("from_no", 1);
        request.put("end_no", 10000000);
        request.put("update_flag", 0);
        request.put("file_signal", "");

        ArrayNode pluItems = mapper.createArrayNode();

        for (Product product : products) {
            ObjectNode item = mapper.createObjectNode();
            // The barcode serves as both the PLU number and the barcode.
            item.put("plu_no", product.getBarcode());
            item.put("barcode", product.getBarcode());
            item.put("plu_name", product.getName());
            item.put("unit_price", String.format("%.2f", product.getPrice()));
            // Classification, packaging and quantity units, and origin are the same fixed codes
            // for every product.
            item.put("item_cls_code", "99010000");
            item.put("pkg_unit_cd", "U-Pieces/item [Number]");
            item.put("qty_unit_cd", "U-Pieces/item [Number]");
            item.put("orgn_nat_cd", "KE-KENYA");
            item.put("btch_no", "0");
            item.put("add_info", "");

            // Uses the same tax rule as invoice lines, so an uploaded product and a later sale of
            // it get the same tax letter.
            String taxType = getTaxType(product);
            item.put("tax_type", taxType);

            item.put("sfty_qty", "0");
            item.put("type_code", "02Finished Product");
            item.put("isrc_aplcb_yn", "0");

            // Send the product's current stock as the change quantity
            item.put("change_qty", String.valueOf(product.getStock()));
            item.put("stocks", "0");

            item.put("use_yor_n", "1");

            pluItems.add(item);
        }

        request.set("plu_items", pluItems);

        String jsonRequest = mapper.writeValueAsString(request);
        System.out.println("📤 Upload Request: " + jsonRequest);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
        }

        int responseCode = conn.getResponseCode();
        String responseBody = "";

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            responseBody = response.toString();
        } catch (Exception e) {
            try (BufferedReader br1 = new BufferedReader(
                    new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br1.readLine()) != null) {
                    response.append(line);
                }
                responseBody = response.toString();
            }
        }

        System.out.println("Response Code: " + responseCode);
        System.out.println("Response Body: " + responseBody);

        // Same handling as the invoice path: any status other than 200 ends in an exception.
        if (responseCode != 200) {
            handleApiError(responseBody, responseCode);
        }

        return true;
    }
    
    /**
     * Subtotals for B and E hold net, tax-exclusive amounts. For A, C and D the gross is the net,
     * since those carry no tax. vatTotal is set once, after all items, as B plus E.
     */
    private static class TaxSummary {
        double subtotalExempt = 0;
        double subtotalStandard = 0;
        double vatStandard = 0;
        double subtotalZeroRated = 0;
        double subtotalNonVat = 0;
        double subtotalReduced = 0;
        double vatReduced = 0;
        double vatTotal = 0;
        double grossTotal = 0;
    }

    /**
     * For each sale, gross is price × quantity, added to its bucket by tax type. Example: a B-16%
     * sale of 232 adds 200 net and 32 VAT, and an E-8% sale of 54 adds 50 net and 4 VAT, giving
     * grossTotal 286 and vatTotal 36. An empty list yields all zeros.
     */
    private TaxSummary calculateTaxSummary(List<Sale> sales) {
        TaxSummary summary = new TaxSummary();

        for (Sale sale : sales) {
            double gross = sale.getPrice() * sale.getQuantity();
            String taxType = getTaxType(sale);

            // getTaxType returns only these five strings, so every sale lands in exactly one
            // bucket.
            switch (taxType) {
                case "A-Exempt":
                    summary.subtotalExempt += gross;
                    summary.grossTotal += gross;
                    break;
                case "B-16%":
                    double netStandard = gross / 1.16;
                    double vatStandard = gross - netStandard;
                    summary.subtotalStandard += netStandard;
                    summary.vatStandard += vatStandard;
                    summary.grossTotal += gross;
                    break;
                case "C-0%":
                    summary.subtotalZeroRated += gross;
                    summary.grossTotal += gross;
                    break;
                case "D-Non-Vat":
                    summary.subtotalNonVat += gross;
                    summary.grossTotal += gross;
                    break;
                case "E-8%":
                    double netReduced = gross / 1.08;
                    double vatReduced = gross - netReduced;
                    summary.subtotalReduced += netReduced;
                    summary.vatReduced += vatReduced;
                    summary.grossTotal += gross;
                    break;
            }
        }
        summary.vatTotal = summary.vatStandard + summary.vatReduced;
        return summary;
    }

    /**
     * A null or non-exempt sale is standard rate. For exempt sales the reason is checked in order,
     * Reduced, then Zero Rated, then Non-VAT, as case-sensitive substrings. For example "Reduced
     * Rate" gives E-8%. A null or unmatched reason gives A-Exempt.
     */
    private String getTaxType(Sale sale) {
        if (sale == null) return "B-16%";
        if (!sale.isTaxExempt()) return "B-16%";
        String taxReason = sale.getTaxReason();
        if (taxReason != null) {
            if (taxReason.contains("Reduced")) return "E-8%";
            else if (taxReason.contains("Zero Rated")) return "C-0%";
            else if (taxReason.contains("Non-VAT")) return "D-Non-Vat";
        }

        return "A-Exempt";
    }

    /**
     * Applies the same rule as the Sale overload, so catalogue uploads and invoices classify a
     * product the same way.
     */
    private String getTaxType(Product product) {
        if (product == null) return "B-16%";
        if (!product.isTaxExempt()) return "B-16%";
        String taxReason = product.getTaxReason();
        if (taxReason != null) {
            if (taxReason.contains("Reduced")) return "E-8%";
            else if (taxReason.contains("Zero Rated")) return "C-0%";
            else if (taxReason.contains("Non-VAT")) return "D-Non-Vat";
        }

        return "A-Exempt";
    }
}
