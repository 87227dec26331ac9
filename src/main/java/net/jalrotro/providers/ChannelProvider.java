package net.jalrotro.providers;

import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import net.jalrotro.Main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One TLS channel to the upstream market-data server named in the config, shared by every REST
 * handler and MCP tool.
 */
@ApplicationScoped
public class ChannelProvider {
    private static final Logger logger = LogManager.getLogger(ChannelProvider.class);

    private String target;
    private ManagedChannel channel;

    /**
     * Runs once, after the bean is built and before it is injected anywhere; the config must
     * already be loaded into Main.configurationManager.
     */
    @PostConstruct
    void connect() {
        target = Main.configurationManager.getString("mdds.host") + ":" + Main.configurationManager.getInt("mdds.port");
        channel = NettyChannelBuilder.forTarget(target).useTransportSecurity().build();
    }

    public ManagedChannel getChannel() {
        return channel;
    }

    /**
     * Asks the channel to connect when it is idle, and logs and returns the state it is in.
     */
    public ConnectivityState checkConnectivityState() {
        // true asks an idle channel to start connecting; the call returns the current state
        // without waiting for the connection.
        ConnectivityState state = channel.getState(true);
        logger.info("Market data server {}: {}", target, state);
        return state;
    }
}
