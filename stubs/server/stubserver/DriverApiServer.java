/*
 * Stand-in server for the driver app. It replaces both back ends the app talks to at
 * Constants.URL: the driver API (the form posts declared in network/WebAPI.java) and the Amazon S3
 * endpoint the app uploads photos to. Everything is held in memory, loaded at start from a JSON
 * data file (stubs/server-data.json), and every answer is computed from those records.
 *
 * Paths whose first segment is drivers, order_details, customer_addresses or order_sources
 * are API calls; any other first segment is an S3 bucket.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class DriverApiServer {

    private static final Set<String> API_ROOTS =
            Set.of("drivers", "order_details", "customer_addresses", "order_sources");
    /** Endpoints whose callers read no status field (JSONObject, String or data-only answers): failures also get HTTP 400. */
    private static final Set<String> HTTP_FAILURES = Set.of("drivers/change_password_viadriver_mobile",
            "drivers/change_available_state_phone", "drivers/update_location", "drivers/get_nextorder_for_driver_mobile");
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Keys of an order record copied as they are into an answer's Datum. */
    private static final String[] DATUM_KEYS = {
            "id", "order_number", "OrderSource_id", "RetailUser_id", "Retailer_id", "Customer_Address_id", "Driver_id",
            "Dispatcher_id", "subtotal", "delivery_fee", "gratuity", "dispatcher_order_note", "created_at", "updated_at",
            "delivery_fee_paid_by", "gratuity_paid_by", "payment_batch_id", "payment_status", "RetailerPaymentBatch_id",
            "is_paid", "receipturl", "recorded_to_pos", "commission_paid", "fee_paid", "gratuity_paid", "payment_note",
            "payment_method", "order_state", "estimated_pickup", "requested_dropoff"};
    /** Route stop types and the order states that complete each, in order. */
    private static final Map<String, List<String>> STOP_STEPS = Map.of("Pickup", List.of("At Restaurant", "Picked Up"),
            "Dropoff", List.of("At Customer", "Delivered"), "Standby", List.of("At Standby"));
    /** The state an order returns to when its current state is rolled back. */
    private static final Map<String, String> PREVIOUS_STATE = Map.of("At Restaurant", "En Route",
            "Picked Up", "At Restaurant", "At Customer", "Picked Up", "Delivered", "At Customer",
            "At Standby", "En Route to Standby");
    /** The order states a driver sets, by how far along a route each is. */
    private static final Map<String, Integer> RANK = Map.of("En Route", 0, "En Route to Standby", 0,
            "At Restaurant", 1, "Picked Up", 2, "At Customer", 3, "Delivered", 4, "At Standby", 4);
    private static final Map<String, String> INCIDENTS = Map.of(
            "order_details/food_not_ready_mobile", "food_not_ready",
            "order_details/different_order_incident_mobile", "different_order",
            "order_details/missing_food_incident_mobile", "missing_food",
            "order_details/cust_not_home_mobile", "cust_not_home",
            "order_details/cust_not_answering_mobile", "cust_not_answering",
            "order_details/cust_cancelled_order_mobile", "cust_cancelled_order");

    private final HttpServer http;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** The data file's tables, each record by id. */
    private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<Integer, JsonObject> drivers = table("drivers");
    private final Map<Integer, JsonObject> orders = table("orders");
    private final Map<Integer, JsonObject> retailers = table("retailers");
    private final Map<Integer, JsonObject> customers = table("customers");
    private final Map<Integer, JsonObject> addresses = table("customer_addresses");
    private final Map<Integer, JsonObject> dispatchers = table("dispatchers");
    private final Map<Integer, JsonObject> sources = table("order_sources");
    private final Set<String> buckets = new TreeSet<>();
    /** S3 objects by "bucket/key". */
    private final Map<String, StoredObject> objects = new TreeMap<>();
    private final JsonArray paymentMethodRequests = new JsonArray();

    private record StoredObject(byte[] bytes, String contentType) { }

    /** One step of a driver's route: the state an order has to reach, and the index of its stop. */
    private record Step(JsonObject order, String state, int stop) { }

    /** A request that cannot be carried out; its message goes back to the caller. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- start, stop, record access

    private DriverApiServer(int port, JsonObject data) throws IOException {
        tables.forEach((name, table) -> data.getAsJsonArray(name)
                .forEach(e -> table.put(id(e.getAsJsonObject()), e.getAsJsonObject())));
        data.getAsJsonArray("s3_buckets").forEach(b -> buckets.add(b.getAsString()));
        for (JsonObject d : drivers.values()) {
            list(d, "route");
            list(d, "locations");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
    }

    /** Loads dataFile and serves it on 127.0.0.1:port (0 picks a free port). */
    public static DriverApiServer start(int port, String dataFile) throws IOException {
        String text = Files.readString(Path.of(dataFile), StandardCharsets.UTF_8);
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

    /** A copy of a record of the data file's other tables ("retailers", "customer_addresses", ...), or null. */
    public synchronized JsonObject record(String table, int id) {
        return copy(tables.get(table).get(id));
    }

    /** The bytes stored under bucket/key, or null. */
    public synchronized byte[] s3Object(String bucket, String key) {
        StoredObject o = objects.get(bucket + "/" + key);
        return o == null ? null : o.bytes().clone();
    }

    /** The keys stored in a bucket, in name order. */
    public synchronized List<String> s3Keys(String bucket) {
        return objects.keySet().stream().filter(name -> name.startsWith(bucket + "/"))
                .map(name -> name.substring(bucket.length() + 1)).toList();
    }

    /** change_payment_method_mobile requests, recorded with the order they name. */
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
            } else {
                s3(ex, parts[0], rest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", bytes(gson.toJson(failed("Server error: " + e))));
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
                        ? new JsonPrimitive("FAILED: " + f.getMessage()) : failed(f.getMessage());
                code = HTTP_FAILURES.contains(endpoint) ? 400 : 200;
            }
        }
        if (answer == null) {
            answer = failed("Unknown endpoint /" + endpoint);
            code = 404;
        }
        send(ex, code, "application/json; charset=utf-8", bytes(gson.toJson(answer)));
    }

    /** Form fields of the body, plus any query parameters. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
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
        String query = ex.getRequestURI().getRawQuery();
        if (!buckets.contains(bucket)) {
            s3Error(ex, 404, "NoSuchBucket", "The specified bucket does not exist: " + bucket);
        } else if (key.isEmpty() && method.equals("GET") && query != null && query.startsWith("location")) {
            // Every bucket reports the empty location constraint here, which S3 gives only for
            // buckets in us-east-1.
            send(ex, 200, "application/xml", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>"));
        } else if (key.isEmpty()) {
            // A bucket-level request other than the location query gets an empty 200 in this stub,
            // while S3 answers a GET on a bucket with an XML listing of its objects.
            send(ex, 200, null, null);
        } else if (method.equals("PUT")) {
            // The body is stored without checking the request signature, the credentials or the
            // x-amz-content-sha256 value, whereas S3 refuses a request whose signature does not
            // match with 403.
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
            ex.getResponseHeaders().set("ETag", "\"" + md5Hex(o.bytes()) + "\"");
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(o.bytes().length));
            }
            send(ex, 200, o.contentType(), o.bytes());
        } else {
            // Any other method, such as DELETE, gets an empty 200 and the object stays stored,
            // unlike S3, where deleting an object removes it and answers 204.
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
            // Only the chunk size is read; the chunk signature after the semicolon is dropped
            // unchecked, while S3 verifies each chunk's signature.
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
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
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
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
        return switch (endpoint) {
            case "drivers/authenticate" -> authenticate(f);
            case "drivers/reset_password" -> resetPassword(f);
            case "drivers/change_email" -> changeEmail(f);
            case "drivers/change_password_viadriver_mobile" -> changePassword(f);
            case "drivers/change_available_state_phone" -> changeAvailable(f);
            case "drivers/pull_device_token_for_driver_iphone" -> deviceToken(f);
            case "drivers/get_driver_info_mobile" -> driverInfo(f);
            case "drivers/pull_location_for_driver" -> pullLocation(f);
            case "drivers/update_location" -> updateLocation(f);
            case "drivers/set_retailer_rating_for_order" -> rateRetailer(f);
            case "drivers/upload_driver_info_mobile" -> uploadDriverInfo(f);
            case "drivers/get_pending_routedorders_for_driver_mobile" -> pendingOrders(f);
            case "drivers/get_active_routedorders_for_driver_mobile" -> activeOrder(f);
            case "drivers/get_nextorder_for_driver_mobile" -> nextOrder(f);
            case "drivers/get_route_overview_for_driver_mobile" -> routeOverview(f);
            case "drivers/get_past_orders_for_driver_mobile_test" -> pastOrders(f);
            case "order_details/assignordertodriver_mobile" -> assign(f);
            case "order_details/unassignordertodriver_mobile" -> unassign(f);
            case "order_details/update_state_mobile" -> updateState(f, "statename");
            case "order_details/roll_back_route_by_state_mobile" -> rollBack(f);
            case "order_details/set_receipt_url" -> setReceiptUrl(f);
            case "order_details/mark_no_receipt_for_order" -> markNoReceipt(f);
            case "order_details/update_order_totals_mobile" -> updateTotals(f);
            case "order_details/change_payment_method_incident_mobile" -> changePaymentIncident(f);
            case "order_details/change_payment_method_mobile" -> changePaymentRequest(f);
            case "order_details/wrong_address_mobile" -> wrongAddress(f);
            case "customer_addresses/set_address_type" -> setAddressType(f);
            case "order_sources/get_source_payment_type_mobile" -> ok(paymentTypeOf(findOrder(f, "id")));
            default -> null;
        };
    }

    private JsonObject authenticate(Map<String, String> f) {
        JsonObject d = driverByEmail(field(f, "email"));
        check(d != null && str(d, "password").equals(field(f, "password")), "Invalid email or password");
        return ok("Welcome, " + str(d, "name"), "data", driverData(d),
                "AWS_KEY", str(d, "AWS_KEY"), "AWS_SECRET_KEY", str(d, "AWS_SECRET_KEY"));
    }

    private JsonObject resetPassword(Map<String, String> f) {
        JsonObject d = driverByEmail(field(f, "login"));
        check(d != null, "No driver account uses " + f.get("login"));
        list(d, "password_reset_requests").add(now());
        return ok("Password reset instructions sent to " + str(d, "email"));
    }

    private JsonObject changeEmail(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String email = field(f, "newlogin").trim();
        check(email.contains("@"), "Not an email address: " + email);
        JsonObject owner = driverByEmail(email);
        check(owner == null || owner == d, "Email " + email + " is already in use");
        d.addProperty("email", email);
        return ok("Email changed to " + email);
    }

    private JsonObject changePassword(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String password = field(f, "password");
        check(!password.isEmpty(), "Password must not be empty");
        check(!f.containsKey("oldpassword") || f.get("oldpassword").equals(str(d, "password")), "Current password is wrong");
        d.addProperty("password", password);
        return ok("Password changed");
    }

    private JsonObject changeAvailable(Map<String, String> f) {
        JsonObject d = findDriver(f, "id");
        String available = field(f, "available");
        check(available.equals("true") || available.equals("false"), "available must be true or false, not " + available);
        d.addProperty("available", Boolean.parseBoolean(available));
        return ok(str(d, "name") + (Boolean.parseBoolean(available) ? " is available" : " is unavailable"),
                "data", driverData(d));
    }

    private JsonObject deviceToken(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        d.addProperty("registration_id", field(f, "token"));
        d.addProperty("android", f.getOrDefault("android", ""));
        return ok("Device token stored");
    }

    private JsonObject driverInfo(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        return ok(str(d, "name"), "data", driverData(d), "insuranceexpiration", str(d, "insuranceexpiration"),
                "registrationexpiration", str(d, "registrationexpiration"), "licenseexpiration", str(d, "licenseexpiration"));
    }

    private JsonObject pullLocation(Map<String, String> f) {
        JsonObject at = obj("lat", number(f, "lat"), "long", number(f, "long"), "created_at", now());
        if (f.containsKey("oldlat") && f.containsKey("oldlong")) {
            at.addProperty("oldlat", number(f, "oldlat"));
            at.addProperty("oldlong", number(f, "oldlong"));
        }
        list(findDriver(f, "driverid"), "locations").add(at);
        return ok("Location stored");
    }

    private JsonElement updateLocation(Map<String, String> f) {
        list(findDriver(f, "driverId"), "locations").add(
                obj("lat", number(f, "latitude"), "long", number(f, "longitude"), "created_at", now()));
        return new JsonPrimitive("SUCCESS");
    }

    private JsonObject rateRetailer(Map<String, String> f) {
        JsonObject o = findOrder(f, "order_id");
        findDriver(f, "driver_id");
        double rating = number(f, "rating");
        check(rating >= 0 && rating <= 5, "Rating must be between 0 and 5");
        list(o, "ratings").add(obj("driver_id", (int) number(f, "driver_id"), "retailer_id", (int) number(f, "retailer_id"),
                "customer_id", (int) number(f, "customer_id"), "rating", rating,
                "rated_by_type", f.getOrDefault("rated_by_type", ""),
                "received_rating_type", f.getOrDefault("received_rating_type", ""), "created_at", now()));
        return ok("Rating stored for order " + id(o));
    }

    private JsonObject uploadDriverInfo(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        String type = field(f, "infotype");
        check(List.of("insurance", "registration", "license").contains(type), "Unknown document type '" + type + "'");
        String raw = field(f, "infoexpiration");
        String key = field(f, "infourl");
        requireObject("joltdriverinfo", key);
        String expiry = isoDate(raw);
        d.addProperty(type + "expiration", expiry);
        list(d, "info_uploads").add(obj("infotype", type, "infoexpiration", raw, "expiration", expiry,
                "infourl", key, "created_at", now()));
        return ok(type + " now expires " + expiry);
    }

    private JsonObject pendingOrders(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        return orderList(d, orders.values().stream().filter(o -> integer(o, "Driver_id") == 0
                ? list(o, "offered_to").contains(new JsonPrimitive(id(d)))
                : integer(o, "Driver_id") == id(d) && str(o, "order_state").equals("Future Accepted")).toList());
    }

    /** The order of the route step last done (or the first step), with the next step to do. */
    private JsonObject activeOrder(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        List<Step> steps = steps(d);
        int next = nextStep(steps);
        JsonObject answer = ok(next == steps.size() ? "No active order" : "", "activedeliveryscount", openOrders(steps).size());
        if (next < steps.size()) {
            Step upcoming = steps.get(next);
            JsonObject data = datum(steps.get(Math.max(next - 1, 0)).order());
            data.addProperty("next_orderid_in_route", id(upcoming.order()));
            data.addProperty("next_orderstate_in_route", upcoming.state());
            data.add("next_order_metadata", metadata(upcoming.order()));
            answer.add("data", data);
        }
        return answer;
    }

    private JsonObject nextOrder(Map<String, String> f) {
        return ok("", "data", datum(findOrder(f, "orderid")));
    }

    private JsonObject routeOverview(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        List<Step> steps = steps(d);
        int next = nextStep(steps);
        int activeStop = next < steps.size() ? steps.get(next).stop() : -1;
        JsonArray route = d.getAsJsonArray("route");
        JsonObject data = new JsonObject();
        for (int i = 0; i < route.size(); i++) {
            JsonObject stop = route.get(i).getAsJsonObject();
            JsonObject o = orders.get(integer(stop, "orderid"));
            JsonObject r = retailers.get(integer(o, "Retailer_id"));
            JsonObject a = addresses.get(integer(o, "Customer_Address_id"));
            String address = str(stop, "type").equals("Dropoff")
                    ? join(str(a, "address"), str(a, "apt_num"), str(a, "city")) : join(str(r, "address1"), str(r, "city"));
            data.add(String.valueOf(i + 1), obj("type", str(stop, "type"), "orderid", String.valueOf(id(o)),
                    "retailer", str(r, "name"), "address", address, "customer", str(a, "name"),
                    "stringactive", String.valueOf(i == activeStop)));
        }
        return ok("", "data", data);
    }

    /** The driver's delivered orders, most recently delivered first. */
    private JsonObject pastOrders(Map<String, String> f) {
        JsonObject d = findDriver(f, "driverid");
        return orderList(d, orders.values().stream()
                .filter(o -> integer(o, "Driver_id") == id(d) && str(o, "order_state").equals("Delivered"))
                .sorted((a, b) -> deliveredAt(b).compareTo(deliveredAt(a))).toList());
    }

    /** Accepts an offer: a future order waits as Future Accepted, others join the end of the driver's route. */
    private JsonObject assign(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        check(integer(o, "Driver_id") == 0, "Order " + id(o) + " is already assigned");
        check(list(o, "offered_to").contains(new JsonPrimitive(id(d))), "Order " + id(o) + " was not offered to driver " + id(d));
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

    /** Declines an offer (the driver leaves its offer list) or hands back an accepted future order. */
    private JsonObject unassign(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        boolean offered = list(o, "offered_to").remove(new JsonPrimitive(id(d)));
        if (!offered || integer(o, "Driver_id") != 0) {
            check(integer(o, "Driver_id") == id(d) && str(o, "order_state").equals("Future Accepted"),
                    "Order " + id(o) + " is not pending for driver " + id(d));
            o.add("Driver_id", JsonNull.INSTANCE);
            setState(o, "Future");
        }
        list(o, "declined_by").add(id(d));
        return ok("Order " + id(o) + " declined");
    }

    private JsonObject updateState(Map<String, String> f, String stateField) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject d = findDriver(f, "driverid");
        String state = field(f, stateField);
        check(RANK.containsKey(state), "Unknown state '" + state + "'");
        check(integer(o, "Driver_id") == id(d), "Order " + id(o) + " is not assigned to driver " + id(d));
        // isnew "NO" re-confirms a state the order already has, which adds no history entry.
        if (!"NO".equalsIgnoreCase(f.get("isnew")) || !state.equals(str(o, "order_state"))) {
            setState(o, state);
        }
        return ok("Order " + id(o) + " is " + state + finishRoute(d));
    }

    private JsonObject rollBack(Map<String, String> f) {
        JsonObject o = findOrder(f, "order_id");
        String current = str(o, "order_state");
        String sent = f.getOrDefault("state_name", "");
        check(sent.isEmpty() || sent.equals(current), "Order " + id(o) + " is " + current + ", not " + sent);
        String previous = PREVIOUS_STATE.get(current);
        check(previous != null, "Order " + id(o) + " cannot roll back from " + current);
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

    /** The "all done" answer to the receipt question: no receipt, and an order at its customer is delivered. */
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
        check(!subtotal.isEmpty() || !tip.isEmpty(), "Send a subtotal, a tip or both");
        addIncident(o, "totals_incorrect", "receipturl", key, "old_subtotal", str(o, "subtotal"),
                "old_gratuity", str(o, "gratuity"), "subtotal", subtotal, "tip", tip);
        if (!subtotal.isEmpty()) {
            o.addProperty("subtotal", money(subtotal, "subtotal"));
        }
        if (!tip.isEmpty()) {
            o.addProperty("gratuity", money(tip, "tip"));
        }
        return ok("Order " + id(o) + " totals: subtotal " + str(o, "subtotal") + ", tip " + str(o, "gratuity"));
    }

    private JsonObject changePaymentIncident(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String type = field(f, "payment_type").trim().toLowerCase();
        check(List.of("cash", "credit", "prepaid").contains(type), "Unknown payment type '" + type + "'");
        addIncident(o, "payment_method_incorrect", "old_payment_type", paymentTypeOf(o), "payment_type", type);
        o.addProperty("orderpaymenttype", type);
        return ok("Order " + id(o) + " is paid by " + type);
    }

    private JsonObject changePaymentRequest(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        paymentMethodRequests.add(obj("orderid", id(o), "payment_type", field(f, "payment_type"), "created_at", now()));
        return ok("Recorded for order " + id(o));
    }

    private JsonObject wrongAddress(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        JsonObject a = addressOf(o);
        String before = join(str(a, "address"), str(a, "apt_num"), str(a, "zip_code"));
        String street = f.getOrDefault("newstreetaddress", "").trim();
        String zip = f.getOrDefault("newzipcode", "").trim();
        if (!street.isEmpty()) {
            a.addProperty("address", street);
        }
        if (f.containsKey("newapt")) {
            a.addProperty("apt_num", f.get("newapt").trim());
        }
        if (!zip.isEmpty()) {
            a.addProperty("zip_code", zip);
        }
        String after = join(str(a, "address"), str(a, "apt_num"), str(a, "zip_code"));
        addIncident(o, "wrong_address", "old_address", before, "new_address", after);
        return ok("Address of order " + id(o) + " is now " + after);
    }

    private JsonObject setAddressType(Map<String, String> f) {
        JsonObject o = findOrder(f, "orderid");
        String type = field(f, "addresstype");
        check(List.of("house", "apartment", "business").contains(type), "Unknown address type '" + type + "'");
        addressOf(o).addProperty("address_type", type);
        return ok("Address of order " + id(o) + " is a " + type);
    }

    // ---------------------------------------------------------------- orders and routes

    /** The driver's route expanded into steps: Pickup is At Restaurant then Picked Up, and so on. */
    private List<Step> steps(JsonObject driver) {
        List<Step> steps = new ArrayList<>();
        JsonArray route = driver.getAsJsonArray("route");
        for (int i = 0; i < route.size(); i++) {
            JsonObject stop = route.get(i).getAsJsonObject();
            JsonObject o = orders.get(integer(stop, "orderid"));
            for (String state : o == null ? List.<String>of() : STOP_STEPS.getOrDefault(str(stop, "type"), List.of())) {
                steps.add(new Step(o, state, i));
            }
        }
        return steps;
    }

    private static boolean done(Step step) {
        return RANK.getOrDefault(str(step.order(), "order_state"), -1) >= RANK.get(step.state());
    }

    /** Index of the first step not yet done; steps.size() when the route is finished. */
    private static int nextStep(List<Step> steps) {
        int i = 0;
        while (i < steps.size() && done(steps.get(i))) {
            i++;
        }
        return i;
    }

    /** The orders with a step still to do, in route order. */
    private static List<JsonObject> openOrders(List<Step> steps) {
        return steps.stream().filter(step -> !done(step)).map(Step::order).distinct().toList();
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
        driver.getAsJsonArray("route").add(obj("type", type, "orderid", id(order)));
    }

    private static void setState(JsonObject o, String state) {
        String time = now();
        list(o, "OrderState").add(obj("state", state, "created_at", time, "updated_at", time));
        o.addProperty("order_state", state);
        o.addProperty("updated_at", time);
    }

    /** Adds an entry to the order's incident list, with any further key, value pairs. */
    private static void addIncident(JsonObject o, String type, Object... details) {
        JsonObject incident = obj(details);
        incident.addProperty("type", type);
        incident.addProperty("order_state", str(o, "order_state"));
        incident.addProperty("created_at", now());
        list(o, "incidents").add(incident);
    }

    /** When the order was last marked Delivered, by its state history. */
    private static String deliveredAt(JsonObject o) {
        return list(o, "OrderState").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(e -> str(e, "state").equals("Delivered")).map(e -> str(e, "created_at"))
                .reduce((first, last) -> last).orElse(str(o, "updated_at"));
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
        return obj("orderid", String.valueOf(id(o)), "retid", String.valueOf(integer(o, "Retailer_id")),
                "custid", String.valueOf(integer(o, "Customer_id")), "subtotal", str(o, "subtotal"),
                "tip", str(o, "gratuity"), "delivery_fee", str(o, "delivery_fee"), "created_at", str(o, "created_at"),
                "estimated_pickup", str(o, "estimated_pickup"), "requested_dropoff", str(o, "requested_dropoff"),
                "orderpaymenttype", paymentTypeOf(o), "special_instructions", str(o, "deliver_status_note"),
                "retname", str(r, "name"), "retstreetaddress", str(r, "address1"), "retcity", str(r, "city"),
                "retphone", str(r, "phone_number"), "restphone", str(r, "phone_number"),
                "store_instructions", str(r, "store_instructions"), "custname", a == null ? str(c, "name") : str(a, "name"),
                "custphone", str(c, "phone_number"), "custaddress", str(a, "address"), "apt_num", str(a, "apt_num"),
                "custcity", str(a, "city"), "custzip", str(a, "zip_code"), "custaddresstype", str(a, "address_type"));
    }

    /** The order's payment type, or its order source's when the order has none. */
    private String paymentTypeOf(JsonObject o) {
        String type = str(o, "orderpaymenttype");
        return type.isEmpty() ? str(sources.get(integer(o, "OrderSource_id")), "payment_type") : type;
    }

    private JsonObject orderList(JsonObject driver, List<JsonObject> list) {
        JsonArray data = new JsonArray();
        list.forEach(o -> data.add(datum(o)));
        return ok("", "data", data, "activedeliveryscount", openOrders(steps(driver)).size(),
                "insuranceexpiration", str(driver, "insuranceexpiration"));
    }

    private static JsonObject driverData(JsonObject d) {
        return obj("id", id(d), "available", d.get("available").getAsBoolean());
    }

    // ---------------------------------------------------------------- lookups and small helpers

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new Fail(message);
        }
    }

    private JsonObject findDriver(Map<String, String> f, String name) {
        return find(drivers, "driver", f, name);
    }

    private JsonObject findOrder(Map<String, String> f, String name) {
        return find(orders, "order", f, name);
    }

    private static JsonObject find(Map<Integer, JsonObject> table, String what, Map<String, String> f, String name) {
        JsonObject record = table.get((int) number(f, name));
        check(record != null, "Unknown " + what + " " + f.get(name));
        return record;
    }

    private JsonObject driverByEmail(String email) {
        return drivers.values().stream().filter(d -> str(d, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JsonObject addressOf(JsonObject o) {
        JsonObject a = addresses.get(integer(o, "Customer_Address_id"));
        check(a != null, "Order " + id(o) + " has no customer address");
        return a;
    }

    private void requireObject(String bucket, String key) {
        check(objects.containsKey(bucket + "/" + key), "Nothing uploaded to " + bucket + " under " + key);
    }

    private static String field(Map<String, String> f, String name) {
        check(f.containsKey(name), "Missing field " + name);
        return f.get(name);
    }

    private static double number(Map<String, String> f, String name) {
        try {
            return Double.parseDouble(field(f, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Field " + name + " is not a number: " + f.get(name));
        }
    }

    /** An amount as text with two decimals: "4.5" and "$4.50" both become "4.50". */
    private static String money(String text, String name) {
        try {
            return String.format("%.2f", Double.parseDouble(text.replace("$", "").trim()));
        } catch (NumberFormatException e) {
            throw new Fail("Field " + name + " is not an amount: " + text);
        }
    }

    /** The app posts expiry dates as d/M/yyyy; they are kept as yyyy-MM-dd, the form get_driver_info answers. */
    private static String isoDate(String text) {
        try {
            return text.contains("/") ? LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("d/M/yyyy")).toString()
                    : LocalDate.parse(text.trim()).toString();
        } catch (Exception e) {
            throw new Fail("Not a date: " + text);
        }
    }

    private Map<Integer, JsonObject> table(String name) {
        Map<Integer, JsonObject> table = new TreeMap<>();
        tables.put(name, table);
        return table;
    }

    /** The given keys of a record, "" for absent ones; null for no record. */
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
        return Arrays.stream(parts).filter(part -> !part.isEmpty()).collect(Collectors.joining(", "));
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    /** A JSON object from key, value pairs; values are JSON elements, numbers, booleans, text or null. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** A SUCCESS answer with its message and any further key, value pairs. */
    private static JsonObject ok(String message, Object... more) {
        JsonObject answer = obj(more);
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("messages", message);
        return answer;
    }

    private static JsonObject failed(String message) {
        return obj("status", "FAILED", "messages", message);
    }

    private static String now() {
        return TIMESTAMP.format(Instant.now());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
