package net.jalrotro.providers;

import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets a List&lt;String&gt; query parameter take comma-separated values (symbol=AAPL,MSFT) as well as
 * repeated ones (symbol=AAPL&amp;symbol=MSFT), or both mixed.
 */
@Provider
public class StringListParamConverterProvider implements ParamConverterProvider {

    /**
     * A converter for the whole list is only handed the first value (null when the parameter is
     * absent), so every value is read from the request itself.
     */
    @Context
    private UriInfo uriInfo;

    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // Only List<String> is handled; returning null leaves every other type to other providers
        // or the default conversion.
        if (rawType != List.class || !(genericType instanceof ParameterizedType type)
                || type.getActualTypeArguments()[0] != String.class) {
            return null;
        }
        String name = Arrays.stream(annotations).filter(a -> a instanceof QueryParam)
                .map(a -> ((QueryParam) a).value()).findFirst().orElse(null);
        // Without a @QueryParam name the values cannot be looked up in the request, so the default
        // conversion applies.
        if (name == null) {
            return null;
        }
        return new ParamConverter<>() {
            @Override
            public T fromString(String value) {
                List<String> values = new ArrayList<>();
                // The value argument is not used. An absent parameter gives an empty list; "a,,b"
                // and " a , b" both give [a, b].
                for (String v : uriInfo.getQueryParameters().getOrDefault(name, List.of())) {
                    for (String part : v.split(",")) {
                        if (!part.isBlank()) {
                            values.add(part.trim());
                        }
                    }
                }
                return rawType.cast(values);
            }

            @Override
            public String toString(T value) {
                // Writes the list as one comma-joined value, even when it was read from repeated
                // values.
                return String.join(",", (List<String>) value);
            }
        };
    }
}
