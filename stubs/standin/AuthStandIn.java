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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import net.jalrotro.enums.AccountType;

/**
 * Stand-in for the vendor's sign-in and account API (not the real service): HTTPS on port 443 of
 * the given address, accounts read from a CSV file with the header
 * {@code email,password,stock,options,indices,rate,created}. Serves
 * {@code POST /identity/terminal/auth_user}: a session with a new UUID for good credentials, 401
 * otherwise; {@code POST /identity/server/auth_user}: the user with plans as tier numbers, 401
 * otherwise; {@code PUT /identity/user}: stores an account's plans and last login; and
 * {@code /_functions/verify3} (body {@code email,password}): the user with plan names, or an
 * error without email. Changes are kept in memory only.
 */
public class AuthStandIn {
    /** Session UUIDs this stand-in has issued; the other stand-ins in the JVM accept only these. */
    public static final Set<String> ISSUED_SESSIONS = ConcurrentHashMap.newKeySet();

    private static final Gson GSON = new Gson();

    /** An account of the data file; plans are AccountType names in the order stock, options, indices, rate. */
    private record Account(String email, String password, List<String> plans, long created,
                           String lastLogin, String lastLoginHost) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public AuthStandIn(InetAddress address, Path accountsFile) throws IOException, GeneralSecurityException {
        List<String> lines = Files.readAllLines(accountsFile);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            accounts.put(f[0], new Account(f[0], f[1], List.of(f[2], f[3], f[4], f[5]), Long.parseLong(f[6]), null, null));
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(StandIns.keyManagerFactory().getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/identity/terminal/auth_user", this::terminalAuth);
        server.createContext("/identity/server/auth_user", this::serverAuth);
        server.createContext("/identity/user", this::upsertUser);
        server.createContext("/_functions/verify3", this::verify);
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

    /** Body {"email", "password"}; answers the user with plans as tier numbers (AccountType ordinals). */
    private void serverAuth(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        Account account = request == null || !request.has("email") || !request.has("password") ? null
                : accounts.get(request.get("email").getAsString());
        if (account == null || !account.password().equals(request.get("password").getAsString())) {
            reply(exchange, 401, error("Invalid email or password"));
            return;
        }
        reply(exchange, 200, tiers(account));
    }

    /** Body: the user with plans as AccountType names or full names; adds or replaces the account. */
    private void upsertUser(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        if (!"PUT".equals(exchange.getRequestMethod()) || request == null || !request.has("email") || !request.has("password")) {
            reply(exchange, 400, error("a PUT of the user with email and password is required"));
            return;
        }
        List<String> plans;
        try {
            plans = Stream.of("stockSubscription", "optionsSubscription", "indicesSubscription", "interestRateSubscription")
                    .map(key -> AccountType.from(request.get(key).getAsString()).name()).toList();
        } catch (RuntimeException e) {
            reply(exchange, 400, error("bad subscription: " + e.getMessage()));
            return;
        }
        String email = request.get("email").getAsString();
        Account old = accounts.get(email);
        Account account = new Account(email, request.get("password").getAsString(), plans,
                old == null ? System.currentTimeMillis() : old.created(),
                request.has("lastLogin") ? request.get("lastLogin").getAsString() : null,
                request.has("lastLoginHost") ? request.get("lastLoginHost").getAsString() : null);
        accounts.put(email, account);
        reply(exchange, 200, tiers(account));
    }

    /** Body "email,password" (sent by a GET with a body, so it arrives as POST); plan names under "*_plan". */
    private void verify(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int comma = body.indexOf(',');
        Account account = comma < 0 ? null : accounts.get(body.substring(0, comma));
        if (account == null || !account.password().equals(body.substring(comma + 1))) {
            reply(exchange, 200, error("Invalid email or password"));
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("email", account.email());
        reply.addProperty("stock_plan", account.plans().get(0));
        reply.addProperty("option_plan", account.plans().get(1));
        reply.addProperty("index_plan", account.plans().get(2));
        reply.addProperty("rate_plan", account.plans().get(3));
        reply(exchange, 200, reply);
    }

    private static JsonObject tiers(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("email", account.email());
        user.addProperty("stockSubscription", AccountType.from(account.plans().get(0)).ordinal());
        user.addProperty("optionsSubscription", AccountType.from(account.plans().get(1)).ordinal());
        user.addProperty("indicesSubscription", AccountType.from(account.plans().get(2)).ordinal());
        user.addProperty("interestRateSubscription", AccountType.from(account.plans().get(3)).ordinal());
        user.addProperty("created", account.created());
        user.addProperty("lastLogin", account.lastLogin());
        user.addProperty("lastLoginHost", account.lastLoginHost());
        return user;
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
