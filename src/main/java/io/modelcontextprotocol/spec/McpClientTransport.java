/*
 * Declares a client-side MCP transport that adds a connect step to the shared transport contract.
 */
package io.modelcontextprotocol.spec;

import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Client-side MCP transport.
 */
public interface McpClientTransport extends McpTransport {

    /**
     * The handler maps an incoming JSON-RPC message to a reply message.
     */
    Mono<Void> connect(Function<Mono<McpSchema.JSONRPCMessage>, Mono<McpSchema.JSONRPCMessage>> handler);

}
