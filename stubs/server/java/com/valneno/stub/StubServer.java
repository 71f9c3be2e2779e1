// Part of the stand-in for the network's servers: starts the web, XML-RPC and gateway servers over loopback
// and hands each request to the area that registered its path or method.
package com.valneno.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServer {
    static final String USER_SERVER_PATH = "/api/xmlrpc/client.php";
    static final String CHAT_SERVER_PATH = "/catalog/skudb/chat.php";
    static final String PASSWORD = "changeit";
    /** The dates the servers send (UTC). */
    static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final Map<String, XmlRpcMethod> METHODS = new ConcurrentHashMap<>();
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    /** Security keys by user id, made at the user's first sign-in and kept for the life of the JVM. */
    private static final Map<Integer, String> KEYS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, InetAddress> hosts;
    private static SSLContext ssl;
    private static boolean started;

    private StubServer() {
    }

    public static synchronized void start() {
        if (started)
            return;
        try {
            hosts = readHosts(new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")));
            Store.load(new File(System.getProperty("stub.seed.dir", "stubs/server/seed")));
            ssl = makeSslContext(new File(System.getProperty("stub.tls.dir", "target/stub-tls")));
            UserApi.register();
            MessageApi.register();
            FriendApi.register();
            ChatApi.register();
            ContentApi.register();
            Gateway.register();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            InetAddress web = address("www.avatarchat.example");
            HttpServer http = HttpServer.create(new InetSocketAddress(web, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(web, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : new HttpServer[] { http, https }) {
                s.createContext("/", StubServer::serve);
                s.setExecutor(pool);
                s.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in failed to start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("server stand-in listening on " + address("www.avatarchat.example").getHostAddress()
                + ":80 and :443");
        Thread.currentThread().join();
    }

    static Store store() {
        return Store.INSTANCE;
    }

    static void xmlrpc(String method, XmlRpcMethod m) {
        if (METHODS.putIfAbsent(method, m) != null)
            throw new IllegalStateException("XML-RPC method registered twice: " + method);
    }

    static void route(String path, HttpHandler h) {
        if (ROUTES.putIfAbsent(path, h) != null)
            throw new IllegalStateException("path registered twice: " + path);
    }

    /** The address a host name of the hosts file stands for (e.g. where the gateway binds). */
    static InetAddress address(String host) {
        InetAddress a = hosts.get(host);
        if (a == null)
            throw new IllegalArgumentException("host not in hosts file: " + host);
        return a;
    }

    /** TLS context with the server's key pair (for the gateway too). */
    static SSLContext sslContext() {
        return ssl;
    }

    /** The user's security key, made at the first sign-in. */
    static String securityKey(int userId) {
        return KEYS.computeIfAbsent(userId, id -> randomHex(16));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The signed-in caller, 0 if anonymous; Fault 30 if X-imvu-auth is not md5(userId + securityKey + text). */
    private static int caller(HttpExchange ex, String text) throws Fault {
        String user = ex.getRequestHeaders().getFirst("X-imvu-userId");
        if (user == null || user.isEmpty())
            return 0;
        String auth = ex.getRequestHeaders().getFirst("X-imvu-auth");
        try {
            int id = Integer.parseInt(user);
            String key = KEYS.get(id);
            if (key != null && md5(user + key + text).equalsIgnoreCase(auth))
                return id;
        } catch (NumberFormatException e) {
            // not a user id: refused below
        }
        throw new Fault(30, "authorization failed");
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (path.equals(USER_SERVER_PATH) || path.equals(CHAT_SERVER_PATH)) {
                send(ex, new Response(200, "text/xml; charset=UTF-8",
                        callXmlRpc(ex, body).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            // a script path may carry PATH_INFO after it (e.g. /api/mobile/avatar_image.php/4/40/55)
            HttpHandler h = ROUTES.get(path.replaceFirst("(\\.php)/.*", "$1"));
            if (h == null) {
                send(ex, new Response(404, "not found: " + path));
                return;
            }
            boolean post = ex.getRequestMethod().equals("POST");
            int callerId;
            try {
                callerId = caller(ex, post ? body : query == null ? "" : query);
            } catch (Fault f) {
                send(ex, new Response(403, f.getMessage()));
                return;
            }
            Map<String, String> params = new HashMap<>();
            decodeForm(query, params);
            String trimmed = body.trim();
            if (post && !trimmed.startsWith("{") && !trimmed.startsWith("["))
                decodeForm(body, params);
            Object result = h.handle(new Request(ex.getRequestMethod(), path, query, params, body, callerId));
            if (result instanceof Response)
                send(ex, (Response) result);
            else if (result instanceof byte[])
                send(ex, new Response(200, "application/octet-stream", (byte[]) result));
            else
                send(ex, new Response(200, result == null ? "" : result.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Response(500, "server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static String callXmlRpc(HttpExchange ex, String body) {
        try {
            int callerId = caller(ex, body);
            XmlRpc.Call call = XmlRpc.parse(body);
            XmlRpcMethod m = METHODS.get(call.method);
            if (m == null)
                throw new Fault(1, "unknown method " + call.method);
            return XmlRpc.response(m.call(callerId, call.params));
        } catch (Fault f) {
            return XmlRpc.fault(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return XmlRpc.fault(2, "server error: " + e);
        }
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(name, value);
            }
        }
    }

    private static void send(HttpExchange ex, Response r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
    }

    /** Host name -> address, from a hosts file in the jdk.net.hosts.file format. */
    private static Map<String, InetAddress> readHosts(File file) throws IOException {
        Map<String, InetAddress> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++)
                map.put(f[i], InetAddress.getByName(f[0]));
        }
        return map;
    }

    /** Makes server.p12 (key pair for every host name) and truststore.p12 with keytool if missing. */
    private static SSLContext makeSslContext(File dir) throws Exception {
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        File pem = new File(dir, "server.pem");
        if (!keys.exists() || !trust.exists()) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            pem.delete();
            List<String> san = new ArrayList<>();
            san.add("dns:localhost");
            for (String h : hosts.keySet())
                if (!h.equals("localhost"))
                    san.add("dns:" + h);
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.avatarchat.example", "-ext", "SAN=" + String.join(",", san),
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-file", pem.getPath(),
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", pem.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }
}
