package net.jalrotro.exceptions;

import io.grpc.Metadata;

/**
 * An error in the client's request, as the upstream reports it: the failed gRPC call carries the
 * HTTP status that fits the error in its trailers.
 */
public class ClientException extends Exception {
    /**
     * The trailer key whose value is the HTTP status code, as decimal text
     */
    public static final Metadata.Key<String> HTTP_STATUS_CODE =
            Metadata.Key.of("http-status-code", Metadata.ASCII_STRING_MARSHALLER);
}
