/*
 * Checks that ResultsFormat.fromString maps null to JSON, ignores case, reads back toString, and
 * rejects unknown names with a 400 that lists the accepted ones. Also checks that getJsonVersion
 * picks JSON_LEGACY before NEW_JSON_CUTOFF and JSON_NEW from it on.
 */
package net.jalrotro.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.WebApplicationException;

import org.junit.jupiter.api.Test;

class ResultsFormatTest {

    @Test
    void parsesAnyCaseAndRejectsUnknownNames() {
        assertEquals(ResultsFormat.JSON, ResultsFormat.fromString(null));
        assertEquals(ResultsFormat.NDJSON, ResultsFormat.fromString("NdJson"));
        assertEquals(ResultsFormat.CSV, ResultsFormat.fromString(ResultsFormat.CSV.toString()));
        final WebApplicationException e = assertThrows(WebApplicationException.class, () -> ResultsFormat.fromString("xml"));
        assertEquals(400, e.getResponse().getStatus());
        assertTrue(e.getResponse().getEntity().toString().contains("csv, json, json_new, json_legacy, ndjson, html"));
    }

    @Test
    void jsonVersionFollowsAccountCreation() {
        final long cutoff = ResultsFormat.NEW_JSON_CUTOFF.toEpochMilli();
        // Testing cutoff - 1 and cutoff pins the boundary: the cutoff millisecond itself already
        // gets JSON_NEW.
        assertEquals(ResultsFormat.JSON_LEGACY, ResultsFormat.getJsonVersion(cutoff - 1));
        assertEquals(ResultsFormat.JSON_NEW, ResultsFormat.getJsonVersion(cutoff));
    }
}
