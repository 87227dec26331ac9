/*
 * Checks a user's email and password against two remote services and turns the reply into a User2,
 * and also sends a user record back to one of them. wixAuthenticate passes the credentials through
 * doRequest to VERIFY_URL on a single worker thread, retrying failed attempts inside a ten-second
 * overall limit. nexusAuthenticate posts a JSON AuthRequest to nexusAuthUrl and reads integer
 * subscription fields, returning null when anything goes wrong. nexusUpsertUser sends the User2's
 * plans, login time and local hostname in a PUT. All methods are static, keep no state between
 * calls and need no call order.
 */
package net.jalrotro;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import net.jalrotro.enums.AccountType;
import net.jalrotro.generated.AuthRequest;
import net.jalrotro.utils.Utils;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Validates users credentials and returns subscription info. */
public class UserValidator {
    private static final Logger logger = LogManager.getLogger(UserValidator.class);
    public static volatile String domain = "www.vendor.example";
    /**
     * Computed once, at class initialization, from the value domain holds then; because this field
     * is static final, a later assignment to domain does not change it.
     */
    private static final String VERIFY_URL = "https://" + domain + "/_functions/verify3" ;

    static final URI nexusAuthUrl;

    static {
        try {
            nexusAuthUrl = new URI("https://auth-api.vendor.example/identity/server/auth_user");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String X_TD_KEY = "YOUR_API_KEY";

    /**
     * Sends the credentials as the body "email,pass" with redirects off, no caching and 5 s
     * connect and read timeouts; opening and closing the output stream transmits the request,
     * after which the caller reads the reply from the same connection.
     */
    private static void doRequest(String email, String pass, HttpsURLConnection con) throws IOException {
        String urlParameters = email+","+pass;
        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
        int postDataLength = postData.length;
        con.setDoOutput(true);
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", "utf-8");
        // Uses the UTF-8 byte count, not the character count, so non-ASCII input is measured
        // right: "é,pw" is 4 characters but 5 bytes.
        con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        con.setUseCaches(false);
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        try(DataOutputStream wr = new DataOutputStream( con.getOutputStream())) {
            wr.write(postData);
        }
    }

    /**
     * The whole exchange, including retries, runs inside a FutureTask so task.get can bound it to
     * 10 s even though each attempt alone may take 5 s to connect plus 5 s to read; exceptions
     * thrown inside the task reach the caller wrapped in ExecutionException.
     */
    public static User2 wixAuthenticate(final String email, final String pass) throws ExecutionException, InterruptedException, TimeoutException {
        FutureTask<User2> task = new FutureTask<>(() -> {
            // tries is compared before it is incremented, so attempts at tries 0 and 1 retry and
            // the one at tries 2 throws, giving at most three attempts; the missing-email branch
            // and the generic catch share this counter.
            int tries = 0;
            JsonObject obj;

            while (true) {
                // Reset on each pass so the debug log in the IllegalArgumentException branch shows
                // null rather than a reply from an earlier attempt.
                obj = null;
                try {
                    URL u = new URL(VERIFY_URL);
                    HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
                    doRequest(email, pass, con);
                    obj = JsonParser.parseString(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // A reply without an email field counts as a failed attempt and loops again;
                    // on the third, the thrown Exception is caught by the generic handler below,
                    // which rethrows it because tries is already 3.
                    if ( !obj.has("email") ) {
                        logger.error("no email field: {}", obj);
                        if ( tries++ >= 2 ) {
                            throw new Exception("no email field: "+obj);
                        }
                        continue;
                    }
                    String wixEmail = obj.get("email").getAsString();
                    if ( !email.equals(wixEmail) ) {
                        logger.error("Wix email and passed email don't match: {} != {}", wixEmail, email);
                    }
                    // Gson's JsonObject.get returns null for an absent key, so a reply missing one
                    // of the four plan fields raises a NullPointerException that the generic catch
                    // retries.
                    return new User2(obj.get("email").getAsString(),
                            AccountType.from(obj.get("stock_plan").getAsString()),
                            AccountType.from(obj.get("option_plan").getAsString()),
                            AccountType.from(obj.get("index_plan").getAsString()),
                            AccountType.from(obj.get("rate_plan").getAsString()));
                } catch (IllegalArgumentException iae) {
                    // Sits before the generic catch, so an IllegalArgumentException from any step
                    // of the attempt ends the loop at once with no retry.
                    logger.error("Unknown account type for: {}", email, iae);
                    logger.debug("Wix response: {}", obj);
                    throw iae;
                } catch (Exception e) {
                    logger.debug("Error validating user: {}; try {} of 2", email, tries, e);
                    if ( tries++ >= 2 ) {
                        throw e;
                    }
                }
            }
        });
        // A fresh one-thread pool per call; shutdownNow runs on both the success and failure paths
        // so the worker does not linger, and on a timeout it also interrupts the attempt still
        // running.
        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.submit(task);
        try {
            User2 out = task.get(10, TimeUnit.SECONDS);
            exec.shutdownNow();
            return out;
        } catch (Exception e) {
            exec.shutdownNow();
            throw e;
        }
    }

    /**
     * Returns null both for a non-200 status and for any exception, including connection failures,
     * the 2 s timeouts, malformed JSON or a missing field, so callers must treat null as a failed
     * login.
     */
    public static User2 nexusAuthenticate(String email, String pass) {
        AuthRequest authRequest = new AuthRequest();
        authRequest.email = email;
        authRequest.password = pass;
        Gson gson = new Gson();
        String authRequestJson = gson.toJson(authRequest);

        // A new client per call, closed by try-with-resources once the response handler has run.
        try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpEntity entity = EntityBuilder.create()
                    .setText(authRequestJson)
                    .setContentType(ContentType.APPLICATION_JSON)
                    .build();
            ClassicHttpRequest httpPost = ClassicRequestBuilder.post(nexusAuthUrl)
                    .setEntity(entity)
                    .setHeader("X-TD-KEY", X_TD_KEY)
                    .setHeader("Accept", "application/json")
                    .build();

            // Applied through the context: the connection-request timeout limits waiting for a
            // pooled connection and the response timeout limits waiting for data, each 2 s.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofSeconds(2))
                    .setResponseTimeout(Timeout.ofSeconds(2))
                    .build();
            HttpClientContext context = HttpClientContext.create();
            context.setRequestConfig(requestConfig);

            // Passing a handler lets the client release the response itself; exceptions thrown
            // inside the handler propagate out of execute to the catch below.
            return httpclient.execute(httpPost, context, response -> {
                logger.debug("Nexus auth: {} {}-{}", email, response.getCode(), response.getReasonPhrase());
                if ( response.getCode() != 200 ) {
                    return null;
                }
                HttpEntity responseEntity = response.getEntity();
                String responseJson = EntityUtils.toString(responseEntity);
                JsonObject obj = gson.fromJson(responseJson, JsonObject.class);
                logger.debug("Nexus response: {}", obj);
                return new User2(
                        obj.get("email").getAsString(),
                        AccountType.from(obj.get("stockSubscription").getAsInt()),
                        AccountType.from(obj.get("optionsSubscription").getAsInt()),
                        AccountType.from(obj.get("indicesSubscription").getAsInt()),
                        AccountType.from(obj.get("interestRateSubscription").getAsInt())
                );
            });
        } catch (Exception e) {
            logger.error("Error while attempting to authenticate with Nexus: {}", e.getMessage());
            return null;
        }
    }

    public static void nexusUpsertUser(User2 user, String password) {
        // Converts the epoch-millisecond last-online time to an ISO-8601 timestamp with the system
        // zone's offset; for example 0 ms in a UTC zone gives "1970-01-01T00:00Z".
        String lastLogin = Instant.ofEpochMilli(user.getLastOnline()).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString();
        String hostname = Utils.getHostname();
        JsonObject newUserObj = new JsonObject();
        newUserObj.addProperty("displayName", user.email());
        newUserObj.addProperty("email", user.getEmail());
        newUserObj.addProperty("password", password);
        newUserObj.addProperty("isRetail", true);
        newUserObj.addProperty("stockSubscription", user.getStkPlan().toFullString());
        newUserObj.addProperty("optionsSubscription", user.getOptPlan().toFullString());
        newUserObj.addProperty("indicesSubscription", user.getIdxPlan().toFullString());
        newUserObj.addProperty("interestRateSubscription", user.getRatePlan().toFullString());
        newUserObj.addProperty("lastLogin", lastLogin);
        newUserObj.addProperty("lastLoginHost", hostname);

        Gson gson = new Gson();
        String newUserJson = gson.toJson(newUserObj);

        try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpEntity entity = EntityBuilder.create()
                    .setText(newUserJson)
                    .setContentType(ContentType.APPLICATION_JSON)
                    .build();
            HttpPut httpPut = new HttpPut("https://auth-api.vendor.example/identity/user");
            httpPut.setHeader("X-TD-KEY", X_TD_KEY);
            httpPut.setEntity(entity);

            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(Timeout.ofSeconds(2))
                    .setResponseTimeout(Timeout.ofSeconds(2))
                    .build();
            // Timeouts are set on the request itself here, unlike nexusAuthenticate, which passes
            // them through a context; the 2 s values are the same.
            httpPut.setConfig(requestConfig);

            httpclient.execute(httpPut, response -> {
                logger.debug("Upserting Nexus user: {} {}-{}", user.getEmail(), response.getCode(), response.getReasonPhrase());
                // Drains the body so the connection can be released; the status is only logged,
                // and the method returns normally whatever code comes back.
                EntityUtils.consume(response.getEntity());
                return null;
            });
        } catch (IOException e) {
            logger.error("Error while attempting to upsert user in Nexus: {}", e.getMessage());
        }
    }

}
