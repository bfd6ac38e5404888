// Stand-in for the app's web API: HTTP on 127.0.0.1:18085 (api.ashx, v2.ashx, FortAPI/paymentApi,
// images, menus, pages, ip) and HTTPS on 443 for the points host www.rewards-portal.example
// (api/v3.ashx). Started in-process by the tests and the start command; state in Store.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = 18085, HTTPS_PORT = 443;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /** Key store of the HTTPS side; the same file is the clients' trust store (password stubpass, PKCS12). */
    public static final String KEYSTORE = System.getProperty("stubserver.keystore", "stubs/server/stub-tls.p12");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static Store store;
    private static HttpServer http;
    private static HttpsServer https;

    /** Starts the server once (later calls do nothing). */
    public static synchronized void ensureStarted() {
        if (http != null) {
            return;
        }
        store = new Store();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            http.createContext("/", StubServer::handle);
            http.setExecutor(pool);
            http.start();
        } catch (IOException e) {
            http = null;
            throw new UncheckedIOException(e);
        }
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stubpass".toCharArray());
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StubServer::handle);
            https.setExecutor(pool);
            https.start();
        } catch (Exception e) {
            https = null;
            System.err.println("stubserver: no HTTPS on port " + HTTPS_PORT + ": " + e);
        }
    }

    /** Back to the seed state (starts the server if needed). */
    public static synchronized void reset() {
        ensureStarted();
        store.reset();
    }

    public static synchronized Store store() {
        ensureStarted();
        return store;
    }

    public static boolean httpsRunning() {
        return https != null;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stubserver: " + BASE + (https != null ? " and https on " + HTTPS_PORT : ""));
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? BASE : "http://" + host + "/";
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/api.ashx") && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"))
                    .startsWith("application/x-www-form-urlencoded")) {
                // a V1 POST carries its secret fields (passwords, PINs) as a form in the body
                q.putAll(query(new String(in, StandardCharsets.ISO_8859_1).replace('+', ' ')));
            }
            synchronized (store) {
                store.array("requests").add(ex.getRequestURI().toString());
            }
            if (path.equals("/api.ashx")) {
                synchronized (store) {
                    json(ex, 200, Api.v1(store, q.getOrDefault("opname", ""), q, base));
                }
            } else if (path.equals("/v2.ashx") || path.startsWith("/api/v3.ashx/")) {
                if (!"tarfeeh-secret".equals(ex.getRequestHeaders().getFirst("mms_secretkey"))
                        || !"tarfeeh-merchant".equals(ex.getRequestHeaders().getFirst("mms_merchant"))) {
                    json(ex, 401, Api.fail("Unauthorized", "Wrong or missing mms_secretkey / mms_merchant"));
                    return;
                }
                JsonObject body = body(ex, in);
                if (body != null) {
                    synchronized (store) {
                        json(ex, 200, path.equals("/v2.ashx") ? Api.v2(store, q.getOrDefault("opname", ""), body, base)
                                : Api.v3(store, path.substring("/api/v3.ashx/".length()), body));
                    }
                }
            } else if (path.equals("/FortAPI/paymentApi")) {
                JsonObject body = body(ex, in);
                if (body != null) {
                    json(ex, 200, Api.fortToken(body));
                }
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                // Any path ending in .png gets 200 and a 64x64 image of one colour worked out from
                // the name, so an image name the server does not have never gives 404 here, as a
                // missing file would on a real file server.
                send(ex, 200, "image/png", png(path.substring(8)));
            } else if (path.startsWith("/menus/") && path.length() > 7) {
                // Any name after /menus/ gets 200 and a one-page PDF built on the spot that only
                // names the file. No menu file is read, so an unknown menu name never fails here,
                // as a missing file would on a real file server.
                send(ex, 200, "application/pdf", pdf(path.substring(7)));
            } else if (path.matches("/pages/(terms|faq|benefits)\\.html")) {
                send(ex, 200, "text/html; charset=utf-8", page(path.substring(7, path.length() - 5)));
            } else if (path.equals("/ip")) {
                send(ex, 200, "text/plain; charset=utf-8",
                        ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, Api.fail("Error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The JSON object of the body ({} if empty), or null after answering 400. */
    private static JsonObject body(HttpExchange ex, byte[] in) throws IOException {
        String text = new String(in, StandardCharsets.UTF_8).trim();
        try {
            JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }
        json(ex, 400, Api.fail("Failed", "The body must be a JSON object"));
        return null;
    }

    /**
     * Query parameters, names ignoring case, the last one winning. Values come raw from the app: split
     * on '&' and the first '=', decode only %XX (a '+' stays a '+').
     */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (!part.isEmpty()) {
                    m.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
                }
            }
        }
        return m;
    }

    private static String decode(String s) {
        // chars up to 0xFF are raw bytes of the request line; anything beyond was already decoded
        boolean rawBytes = s.chars().allMatch(ch -> ch <= 0xFF);
        byte[] b = s.getBytes(rawBytes ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (b[i] == '%' && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int status, JsonObject reply) throws IOException {
        // max-age=0: Volley keeps the reply in its cache (read offline) but asks again next time
        ex.getResponseHeaders().set("Cache-Control", "max-age=0");
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** A 64x64 PNG of one colour derived from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), (name.hashCode() * 0x9E3779B1) >>> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.setUseCache(false);
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF that names the menu file. */
    static byte[] pdf(String file) {
        String text = "BT /F1 24 Tf 60 760 Td (Menu: " + file.replaceAll("[^A-Za-z0-9._& -]", "_") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The terms, FAQ and benefits pages, English and Arabic. */
    static byte[] page(String name) {
        String[] t = name.equals("terms") ? new String[]{"Terms and conditions", "Points are earned on every purchase and expire after one year.", "الشروط والأحكام", "تكسب النقاط مع كل عملية شراء وتنتهي بعد سنة."}
                : name.equals("faq") ? new String[]{"Frequently asked questions", "How do I earn points? Show your card at any branch.", "الأسئلة الشائعة", "كيف أكسب النقاط؟ أظهر بطاقتك في أي فرع."}
                : new String[]{"Member benefits", "Every 20 points are worth one riyal, plus rewards and offers.", "مزايا العضوية", "كل 20 نقطة تساوي ريالا واحدا، مع مكافآت وعروض."};
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t[0] + "</title></head><body><h1>" + t[0]
                + "</h1><p>" + t[1] + "</p><h1 dir=\"rtl\">" + t[2] + "</h1><p dir=\"rtl\">" + t[3] + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }
}
