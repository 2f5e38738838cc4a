/*
 * Stand-in for the POS server, which can't be had here: a small WebSocket server over TLS on
 * localhost that speaks what the client sends and expects (shared/protocol.md). Users come from
 * stubs/pos-server/users.properties, products, categories, customers and vendors from
 * stubs/pos-server/data.json; everything else is kept in memory while it runs.
 * M-Pesa is a payment service: this stand-in answers every payment unpaid.
 */
package posserver;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PosServer extends WebSocketServer {

    private static final double VAT_RATE = 0.16;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final ObjectMapper mapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
    private final Path dataDir;
    private final Map<String, BiConsumer<WebSocket, JsonNode>> handlers = new HashMap<>();

    // what the server holds (public so that the tests can look at it)
    public final Map<String, String[]> users = new LinkedHashMap<>();          // username -> {password, role}
    public final List<ObjectNode> categories = new ArrayList<>();
    public final List<ObjectNode> products = new ArrayList<>();
    public final List<ObjectNode> customers = new ArrayList<>();
    public final List<ObjectNode> vendors = new ArrayList<>();
    public final List<ObjectNode> sales = new ArrayList<>();                   // one row per sale line
    public final List<ObjectNode> invoices = new ArrayList<>();                // one row per invoice line
    public final List<ObjectNode> payments = new ArrayList<>();
    public final List<ObjectNode> goodsReceived = new ArrayList<>();
    public final List<ObjectNode> stockHistory = new ArrayList<>();
    public final List<ObjectNode> organizations = new ArrayList<>();
    public final Map<String, ObjectNode> mpesaConfig = new HashMap<>();
    private final Map<WebSocket, String> lastInvoice = new HashMap<>();
    private final java.util.Set<String> paidPhones = new java.util.HashSet<>();
    private long nextId = 1000;
    private int receiptSeq, invoiceSeq, grnSeq;

    /** Whether the payment service approves M-Pesa payments. It never does, unless a test says so. */
    static volatile boolean mpesaApproves = false;

    public PosServer(int port, Path dataDir) throws Exception {
        super(new InetSocketAddress("localhost", port));
        this.dataDir = dataDir;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext(dataDir.resolve("keystore.p12"))));
        loadData();
        registerHandlers();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/pos-server");
        PosServer server = new PosServer(port, dir);
        server.start();
        System.out.println("POS server stand-in on wss://localhost:" + port + "/pos");
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void loadData() throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("users.properties"))) {
            props.load(in);
        }
        for (String name : props.stringPropertyNames()) {
            String[] parts = props.getProperty(name).split(",");
            users.put(name, new String[]{parts[0].trim(), parts[1].trim()});
        }
        JsonNode data = mapper.readTree(dataDir.resolve("data.json").toFile());
        data.get("categories").forEach(n -> categories.add((ObjectNode) n));
        data.get("customers").forEach(n -> customers.add((ObjectNode) n));
        data.get("vendors").forEach(n -> vendors.add((ObjectNode) n));
        data.get("products").forEach(n -> {
            ObjectNode p = (ObjectNode) n;
            p.put("categoryName", categoryName(p.path("categoryId").asLong()));
            p.put("organizationId", 1);
            products.add(p);
        });
    }

    // ===================== CONNECTION =====================

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String auth = handshake.getFieldValue("Authorization");
        String user = null;
        if (auth.startsWith("Bearer ")) {
            String[] token = auth.substring(7).trim().split("\\.", 2);
            String name = token.length == 2 ? new String(Base64.getUrlDecoder().decode(token[0]), StandardCharsets.UTF_8) : "";
            if (users.containsKey(name) && token(name).equals(auth.substring(7).trim())) user = name;
        } else if (auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            String[] known = users.get(pair[0]);
            if (pair.length == 2 && known != null && known[0].equals(pair[1])) user = pair[0];
        }
        if (user == null) {
            ObjectNode fail = reply("loginResponse").put("status", "failed")
                    .put("message", "Invalid username or password");
            conn.send(fail.toString());
            conn.close(4001, "Authentication failed");
            return;
        }
        conn.setAttachment(user);
        conn.send(reply("loginResponse").put("status", "success").put("message", "Welcome " + user)
                .put("token", token(user)).put("role", users.get(user)[1]).toString());
    }

    /** A session token that outlives a restart of the stand-in: the user's name, signed. */
    private static String token(String user) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec("pos-server-stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return b64.encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        try {
            JsonNode msg = mapper.readTree(message);
            String type = msg.path("type").asText();
            BiConsumer<WebSocket, JsonNode> handler = handlers.get(type);
            if (handler == null) {
                conn.send(reply(type).put("status", "error").put("message", "Unknown request: " + type).toString());
                return;
            }
            handler.accept(conn, msg);
        } catch (Exception e) {
            e.printStackTrace();
            conn.send(reply("error").put("status", "error").put("message", String.valueOf(e.getMessage())).toString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    private void registerHandlers() {
        handlers.put("logout", (c, m) -> c.close(1000, "Logged out"));
        // products and categories
        handlers.put("getProducts", this::getProducts);
        handlers.put("searchProduct", this::searchProduct);
        handlers.put("findProductByBarcode", this::findProductByBarcode);
        handlers.put("getCategories", (c, m) -> c.send(reply("getCategoriesResponse")
                .set("categories", array(categories)).toString()));
        handlers.put("addCategory", this::addCategory);
        handlers.put("addProduct", this::addProduct);
        handlers.put("updateProduct", this::updateProduct);
        handlers.put("deleteProduct", this::deleteProduct);
        handlers.put("getLowStockProducts", this::getLowStockProducts);
        handlers.put("getStockValueByCategory", this::getStockValueByCategory);
        handlers.put("reduceStockBatch", this::reduceStockBatch);
        // sales
        handlers.put("sales", this::sales);
        handlers.put("getSalesPaginated", this::getSalesPaginated);
        handlers.put("getSalesSummary", this::getSalesSummary);
        handlers.put("getSalesByReceipt", this::getSalesByReceipt);
        handlers.put("getSalesBetween", (c, m) -> c.send(reply("salesList")
                .set("sales", array(salesBetween(m.path("data")))).toString()));
        handlers.put("cancelSale", this::cancelSale);
        handlers.put("cancelSaleItem", this::cancelSaleItem);
        handlers.put("getStatsSummary", this::getStatsSummary);
        handlers.put("getTopProducts", this::getTopProducts);
        handlers.put("getDailySales", this::getDailySales);
        handlers.put("getStockHistoryPaginated", this::getStockHistoryPaginated);
        // payments
        handlers.put("mpesaPayment", this::mpesaPayment);
        handlers.put("checkRecentPayment", this::checkRecentPayment);
        handlers.put("registerMpesaConfig", (c, m) -> {
            mpesaConfig.put(String.valueOf(c.<String>getAttachment()), (ObjectNode) m.path("data"));
            c.send(reply("ack").put("message", "M-Pesa configuration saved").toString());
        });
        // customers
        handlers.put("getCustomers", this::getCustomers);
        handlers.put("searchCustomer", (c, m) -> c.send(reply("searchCustomerResult").set("customers",
                array(matching(customers, m.path("keyword").asText(), "name", "phone", "email"))).toString()));
        handlers.put("addCustomer", this::addCustomer);
        handlers.put("updateCustomer", this::updateCustomer);
        handlers.put("deleteCustomer", (c, m) -> {
            customers.removeIf(x -> x.path("id").asLong() == m.path("id").asLong());
            c.send(reply("ack").put("message", "Customer deleted").toString());
        });
        // invoices
        handlers.put("createInvoice", this::createInvoice);
        handlers.put("getInvoicesPaginated", this::getInvoicesPaginated);
        handlers.put("getInvoiceByNumber", this::getInvoiceByNumber);
        handlers.put("getOutstandingAmount", (c, m) -> c.send(reply("getOutstandingAmountResult")
                .put("invoiceNumber", m.path("invoiceNumber").asText())
                .put("outstanding", outstanding(m.path("invoiceNumber").asText())).toString()));
        handlers.put("recordPartialPayment", this::recordPartialPayment);
        handlers.put("getPaymentHistory", this::getPaymentHistory);
        handlers.put("markInvoiceAsPaid", this::markInvoiceAsPaid);
        // users and organisations
        handlers.put("getUsers", this::getUsers);
        handlers.put("register", this::register);
        handlers.put("updateUserCredentials", this::updateUserCredentials);
        handlers.put("registerOrganization", this::registerOrganization);
        // vendors and goods received
        handlers.put("getVendors", this::getVendors);
        handlers.put("searchVendor", (c, m) -> c.send(reply("searchVendorResult").set("vendors",
                array(matching(vendors, m.path("keyword").asText(), "name", "phone", "email", "company"))).toString()));
        handlers.put("addVendor", this::addVendor);
        handlers.put("updateVendor", this::updateVendor);
        handlers.put("deleteVendor", (c, m) -> {
            boolean removed = vendors.removeIf(x -> x.path("id").asLong() == m.path("id").asLong());
            c.send(reply("deleteVendorResult").put("success", removed).toString());
        });
        handlers.put("addGoodsReceived", this::addGoodsReceived);
        handlers.put("getGoodsReceived", this::getGoodsReceived);
        handlers.put("searchGoodsReceived", this::searchGoodsReceived);
        // broadcasts
        handlers.put("broadcastUpdate", (c, m) -> broadcast(reply("UPDATE_AVAILABLE")
                .put("version", m.path("version").asText()).put("changelog", m.path("changelog").asText())
                .put("downloadUrl", m.path("downloadUrl").asText()).toString()));
        handlers.put("broadcastAnnouncementFile", (c, m) -> {
            try {
                String text = Files.readString(dataDir.resolve("announcement.txt")).trim();
                broadcast(reply("announcementUpdate").put("message", text).toString());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    // ===================== PRODUCTS =====================

    private void sendProducts(WebSocket c, String type, List<ObjectNode> list, int page, int size) {
        ObjectNode r = reply(type).put("status", "success").put("page", page).put("total", list.size()).put("size", size);
        c.send(r.set("products", array(page(list, page - 1, size))).toString());
    }

    private void getProducts(WebSocket c, JsonNode m) {
        int page = Math.max(1, m.path("page").asInt(1));
        if (m.has("category")) {
            String category = m.path("category").asText();
            sendProducts(c, "products", filter(products, p -> category.equals(p.path("categoryName").asText())),
                    page, positive(m.path("size").asInt(), 20));
        } else {
            sendProducts(c, "products", products, page, positive(m.path("pageSize").asInt(), 50));
        }
    }

    private void searchProduct(WebSocket c, JsonNode m) {
        sendProducts(c, "searchProductResult", matching(products, m.path("keyword").asText(), "name", "barcode"),
                Math.max(1, m.path("page").asInt(1)), positive(m.path("size").asInt(), 50));
    }

    private void findProductByBarcode(WebSocket c, JsonNode m) {
        ObjectNode product = find(products, "barcode", m.path("barcode").asText());
        c.send(reply("findProductByBarcodeResult").set("product", product).toString());
    }

    private void getLowStockProducts(WebSocket c, JsonNode m) {
        int threshold = m.path("threshold").asInt();
        int page = Math.max(1, m.path("page").asInt());
        int size = positive(m.path("size").asInt(), 50);
        List<ObjectNode> low = filter(products, p -> p.path("stock").asInt() <= threshold);
        ObjectNode meta = mapper.createObjectNode().put("page", page).put("total", low.size()).put("size", size);
        ObjectNode r = reply("lowStockProductsResult").put("status", "success");
        r.set("metadata", meta);
        c.send(r.set("products", array(page(low, page - 1, size))).toString());
    }

    private void getStockValueByCategory(WebSocket c, JsonNode m) {
        ObjectNode values = mapper.createObjectNode();
        Map<String, Double> sums = new TreeMap<>();
        for (ObjectNode p : products) {
            String category = p.path("categoryName").asText("");
            sums.merge(category.isEmpty() ? "Uncategorized" : category,
                    p.path("price").asDouble() * p.path("stock").asInt(), Double::sum);
        }
        sums.forEach(values::put);
        c.send(reply("stockValueByCategoryResponse").set("stockValues", values).toString());
    }

    private void addCategory(WebSocket c, JsonNode m) {
        String name = m.path("categoryName").asText("").trim();
        boolean ok = !name.isEmpty() && find(categories, "name", name) == null;
        if (ok) categories.add(mapper.createObjectNode().put("id", ++nextId).put("name", name));
        c.send(reply("addCategoryResponse").put("success", ok).toString());
    }

    private void addProduct(WebSocket c, JsonNode m) {
        ObjectNode p = mapper.createObjectNode().put("id", (int) ++nextId);
        copyProduct(m.path("data"), p);
        products.add(p);
        c.send(reply("ack").put("message", "Product added").toString());
    }

    private void updateProduct(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        ObjectNode p = find(products, "id", data.path("id").asText());
        if (p == null) {
            c.send(reply("updateProduct").put("status", "error").put("message", "No such product").toString());
            return;
        }
        int before = p.path("stock").asInt();
        copyProduct(data, p);
        int change = p.path("stock").asInt() - before;
        if (change != 0) recordStock(p.path("name").asText(), change, c.getAttachment(), "EDIT-" + p.path("id").asInt(), "Product edited");
        c.send(reply("ack").put("message", "Product updated").toString());
    }

    private void copyProduct(JsonNode data, ObjectNode p) {
        p.put("name", data.path("name").asText());
        p.put("price", data.path("price").asDouble());
        p.put("stock", data.path("stock").asInt());
        p.put("barcode", data.path("barcode").asText());
        JsonNode category = data.path("categoryId");
        if (category.isNumber()) p.put("categoryId", category.asLong()); else p.putNull("categoryId");
        p.put("categoryName", category.isNumber() ? categoryName(category.asLong()) : null);
        p.put("buyingPrice", data.path("buyingPrice").asDouble());
        p.put("wholesalePrice", data.path("wholesalePrice").asDouble());
        p.put("taxExempt", data.path("taxExempt").asBoolean());
        p.put("taxReason", data.path("taxReason").isTextual() ? data.path("taxReason").asText() : null);
        p.put("organizationId", 1);
    }

    private void deleteProduct(WebSocket c, JsonNode m) {
        products.removeIf(p -> p.path("id").asLong() == m.path("data").path("id").asLong());
        c.send(reply("ack").put("message", "Product deleted").toString());
    }

    private void reduceStockBatch(WebSocket c, JsonNode m) {
        List<String> names = new ArrayList<>();
        String reference = lastInvoice.getOrDefault(c, "INVOICE");
        for (JsonNode item : m.path("items")) {
            ObjectNode p = find(products, "name", item.path("productName").asText());
            if (p == null) continue;
            int qty = item.path("quantitySold").asInt();
            p.put("stock", p.path("stock").asInt() - qty);
            recordStock(p.path("name").asText(), -qty, c.getAttachment(), reference, "Invoice");
            names.add(p.path("name").asText());
        }
        c.send(reply("reduceStockResult").put("success", !names.isEmpty())
                .put("productName", String.join(", ", names))
                .put("message", "Stock reduced for " + names.size() + " product(s)").toString());
    }

    // ===================== SALES =====================

    private void sales(WebSocket c, JsonNode m) {
        String receipt = String.format("R%s%04d", LocalDate.now().format(STAMP), ++receiptSeq);
        LocalDateTime when = m.hasNonNull("salesDate")
                ? LocalDateTime.parse(m.path("salesDate").asText().replace(' ', 'T')) : LocalDateTime.now();
        for (JsonNode line : m.path("data")) {
            ObjectNode product = find(products, "name", line.path("productName").asText());
            double price = line.path("price").asDouble();
            int qty = line.path("quantity").asInt();
            double cost = product == null ? 0 : product.path("buyingPrice").asDouble();
            boolean exempt = product != null && product.path("taxExempt").asBoolean();
            ObjectNode sale = mapper.createObjectNode()
                    .put("id", product == null ? 0 : product.path("id").asLong())
                    .put("productName", line.path("productName").asText())
                    .put("price", price).put("quantity", qty)
                    .put("vat", exempt ? 0 : round(price * VAT_RATE / (1 + VAT_RATE)))
                    .put("revenue", price * qty).put("costPrice", cost).put("profit", (price - cost) * qty)
                    .put("timestamp", when.withNano(0).toString()).put("receiptNumber", receipt)
                    .put("paymentMethod", line.path("paymentMethod").asText(m.path("paymentMethod").asText("CASH")))
                    .put("clientIdentifier", line.path("clientIdentifier").asText(c.getAttachment()))
                    .put("customerName", line.path("customerName").asText(""))
                    .put("barcode", product == null ? "" : product.path("barcode").asText())
                    .put("taxExempt", exempt);
            if (m.hasNonNull("customerId")) sale.put("customerId", m.path("customerId").asLong());
            sales.add(sale);
            if (product != null) {
                product.put("stock", product.path("stock").asInt() - qty);
                recordStock(product.path("name").asText(), -qty, c.getAttachment(), receipt, "Sale");
            }
        }
        c.send(reply("salesResponse").put("receiptNumber", receipt).put("message", "Sale saved").toString());
    }

    /** Whole days, both ends included, from the first ten characters ("yyyy-MM-dd") of each end. */
    static Predicate<JsonNode> inRange(String from, String to, String field) {
        LocalDate start = from == null || from.length() < 10 ? LocalDate.MIN : LocalDate.parse(from.substring(0, 10));
        LocalDate end = to == null || to.length() < 10 ? LocalDate.MAX : LocalDate.parse(to.substring(0, 10));
        return n -> {
            LocalDate day = LocalDate.parse(n.path(field).asText().substring(0, 10));
            return !day.isBefore(start) && !day.isAfter(end);
        };
    }

    private List<ObjectNode> salesBetween(JsonNode range) {
        List<ObjectNode> list = filter(sales, inRange(range.path("from").asText(null), range.path("to").asText(null), "timestamp"));
        list.sort(Comparator.comparing((ObjectNode s) -> s.path("timestamp").asText()).reversed());
        return list;
    }

    private void getSalesPaginated(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        List<ObjectNode> list = salesBetween(data);
        int size = positive(data.path("pageSize").asInt(), 50);
        int page = data.path("page").asInt();
        c.send(reply("getSalesPaginatedResult").put("page", page).put("totalPages", pages(list.size(), size))
                .put("totalRecords", list.size()).set("sales", array(page(list, page, size))).toString());
    }

    private void getSalesSummary(WebSocket c, JsonNode m) {
        List<ObjectNode> list = salesBetween(m);
        ObjectNode summary = mapper.createObjectNode()
                .put("totalRevenue", list.stream().mapToDouble(s -> s.path("revenue").asDouble()).sum())
                .put("totalProfit", list.stream().mapToDouble(s -> s.path("profit").asDouble()).sum())
                .put("totalQuantity", list.stream().mapToInt(s -> s.path("quantity").asInt()).sum());
        c.send(reply("salesSummaryResult").put("from", m.path("from").asText()).put("to", m.path("to").asText())
                .set("summary", summary).toString());
    }

    private void getSalesByReceipt(WebSocket c, JsonNode m) {
        String receipt = m.path("data").path("receiptNumber").asText();
        c.send(reply("salesByReceiptResult").put("receiptNumber", receipt)
                .set("sales", array(filter(sales, s -> receipt.equals(s.path("receiptNumber").asText())))).toString());
    }

    private int giveBack(WebSocket c, Predicate<ObjectNode> which, String note) {
        List<ObjectNode> cancelled = filter(sales, which);
        for (ObjectNode s : cancelled) {
            ObjectNode p = find(products, "id", s.path("id").asText());
            if (p != null) {
                p.put("stock", p.path("stock").asInt() + s.path("quantity").asInt());
                recordStock(p.path("name").asText(), s.path("quantity").asInt(), c.getAttachment(),
                        s.path("receiptNumber").asText(), note);
            }
        }
        sales.removeAll(cancelled);
        return cancelled.size();
    }

    private void cancelSale(WebSocket c, JsonNode m) {
        String receipt = m.path("data").path("receiptNumber").asText();
        int lines = giveBack(c, s -> receipt.equals(s.path("receiptNumber").asText()), "Sale cancelled");
        c.send(reply("cancelSaleResult").put("success", lines > 0).put("receiptNumber", receipt)
                .put("message", lines > 0 ? "Sale " + receipt + " cancelled, stock restored" : "No sale " + receipt).toString());
    }

    private void cancelSaleItem(WebSocket c, JsonNode m) {
        String receipt = m.path("receiptNumber").asText();
        long productId = m.path("productId").asLong();
        int lines = giveBack(c, s -> receipt.equals(s.path("receiptNumber").asText())
                && s.path("id").asLong() == productId, "Item cancelled");
        c.send(reply("cancelSaleItemResult").put("status", lines > 0 ? "success" : "failed")
                .put("receiptNumber", receipt).put("productId", productId).toString());
    }

    private void getStatsSummary(WebSocket c, JsonNode m) {
        List<ObjectNode> list = salesBetween(m.path("data"));
        double revenue = list.stream().mapToDouble(s -> s.path("revenue").asDouble()).sum();
        double profit = list.stream().mapToDouble(s -> s.path("profit").asDouble()).sum();
        long transactions = list.stream().map(s -> s.path("receiptNumber").asText()).distinct().count();
        c.send(reply("getStatsSummaryResult").put("totalRevenue", revenue).put("totalProfit", profit)
                .put("profitMargin", revenue == 0 ? 0 : profit / revenue * 100)
                .put("totalTransactions", transactions)
                .put("totalProductsSold", list.stream().mapToInt(s -> s.path("quantity").asInt()).sum())
                .put("averageTransactionValue", transactions == 0 ? 0 : revenue / transactions)
                .put("activeCashiers", list.stream().map(s -> s.path("clientIdentifier").asText()).distinct().count())
                .toString());
    }

    private void getTopProducts(WebSocket c, JsonNode m) {
        Map<String, List<ObjectNode>> byProduct = salesBetween(m.path("data")).stream()
                .collect(Collectors.groupingBy(s -> s.path("productName").asText()));
        ArrayNode top = mapper.createArrayNode();
        byProduct.entrySet().stream()
                .sorted(Comparator.comparingDouble(e -> -e.getValue().stream().mapToDouble(s -> s.path("revenue").asDouble()).sum()))
                .limit(10)
                .forEach(e -> top.addObject().put("productName", e.getKey())
                        .put("quantity", e.getValue().stream().mapToInt(s -> s.path("quantity").asInt()).sum())
                        .put("revenue", e.getValue().stream().mapToDouble(s -> s.path("revenue").asDouble()).sum())
                        .put("profit", e.getValue().stream().mapToDouble(s -> s.path("profit").asDouble()).sum()));
        c.send(reply("getTopProductsResult").set("products", top).toString());
    }

    private void getDailySales(WebSocket c, JsonNode m) {
        Map<String, List<ObjectNode>> byDay = new TreeMap<>(salesBetween(m.path("data")).stream()
                .collect(Collectors.groupingBy(s -> s.path("timestamp").asText().substring(0, 10))));
        ArrayNode days = mapper.createArrayNode();
        byDay.forEach((day, list) -> days.addObject().put("date", day)
                .put("revenue", list.stream().mapToDouble(s -> s.path("revenue").asDouble()).sum())
                .put("transactions", list.stream().map(s -> s.path("receiptNumber").asText()).distinct().count())
                .put("profit", list.stream().mapToDouble(s -> s.path("profit").asDouble()).sum()));
        c.send(reply("getDailySalesResult").set("dailySales", days).toString());
    }

    // ===================== STOCK HISTORY =====================

    private void recordStock(String productName, int quantity, String user, String reference, String notes) {
        stockHistory.add(mapper.createObjectNode().put("createdAt", LocalDateTime.now().withNano(0).toString())
                .put("productName", productName).put("quantity", quantity).put("adjustedBy", user)
                .put("reference", reference).put("notes", notes));
    }

    private void getStockHistoryPaginated(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        List<ObjectNode> list = filter(stockHistory, inRange(data.path("from").asText(null), data.path("to").asText(null), "createdAt"));
        java.util.Collections.reverse(list);
        int size = positive(data.path("pageSize").asInt(), 50);
        int page = data.path("page").asInt();
        c.send(reply("getStockHistoryPaginatedResult").put("page", page).put("totalPages", pages(list.size(), size))
                .put("totalRecords", list.size()).set("data", array(page(list, page, size))).toString());
    }

    // ===================== M-PESA =====================

    private void mpesaPayment(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        ObjectNode result = mapper.createObjectNode().put("amount", data.path("amount").asDouble());
        if (mpesaApproves) {
            paidPhones.add(data.path("phone").asText());
            result.put("status", "success").put("receipt", String.format("MP%s%04d", LocalDate.now().format(STAMP), ++receiptSeq));
        } else {
            result.put("status", "failed").put("message", "Payment not received from " + data.path("phone").asText());
        }
        c.send(reply("mpesa_payment").set("data", result).toString());
    }

    private void checkRecentPayment(WebSocket c, JsonNode m) {
        String phone = m.path("data").path("phone").asText();
        c.send(reply("checkRecentPaymentResult").put("status", paidPhones.contains(phone) ? "paid" : "not_paid")
                .put("phone", phone).toString());
    }

    // ===================== CUSTOMERS =====================

    private void sendPage(WebSocket c, String type, String key, List<ObjectNode> list, JsonNode m) {
        int page = Math.max(1, m.path("page").asInt(1));
        int size = positive(m.path("size").asInt(), 50);
        ObjectNode r = reply(type);
        r.set(key, array(page(list, page - 1, size)));
        r.set("metadata", mapper.createObjectNode().put("page", page).put("total", list.size()).put("size", size));
        c.send(r.toString());
    }

    private void getCustomers(WebSocket c, JsonNode m) {
        sendPage(c, "getCustomersResult", "customers", customers, m);
    }

    private void addCustomer(WebSocket c, JsonNode m) {
        addContact(c, m, customers, "Customer", "kraPin");
    }

    private void updateCustomer(WebSocket c, JsonNode m) {
        updateContact(c, m, customers, "Customer", "kraPin");
    }

    /** Adds a customer or vendor (name, phone, email and one more field) unless it has no name. */
    private void addContact(WebSocket c, JsonNode data, List<ObjectNode> list, String noun, String extraField) {
        String name = data.path("name").asText("").trim();
        if (!name.isEmpty()) {
            ObjectNode contact = mapper.createObjectNode().put("id", ++nextId);
            copyFields(data, contact, "name", "phone", "email", extraField);
            list.add(contact);
        }
        c.send(reply("add" + noun + "Result").put("success", !name.isEmpty())
                .put("message", name.isEmpty() ? noun + " name is required" : noun + " added").toString());
    }

    private void updateContact(WebSocket c, JsonNode m, List<ObjectNode> list, String noun, String extraField) {
        ObjectNode contact = find(list, "id", m.path("id").asText());
        if (contact != null) copyFields(m, contact, "name", "phone", "email", extraField);
        c.send(reply("update" + noun + "Result").put("success", contact != null)
                .put("message", contact != null ? noun + " updated" : "No such " + noun.toLowerCase()).toString());
    }

    // ===================== INVOICES =====================

    private void createInvoice(WebSocket c, JsonNode m) {
        String number = String.format("I%s%04d", LocalDate.now().format(STAMP), ++invoiceSeq);
        ObjectNode customer = find(customers, "id", m.path("customerId").asText());
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (JsonNode line : m.path("data")) {
            double price = line.path("price").asDouble();
            int qty = line.path("quantity").asInt();
            invoices.add(mapper.createObjectNode().put("invoiceNumber", number)
                    .put("productName", line.path("productName").asText()).put("price", price).put("quantity", qty)
                    .put("vat", round(price * qty * VAT_RATE / (1 + VAT_RATE))).put("revenue", price * qty)
                    .put("timestamp", now.toString())
                    .put("customerName", customer != null ? customer.path("name").asText() : line.path("customerName").asText(""))
                    .put("dueDate", now.toLocalDate().plusDays(30).toString())
                    .put("paymentMethod", line.path("paymentMethod").asText()));
        }
        lastInvoice.put(c, number);
        c.send(reply("createInvoiceResult").put("invoiceNumber", number).toString());
    }

    private List<ObjectNode> invoiceLines(String number) {
        return filter(invoices, i -> number.equals(i.path("invoiceNumber").asText()));
    }

    double invoiceTotal(String number) {
        return invoiceLines(number).stream().mapToDouble(i -> i.path("price").asDouble() * i.path("quantity").asInt()).sum();
    }

    double paid(String number) {
        return payments.stream().filter(p -> number.equals(p.path("invoiceNumber").asText()))
                .mapToDouble(p -> p.path("amountPaid").asDouble()).sum();
    }

    double outstanding(String number) {
        return round(Math.max(0, invoiceTotal(number) - paid(number)));
    }

    String status(String number) {
        double paid = paid(number);
        return paid <= 0 ? "UNPAID" : outstanding(number) <= 0.009 ? "PAID" : "PARTIAL";
    }

    /** The invoice's lines as the client reads them, with the status, paid amount and balance of the invoice. */
    private ArrayNode invoiceRows(List<ObjectNode> lines) {
        ArrayNode rows = mapper.createArrayNode();
        for (ObjectNode line : lines) {
            String number = line.path("invoiceNumber").asText();
            ObjectNode row = line.deepCopy();
            row.remove("paymentMethod");
            rows.add(row.put("status", status(number)).put("amountPaid", paid(number)).put("balance", outstanding(number)));
        }
        return rows;
    }

    private void getInvoicesPaginated(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        List<ObjectNode> list = filter(invoices, inRange(data.path("from").asText(null), data.path("to").asText(null), "timestamp"));
        list.sort(Comparator.comparing((ObjectNode i) -> i.path("invoiceNumber").asText()).reversed());
        int size = positive(data.path("pageSize").asInt(), 50);
        int page = data.path("page").asInt();
        c.send(reply("getInvoicesPaginatedResult").put("page", page).put("totalRecords", list.size())
                .put("pageSize", size).put("totalPages", pages(list.size(), size))
                .set("invoices", invoiceRows(page(list, page, size))).toString());
    }

    private void getInvoiceByNumber(WebSocket c, JsonNode m) {
        String number = m.path("data").path("invoiceNumber").asText();
        List<ObjectNode> lines = invoiceLines(number);
        c.send(reply("invoiceByNumberResult").put("invoiceNumber", number).put("totalRecords", lines.size())
                .put("totalAmount", invoiceTotal(number)).put("totalPaid", paid(number))
                .put("outstanding", outstanding(number)).set("invoices", invoiceRows(lines)).toString());
    }

    private void addPayment(WebSocket c, String number, double amount, String method, String notes) {
        payments.add(mapper.createObjectNode().put("id", ++nextId).put("invoiceNumber", number)
                .put("amountPaid", amount).put("paymentMethod", method).put("receivedBy", c.<String>getAttachment())
                .put("notes", notes).put("paymentDate", LocalDateTime.now().withNano(0).toString()));
    }

    private void recordPartialPayment(WebSocket c, JsonNode m) {
        String number = m.path("invoiceNumber").asText();
        double amount = m.path("amount").asDouble();
        String error = invoiceLines(number).isEmpty() ? "No invoice " + number
                : amount <= 0 ? "Amount must be above zero"
                : amount > outstanding(number) + 0.01 ? String.format("Amount is above the balance of %.2f", outstanding(number))
                : null;
        if (error == null) addPayment(c, number, amount, m.path("paymentMethod").asText("CASH"), m.path("notes").asText(""));
        c.send(reply("recordPartialPaymentResult").put("success", error == null).put("invoiceNumber", number)
                .put("amount", amount).put("message", error == null ? "Payment recorded" : error).toString());
    }

    private void getPaymentHistory(WebSocket c, JsonNode m) {
        String number = m.path("invoiceNumber").asText();
        c.send(reply("getPaymentHistoryResult").put("invoiceNumber", number)
                .set("history", array(filter(payments, p -> number.equals(p.path("invoiceNumber").asText())))).toString());
    }

    private void markInvoiceAsPaid(WebSocket c, JsonNode m) {
        String number = m.path("invoiceNumber").asText();
        boolean known = !invoiceLines(number).isEmpty();
        if (known && outstanding(number) > 0) addPayment(c, number, outstanding(number), "CASH", "Marked as paid");
        c.send(reply("markInvoiceAsPaidResult").put("success", known).put("invoiceNumber", number).toString());
    }

    // ===================== USERS =====================

    private void getUsers(WebSocket c, JsonNode m) {
        ArrayNode list = mapper.createArrayNode();
        users.forEach((name, u) -> list.addObject().put("username", name).put("role", u[1]));
        c.send(reply("usersList").set("users", list).toString());
    }

    private void register(WebSocket c, JsonNode m) {
        JsonNode user = m.path("data");
        if (user.isTextual()) user = readTree(user.asText());
        String name = user.path("username").asText("").trim();
        String password = user.path("password").asText("");
        if (name.isEmpty() || password.isEmpty() || users.containsKey(name)) {
            c.send(reply("register").put("status", "error")
                    .put("message", users.containsKey(name) ? "User " + name + " exists" : "Username and password are required").toString());
            return;
        }
        users.put(name, new String[]{password, user.path("role").asText("USER")});
        c.send(reply("ack").put("message", "User " + name + " created").toString());
    }

    private void updateUserCredentials(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        String old = data.path("oldUsername").asText();
        String name = data.path("newUsername").asText(old).trim();
        String[] user = users.get(old);
        String error = user == null ? "No user " + old
                : name.isEmpty() ? "Username is required"
                : !name.equals(old) && users.containsKey(name) ? "User " + name + " exists" : null;
        if (error == null) {
            String password = data.path("newPassword").asText("");
            String role = data.path("role").asText("");
            users.remove(old);
            users.put(name, new String[]{password.isEmpty() ? user[0] : password, role.isBlank() ? user[1] : role});
        }
        c.send(reply("updateUserCredentialsResult").put("status", error == null ? "success" : "failed")
                .put("message", error == null ? "User " + name + " updated" : error).toString());
    }

    private void registerOrganization(WebSocket c, JsonNode m) {
        JsonNode data = m.path("data");
        String name = data.path("name").asText("").trim();
        if (name.isEmpty()) {
            c.send(reply("registerOrganization").put("status", "error").put("message", "Organisation name is required").toString());
            return;
        }
        organizations.add(mapper.createObjectNode().put("id", ++nextId).put("name", name)
                .put("location", data.path("location").asText("Unknown")));
        c.send(reply("organizationRegistered").put("message", "Organisation " + name + " registered").toString());
    }

    // ===================== VENDORS AND GOODS RECEIVED =====================

    private void getVendors(WebSocket c, JsonNode m) {
        sendPage(c, "getVendorsResult", "vendors", vendors, m);
    }

    private void addVendor(WebSocket c, JsonNode m) {
        addContact(c, m.path("vendor"), vendors, "Vendor", "company");
    }

    private void updateVendor(WebSocket c, JsonNode m) {
        updateContact(c, m, vendors, "Vendor", "company");
    }

    private void addGoodsReceived(WebSocket c, JsonNode m) {
        ObjectNode vendor = find(vendors, "id", m.path("goodsReceived").path("vendorId").asText());
        JsonNode items = m.path("items");
        if (vendor == null || items.isEmpty()) {
            c.send(reply("addGoodsReceivedResult").put("success", false).toString());
            return;
        }
        String number = String.format("GRN%s%04d", LocalDate.now().format(STAMP), ++grnSeq);
        ObjectNode grn = mapper.createObjectNode().put("grnNumber", number).put("vendorName", vendor.path("name").asText())
                .put("receivedDate", LocalDate.now().toString());
        ArrayNode lines = grn.putArray("items");
        for (JsonNode item : items) {
            ObjectNode p = find(products, "id", item.path("productId").asText());
            int qty = item.path("quantity").asInt();
            if (p != null) {
                p.put("stock", p.path("stock").asInt() + qty);
                p.put("buyingPrice", item.path("unitCostPrice").asDouble());
                recordStock(p.path("name").asText(), qty, c.getAttachment(), number, "Goods received");
            }
            lines.addObject().put("productName", item.path("productName").asText()).put("quantity", qty)
                    .put("unitCostPrice", item.path("unitCostPrice").decimalValue())
                    .put("totalLineCost", item.path("unitCostPrice").decimalValue().multiply(java.math.BigDecimal.valueOf(qty)));
        }
        goodsReceived.add(grn);
        c.send(reply("addGoodsReceivedResult").put("success", true).toString());
    }

    private List<ObjectNode> goodsReceivedBetween(JsonNode m) {
        List<ObjectNode> list = filter(goodsReceived, inRange(m.path("startDate").asText(null), m.path("endDate").asText(null), "receivedDate"));
        java.util.Collections.reverse(list);
        return list;
    }

    private void getGoodsReceived(WebSocket c, JsonNode m) {
        List<ObjectNode> list = goodsReceivedBetween(m);
        int page = Math.max(1, m.path("page").asInt(1));
        int size = positive(m.path("size").asInt(), 20);
        ObjectNode summary = mapper.createObjectNode();
        for (ObjectNode grn : page(list, page - 1, size)) {
            ArrayNode byVendor = summary.has(grn.path("vendorName").asText())
                    ? (ArrayNode) summary.get(grn.path("vendorName").asText()) : summary.putArray(grn.path("vendorName").asText());
            byVendor.addAll((ArrayNode) grn.get("items"));
        }
        ObjectNode r = reply("getGoodsReceivedResult");
        r.set("metadata", mapper.createObjectNode().put("page", page).put("total", list.size()).put("size", size));
        c.send(r.set("vendorSummary", summary).toString());
    }

    private void searchGoodsReceived(WebSocket c, JsonNode m) {
        String keyword = m.path("keyword").asText("").toLowerCase();
        ObjectNode results = mapper.createObjectNode();
        for (ObjectNode grn : goodsReceivedBetween(m)) {
            String vendor = grn.path("vendorName").asText();
            for (JsonNode item : grn.path("items")) {
                if (!vendor.toLowerCase().contains(keyword)
                        && !item.path("productName").asText().toLowerCase().contains(keyword)) continue;
                ObjectNode byDate = results.has(vendor) ? (ObjectNode) results.get(vendor) : results.putObject(vendor);
                String date = grn.path("receivedDate").asText();
                (byDate.has(date) ? (ArrayNode) byDate.get(date) : byDate.putArray(date)).add(item);
            }
        }
        c.send(reply("searchGoodsReceivedResult").set("results", results).toString());
    }

    // ===================== HELPERS =====================

    private ObjectNode reply(String type) {
        return mapper.createObjectNode().put("type", type);
    }

    private ArrayNode array(List<ObjectNode> list) {
        ArrayNode array = mapper.createArrayNode();
        list.forEach(array::add);
        return array;
    }

    private JsonNode readTree(String json) {
        try {
            return mapper.readTree(json);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static <T> List<T> filter(List<T> list, Predicate<? super T> which) {
        return list.stream().filter(which).collect(Collectors.toCollection(ArrayList::new));
    }

    private static <T> List<T> page(List<T> list, int zeroBasedPage, int size) {
        int from = Math.max(0, zeroBasedPage) * size;
        return from >= list.size() ? List.of() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static int pages(int records, int size) {
        return (records + size - 1) / size;
    }

    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static ObjectNode find(List<ObjectNode> list, String field, String value) {
        return list.stream().filter(n -> n.path(field).asText().equals(value)).findFirst().orElse(null);
    }

    private List<ObjectNode> matching(List<ObjectNode> list, String keyword, String... fields) {
        String k = keyword.toLowerCase();
        return filter(list, n -> java.util.Arrays.stream(fields).anyMatch(f -> n.path(f).asText().toLowerCase().contains(k)));
    }

    private static void copyFields(JsonNode from, ObjectNode to, String... fields) {
        for (String f : fields) to.put(f, from.path(f).asText(""));
    }

    private String categoryName(long id) {
        ObjectNode category = find(categories, "id", String.valueOf(id));
        return category == null ? null : category.path("name").asText();
    }
}
