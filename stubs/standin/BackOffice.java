/*
 * Stand-in for the fleet back office, the operator's server behind the app's /api/... calls
 * (StaticClasses.APIs). It is not the real server: a small HTTP server on loopback that answers
 * each API the app calls from a JSON data file (stubs/backoffice/data.json is an example) and
 * from what it is sent, keeps what it is sent (ratings, payments, balances, view counts...) for
 * as long as it runs, serves the media files beside the data file under /media/, and prints
 * every request with its answer. "{base}" in the data stands for this server's address.
 *
 *   java standin.BackOffice PORT DATA.json
 *
 * A refused request answers 400 with {"responseMessage": ...}, which the app shows as the reason.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the JSON data file into one object that the handlers read and change, then routes all
 * paths on a loopback HttpServer through handle. A /media/ path goes to media. Any other request
 * becomes one JSON object built from its body and its decoded query pairs, where a query key
 * overwrites the same body key. answer then picks the reply by path, with any leading /api
 * removed, under the instance lock, so the shared data and the serial counter change one request
 * at a time. Unknown paths with an input or placeid key get place search or details, and others
 * get 404; a thrown exception gives 500.
 */
public class BackOffice {

    private final HttpServer server;
    private final File mediaDir;
    private final JSONObject data;
    private final PrintStream out;
    private int serial;

