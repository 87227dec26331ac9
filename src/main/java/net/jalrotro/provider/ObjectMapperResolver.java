package net.jalrotro.provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * One ObjectMapper for the JSON models; fields the models do not hold are ignored, so the server
 * may send more than the terminal reads.
 */
@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    /**
     * One configured mapper is shared by every request and every type.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public ObjectMapper getContext(Class<?> type) {
        // The requested type is ignored; every class gets the same mapper.
        return mapper;
    }
}
