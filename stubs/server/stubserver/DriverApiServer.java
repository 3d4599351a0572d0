/*
 * Stand-in server for the Jolt driver app. It replaces both back ends the app talks to at
 * Constants.URL: the driver API (the form posts declared in network/WebAPI.java) and the Amazon S3
 * endpoint the app uploads photos to. Everything is held in memory, loaded at start from a JSON
 * data file (stubs/server-data.json), and every answer is computed from those records.
 *
 * Paths whose first segment is drivers, order_details, customer_addresses, order_sources or simple
 * are API calls; any other first segment is an S3 bucket.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DriverApiServer {

    private static final Set<String> API_ROOTS = new LinkedHashSet<>(Arrays.asList(
            "drivers", "order_details", "customer_addresses", "order_sources", "simple"));

    /** Endpoints whose callers cannot read a status field (JSONObject or String answers): failures also get HTTP 400. */
    private static final Set<String> HTTP_FAILURES = new LinkedHashSet<>(Arrays.asList(
            "drivers/change_password_viadriver_mobile", "drivers/change_available_state_phone", "drivers/update_location"));

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY_MONTH_YEAR = DateTimeFormatter.ofPattern("d/M/yyyy");

    /** Keys of an order record that are written into an answer's Datum as they are. */
    private static final String[] DATUM_KEYS = {
            "id", "order_number", "OrderSource_id", "RetailUser_id", "Retailer_id", "Customer_Address_id", "Driver_id",
            "Dispatcher_id", "subtotal", "delivery_fee", "gratuity", "dispatcher_order_note", "created_at", "updated_at",
            "delivery_fee_paid_by", "gratuity_paid_by", "payment_batch_id", "payment_status", "RetailerPaymentBatch_id",
            "is_paid", "receipturl", "recorded_to_pos", "commission_paid", "fee_paid", "gratuity_paid", "payment_note",
            "payment_method", "order_state", "estimated_pickup", "requested_dropoff"};

    /** Route stop types and the order states that complete each, in order. */
    private static final Map<String, List<String>> STOP_STEPS = new HashMap<>();
    /** State an order returns to when a driver rolls back its current state. */
    private static final Map<String, String> PREVIOUS_STATE = new HashMap<>();
    private static final Set<String> DRIVER_STATES = new LinkedHashSet<>(Arrays.asList(
            "En Route", "At Restaurant", "Picked Up", "At Customer", "Delivered", "En Route to Standby", "At Standby"));
    private static final Set<String> PAYMENT_TYPES = new LinkedHashSet<>(Arrays.asList("cash", "credit", "prepaid"));
    private static final Set<String> ADDRESS_TYPES = new LinkedHashSet<>(Arrays.asList("house", "apartment", "business"));
    private static final Map<String, String> INCIDENTS = new HashMap<>();

    static {
        STOP_STEPS.put("Pickup", Arrays.asList("At Restaurant", "Picked Up"));
        STOP_STEPS.put("Dropoff", Arrays.asList("At Customer", "Delivered"));
        STOP_STEPS.put("Standby", Arrays.asList("At Standby"));
        PREVIOUS_STATE.put("At Restaurant", "En Route");
        PREVIOUS_STATE.put("Picked Up", "At Restaurant");
        PREVIOUS_STATE.put("At Customer", "Picked Up");
        PREVIOUS_STATE.put("Delivered", "At Customer");
        PREVIOUS_STATE.put("At Standby", "En Route to Standby");
        INCIDENTS.put("order_details/food_not_ready_mobile", "food_not_ready");
        INCIDENTS.put("order_details/different_order_incident_mobile", "different_order");
        INCIDENTS.put("order_details/missing_food_incident_mobile", "missing_food");
        INCIDENTS.put("order_details/cust_not_home_mobile", "cust_not_home");
        INCIDENTS.put("order_details/cust_not_answering_mobile", "cust_not_answering");
        INCIDENTS.put("order_details/cust_cancelled_order_mobile", "cust_cancelled_order");
    }

    private final HttpServer http;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Gson gson = new Gson();

    private final Map<Integer, JsonObject> drivers = new TreeMap<>();
    private final Map<Integer, JsonObject> orders = new TreeMap<>();
    private final Map<Integer, JsonObject> retailers = new HashMap<>();
    private final Map<Integer, JsonObject> customers = new HashMap<>();
    private final Map<Integer, JsonObject> addresses = new HashMap<>();
    private final Map<Integer, JsonObject> dispatchers = new HashMap<>();
    private final Map<Integer, JsonObject> sources = new HashMap<>();
    private final Set<String> buckets = new TreeSet<>();
    private final Map<String, StoredObject> objects = new TreeMap<>();
    private final JsonArray paymentMethodRequests = new JsonArray();

    /** One S3 object: its bytes and the content type it was put with. */
    private static final class StoredObject {
        final byte[] bytes;
        final String contentType;

        StoredObject(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** A request that cannot be carried out; its message goes back to the caller. */
    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- start, stop, record access

    private DriverApiServer(int port, JsonObject data) throws IOException {
        index(data, "drivers", drivers);
        index(data, "orders", orders);
        index(data, "retailers", retailers);
        index(data, "customers", customers);
        index(data, "customer_addresses", addresses);
        index(data, "dispatchers", dispatchers);
        index(data, "order_sources", sources);
        for (JsonElement b : data.getAsJsonArray("s3_buckets")) {
            buckets.add(b.getAsString());
        }
        for (JsonObject d : drivers.values()) {
            for (String list : new String[] {"route", "locations"}) {
                if (!(d.get(list) instanceof JsonArray)) {
                    d.add(list, new JsonArray());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
    }

    /** Loads dataFile and serves it on 127.0.0.1:port (0 picks a free port). */
    public static DriverApiServer start(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new DriverApiServer(port, JsonParser.parseString(text).getAsJsonObject());
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A copy of the driver record, or null. */
    public synchronized JsonObject driver(int id) {
        return copy(drivers.get(id));
    }

    /** A copy of the order record, or null. */
    public synchronized JsonObject order(int id) {
        return copy(orders.get(id));
    }

    public synchronized JsonObject customerAddress(int id) {
        return copy(addresses.get(id));
    }

    public synchronized JsonObject retailer(int id) {
        return copy(retailers.get(id));
    }

    /** The bytes stored under bucket/key, or null. */
    public synchronized byte[] s3Object(String bucket, String key) {
        StoredObject o = objects.get(bucket + "/" + key);
        return o == null ? null : o.bytes.clone();
    }

    public synchronized List<String> s3Keys(String bucket) {
        List<String> keys = new ArrayList<>();
        for (String name : objects.keySet()) {
            if (name.startsWith(bucket + "/")) {
                keys.add(name.substring(bucket.length() + 1));
            }
        }
        return keys;
    }

    /** change_payment_method_mobile requests, which name no order and so are only recorded. */
    public synchronized JsonArray paymentMethodRequests() {
        return paymentMethodRequests.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String file = args.length > 1 ? args[1] : "stubs/server-data.json";
        DriverApiServer server = start(port, file);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("DriverApiServer on http://127.0.0.1:" + server.port() + " with " + file);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            if (API_ROOTS.contains(parts[0])) {
                api(ex, parts[0] + "/" + rest);
            } else if (parts[0].isEmpty()) {
                send(ex, 200, null, null);
            } else {
                s3(ex, parts[0], rest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", bytes(gson.toJson(fail("Server error: " + e))));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String endpoint) throws IOException {
        Map<String, String> form = form(ex);
        JsonElement answer;
        int code = 200;
        synchronized (this) {
            try {
                answer = call(endpoint, form);
            } catch (Fail f) {
                answer = endpoint.equals("drivers/update_location")
                        ? new JsonPrimitive("FAILED: " + f.getMessage()) : fail(f.getMessage());
                code = HTTP_FAILURES.contains(endpoint) ? 400 : 200;
            }
        }
        if (answer == null) {
            answer = fail("Unknown endpoint /" + endpoint);
            code = 404;
        }
        send(ex, code, "application/json; charset=utf-8", bytes(gson.toJson(answer)));
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- S3

    private void s3(HttpExchange ex, String bucket, String key) throws IOException {
        String method = ex.getRequestMethod();
        if (!buckets.contains(bucket)) {
            s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist: " + bucket);
            return;
        }
        if (key.isEmpty()) {
            String query = ex.getRequestURI().getRawQuery();
            if (method.equals("GET") && query != null && query.startsWith("location")) {
                send(ex, 200, "application/xml", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>"));
            } else {
                send(ex, 200, null, null);
            }
            return;
        }
        if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                objects.put(bucket + "/" + key, new StoredObject(body, type == null ? "application/octet-stream" : type));
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
            send(ex, 200, null, null);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject o;
            synchronized (this) {
                o = objects.get(bucket + "/" + key);
            }
            if (o == null) {
                s3Error(ex, 404, "NoSuchKey", "The specified key does not exist: " + key);
                return;
            }
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(o.bytes) + "\"");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(o.bytes.length));
            }
            send(ex, 200, o.contentType, o.bytes);
        } else {
            send(ex, 200, null, null);
        }
    }

    private static void s3Error(HttpExchange ex, int code, String s3Code, String message) throws IOException {
        send(ex, code, "application/xml", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + s3Code
                + "</Code><Message>" + message + "</Message><RequestId>stub</RequestId></Error>"));
    }

    /** Strips aws-chunked framing: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < in.length) {
            int eol = p;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(in, p, eol - p, StandardCharsets.ISO_8859_1);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            p = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(in, p, size);
            p += size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- API endpoints

    /** Runs one API call; null means there is no such endpoint. */
    private JsonElement call(String endpoint, Map<String, String> f) {
        if (INCIDENTS.containsKey(endpoint)) {
            JsonObject o = findOrder(f, "orderid");
            addIncident(o, INCIDENTS.get(endpoint));
            return ok("Incident " + INCIDENTS.get(endpoint) + " recorded for order " + id(o));
        }
        switch (endpoint) {
            case "drivers/authenticate": return authenticate(f);
            case "drivers/reset_password": return resetPassword(f);
            case "drivers/change_email": return changeEmail(f);
            case "drivers/change_password_viadriver_mobile": return changePassword(f);
            case "drivers/change_available_state_phone": return changeAvailable(f);
            case "drivers/pull_device_token_for_driver_iphone": return deviceToken(f);
            case "drivers/get_driver_info_mobile": return driverInfo(f);
            case "drivers/pull_location_for_driver": return pullLocation(f);
            case "drivers/update_location": return updateLocation(f);
            case "drivers/set_retailer_rating_for_order": return rateRetailer(f);
            case "drivers/upload_driver_info_mobile": return uploadDriverInfo(f);
            case "drivers/get_pending_routedorders_for_driver_mobile":
            case "drivers/get_pending_orders_for_driver_iphone": return pendingOrders(f);
            case "drivers/get_active_routedorders_for_driver_mobile": return activeOrder(f);
            case "drivers/get_active_orders_for_driver_iphone": return activeOrderList(f);
            case "drivers/get_nextorder_for_driver_mobile": return nextOrder(f);
            case "drivers/get_route_overview_for_driver_mobile": return routeOverview(f);
            case "drivers/get_past_orders_for_driver_mobile_test": return pastOrders(f);
            case "order_details/assignordertodriver_mobile":
            case "order_details/assignordertodriver_iphone": return assign(f);
            case "order_details/unassignordertodriver_mobile":
            case "order_details/unassignordertodriver_iphone": return unassign(f);
            case "order_details/update_state_mobile": return updateState(f, "statename");
            case "order_details/update_state_iphone": return updateState(f, "stateid");
            case "order_details/roll_back_route_by_state_mobile": return rollBack(f);
            case "order_details/set_receipt_url": return setReceiptUrl(f);
            case "order_details/mark_no_receipt_for_order": return markNoReceipt(f);
            case "order_details/update_order_totals_mobile": return updateTotals(f);
            case "order_details/change_payment_method_incident_mobile": return changePaymentIncident(f);
            case "order_details/change_payment_method_mobile": return changePaymentUnattributed(f);
            case "order_details/wrong_address_mobile": return wrongAddress(f);
            case "customer_addresses/set_address_type": return setAddressType(f);
            case "order_sources/get_source_payment_type_mobile": return sourcePaymentType(f);
            case "simple/integer": return new JsonPrimitive(orders.size());
            case "simple/boolean": return new JsonPrimitive(true);
            default: return null;
        }
    }

    private JsonObject authenticate(Map<String, String> f) {
        String email = field(f, "email");
        String password = field(f, "password");
        JsonObject d = driverByEmail(email);
        if (d == null || !str(d, "password").equals(password)) {
            throw new Fail("Invalid email or password");
        }
        JsonObject answer = ok("Welcome, " + str(d, "name"));
        answer.add("data", driverData(d));
        answer.addProperty("AWS_KEY", str(d, "AWS_KEY"));
        answer.addProperty("AWS_SECRET_KEY", str(d, "AWS_SECRET_KEY"));
        return answer;
    }

    private JsonObject resetPassword(Map<String, String> f) {
        String login = field(f, "login");
        JsonObject d = driverByEmail(login);
        if (d == null) {
            throw new Fail("No driver account uses " + login);
        }
        list(d, "password_reset_requests").add(now());
        return ok("Password reset instructions sent to " + str(d, "email"));
    }

    private JsonObject changeEmail(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String email = field(f, "newlogin").trim();
        if (!email.contains("@")) {
            throw new Fail("Not an email address: " + email);
        }
        JsonObject owner = driverByEmail(email);
        if (owner != null && owner != d) {
            throw new Fail("Email " + email + " is already in use");
        }
        d.addProperty("email", email);
        return ok("Email changed to " + email);
    }

    private JsonObject changePassword(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String password = field(f, "password");
        if (password.isEmpty()) {
            throw new Fail("Password must not be empty");
        }
        if (f.containsKey("oldpassword") && !f.get("oldpassword").equals(str(d, "password"))) {
            throw new Fail("Current password is wrong");
        }
        d.addProperty("password", password);
        return ok("Password changed");
    }

    private JsonObject changeAvailable(Map<String, String> f) {
        JsonObject d = findDriver(f, "id");
        String available = field(f, "available");
        if (!available.equals("true") && !available.equals("false")) {
            throw new Fail("available must be true or false, not " + available);
        }
        d.addProperty("available", Boolean.parseBoolean(available));
        JsonObject answer = ok(str(d, "name") + " is now " + (Boolean.parseBoolean(available) ? "available" : "unavailable"));
        answer.add("data", driverData(d));
        return answer;
    }

    private JsonObject deviceToken(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        d.addProperty("registration_id", field(f, "token"));
        d.addProperty("android", f.getOrDefault("android", ""));
        return ok("Device token stored");
    }

    private JsonObject driverInfo(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        JsonObject answer = ok(str(d, "name"));
        answer.add("data", driverData(d));
        for (String key : new String[] {"insuranceexpiration", "registrationexpiration", "licenseexpiration"}) {
            answer.addProperty(key, str(d, key));
        }
        return answer;
    }

    private JsonObject pullLocation(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        JsonObject at = new JsonObject();
        at.addProperty("lat", coordinate(f, "lat"));
        at.addProperty("long", coordinate(f, "long"));
        if (f.containsKey("oldlat") && f.containsKey("oldlong")) {
            at.addProperty("oldlat", coordinate(f, "oldlat"));
            at.addProperty("oldlong", coordinate(f, "oldlong"));
        }
        return recordLocation(d, at);
    }

    private JsonElement updateLocation(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverId");
        JsonObject at = new JsonObject();
        at.addProperty("lat", coordinate(f, "latitude"));
        at.addProperty("long", coordinate(f, "longitude"));
        recordLocation(d, at);
        return new JsonPrimitive("SUCCESS");
    }

    private JsonObject recordLocation(JsonObject d, JsonObject at) {
        at.addProperty("created_at", now());
        list(d, "locations").add(at);
        return ok("Location stored");
    }

    private JsonObject rateRetailer(Map<String, String> f) {
        JsonObject o = findOrder(f, "order_id");
        findDriver(f, "driver_id");
        double rating = number(f, "rating");
        if (rating < 0 || rating > 5) {
            throw new Fail("Rating must be between 0 and 5");
        }
        JsonObject r = new JsonObject();
        r.addProperty("driver_id", intField(f, "driver_id"));
        r.addProperty("retailer_id", intField(f, "retailer_id"));
        r.addProperty("customer_id", intField(f, "customer_id"));
        r.addProperty("rating", rating);
        r.addProperty("rated_by_type", f.getOrDefault("rated_by_type", ""));
        r.addProperty("received_rating_type", f.getOrDefault("received_rating_type", ""));
        r.addProperty("created_at", now());
        list(o, "ratings").add(r);
        return ok("Rating stored for order " + id(o));
    }

    private JsonObject uploadDriverInfo(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String type = field(f, "infotype");
        if (!Arrays.asList("insurance", "registration", "license").contains(type)) {
            throw new Fail("Unknown document type '" + type + "'");
        }
        String raw = field(f, "infoexpiration");
        String key = field(f, "infourl");
        requireObject("joltdriverinfo", key);
        String expiry = isoDate(raw);
        d.addProperty(type + "expiration", expiry);
        JsonObject upload = new JsonObject();
        upload.addProperty("infotype", type);
        upload.addProperty("infoexpiration", raw);
        upload.addProperty("expiration", expiry);
        upload.addProperty("infourl", key);
        upload.addProperty("created_at", now());
        list(d, "info_uploads").add(upload);
        return ok(type + " now expires " + expiry);
    }

    private JsonObject pendingOrders(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        JsonArray list = new JsonArray();
        for (JsonObject o : orders.values()) {
            if (isPendingFor(o, id(d))) {
                list.add(datum(o));
            }
        }
        return orderList(d, list);
    }

    private JsonObject activeOrder(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        JsonObject answer = ok("");
        List<Step> steps = steps(d);
        int next = nextStep(steps);
        answer.addProperty("activedeliveryscount", openOrders(steps).size());
        if (next == steps.size()) {
            answer.addProperty("messages", "No active order");
            return answer;
        }
        Step current = steps.get(Math.max(next - 1, 0));
        Step upcoming = steps.get(next);
        JsonObject data = datum(current.order);
        data.addProperty("next_orderid_in_route", id(upcoming.order));
        data.addProperty("next_orderstate_in_route", upcoming.state);
        data.add("next_order_metadata", metadata(upcoming.order));
        answer.add("data", data);
        return answer;
    }

    private JsonObject activeOrderList(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        JsonArray list = new JsonArray();
        for (JsonObject o : openOrders(steps(d))) {
            list.add(datum(o));
        }
        return orderList(d, list);
    }

    private JsonObject nextOrder(Map<String, String> f) {
        JsonObject answer = ok("");
        answer.add("data", datum(findOrder(f, "orderid")));
        return answer;
    }

    private JsonObject routeOverview(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        List<Step> steps = steps(d);
        int next = nextStep(steps);
        int activeStop = next < steps.size() ? steps.get(next).stop : -1;
        JsonArray route = d.getAsJsonArray("route");
        JsonObject data = new JsonObject();
        for (int i = 0; i < route.size(); i++) {
            JsonObject stop = route.get(i).getAsJsonObject();
            JsonObject o = orders.get(integer(stop, "orderid"));
            JsonObject r = retailers.get(integer(o, "Retailer_id"));
            JsonObject a = addresses.get(integer(o, "Customer_Address_id"));
            boolean dropoff = str(stop, "type").equals("Dropoff");
            JsonObject step = new JsonObject();
            step.addProperty("type", str(stop, "type"));
            step.addProperty("orderid", String.valueOf(id(o)));
            step.addProperty("retailer", str(r, "name"));
            step.addProperty("address", dropoff ? join(str(a, "address"), str(a, "apt_num"), str(a, "city"))
                    : join(str(r, "address1"), str(r, "city")));
            step.addProperty("customer", str(a, "name"));
            step.addProperty("stringactive", String.valueOf(i == activeStop));
            data.add(String.valueOf(i + 1), step);
        }
        JsonObject answer = ok("");
        answer.add("data", data);
        return answer;
    }

    private JsonObject pastOrders(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        List<JsonObject> delivered = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (integer(o, "Driver_id") == id(d) && str(o, "order_state").equals("Delivered")) {
                delivered.add(o);
            }
        }
        delivered.sort((a, b) -> deliveredAt(b).compareTo(deliveredAt(a)));
        JsonArray list = new JsonArray();
        for (JsonObject o : delivered) {
            list.add(datum(o));
        }
        return orderList(d, list);
    }

    private JsonObject assign(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        if (integer(o, "Driver_id") != 0) {
            throw new Fail("Order " + id(o) + " is already assigned" + (integer(o, "Driver_id") == id(d) ? " to you" : ""));
        }
        if (!contains(list(o, "offered_to"), id(d))) {
            throw new Fail("Order " + id(o) + " was not offered to driver " + id(d));
        }
        o.addProperty("Driver_id", id(d));
        o.add("offered_to", new JsonArray());
        String state = str(o, "order_state");
        if (state.equals("Future")) {
            setState(o, "Future Accepted");
        } else if (state.equals("Assigned Standby")) {
            setState(o, "En Route to Standby");
            addStop(d, "Standby", o);
        } else {
            setState(o, "En Route");
            addStop(d, "Pickup", o);
            addStop(d, "Dropoff", o);
        }
        return ok("Order " + id(o) + " accepted: " + str(o, "order_state"));
    }

    private JsonObject unassign(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        if (integer(o, "Driver_id") == 0 && contains(list(o, "offered_to"), id(d))) {
            JsonArray left = new JsonArray();
            for (JsonElement e : list(o, "offered_to")) {
                if (e.getAsInt() != id(d)) {
                    left.add(e);
                }
            }
            o.add("offered_to", left);
        } else if (integer(o, "Driver_id") == id(d) && str(o, "order_state").equals("Future Accepted")) {
            o.add("Driver_id", JsonNull.INSTANCE);
            setState(o, "Future");
        } else {
            throw new Fail("Order " + id(o) + " is not pending for driver " + id(d));
        }
        list(o, "declined_by").add(id(d));
        return ok("Order " + id(o) + " declined");
    }

    private JsonObject updateState(Map<String, String> f, String stateField) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        String state = field(f, stateField);
        if (!DRIVER_STATES.contains(state)) {
            throw new Fail("Unknown state '" + state + "'");
        }
        if (integer(o, "Driver_id") != id(d)) {
            throw new Fail("Order " + id(o) + " is not assigned to driver " + id(d));
        }
        if (!"NO".equalsIgnoreCase(f.get("isnew")) || !state.equals(str(o, "order_state"))) {
            setState(o, state);
        }
        return ok("Order " + id(o) + " is " + state + finishRoute(d));
    }

    private JsonObject rollBack(Map<String, String> f) {
        JsonObject o = findOrder(f, "order_id");
        String current = str(o, "order_state");
        String sent = f.get("state_name");
        if (sent != null && !sent.isEmpty() && !sent.equals(current)) {
            throw new Fail("Order " + id(o) + " is " + current + ", not " + sent);
        }
        String previous = PREVIOUS_STATE.get(current);
        if (previous == null) {
            throw new Fail("Order " + id(o) + " cannot roll back from " + current);
        }
        setState(o, previous);
        return ok("Order " + id(o) + " rolled back to " + previous);
    }

    private JsonObject setReceiptUrl(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String key = field(f, "receipturl");
        requireObject("receiptsforjoltorders", key);
        String tip = f.getOrDefault("tipamount", "").trim();
        if (!tip.isEmpty()) {
            o.addProperty("gratuity", money(tip, "tipamount"));
        }
        o.addProperty("receipturl", key);
        o.addProperty("no_receipt", false);
        o.addProperty("updated_at", now());
        return ok("Receipt " + key + " stored for order " + id(o));
    }

    private JsonObject markNoReceipt(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        o.addProperty("no_receipt", true);
        o.addProperty("updated_at", now());
        String done = "";
        if (str(o, "order_state").equals("At Customer")) {
            setState(o, "Delivered");
            JsonObject d = drivers.get(integer(o, "Driver_id"));
            done = " and delivered" + (d == null ? "" : finishRoute(d));
        }
        return ok("Order " + id(o) + " marked without receipt" + done);
    }

    private JsonObject updateTotals(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String key = field(f, "receipturl");
        requireObject("receiptsforjoltorders", key);
        String subtotal = f.getOrDefault("subtotal", "").trim();
        String tip = f.getOrDefault("tip", "").trim();
        if (subtotal.isEmpty() && tip.isEmpty()) {
            throw new Fail("Send a subtotal, a tip or both");
        }
        JsonObject incident = addIncident(o, "totals_incorrect");
        incident.addProperty("receipturl", key);
        incident.addProperty("old_subtotal", str(o, "subtotal"));
        incident.addProperty("old_gratuity", str(o, "gratuity"));
        if (!subtotal.isEmpty()) {
            o.addProperty("subtotal", money(subtotal, "subtotal"));
        }
        if (!tip.isEmpty()) {
            o.addProperty("gratuity", money(tip, "tip"));
        }
        return ok("Totals of order " + id(o) + " are now " + str(o, "subtotal") + " + tip " + str(o, "gratuity"));
    }

    private JsonObject changePaymentIncident(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String type = paymentType(f);
        JsonObject incident = addIncident(o, "payment_method_incorrect");
        incident.addProperty("old_payment_type", str(o, "orderpaymenttype"));
        incident.addProperty("payment_type", type);
        o.addProperty("orderpaymenttype", type);
        return ok("Order " + id(o) + " is now paid by " + type);
    }

    private JsonObject changePaymentUnattributed(Map<String, String> f) {
        JsonObject request = new JsonObject();
        request.addProperty("payment_type", field(f, "payment_type"));
        request.addProperty("created_at", now());
        paymentMethodRequests.add(request);
        throw new Fail("Recorded, but not applied: the request names no order");
    }

    private JsonObject wrongAddress(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject a = addressOf(o);
        JsonObject incident = addIncident(o, "wrong_address");
        incident.addProperty("old_address", join(str(a, "address"), str(a, "apt_num"), str(a, "zip_code")));
        String street = f.getOrDefault("newstreetaddress", "").trim();
        if (!street.isEmpty()) {
            a.addProperty("address", street);
        }
        if (f.containsKey("newapt")) {
            a.addProperty("apt_num", f.get("newapt").trim());
        }
        String zip = f.getOrDefault("newzipcode", "").trim();
        if (!zip.isEmpty()) {
            a.addProperty("zip_code", zip);
        }
        incident.addProperty("new_address", join(str(a, "address"), str(a, "apt_num"), str(a, "zip_code")));
        return ok("Address of order " + id(o) + " is now " + incident.get("new_address").getAsString());
    }

    private JsonObject setAddressType(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String type = field(f, "addresstype");
        if (!ADDRESS_TYPES.contains(type)) {
            throw new Fail("Unknown address type '" + type + "'");
        }
        addressOf(o).addProperty("address_type", type);
        return ok("Address of order " + id(o) + " is a " + type);
    }

    private JsonObject sourcePaymentType(Map<String, String> f) {
        return ok(paymentTypeOf(findOrder(f, "id")));
    }

    // ---------------------------------------------------------------- orders and routes

    /** One step of a driver's route: the state an order has to reach, and the stop it belongs to. */
    private static final class Step {
        final JsonObject order;
        final String state;
        final int stop;

        Step(JsonObject order, String state, int stop) {
            this.order = order;
            this.state = state;
            this.stop = stop;
        }
    }

    private List<Step> steps(JsonObject driver) {
        List<Step> steps = new ArrayList<>();
        JsonArray route = driver.getAsJsonArray("route");
        for (int i = 0; i < route.size(); i++) {
            JsonObject stop = route.get(i).getAsJsonObject();
            JsonObject o = orders.get(integer(stop, "orderid"));
            List<String> states = STOP_STEPS.get(str(stop, "type"));
            if (o != null && states != null) {
                for (String state : states) {
                    steps.add(new Step(o, state, i));
                }
            }
        }
        return steps;
    }

    /** Position of an order state along a route; -1 for states outside it. */
    private static int rank(String state) {
        switch (state) {
            case "En Route": case "En Route to Standby": return 0;
            case "At Restaurant": return 1;
            case "Picked Up": return 2;
            case "At Customer": return 3;
            case "Delivered": case "At Standby": return 4;
            default: return -1;
        }
    }

    private static boolean done(Step step) {
        return rank(str(step.order, "order_state")) >= rank(step.state);
    }

    /** Index of the first step not yet done; steps.size() when the route is finished. */
    private static int nextStep(List<Step> steps) {
        for (int i = 0; i < steps.size(); i++) {
            if (!done(steps.get(i))) {
                return i;
            }
        }
        return steps.size();
    }

    private static List<JsonObject> openOrders(List<Step> steps) {
        List<JsonObject> open = new ArrayList<>();
        for (Step step : steps) {
            if (!done(step) && !open.contains(step.order)) {
                open.add(step.order);
            }
        }
        return open;
    }

    /** Clears the driver's route once every step is done; returns a note for the answer. */
    private String finishRoute(JsonObject driver) {
        List<Step> steps = steps(driver);
        if (steps.isEmpty() || nextStep(steps) < steps.size()) {
            return "";
        }
        driver.add("route", new JsonArray());
        return "; route complete";
    }

    private static void addStop(JsonObject driver, String type, JsonObject order) {
        JsonObject stop = new JsonObject();
        stop.addProperty("type", type);
        stop.addProperty("orderid", id(order));
        driver.getAsJsonArray("route").add(stop);
    }

    private static boolean isPendingFor(JsonObject o, int driverId) {
        int assigned = integer(o, "Driver_id");
        return (assigned == 0 && contains(list(o, "offered_to"), driverId))
                || (assigned == driverId && str(o, "order_state").equals("Future Accepted"));
    }

    private static void setState(JsonObject o, String state) {
        String time = now();
        JsonObject entry = new JsonObject();
        entry.addProperty("state", state);
        entry.addProperty("created_at", time);
        entry.addProperty("updated_at", time);
        list(o, "OrderState").add(entry);
        o.addProperty("order_state", state);
        o.addProperty("updated_at", time);
    }

    private static JsonObject addIncident(JsonObject o, String type) {
        JsonObject incident = new JsonObject();
        incident.addProperty("type", type);
        incident.addProperty("order_state", str(o, "order_state"));
        incident.addProperty("created_at", now());
        list(o, "incidents").add(incident);
        return incident;
    }

    private static String deliveredAt(JsonObject o) {
        String at = str(o, "updated_at");
        for (JsonElement e : list(o, "OrderState")) {
            if (str(e.getAsJsonObject(), "state").equals("Delivered")) {
                at = str(e.getAsJsonObject(), "created_at");
            }
        }
        return at;
    }

    /** An order as the app's Datum model reads it, with its retailer, customer, address and people. */
    private JsonObject datum(JsonObject o) {
        JsonObject d = new JsonObject();
        for (String key : DATUM_KEYS) {
            if (o.has(key)) {
                d.add(key, o.get(key).deepCopy());
            }
        }
        d.addProperty("Customer_id", integer(o, "Customer_id"));
        d.addProperty("deliver_status_note", str(o, "deliver_status_note"));
        d.addProperty("preparation_time", str(o, "preparation_time").isEmpty() ? "0" : str(o, "preparation_time"));
        d.addProperty("orderpaymenttype", paymentTypeOf(o));
        d.addProperty("receiptneeded", o.has("receiptneeded") && o.get("receiptneeded").getAsBoolean());
        d.add("OrderState", list(o, "OrderState").deepCopy());
        d.add("Retailer", pick(retailers.get(integer(o, "Retailer_id")),
                "name", "address1", "city", "state_code", "zip_code", "phone_number", "store_instructions"));
        d.add("Customer", pick(customers.get(integer(o, "Customer_id")), "name", "phone_number"));
        d.add("CustomerAddress", pick(addresses.get(integer(o, "Customer_Address_id")),
                "name", "address", "apt_num", "city", "state_code", "zip_code", "address_type"));
        d.add("Dispatcher", pick(dispatchers.get(integer(o, "Dispatcher_id")), "name"));
        d.add("OrderSource", pick(sources.get(integer(o, "OrderSource_id")), "name"));
        d.add("Driver", pick(drivers.get(integer(o, "Driver_id")), "name", "available"));
        return d;
    }

    /** The flat all-strings map ListAdapter_ActiveTwo reads as next_order_metadata. */
    private JsonObject metadata(JsonObject o) {
        JsonObject r = retailers.get(integer(o, "Retailer_id"));
        JsonObject a = addresses.get(integer(o, "Customer_Address_id"));
        JsonObject c = customers.get(integer(o, "Customer_id"));
        JsonObject m = new JsonObject();
        m.addProperty("orderid", String.valueOf(id(o)));
        m.addProperty("retid", String.valueOf(integer(o, "Retailer_id")));
        m.addProperty("custid", String.valueOf(integer(o, "Customer_id")));
        m.addProperty("subtotal", str(o, "subtotal"));
        m.addProperty("tip", str(o, "gratuity"));
        m.addProperty("delivery_fee", str(o, "delivery_fee"));
        m.addProperty("created_at", str(o, "created_at"));
        m.addProperty("estimated_pickup", str(o, "estimated_pickup"));
        m.addProperty("requested_dropoff", str(o, "requested_dropoff"));
        m.addProperty("orderpaymenttype", paymentTypeOf(o));
        m.addProperty("special_instructions", str(o, "deliver_status_note"));
        m.addProperty("retname", str(r, "name"));
        m.addProperty("retstreetaddress", str(r, "address1"));
        m.addProperty("retcity", str(r, "city"));
        m.addProperty("retphone", str(r, "phone_number"));
        m.addProperty("restphone", str(r, "phone_number"));
        m.addProperty("store_instructions", str(r, "store_instructions"));
        m.addProperty("custname", a == null ? str(c, "name") : str(a, "name"));
        m.addProperty("custphone", str(c, "phone_number"));
        m.addProperty("custaddress", str(a, "address"));
        m.addProperty("apt_num", str(a, "apt_num"));
        m.addProperty("custcity", str(a, "city"));
        m.addProperty("custzip", str(a, "zip_code"));
        m.addProperty("custaddresstype", str(a, "address_type"));
        return m;
    }

    /** The order's payment type, or its order source's when the order has none. */
    private String paymentTypeOf(JsonObject o) {
        String type = str(o, "orderpaymenttype");
        return type.isEmpty() ? str(sources.get(integer(o, "OrderSource_id")), "payment_type") : type;
    }

    private JsonObject orderList(JsonObject driver, JsonArray list) {
        JsonObject answer = ok("");
        answer.add("data", list);
        answer.addProperty("activedeliveryscount", openOrders(steps(driver)).size());
        answer.addProperty("insuranceexpiration", str(driver, "insuranceexpiration"));
        return answer;
    }

    private static JsonObject driverData(JsonObject d) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id(d));
        data.addProperty("available", d.get("available").getAsBoolean());
        return data;
    }

    // ---------------------------------------------------------------- lookups and small helpers

    private JsonObject findDriver(Map<String, String> f, String name) {
        int id = intField(f, name);
        JsonObject d = drivers.get(id);
        if (d == null) {
            throw new Fail("Unknown driver " + id);
        }
        return d;
    }

    private JsonObject findOrder(Map<String, String> f, String name) {
        int id = intField(f, name);
        JsonObject o = orders.get(id);
        if (o == null) {
            throw new Fail("Unknown order " + id);
        }
        return o;
    }

    private JsonObject driverByEmail(String email) {
        for (JsonObject d : drivers.values()) {
            if (str(d, "email").equalsIgnoreCase(email.trim())) {
                return d;
            }
        }
        return null;
    }

    private JsonObject addressOf(JsonObject o) {
        JsonObject a = addresses.get(integer(o, "Customer_Address_id"));
        if (a == null) {
            throw new Fail("Order " + id(o) + " has no customer address");
        }
        return a;
    }

    private void requireObject(String bucket, String key) {
        if (!objects.containsKey(bucket + "/" + key)) {
            throw new Fail("Nothing uploaded to " + bucket + " under " + key);
        }
    }

    private static String field(Map<String, String> f, String name) {
        String value = f.get(name);
        if (value == null) {
            throw new Fail("Missing field " + name);
        }
        return value;
    }

    private static int intField(Map<String, String> f, String name) {
        try {
            return Integer.parseInt(field(f, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Field " + name + " is not a number: " + f.get(name));
        }
    }

    private static double number(Map<String, String> f, String name) {
        try {
            return Double.parseDouble(field(f, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Field " + name + " is not a number: " + f.get(name));
        }
    }

    private static String coordinate(Map<String, String> f, String name) {
        number(f, name);
        return f.get(name).trim();
    }

    /** An amount as text with two decimals: "4.5" and "$4.50" both become "4.50". */
    private static String money(String text, String name) {
        try {
            return String.format("%.2f", Double.parseDouble(text.replace("$", "").trim()));
        } catch (NumberFormatException e) {
            throw new Fail("Field " + name + " is not an amount: " + text);
        }
    }

    private static String paymentType(Map<String, String> f) {
        String type = field(f, "payment_type").trim().toLowerCase();
        if (!PAYMENT_TYPES.contains(type)) {
            throw new Fail("Unknown payment type '" + type + "'");
        }
        return type;
    }

    /** The app posts expiry dates as d/M/yyyy; they are kept as yyyy-MM-dd, the form get_driver_info answers. */
    private static String isoDate(String text) {
        try {
            return text.contains("/") ? LocalDate.parse(text.trim(), DAY_MONTH_YEAR).toString()
                    : LocalDate.parse(text.trim()).toString();
        } catch (Exception e) {
            throw new Fail("Not a date: " + text);
        }
    }

    private static void index(JsonObject data, String name, Map<Integer, JsonObject> into) {
        for (JsonElement e : data.getAsJsonArray(name)) {
            into.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        }
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        if (from == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, from.has(key) && !from.get(key).isJsonNull() ? from.get(key).deepCopy() : new JsonPrimitive(""));
        }
        return out;
    }

    private static JsonArray list(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonArray)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    private static int id(JsonObject o) {
        return integer(o, "id");
    }

    private static int integer(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                out.append(out.length() == 0 ? "" : ", ").append(part);
            }
        }
        return out.toString();
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    private static JsonObject ok(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("messages", message);
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "FAILED");
        answer.addProperty("messages", message);
        return answer;
    }

    private static String now() {
        return TIMESTAMP.format(Instant.now());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
