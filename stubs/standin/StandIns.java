package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/**
 * Launcher of the stand-ins for the vendor's outside servers (not the real services). Run from the
 * project folder; the optional argument is the loopback address to serve on (127.0.0.2 by default).
 */
public class StandIns {
    /**
     * The key of the certificate that every stand-in serves, stubs/standin.p12.
     */
    static KeyManagerFactory keyManagerFactory() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(Path.of("stubs", "standin.p12").toFile(), password), password);
        return kmf;
    }

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2");
        new AuthStandIn(address, Path.of("stubs", "data", "accounts.csv")).start();
        System.out.println("Sign-in stand-in: https://" + address.getHostAddress() + ":443");
        StreamingStandIn.start(address.getHostAddress(), 20000, Path.of("stubs", "data", "accounts.csv"),
                Path.of("stubs", "data", "stream.csv"));
        System.out.println("Streaming stand-in: " + address.getHostAddress() + ":20000");
        new MarketDataStandIn(address, 50051, Path.of("stubs", "data", "mdds")).start();
        System.out.println("Market-data stand-in: gRPC over TLS on " + address.getHostAddress() + ":50051");
    }
}
