package net.jalrotro.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalrotro.generated.DataTable;
import net.jalrotro.generated.DataValueList;

/**
 * Splits the rows of an upstream DataTable into the contract they belong to and the rest of their
 * values, for JSON answers that group rows by contract.
 */
public class JsonResponseUtils {
    /**
     * The columns that name a contract
     */
    private static final List<String> CONTRACT_COLUMNS = List.of("symbol", "expiration", "strike", "right");

    /**
     * The contract of a row, equal to another when all its values are equal
     */
    public record Contract(Object symbol, Object expiration, Object strike, Object right) {
    }

    /**
     * @param dataTable The table
     * @return Whether the table has every contract column
     */
    public static boolean hasContract(final DataTable dataTable) {
        // All four columns are needed; a table with only some of them counts as having no
        // contract.
        return dataTable.getHeadersList().containsAll(CONTRACT_COLUMNS);
    }

    /**
     * @param headers The table's headers
     * @return The index of each contract column in the headers
     */
    public static Map<String, Integer> getContractInfoIndexMap(final List<String> headers) {
        final Map<String, Integer> indexMap = new LinkedHashMap<>();
        for (final String column : CONTRACT_COLUMNS) {
            // indexOf gives -1 for a missing column, so getContract is only usable when
            // hasContract holds for the table.
            indexMap.put(column, headers.indexOf(column));
        }
        return indexMap;
    }

    /**
     * @param row      A row of the table
     * @param indexMap The index of each contract column, from {@link #getContractInfoIndexMap}
     * @return The contract the row belongs to
     */
    public static Contract getContract(final DataValueList row, final Map<String, Integer> indexMap) {
        // Values go through dataValue2Object, and a price's BigDecimal keeps its scale in equals:
        // strikes worth the same but of different price types are different contracts.
        return new Contract(value(row, indexMap.get("symbol")), value(row, indexMap.get("expiration")),
                value(row, indexMap.get("strike")), value(row, indexMap.get("right")));
    }

    /**
     * @param contract The contract
     * @return The contract as a JSON object's members, in column order
     */
    public static Map<String, Object> getContractMap(final Contract contract) {
        // LinkedHashMap keeps symbol, expiration, strike, right in that order in the JSON object.
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("symbol", contract.symbol());
        map.put("expiration", contract.expiration());
        map.put("strike", contract.strike());
        map.put("right", contract.right());
        return map;
    }

    /**
     * @param headers The table's headers
     * @param row     A row of the table
     * @return The row's values by header, leaving out the contract columns
     */
    public static Map<String, Object> getDataMapWithoutContract(final List<String> headers, final DataValueList row) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            // Contract columns are dropped by name wherever they stand; the rest keep header
            // order. The row needs a value for every header.
            if (!CONTRACT_COLUMNS.contains(headers.get(i))) {
                map.put(headers.get(i), PojoMessageUtils.dataValue2Object(row.getValues(i)));
            }
        }
        return map;
    }

    /**
     * The index is unboxed from the map; one from getContractInfoIndexMap always holds all four
     * keys.
     */
    private static Object value(final DataValueList row, final int index) {
        return PojoMessageUtils.dataValue2Object(row.getValues(index));
    }
}
