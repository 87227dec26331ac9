package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's sign-in and account API (not the real service): HTTPS on port 443 of
 * the given address, accounts read from a CSV file with the header
 * {@code email,password,stock,options,indices,rate,created}. Serves
 * {@code POST /identity/terminal/auth_user}: a session with a new UUID for good credentials, 401
 * otherwise.
 */
public class AuthStandIn {
    /** Session UUIDs this stand-in has issued; the other stand-ins in the JVM accept only these. */
    public static final Set<String> ISSUED_SESSIONS = ConcurrentHashMap.newKeySet();

    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new Gson();

    /** An account of the data file; plans are AccountType names in the order stock, options, indices, rate. */
    private record Account(String email, String password, List<String> plans, long created) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public AuthStandIn(InetAddress address, Path accountsFile) throws IOException, GeneralSecurityException {
        List<String> lines = Files.readAllLines(accountsFile);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            accounts.put(f[0], new Account(f[0], f[1], List.of(f[2], f[3], f[4], f[5]), Long.parseLong(f[6])));
        }
        KeyStore keyStore = KeyStore.getInstance(Path.of("stubs", "standin.p12").toFile(), KEY_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/identity/terminal/auth_user", this::terminalAuth);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Body {"email", "password"}; answers {"sessionId", "user"} with the account's plan names. */
    private void terminalAuth(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        if (request == null || !request.has("email") || !request.has("password")) {
            reply(exchange, 400, error("email and password are required"));
            return;
        }
        Account account = accounts.get(request.get("email").getAsString());
        if (account == null || !account.password().equals(request.get("password").getAsString())) {
            reply(exchange, 401, error("Invalid email or password"));
            return;
        }
        String session = UUID.randomUUID().toString();
        ISSUED_SESSIONS.add(session);
        JsonObject user = new JsonObject();
        user.addProperty("email", account.email());
        user.addProperty("stockSubscription", account.plans().get(0));
        user.addProperty("optionsSubscription", account.plans().get(1));
        user.addProperty("indicesSubscription", account.plans().get(2));
        user.addProperty("interestRateSubscription", account.plans().get(3));
        user.addProperty("created", account.created());
        JsonObject reply = new JsonObject();
        reply.addProperty("sessionId", session);
        reply.add("user", user);
        reply(exchange, 200, reply);
    }

    /** The request body as a JSON object, or null when it is not one. */
    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