    /** Answer of one API: HTTP status and JSON body. */
    private static class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public BackOffice(int port, String dataFile, PrintStream out) throws Exception {
        File file = new File(dataFile);
        this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        this.mediaDir = new File(file.getAbsoluteFile().getParentFile(), "media");
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        out.println("Back-office stand-in on http://127.0.0.1:" + port() + " with " + file);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
            if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    req.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + req);
            Answer answer;
            synchronized (this) {
                answer = answer(path.replaceFirst("^/api", ""), req);
            }
            String text = answer.body.toString().replace("{base}", base);
            out.println("  -> " + answer.status + " " + text);
            send(ex, answer.status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            out.println("  !! " + e);
            try {
                send(ex, 500, "application/json", new JSONObject().put("Message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private void media(HttpExchange ex, String name) throws Exception {
        File f = new File(mediaDir, name);
        out.println(ex.getRequestMethod() + " /media/" + name);
        if (name.contains("/") || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f.toPath());
        out.println("  -> 200 " + type + " " + bytes.length + " bytes");
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Answer ok(String responseType, JSONObject body) throws Exception {
        body.put("ResponseType", responseType);
        if (!body.has("ResponseCode")) body.put("ResponseCode", "1");
        return new Answer(200, body);
    }

    private static Answer refused(String why) throws Exception {
        return new Answer(400, new JSONObject().put("responseMessage", why));
    }

    /** The first non-empty value of a key whose name holds one of the words (case aside). */
    private static String field(JSONObject req, String... words) {
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            for (String w : words)
                if (k.toLowerCase().contains(w) && !req.optString(k).isEmpty() && !req.isNull(k)) return req.optString(k);
        }
        return "";
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    private JSONArray list(String name) throws Exception {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    private JSONObject state(String name) throws Exception {
        if (!data.has(name)) data.put(name, new JSONObject());
        return data.getJSONObject(name);
    }

    private Answer answer(String api, JSONObject req) throws Exception {
        switch (api) {
            case "/Common/GetBackSeatDeviceMediaLinks": { // 11
                JSONArray media = new JSONArray();
                JSONArray all = data.getJSONArray("media");
                String type = req.optString("type");
                for (int i = 0; i < all.length(); i++)
                    if (type.isEmpty() || all.getJSONObject(i).optString("MediaType").equalsIgnoreCase(type))
                        media.put(all.getJSONObject(i));
                return ok("GetBackSeatDeviceMediaLinksResponse", new JSONObject().put("MediaObjects", media));
            }
            case "/Common/GetDriverInfo": { // 12
                String no = req.optString("driverno");
                JSONObject driver = data.getJSONObject("drivers").optJSONObject(no);
                if (driver == null) return refused("Driver " + no + " not found");
                return ok("GetDriverInfoResponse", copy(driver));
            }
            case "/Common/AddEmergencyMsgFromDevice": { // 13
                String msg = req.optString("msg");
                if (msg.isEmpty()) return refused("Empty emergency message");
                list("emergencies").put(req);
                return ok("AddEmergencyMsgFromDevice", new JSONObject()
                        .put("EmergencyID", String.valueOf(++serial))
                        .put("ResponseMessage", "Emergency received from " + req.optString("user") + ": " + msg));
            }
            case "/Common/SendTripEmailToCustomer": { // 14
                String mail = field(req, "mail");
                String phone = field(req, "phone", "cell", "mobile", "sms");
                String trip = field(req, "confirmation");
                if (mail.isEmpty() && phone.isEmpty()) return refused("No e-mail address or phone number given");
                JSONObject receipt = new JSONObject().put("ConfirmationNo", trip).put("Email", mail).put("Phone", phone)
                        .put("Payment", state("payments").optJSONObject(trip));
                list("receipts").put(receipt);
                return ok("SendTripEmailToCustomerResponse", receipt.put("ResponseMessage",
                        "Receipt for trip " + trip + " sent to " + (mail + " " + phone).trim()));
            }
            case "/Common/SDGetCreditCardProcessingCompany": // 17
                return ok("SDGetCreditCardProcessingCompanyResponse", copy(data.getJSONObject("processingCompany")));
            case "/Common/SDUpdateDriverRating": { // 18
                String trip = field(req, "confirmationno");
                String quality = field(req, "servicequality");
                if (trip.isEmpty() || quality.isEmpty())
                    return refused("ConfirmationNo and ServiceQuality are needed");
                state("ratings").put(trip, quality);
                return ok("SDUpdateDriverRatingResponse", new JSONObject().put("ConfirmationNo", trip).put("ServiceQuality", quality));
            }
            case "/Common/SDGetHardwareAddresses": // 19
                return ok("SDGetHardwareAddressesResponse", new JSONObject().put("HardwareAddressList", data.getJSONArray("hardware")));
            case "/Common/SDGetAppstoreVersion": { // 21
                JSONObject store = data.getJSONObject("appStore");
                String have = req.optString("version"), latest = store.getString("version");
                return ok("SDGetAppstoreVersionResponse", new JSONObject().put("app_id", req.optString("app_id"))
                        .put("platform", req.optString("platform")).put("CurrentVersion", have)
                        .put("LatestVersion", latest).put("IsUpdateAvailable", newer(latest, have))
                        .put("DownloadLink", store.getString("apk")));
            }
            case "/PrepaidCard/Process_Inquiry": // 23
            case "/PrepaidCard/Process_Sale": { // 24
                String number = field(req, "cardnum", "cardno", "number");
                JSONObject card = data.getJSONObject("prepaidCards").optJSONObject(number);
                if (card == null) return refused("Card " + number + " not found");
                boolean sale = api.endsWith("Sale");
                JSONObject body = new JSONObject().put("CardNumber", number).put("CardType", card.optString("CardType"))
                        .put("MaxCharge", card.optDouble("MaxCharge", 0));
                if (sale) {
                    double amount = Double.parseDouble(field(req, "amount").isEmpty() ? "0" : field(req, "amount"));
                    if (amount <= 0) return refused("Amount is needed");
                    if (amount > card.getDouble("Balance")) return refused("Insufficient balance: " + card.getDouble("Balance"));
                    card.put("Balance", Math.round((card.getDouble("Balance") - amount) * 100) / 100.0);
                    body.put("Amount", amount).put("AuthCode", String.format("PC%06d", ++serial));
                }
                body.put("Balance", card.getDouble("Balance"))
                        .put("ResponseMessage", String.format("Balance: %.2f", card.getDouble("Balance")));
                return ok(sale ? "Process_SaleResponse" : "Process_InquiryResponse", body);
            }
            case "/Common/SDFetchGeneralSettings": // 25
                return ok("SDFetchGeneralSettingsResponse", copy(data.getJSONObject("generalSettings")));
            case "/Trips/SDPerformPayment": { // 27
                String trip = field(req, "confirmationno");
                if (trip.isEmpty()) return refused("ConfirmationNo is needed");
                state("payments").put(trip, req);
                return ok("SDPerformPaymentResponse", new JSONObject().put("ConfirmationNo", trip)
                        .put("PaymentID", String.valueOf(++serial)));
            }
            case "/PIMAndBanner/PIMOrBannerStatusUpdate": { // 30
                String device = field(req, "vehicle", "imei", "device");
                state("status").put(device.isEmpty() ? "PIM" : device, req);
                return ok("PIMOrBannerStatusUpdateResponse", new JSONObject().put("StatusID", String.valueOf(++serial)));
            }
            case "/Common/SDUploadSignature": { // 32
                String signature = field(req, "sign", "image");
                if (signature.isEmpty()) return refused("No signature given");
                String trip = field(req, "confirmation");
                state("signatures").put(trip.isEmpty() ? "trip" : trip, signature.length());
                return ok("SDUploadSignature", new JSONObject().put("ConfirmationNo", trip).put("SignatureLength", signature.length()));
            }
            case "/Common/GetPaymentTypeIconLinks": // 33
                return ok("GetPaymentTypeIconLinksResponse", new JSONObject().put("PaymentIcons", data.getJSONArray("paymentIcons")));
            case "/Common/UpdateBackSeatMediaViewedStats": { // 34
                String id = req.optString("imageid");
                JSONArray all = data.getJSONArray("media");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).optString("ID").equals(id)) {
                        JSONObject views = state("views");
                        views.put(id, views.optInt(id) + req.optInt("viewcount", 1));
                        return ok("UpdateBackSeatMediaViewedStatsResponse", new JSONObject().put("imageid", id).put("viewcount", views.getInt(id)));
                    }
                }
                return ok("UpdateBackSeatMediaViewedStatsResponse", new JSONObject().put("ResponseCode", "0")
                        .put("ResponseMessage", "Unknown media " + id));
            }
            default:
                if (req.has("input")) return places(req.getString("input")); // 15
                if (req.has("placeid") || req.has("place_id")) return place(req.optString("placeid", req.optString("place_id"))); // 16
                return new Answer(404, new JSONObject().put("Message", "No such API: " + api));
        }
    }

    /** 15: places whose name or address holds the typed text. */
    private Answer places(String input) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray all = data.getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            String main = p.getString("main_text"), secondary = p.getString("secondary_text");
            if (!input.trim().isEmpty() && (main + " " + secondary).toLowerCase().contains(input.trim().toLowerCase()))
                found.put(new JSONObject().put("place_id", p.getString("place_id")).put("main_text", main)
                        .put("secondary_text", secondary).put("description", main + ", " + secondary)
                        .put("types", p.getJSONArray("types")));
        }
        return new Answer(200, new JSONObject().put("status", found.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", found));
    }

    /** 16: one place's details with its position. */
    private Answer place(String id) throws Exception {
        JSONArray all = data.getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getString("place_id").equals(id))
                return new Answer(200, new JSONObject().put("status", "OK").put("result", new JSONObject()
                        .put("place_id", id).put("name", p.getString("main_text"))
                        .put("formatted_address", p.getString("main_text") + ", " + p.getString("secondary_text"))
                        .put("geometry", new JSONObject().put("location",
                                new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))))));
        }
        return refused("Unknown place " + id);
    }

    /** Whether dotted version a is above b. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: java standin.BackOffice PORT DATA.json");
            return;
        }
        new BackOffice(Integer.parseInt(args[0]), args[1], System.out);
    }
}
