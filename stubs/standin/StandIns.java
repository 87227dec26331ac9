package standin;

import java.net.InetAddress;
import java.nio.file.Path;

/**
 * Launcher of the stand-ins for the vendor's outside servers (not the real services). Run from the
 * project folder; the optional argument is the loopback address to serve on (127.0.0.2 by default).
 */
public class StandIns {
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
