// Stand-in for the app's web API: the request handlers. Each answer is computed from the request
// and the Store (shapes and key names as in shared/API.md). Callers hold the Store's lock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Store.str;

class Api {
    static final String[] STATUS = {"", "New", "In the kitchen", "Out for delivery", "Completed", "Cancelled"};

    // ---- V1: GET /api.ashx?opname=... ----

    static JsonObject v1(Store s, String op, Map<String, String> p, String base) {
        String mob = p.get("mobnum");
        String lang = p.getOrDefault("local", "en");
        JsonObject c = s.byMobile(mob);
        switch (op.toLowerCase(Locale.ROOT)) {
            case "loginwithdetails": {
                String user = p.get("userid"), pw = p.get("password");
                c = s.customerBy(user, "MobileNumber", "Email", "CardNo");
                String refusal = user == null || pw == null ? "Enter your user name and password"
                        : c == null ? "No account for " + user
                        : !pw.equals(str(c, "Password")) ? "Wrong password" : null;
                if (refusal != null) {
                    return obj("Response", "Failed", "Value", obj("LoginValue", refusal));
                }
                c.addProperty("DeviceID", p.get("deviceid"));
                if (!"1".equals(str(c, "MobileVerified"))) {
                    s.issueCode(c);
                }
                return done(profile(c));
            }
            case "logout":
                s.array("logouts").add(obj("mobnum", mob, "deviceid", p.get("deviceid")));
                return done("Logged out");
            case "dashboard": {
                if (c == null) {
                    return obj("Response", "Invalid", "Message", "This mobile number is not registered. Please sign in again.");
                }
                if (str(s.data, "requiredVersion") != null) {
                    return obj("Response", "Update", "Message", "Version " + str(s.data, "requiredVersion") + " is required. Please update the app.",
                            "Value", str(s.data, "requiredVersion"));
                }
                boolean ar = "2".equals(p.get("localcode"));
                long points = c.get("Points").getAsLong(), expiring = 0;
                for (JsonElement e : c.getAsJsonArray("Expiring")) {
                    expiring += e.getAsJsonObject().get("Points").getAsLong();
                }
                JsonObject account = obj("CurrentBalancePoints", String.valueOf(points), "CurrentBalanceSAR", s.sar(points),
                        "PointsAboutToExpire", String.valueOf(expiring), "ExpiredPoints", str(c, "ExpiredPoints"));
                JsonObject info = obj("CardNumber", str(c, "CardNo"), "CardTier", str(c, "CardTier"), "FullName", fullName(c),
                        "CardPIN", str(c, "CardPIN"), "Account", account, "CardTierID", str(c, "CardTierID"), "CardTypeINT", str(c, "CardTypeINT"));
                return done(obj("CustomerInfo", info, "contactDetails", loc(s.data.get("contactDetails"), ar, base),
                        "ContentsList", loc(s.array("banners"), ar, base)));
            }
            case "getalloffers":
                return done(loc(s.array("offers"), !"1".equals(p.get("localcode")), base));
            case "getcustomerpin":
                c = s.customerBy(p.get("cardno"), "CardNo");
                return c == null ? fail("Failed", "Unknown card number") : done(str(c, "CardPIN"));
            case "changepin": {
                String pin = p.getOrDefault("NewPIN", "");
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                if (!str(c, "CardPIN").equals(p.get("oldpin"))) {
                    return fail("Failed", "Old PIN is wrong");
                }
                if (!pin.matches("[1-9][0-9]{3}")) {
                    return fail("Failed", "The PIN must be 4 digits");
                }
                c.addProperty("CardPIN", pin);
                return done("PIN changed");
            }
            case "advanceaccountsummary": {
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                JsonArray rows = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("Expiring")) {
                    long pts = e.getAsJsonObject().get("Points").getAsLong();
                    rows.add(obj("ExpireDate", str(e.getAsJsonObject(), "ExpireDate"), "PointsAboutToExpire", String.valueOf(pts),
                            "PointsAboutToExpireValue", s.sar(pts)));
                }
                return done(obj("AboutToExpireDetailes", rows));
            }
            case "sendcustomerdetails": {
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                String[][] fields = {{"email", "Email"}, {"firstname", "FirstName"}, {"lastname", "LastName"}, {"gender", "Gender"},
                        {"dob", "DOB"}, {"city", "City"}, {"statuscode", "MaritalStatus"}, {"newpassword", "Password"}};
                for (String[] f : fields) {
                    String v = p.get(f[0]);
                    if (v != null && !v.isEmpty()) {
                        c.addProperty(f[1], v);
                    }
                }
                return done("Profile updated");
            }
            case "getallbrands": {
                boolean ar = "ar".equalsIgnoreCase(lang);
                if (!ar && !"en".equalsIgnoreCase(lang)) {
                    return fail("Failed", "Unsupported language " + lang);
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : s.array("brands")) {
                    JsonObject b = loc(e, ar, base).getAsJsonObject();
                    JsonObject content = b.getAsJsonObject("Content");
                    content.addProperty("about", str(b, "AboutBrand"));
                    out.add(obj("Img", str(b, "Img"), "BranchesAPILink", base + "api.ashx?opname=getbranches&Brand=" + str(b, "Code") + "&local=" + lang,
                            "Name", str(b, "Name"), "NumOfBranches", String.valueOf(b.getAsJsonArray("Branches").size()),
                            "AboutBrand", str(b, "AboutBrand"), "Content", content));
                }
                return done(out);
            }
            case "getbranches": {
                JsonObject b = brand(s, p.get("Brand"));
                if (b == null) {
                    return fail("Failed", "Unknown brand");
                }
                JsonArray out = new JsonArray();
                for (JsonElement e : loc(b.get("Branches"), "ar".equalsIgnoreCase(lang), base).getAsJsonArray()) {
                    JsonObject br = e.getAsJsonObject();
                    out.add(obj("Name", str(br, "Name"), "BranchTitle", str(br, "BranchTitle"), "Img", str(br, "Img"),
                            "Latitude", str(br, "Latitude"), "Longitude", str(br, "Longitude")));
                }
                return done(out);
            }
            case "getgamifications": {
                String card = p.get("cardno");
                if (s.customerBy(card, "CardNo") == null) {
                    return obj("Response", "Failed", "Status", "0", "Value", "Unknown card number", "Values", new JsonArray());
                }
                JsonArray values = new JsonArray();
                for (JsonElement e : loc(s.array("gamifications"), false, base).getAsJsonArray()) {
                    JsonObject g = e.getAsJsonObject();
                    g.addProperty("URL", base + "api.ashx?opname=claimgamification&gid=" + str(g, "GamificationID") + "&cardno=");
                    values.add(g);
                }
                return obj("Response", "Done", "Status", claimOf(s, card) == null ? "0" : "1", "Values", values);
            }
            case "claimgamification": {
                String card = p.get("cardno"), gid = p.get("gid");
                if (s.customerBy(card, "CardNo") == null) {
                    return fail("Failed", "Unknown card number");
                }
                boolean known = false;
                for (JsonElement e : s.array("gamifications")) {
                    known |= str(e.getAsJsonObject(), "GamificationID").equals(gid);
                }
                if (!known) {
                    return fail("Failed", "Unknown reward");
                }
                if (claimOf(s, card) != null) {
                    return fail("Sorry", "Already claimed");
                }
                s.array("claims").add(obj("cardno", card, "gid", gid));
                return done("Reward claimed");
            }
            case "submitsuvey": {
                JsonObject survey = obj("mobnum", mob, "tid", p.get("tid"), "r1", p.get("r1"), "r2", p.get("r2"),
                        "r3", p.get("r3"), "r4", p.get("r4"), "r5", p.get("r5"));
                JsonArray surveys = s.array("surveys");
                for (int i = surveys.size() - 1; i >= 0; i--) {    // a retried copy replaces the first one
                    JsonObject old = surveys.get(i).getAsJsonObject();
                    if (String.valueOf(mob).equals(str(old, "mobnum")) && String.valueOf(p.get("tid")).equals(str(old, "tid"))) {
                        surveys.remove(i);
                    }
                }
                surveys.add(survey);
                return done("Thank you");
            }
            case "accountsummary":
                return c == null ? fail("Failed", "Unknown mobile number")
                        : done(obj("CurrentBalanceSAR", s.sar(c.get("Points").getAsLong()), "CurrentBalancePoints", str(c, "Points")));
            case "redeempromo": {
                String code = p.get("code"), card = p.get("cardno");
                boolean known = false;
                for (JsonElement e : s.array("promoCodes")) {
                    known |= e.getAsString().equalsIgnoreCase(String.valueOf(code));
                }
                if (!known) {
                    return fail("Failed", "Unknown promo code");
                }
                for (JsonElement e : s.array("promoRedemptions")) {
                    JsonObject r = e.getAsJsonObject();
                    if (str(r, "code").equalsIgnoreCase(code) && String.valueOf(card).equals(str(r, "cardno"))) {
                        return fail("Sorry", "Promo code already used");
                    }
                }
                s.array("promoRedemptions").add(obj("code", code, "cardno", card));
                return done("Promo code redeemed");
            }
            case "registercustomer": {
                String pw = p.get("password"), email = p.get("email");
                String refusal = mob == null || mob.isEmpty() ? "Enter your mobile number"
                        : pw == null || pw.length() < 6 ? "The password must have at least 6 characters"
                        : c != null ? "This mobile number is already registered"
                        : s.customerBy(email, "Email") != null ? "This e-mail is already registered" : null;
                if (refusal != null) {
                    return fail("Failed", refusal);
                }
                int id = 1000 + s.array("customers").size() + 1;
                while (s.customerBy(String.valueOf(id), "LoyaltyCustomerID") != null) {
                    id++;
                }
                c = obj("LoyaltyCustomerID", String.valueOf(id), "MobileNumber", mob, "Email", email == null ? "" : email, "Password", pw,
                        "CardPIN", String.valueOf(1000 + Store.RANDOM.nextInt(9000)), "CardNo", String.format("12345678%08d", id),
                        "CardTier", "Silver", "CardTierID", "2", "CardTypeINT", "1",
                        "FirstName", p.getOrDefault("firstname", ""), "LastName", p.getOrDefault("lastname", ""),
                        "Gender", p.getOrDefault("gender", ""), "DOB", p.getOrDefault("dob", ""), "City", p.getOrDefault("city", ""),
                        "MaritalStatus", p.getOrDefault("statuscode", "Single"), "MobileVerified", "0", "DeviceID", p.get("deviceid"),
                        "Points", 0, "ExpiredPoints", 0, "Expiring", new JsonArray(), "Transactions", new JsonArray());
                s.issueCode(c);
                s.array("customers").add(c);
                return done(profile(c));
            }
            case "forgetpassword": {
                c = s.customerBy(p.get("userid"), "MobileNumber", "Email", "CardNo");
                if (c == null) {
                    return fail("Failed", "No account for this mobile number");
                }
                c.addProperty("Password", String.valueOf(100000 + Store.RANDOM.nextInt(900000)));
                return done("A new password was sent to " + str(c, "MobileNumber"));
            }
            case "resendcode":
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                s.issueCode(c);
                return done("A verification code was sent to " + mob);
            case "verifymobile": {
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                String code = str(c, "VerificationCode");
                if (code == null || !code.equals(p.get("code"))) {
                    return fail("Failed", "Wrong code");
                }
                c.addProperty("MobileVerified", "1");
                c.remove("VerificationCode");
                c.addProperty("DeviceID", p.get("deviceid"));
                return done("Mobile number verified");
            }
            case "getcustomertransactions": {
                if (c == null) {
                    return fail("Failed", "Unknown mobile number");
                }
                String type = p.getOrDefault("transactiontype", "all");
                JsonArray out = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("Transactions")) {
                    if (type.isEmpty() || type.equalsIgnoreCase("all") || type.equalsIgnoreCase(str(e.getAsJsonObject(), "Type"))) {
                        out.add(e.deepCopy());
                    }
                }
                return done(out);
            }
            default:
                return fail("Failed", "Unknown operation " + op);
        }
    }

    // ---- V2: POST /v2.ashx?opname=... with a JSON body ----

    static JsonObject v2(Store s, String op, JsonObject b, String base) {
        switch (op.toLowerCase(Locale.ROOT)) {
            case "getmenu":
                return done(obj("Brands", loc(s.array("menu"), "2".equals(str(b, "localCode")), base)));
            case "getallbrands": {
                String id = str(b, "BrandID");
                boolean ar = "ar".equalsIgnoreCase(str(b, "Local"));
                double lat = num(str(b, "Lat")), lng = num(str(b, "Log"));
                JsonArray out = new JsonArray();
                for (JsonElement e : s.array("brands")) {
                    if (id != null && !id.equals(str(e.getAsJsonObject(), "Code"))) {
                        continue;
                    }
                    JsonArray branches = new JsonArray();
                    for (JsonElement x : loc(e.getAsJsonObject().get("Branches"), ar, base).getAsJsonArray()) {
                        JsonObject br = x.getAsJsonObject();
                        String distance = lat == 0 && lng == 0 ? ""
                                : String.format(Locale.ROOT, "%.1f", km(lat, lng, num(str(br, "Latitude")), num(str(br, "Longitude"))));
                        branches.add(obj("ID", str(br, "ID"), "BranchTitle", str(br, "BranchTitle"), "Latitude", str(br, "Latitude"),
                                "Longitude", str(br, "Longitude"), "Distance", distance,
                                "openingHours", obj("today", obj("Open", br.get("Open").getAsBoolean()))));
                    }
                    out.add(obj("brandBranches", branches));
                }
                return out.size() == 0 ? fail("Failed", "Unknown brand") : done(out);
            }
            case "neworder": {
                JsonObject customer = b.has("customer") && b.get("customer").isJsonObject() ? b.getAsJsonObject("customer") : null;
                if (customer == null || str(customer, "customerID") == null || !b.has("products")) {
                    return obj("Response", "Failed", "Message", "The order has no customer or no products", "StatusCode", "0");
                }
                String id = s.nextOrderID();
                s.array("orders").add(obj("orderID", id, "orderDate", String.valueOf(System.currentTimeMillis()),
                        "orderStatusCode", "1", "customerID", str(customer, "customerID"), "orderObject", b.deepCopy()));
                return obj("Response", "Done", "Message", "Your order " + id + " was received", "StatusCode", "1");
            }
            case "getcustomerorders": {
                String customer = str(b, "LoyaltyCustomerID");
                int page = Math.max(1, (int) num(str(b, "Pageno")));
                List<JsonObject> mine = new ArrayList<>();
                for (int i = s.array("orders").size() - 1; i >= 0; i--) {   // later orders first among equal dates
                    JsonObject o = s.array("orders").get(i).getAsJsonObject();
                    if (o.get("customerID").getAsString().equals(customer)) {
                        mine.add(o);
                    }
                }
                mine.sort((x, y) -> Long.compare(Long.parseLong(str(y, "orderDate")), Long.parseLong(str(x, "orderDate"))));
                JsonArray out = new JsonArray();
                for (int i = (page - 1) * Store.PAGE_SIZE; i < Math.min(mine.size(), page * Store.PAGE_SIZE); i++) {
                    JsonObject o = mine.get(i);
                    String code = str(o, "orderStatusCode");
                    int n = Integer.parseInt(code);
                    out.add(obj("orderID", str(o, "orderID"), "orderDate", str(o, "orderDate"),
                            "orderStatus", n > 0 && n < STATUS.length ? STATUS[n] : "Processing", "orderStatusCode", code,
                            "orderObject", loc(o.get("orderObject"), false, base)));
                }
                return done(out);
            }
            case "cancelorder": {
                JsonObject o = s.order(str(b, "orderID"), false);
                if (o == null) {
                    return fail("Failed", "Unknown order");
                }
                if (!"1".equals(str(o, "orderStatusCode"))) {
                    return fail("Failed", "This order can no longer be cancelled");
                }
                o.addProperty("orderStatusCode", "5");
                o.addProperty("cancelReason", str(b, "reason"));
                o.addProperty("cancelComment", str(b, "comment"));
                return obj("Response", "Done", "Message", "Order " + str(o, "orderID") + " was cancelled", "StatusCode", "5");
            }
            default:
                return fail("Failed", "Unknown operation " + op);
        }
    }

    // ---- POST /FortAPI/paymentApi: the payment token (the payment itself stays with the SDK stand-in) ----

    static JsonObject fortToken(JsonObject b) {
        String plain = "stubreq" + "access_code=" + str(b, "access_code") + "device_id=" + str(b, "device_id")
                + "language=" + str(b, "language") + "merchant_identifier=" + str(b, "merchant_identifier")
                + "service_command=" + str(b, "service_command") + "stubreq";
        // This stub accepts only the fixed access code "stub-access", the fixed merchant
        // identifier "stub-merchant" and a signature equal to the SHA-256 of these five fields
        // wrapped in the fixed phrase "stubreq"; the real payment API checks each merchant's own
        // credentials and request phrase instead.
        boolean ok = "stub-access".equals(str(b, "access_code")) && "stub-merchant".equals(str(b, "merchant_identifier"))
                && "SDK_TOKEN".equals(str(b, "service_command")) && sha256(plain).equalsIgnoreCase(String.valueOf(str(b, "signature")));
        // The token is a random hex number that this stub does not record or tie to the device,
        // unlike the real API, which issues a token for the requesting device.
        return ok ? obj("status", "22", "response_message", "Success", "sdk_token", Long.toHexString(Store.RANDOM.nextLong()))
                : obj("status", "00", "response_message", "Signature mismatch");
    }

    // ---- POST https://www.rewards-portal.example/api/v3.ashx/<op>: points paid for an order ----

    static JsonObject v3(Store s, String op, JsonObject b) {
        JsonObject who = b.has("Customer") && b.get("Customer").isJsonObject() ? b.getAsJsonObject("Customer") : null;
        JsonObject c = s.byMobile(str(who, "MobileNumber"));
        BigDecimal price;
        try {
            price = new BigDecimal(String.valueOf(str(b, "Price")));
        } catch (NumberFormatException e) {
            price = BigDecimal.ZERO;
        }
        long pts = price.multiply(BigDecimal.valueOf(s.rate())).setScale(0, RoundingMode.HALF_UP).longValue();
        if (c == null) {
            return fail("Failed", "Unknown customer");
        }
        if (pts <= 0) {
            return fail("Failed", "Invalid amount");
        }
        long balance = c.get("Points").getAsLong();
        if ("REDEEMORDER".equalsIgnoreCase(op)) {
            if (!str(c, "CardPIN").equals(str(who, "CardPIN"))) {
                return fail("Failed", "Wrong PIN");
            }
            if (pts > balance) {
                return fail("Failed", "Insufficient balance");
            }
            c.addProperty("Points", balance - pts);
            String tid = transaction(s, c, "redeem", pts, price);
            return obj("Response", "Success", "POSResponse", obj("TransactionStatus", "Approved", "TransactionID", tid,
                    "RedeemedPoints", String.valueOf(pts), "RedeemedSAR", price.toPlainString(),
                    "BalancePoints", String.valueOf(balance - pts), "BalanceSAR", s.sar(balance - pts)));
        }
        if ("CANCELORDER".equalsIgnoreCase(op)) {
            c.addProperty("Points", balance + pts);
            transaction(s, c, "cancel", pts, price);
            return obj("Response", "Success", "Value", pts + " points returned");
        }
        return fail("Failed", "Unknown operation " + op);
    }

    private static String transaction(Store s, JsonObject c, String type, long pts, BigDecimal sar) {
        String tid = "T" + (5000 + s.next());
        String date = ZonedDateTime.now(ZoneId.of("Asia/Riyadh")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        JsonArray list = new JsonArray();                              // newest first
        list.add(obj("Title", "Online order", "BranchTitle", "Ordering app", "Date", date, "Type", type,
                "Points", String.valueOf(pts), "Amount", sar.toPlainString(), "TransactionID", tid, "Invoice", "POS-" + tid));
        list.addAll(c.getAsJsonArray("Transactions"));
        c.add("Transactions", list);
        return tid;
    }

    // ---- helpers ----

    static JsonObject profile(JsonObject c) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"MobileNumber", "FirstName", "LastName", "LoyaltyCustomerID", "Gender", "CardTier", "Email",
                "MaritalStatus", "City", "DOB", "CardNo", "CardPIN", "MobileVerified"}) {
            v.addProperty(k, str(c, k));
        }
        v.addProperty("FullName", fullName(c));
        v.addProperty("MemberID", str(c, "LoyaltyCustomerID"));
        return v;
    }

    static String fullName(JsonObject c) {
        return (str(c, "FirstName") + " " + str(c, "LastName")).trim();
    }

    static JsonObject brand(Store s, String code) {
        for (JsonElement e : s.array("brands")) {
            if (str(e.getAsJsonObject(), "Code").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject claimOf(Store s, String card) {
        for (JsonElement e : s.array("claims")) {
            if (str(e.getAsJsonObject(), "cardno").equals(card)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A copy with the Arabic text (ar_X replaces X) when ar, the ar_ keys dropped and "@base/" made absolute. */
    static JsonElement loc(JsonElement e, boolean ar, String base) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(loc(x, ar, base));
            }
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject(), out = new JsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                if (!en.getKey().startsWith("ar_")) {
                    JsonElement v = ar && o.has("ar_" + en.getKey()) ? o.get("ar_" + en.getKey()) : en.getValue();
                    out.add(en.getKey(), loc(v, ar, base));
                }
            }
            return out;
        }
        if (e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("@base/")) {
            return new JsonPrimitive(base + e.getAsString().substring(6));
        }
        return e;
    }

    static JsonObject done(Object value) {
        return obj("Response", "Done", "Value", value);
    }

    static JsonObject fail(String response, String value) {
        return obj("Response", response, "Value", value);
    }

    /** An object from key/value pairs: JsonElement, Number, Boolean or text values; nulls are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
