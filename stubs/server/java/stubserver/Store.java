// Stand-in for the app's web API: the server's state (customers, points, PINs, codes, orders,
// claims, surveys), loaded from seed.json and changed by the requests. Tests read it through
// the public methods (StubServer.store()).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

public class Store {
    /** Orders per getcustomerorders page; the app treats a shorter page as the last one. */
    public static final int PAGE_SIZE = 50;
    /** Seed file: system property stubserver.seed, else stubs/server/seed.json, else seed.json on the class path. */
    public static final String SEED = System.getProperty("stubserver.seed", "stubs/server/seed.json");

    static final SecureRandom RANDOM = new SecureRandom();
    JsonObject data;
    private int orderSeq, seq;

    Store() {
        reset();
    }

    /** Back to the seed state. */
    public synchronized void reset() {
        data = JsonParser.parseString(readSeed()).getAsJsonObject();
        for (String k : new String[]{"claims", "surveys", "logouts", "promoRedemptions", "requests"}) {
            data.add(k, new JsonArray());
        }
        orderSeq = 1000;
        for (JsonElement o : data.getAsJsonArray("orders")) {
            orderSeq = Math.max(orderSeq, Integer.parseInt(str(o.getAsJsonObject(), "orderID").substring(1)));
        }
        seq = 0;
    }

    private static String readSeed() {
        try {
            Path p = Paths.get(SEED);
            if (Files.exists(p)) {
                return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            }
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in == null) {
                    throw new IOException("seed not found: " + p.toAbsolutePath());
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- lookups used by the handlers (callers hold the lock) ----

    JsonArray array(String key) {
        return data.getAsJsonArray(key);
    }

    int rate() {
        return data.get("pointsPerSAR").getAsInt();
    }

    /** The customer whose field (one of fields) equals value; e-mail ignores case. */
    JsonObject customerBy(String value, String... fields) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement e : array("customers")) {
            JsonObject c = e.getAsJsonObject();
            for (String f : fields) {
                String v = str(c, f);
                if (value.equals(v) || ("Email".equals(f) && value.equalsIgnoreCase(v))) {
                    return c;
                }
            }
        }
        return null;
    }

    JsonObject byMobile(String mobile) {
        return customerBy(mobile, "MobileNumber");
    }

    JsonObject order(String orderID, boolean copy) {
        for (JsonElement e : array("orders")) {
            if (e.getAsJsonObject().get("orderID").getAsString().equals(orderID)) {
                return copy ? e.getAsJsonObject().deepCopy() : e.getAsJsonObject();
            }
        }
        return null;
    }

    String nextOrderID() {
        return "A" + (++orderSeq);
    }

    int next() {
        return ++seq;
    }

    /** The customer's verification code, issued (4 random digits) if there is none yet. */
    String issueCode(JsonObject c) {
        if (str(c, "VerificationCode") == null) {
            c.addProperty("VerificationCode", String.valueOf(1000 + RANDOM.nextInt(9000)));
        }
        return str(c, "VerificationCode");
    }

    /** SAR value of points, e.g. 1250 points at 20 per SAR give "62.5". */
    String sar(long points) {
        return BigDecimal.valueOf(points).divide(BigDecimal.valueOf(rate()), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---- accessors for tests ----

    /** The code issued for this mobile number (null if none). */
    public synchronized String verificationCode(String mobile) {
        return str(byMobile(mobile), "VerificationCode");
    }

    public synchronized String password(String mobile) {
        return str(byMobile(mobile), "Password");
    }

    public synchronized String pin(String mobile) {
        return str(byMobile(mobile), "CardPIN");
    }

    public synchronized long points(String mobile) {
        return byMobile(mobile).get("Points").getAsLong();
    }

    public synchronized void setPoints(String mobile, long points) {
        byMobile(mobile).addProperty("Points", points);
    }

    /** A copy of the customer record (seed keys: MobileNumber, Password, CardPIN, MobileVerified, ...). */
    public synchronized JsonObject customer(String mobile) {
        JsonObject c = byMobile(mobile);
        return c == null ? null : c.deepCopy();
    }

    /** A copy of the stored order {orderID, orderDate, orderStatusCode, customerID, orderObject, ...}. */
    public synchronized JsonObject order(String orderID) {
        return order(orderID, true);
    }

    public synchronized void setOrderStatus(String orderID, String statusCode) {
        order(orderID, false).addProperty("orderStatusCode", statusCode);
    }

    /** Empties a list of the state, e.g. "offers" (no promotions running). */
    public synchronized void clear(String kind) {
        data.add(kind, new JsonArray());
    }

    /** From now on the dashboard answers "Update" with this version (a release the app must update to). */
    public synchronized void requireUpdate(String version) {
        data.addProperty("requiredVersion", version);
    }

    /** Copies of the records: claims {cardno, gid}, surveys {mobnum, tid, r1..r5}, logouts {mobnum, deviceid}, promoRedemptions {code, cardno}, requests (each request's path and query). */
    public synchronized JsonArray records(String kind) {
        return array(kind).deepCopy();
    }
}
