package net.jalrotro.types;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The formats an answer can be written in. The lower-case name is what the user asks for and what
 * is sent upstream.
 */
public enum ResultsFormat {
    /**
     * The lower-case names are what users ask for and what is sent upstream, so renaming a
     * constant changes both.
     */
    CSV, JSON, JSON_NEW, JSON_LEGACY, NDJSON, HTML;

    /**
     * Accounts created before this instant get the legacy JSON layout for a plain "json" request;
     * accounts created at or after it get the new one.
     */
    public static final Instant NEW_JSON_CUTOFF = Instant.parse("2025-01-01T00:00:00Z");

    /**
     * Parse the format a user asked for, in any case
     *
     * @param format The format's name, or null when none was given
     * @return The format, JSON when none was given
     * @throws WebApplicationException 400 naming the accepted formats when the name is unknown
     */
    public static ResultsFormat fromString(final String format) {
        // Only null means JSON; an empty string is not a name and gets the 400.
        if (format == null) {
            return JSON;
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale; "Json_New" is
            // accepted.
            return valueOf(format.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Listed in lower case through toString, the same names a user may send.
            final String accepted = Arrays.stream(values()).map(ResultsFormat::toString).collect(Collectors.joining(", "));
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("BAD REQUEST: unknown format " + format + ", accepted formats are " + accepted)
                    .build());
        }
    }

    /**
     * The JSON layout an account gets for a plain "json" request
     *
     * @param created The account's creation time in epoch milliseconds
     * @return JSON_LEGACY for accounts created before {@link #NEW_JSON_CUTOFF}, JSON_NEW after
     */
    public static ResultsFormat getJsonVersion(final long created) {
        // Compared in epoch milliseconds; a creation time exactly at the cutoff gets JSON_NEW.
        return created < NEW_JSON_CUTOFF.toEpochMilli() ? JSON_LEGACY : JSON_NEW;
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
