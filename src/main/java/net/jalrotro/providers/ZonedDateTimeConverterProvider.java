/*
 * Lets JAX-RS bind request parameters declared as java.time.ZonedDateTime by parsing them with
 * ZonedDateTime.parse, and formats them back with toString.
 */
package net.jalrotro.providers;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.time.ZonedDateTime;

@Provider
public class ZonedDateTimeConverterProvider implements ParamConverterProvider {

    public ZonedDateTimeConverterProvider() {
        System.out.println("*** IN HERE ***");
    }

    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // Check if the type is ZonedDateTime
        if (!rawType.equals(ZonedDateTime.class)) {
            // Returning null tells the runtime this provider does not handle the type, so other
            // converters are tried.
            return null;
        }

        // Return a ParamConverter for converting the type
        return new ParamConverter<>() {
            @Override
            public T fromString(String value) {
                // ZonedDateTime.parse expects ISO zoned date-time text and throws
                // DateTimeParseException on anything else.
                return rawType.cast(ZonedDateTime.parse(value));
            }

            @Override
            public String toString(T value) {
                return value.toString();
            }
        };
    }
}
