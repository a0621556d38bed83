/*
 * Stand-in for the front-seat unit (DIM), the device the tablet talks to over UDP port 4442.
 * It is not the real unit: a small peer that sends what is typed on standard input and prints
 * what the tablet sends. Framing as BackSeatService reads it: one JSON object per datagram,
 * ended by (char)4. Messages carry AckType 0 and a MsgTag; the other side answers with the
 * same message and AckType 2. The handshake (MessageType 100) is answered by a 100 from the
 * tablet, which is its ack. Its own messages are sent again every 2 s until acked.
 *
 *   java standin.Dim [--bind ADDR[:PORT]] [--tablet ADDR[:PORT]] [--vehicle N] [--imei X]
 *                    [--driver D] [--currency S]
 *
 * Typed lines: "CODE key=value ..." (key="text with spaces", true/false and numbers typed as
 * such), or "CODE {json}"; "help", "pending", "quit".
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Dim {

    static final int PORT = 4442;
    static final char END = (char) 4;
    static final long RESEND_MS = 2000;

    /** Names of the message codes both sides use (README lists them with their fields). */
    static final Map<Integer, String> NAMES = new LinkedHashMap<>();
    static {
        NAMES.put(100, "handshake: ipAddress vehicleNumber DIM_IMEI driverID isDriverLogin currentLatitude currentLongitude deviceLocation currencySymbol");
        NAMES.put(2002, "fare update: fare extras tip surcharge discount total paymentMethod fundingSource ClientName isTiApplicable TipVoiceEnabled ConfirmationNo tripState isMeterON isDropOffRequired currentLatitude currentLongitude deviceLocation");
        NAMES.put(2003, "payment result: isPaymentSuccessful");
        NAMES.put(2005, "payment screen: showPaymentView");
        NAMES.put(2009, "card number: CreditCardNumber CreditCardExpiry");
        NAMES.put(2010, "payment method: paymentMethod");
        NAMES.put(2011, "promo code: PromoCode isPromoValid");
        NAMES.put(2013, "swipe request: isReqToSwipeCard DIM_IMEI");
        NAMES.put(2016, "sale amount: PaymentAmt");
        NAMES.put(3000, "drop-off address");
        NAMES.put(3001, "tip");
        NAMES.put(3002, "payment method");
        NAMES.put(3003, "promo code");
        NAMES.put(3004, "payment processing");
        NAMES.put(3005, "card payment response");
        NAMES.put(3006, "update required");
        NAMES.put(3007, "card track response");
        NAMES.put(3013, "prepaid sale response");
        NAMES.put(3008, "card reader status");
        NAMES.put(3009, "shut-down");
        NAMES.put(3016, "tablet status");
    }

    private final DatagramSocket socket;
    private final String ownAddress;
    private volatile SocketAddress tablet;
    private final Map<String, Object> handshake = new LinkedHashMap<>();
    private final PrintStream out;
    /** Own messages not yet acked, by MsgTag (the handshake under Long.MIN_VALUE). */
    private final Map<Long, byte[]> pending = new LinkedHashMap<>();
    private final Thread receiver;
    private final Thread resender;

    public Dim(InetSocketAddress own, InetSocketAddress tablet, Map<String, Object> handshakeFields, PrintStream out) throws Exception {
        this.socket = new DatagramSocket(own);
        this.ownAddress = own.getAddress().getHostAddress();
        this.tablet = tablet;
        this.handshake.putAll(handshakeFields);
        this.out = out;
        receiver = new Thread(this::receive, "dim-receiver");
        resender = new Thread(this::resend, "dim-resender");
        receiver.setDaemon(true);
        resender.setDaemon(true);
        receiver.start();
        resender.start();
        out.println("DIM stand-in on " + ownAddress + ":" + socket.getLocalPort() + ", tablet " + tablet);
    }

    /** Sends the message one typed line describes. */
    public void type(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.equals("help")) {
            for (Map.Entry<Integer, String> e : NAMES.entrySet()) out.println(e.getKey() + "  " + e.getValue());
            return;
        }
        if (line.equals("pending")) {
            synchronized (pending) {
                for (Map.Entry<Long, byte[]> e : pending.entrySet()) out.println("pending " + text(e.getValue()));
            }
            return;
        }
        String[] parts = line.split("\\s+", 2);
        int type = Integer.parseInt(parts[0]);
        JSONObject json;
        if (parts.length > 1 && parts[1].startsWith("{")) {
            json = new JSONObject(parts[1]);
        } else {
            json = new JSONObject();
            if (parts.length > 1) {
                Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)").matcher(parts[1]);
                while (m.find()) json.put(m.group(1), m.group(3) != null ? m.group(3) : value(m.group(2)));
            }
        }
        json.put("MessageType", type);
        if (type == 100) {
            for (Map.Entry<String, Object> e : handshake.entrySet())
                if (!json.has(e.getKey())) json.put(e.getKey(), e.getValue());
            if (!json.has("ipAddress")) json.put("ipAddress", ownAddress);
            queue(Long.MIN_VALUE, json);
            return;
        }
        if (type == 2002) {
            // The tablet reads fare, tip, discount and total as numbers; the total is the sum unless typed.
            for (String k : new String[]{"fare", "extras", "tip", "surcharge", "discount"})
                if (!json.has(k)) json.put(k, 0.0);
            if (!json.has("total"))
                json.put("total", json.getDouble("fare") + json.getDouble("extras") + json.getDouble("tip")
                        + json.getDouble("surcharge") - json.getDouble("discount"));
        }
        if (handshake.containsKey("vehicleNumber") && !json.has("vehicleNumber"))
            json.put("vehicleNumber", handshake.get("vehicleNumber"));
        json.put("AckType", 0);
        long tag = System.nanoTime();
        json.put("MsgTag", tag);
        queue(tag, json);
    }

    private static Object value(String s) {
        if (s.equals("true") || s.equals("false")) return Boolean.valueOf(s);
        if (s.matches("-?(0|[1-9]\\d{0,17})")) return Long.valueOf(s);
        if (s.matches("-?(0|[1-9]\\d*)\\.\\d+")) return Double.valueOf(s);
        return s;
    }

    private void queue(long tag, JSONObject json) throws Exception {
        byte[] bytes = (json.toString() + END).getBytes(StandardCharsets.UTF_8);
        synchronized (pending) {
            pending.put(tag, bytes);
        }
        send(bytes, "-> ");
    }

    private void send(byte[] bytes, String arrow) throws Exception {
        socket.send(new DatagramPacket(bytes, bytes.length, tablet));
        out.println(arrow + label(new JSONObject(text(bytes))) + " " + text(bytes));
    }

    private static String text(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        int end = s.indexOf(END);
        return end < 0 ? s : s.substring(0, end);
    }

    private static String label(JSONObject json) {
        int type = json.optInt("MessageType", -1);
        String name = NAMES.get(type);
        String ack = json.optInt("AckType", 0) == 2 ? " ack" : "";
        return type + " (" + (name == null ? "message" : name.split(":")[0]) + ")" + ack;
    }

    private void receive() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                tablet = packet.getSocketAddress();
                String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                for (String msg : data.split(String.valueOf(END))) {
                    if (msg.trim().isEmpty()) continue;
                    JSONObject json = new JSONObject(msg);
                    out.println("<- " + label(json) + " " + msg);
                    int type = json.optInt("MessageType", -1);
                    int ackType = json.optInt("AckType", -1);
                    if (type == 100) {
                        // The tablet's 100 answers the handshake: that is its ack.
                        synchronized (pending) {
                            pending.remove(Long.MIN_VALUE);
                        }
                        out.println("   handshake acked by " + json.optString("ipAddress") + " vehicle " + json.optString("vehicleNumber"));
                    } else if (ackType == 2) {
                        synchronized (pending) {
                            if (pending.remove(json.getLong("MsgTag")) != null) out.println("   acked " + json.getLong("MsgTag"));
                        }
                    } else if (ackType == 0) {
                        json.put("AckType", 2);
                        send((json.toString() + END).getBytes(StandardCharsets.UTF_8), "-> ");
                    }
                }
            } catch (Exception ex) {
                if (!socket.isClosed()) out.println("!! " + ex);
            }
        }
    }

    private void resend() {
        while (!socket.isClosed()) {
            try {
                Thread.sleep(RESEND_MS);
                byte[][] again;
                synchronized (pending) {
                    again = pending.values().toArray(new byte[0][]);
                }
                for (byte[] bytes : again) send(bytes, "-> again ");
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                if (!socket.isClosed()) out.println("!! " + ex);
            }
        }
    }

    public void close() {
        socket.close();
        resender.interrupt();
    }

    private static InetSocketAddress address(String s) throws Exception {
        int colon = s.lastIndexOf(':');
        if (colon < 0) return new InetSocketAddress(InetAddress.getByName(s), PORT);
        return new InetSocketAddress(InetAddress.getByName(s.substring(0, colon)), Integer.parseInt(s.substring(colon + 1)));
    }

    public static void main(String[] args) throws Exception {
        String bind = "169.254.44.2", tablet = "169.254.44.1";
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("vehicleNumber", "101");
        fields.put("DIM_IMEI", "350000000000001");
        fields.put("driverID", "7001");
        fields.put("isDriverLogin", true);
        fields.put("currentLatitude", 40.7128);
        fields.put("currentLongitude", -74.0060);
        fields.put("deviceLocation", "Main St & 1st Ave");
        fields.put("currencySymbol", "$");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--bind": bind = v; break;
                case "--tablet": tablet = v; break;
                case "--vehicle": fields.put("vehicleNumber", v); break;
                case "--imei": fields.put("DIM_IMEI", v); break;
                case "--driver": fields.put("driverID", v); break;
                case "--currency": fields.put("currencySymbol", v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Dim dim = new Dim(address(bind), address(tablet), fields, System.out);
        System.out.println("type 'help' for the codes; e.g. 100, then 2002 fare=12.50 extras=1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                dim.type(line);
            } catch (Exception ex) {
                System.out.println("!! " + ex.getMessage());
            }
        }
        dim.close();
    }
}
