/*
 * Tests GrpcHttpStreamBridge, which takes gRPC ResponseData chunks through onNext, onCompleted and
 * onError and writes them as an HTTP body in a chosen ResultsFormat. The helpers build protobuf
 * DataValue rows into DataTable chunks, either zstd-compressed or plain. The body helper feeds
 * those chunks from another thread while write runs on the calling thread. The tests cover each
 * format's output and media type, the grouping of JSON_NEW rows by option contract across chunk
 * boundaries, and how a gRPC error becomes an HTTP status.
 */
package net.jalrotro.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.luben.zstd.Zstd;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.Status;

import jakarta.ws.rs.WebApplicationException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.jalrotro.exceptions.ClientException;
import net.jalrotro.generated.CompressionAlgo;
import net.jalrotro.generated.CompressionDescription;
import net.jalrotro.generated.DataTable;
import net.jalrotro.generated.DataValue;
import net.jalrotro.generated.DataValueList;
import net.jalrotro.generated.Price;
import net.jalrotro.generated.ResponseData;
import net.jalrotro.generated.ZonedDateTime;
import net.jalrotro.types.ResultsFormat;

import org.junit.jupiter.api.Test;

class GrpcHttpStreamBridgeTest {

	static final List<String> TRADE_HEADERS = List.of("timestamp", "symbol", "price", "size");
	/**
	 * OPEN is 14:30 UTC, which the expected output shows as 09:30 at offset -05:00 in New York.
	 */
	static final long OPEN = Instant.parse("2024-01-02T14:30:00Z").toEpochMilli();

	static DataValue text(final String s) {
		return DataValue.newBuilder().setText(s).build();
	}

	static DataValue number(final long n) {
		return DataValue.newBuilder().setNumber(n).build();
	}

	static DataValue price(final int value, final int type) {
		// A price is an integer scaled by its type; at type 8 the value 18525 prints as 185.25.
		return DataValue.newBuilder().setPrice(Price.newBuilder().setValue(value).setType(type)).build();
	}

	static DataValue time(final long epochMs) {
		// Every timestamp carries the New York zone, which is why all expected times end in
		// -05:00.
		return DataValue.newBuilder().setTimestamp(ZonedDateTime.newBuilder().setEpochMs(epochMs).setZone("America/New_York")).build();
	}

	static DataValueList row(final DataValue... values) {
		return DataValueList.newBuilder().addAllValues(Arrays.asList(values)).build();
	}

	/** A trade row at OPEN + seconds */
	static DataValueList trade(final int seconds, final int price, final int size) {
		return row(time(OPEN + seconds * 1000L), text("AAPL"), price(price, 8), number(size));
	}

	/** A table, sent as one chunk, zstd-compressed or not */
	static ResponseData chunk(final boolean zstd, final List<String> headers, final DataValueList... rows) {
		// The original size is always the uncompressed table length; the algorithm is ZSTD or NONE
		// according to the flag.
		final byte[] table = DataTable.newBuilder().addAllHeaders(headers).addAllDataTable(Arrays.asList(rows)).build().toByteArray();
		return ResponseData.newBuilder()
				.setCompressedData(ByteString.copyFrom(zstd ? Zstd.compress(table) : table))
				.setCompressionDescription(CompressionDescription.newBuilder().setAlgo(zstd ? CompressionAlgo.ZSTD : CompressionAlgo.NONE))
				.setOriginalSize(table.length)
				.build();
	}

	/** Three trades in a compressed chunk and a plain one */
	static List<ResponseData> trades() {
		// Mixing one compressed and one plain chunk makes every format test go through both
		// compression settings.
		return List.of(chunk(true, TRADE_HEADERS, trade(0, 18525, 100), trade(1, 18530, 200)),
				chunk(false, TRADE_HEADERS, trade(2, 18475, 300)));
	}

	/** Feeds the chunks from another thread, as gRPC does, while the body is written */
	static String body(final GrpcHttpStreamBridge bridge, final List<ResponseData> chunks) throws Exception {
		// onNext and onCompleted run on the feeder thread while write consumes on this one;
		// joining after write returns ensures the feeder has finished before the body is checked.
		final Thread feeder = new Thread(() -> {
			chunks.forEach(bridge::onNext);
			bridge.onCompleted();
		});
		feeder.start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// All three rows must appear in the output, so the body can only be complete once write
		// has seen onCompleted.
		bridge.write(out);
		feeder.join();
		return out.toString(StandardCharsets.UTF_8);
	}

	static String body(final ResultsFormat format, final List<ResponseData> chunks) throws Exception {
		return body(new GrpcHttpStreamBridge(format), chunks);
	}

	@Test
	void writesEveryFormatWithItsMediaType() throws Exception {
		// CSV gives a header line, one line per row with prices at their type's decimals, and a
		// closing empty line.
		assertEquals("""
				timestamp,symbol,price,size
				2024-01-02T09:30:00-05:00,AAPL,185.25,100
				2024-01-02T09:30:01-05:00,AAPL,185.30,200
				2024-01-02T09:30:02-05:00,AAPL,184.75,300

				""", body(ResultsFormat.CSV, trades()));

		// JSON_NEW puts one object per row, keyed by header, in a "response" array; prices come
		// out as strings that keep the trailing zero ("185.30"), while sizes are numbers.
		final JsonArray response = JsonParser.parseString(body(ResultsFormat.JSON_NEW, trades())).getAsJsonObject().getAsJsonArray("response");
		assertEquals(3, response.size());
		final JsonObject second = response.get(1).getAsJsonObject();
		assertEquals("185.30", second.get("price").getAsString());
		assertEquals("2024-01-02T09:30:01-05:00", second.get("timestamp").getAsString());
		assertEquals(200, second.get("size").getAsInt());
		// Only empty chunks: the opening is still written
		assertEquals(0, JsonParser.parseString(body(ResultsFormat.JSON_NEW, List.of(chunk(false, TRADE_HEADERS))))
				.getAsJsonObject().getAsJsonArray("response").size());

		// JSON_LEGACY is columnar: each header maps to one array holding that column's values
		// across all chunks.
		final JsonObject legacy = JsonParser.parseString(body(ResultsFormat.JSON_LEGACY, trades())).getAsJsonObject();
		assertEquals(JsonParser.parseString("[100,200,300]"), legacy.get("size"));
		assertEquals(JsonParser.parseString("[185.25,185.30,184.75]"), legacy.get("price"));

		// NDJSON writes one object per line; strip drops the final newline so the split yields
		// exactly the rows.
		final String[] lines = body(ResultsFormat.NDJSON, trades()).strip().split("\n");
		assertEquals(3, lines.length);
		assertEquals("184.75", JsonParser.parseString(lines[2]).getAsJsonObject().get("price").getAsString());

		final String html = body(ResultsFormat.HTML, trades());
		assertTrue(html.startsWith("<!DOCTYPE html>"), html);
		assertTrue(html.contains("<thead><tr><th>timestamp</th><th>symbol</th><th>price</th><th>size</th></tr></thead>"), html);
		assertTrue(html.contains("<tr><td>2024-01-02T09:30:02-05:00</td><td>AAPL</td><td>184.75</td><td>300</td></tr>"), html);
		// Four tr tags: one header row plus three data rows.
		assertEquals(4, html.split("<tr>", -1).length - 1);
		assertTrue(html.endsWith("</tbody></table></body></html>\n"), html);

		final Map<ResultsFormat, String> mediaTypes = Map.of(ResultsFormat.CSV, "text/csv", ResultsFormat.JSON_NEW, "application/json",
				ResultsFormat.JSON_LEGACY, "application/json", ResultsFormat.NDJSON, "application/x-ndjson", ResultsFormat.HTML, "text/html");
		mediaTypes.forEach((format, type) -> assertEquals(type, new GrpcHttpStreamBridge(format).getMediaType().toString()));
	}

	static DataValueList option(final String right, final int strike, final int seconds) {
		// The bid is the seconds value at type 8, so row n bids 0.0n and the collected bids show
		// which rows landed in each group.
		return row(text("SPY"), number(20240119), price(strike, 8), text(right), time(OPEN + seconds * 1000L), price(seconds, 8));
	}

	@Test
	void groupsJsonRowsByContractWithinAndAcrossChunks() throws Exception {
		final List<String> headers = List.of("symbol", "expiration", "strike", "right", "timestamp", "bid");
		final DataValueList[] rows = {option("C", 47000, 1), option("C", 47000, 2), option("P", 47000, 3),
				option("P", 47000, 4), option("C", 47500, 5), option("P", 47500, 6)};
		// The contract changes inside the first chunk, continues into the second, changes inside
		// it, and changes again at the third.
		final List<ResponseData> chunked = List.of(chunk(true, headers, rows[0], rows[1], rows[2]),
				chunk(false, headers, rows[3], rows[4]), chunk(true, headers, rows[5]));
		// The same six rows are run split over three chunks and as a single chunk; both must give
		// the same groups, so grouping cannot depend on chunk boundaries.
		for (final List<ResponseData> chunks : List.of(chunked, List.of(chunk(false, headers, rows)))) {
			final JsonArray response = JsonParser.parseString(body(ResultsFormat.JSON_NEW, chunks)).getAsJsonObject().getAsJsonArray("response");
			final List<String> groups = new ArrayList<>();
			for (var group : response) {
				final JsonObject contract = group.getAsJsonObject().getAsJsonObject("contract");
				final List<String> bids = new ArrayList<>();
				for (var data : group.getAsJsonObject().getAsJsonArray("data")) {
					// Each data object keeps only timestamp and bid, since the contract columns
					// are moved into the group's "contract" object.
					assertEquals(2, data.getAsJsonObject().size());
					bids.add(data.getAsJsonObject().get("bid").getAsString());
				}
				groups.add(contract.get("symbol").getAsString() + " " + contract.get("expiration").getAsLong() + " "
						+ contract.get("strike").getAsString() + " " + contract.get("right").getAsString() + " " + bids);
			}
			// There is one group per consecutive run with the same symbol, expiration, strike and
			// right; strike 47000 at type 8 shows as 470.00.
			assertEquals(List.of("SPY 20240119 470.00 C [0.01, 0.02]", "SPY 20240119 470.00 P [0.03, 0.04]",
					"SPY 20240119 475.00 C [0.05]", "SPY 20240119 475.00 P [0.06]"), groups);
		}
	}

	@Test
	void grpcErrorGivesTrailerStatusOr500() throws Exception {
		final Metadata trailers = new Metadata();
		// The HTTP_STATUS_CODE trailer supplies the status; the chunk received before onError does
		// not stop write from throwing.
		trailers.put(ClientException.HTTP_STATUS_CODE, "404");
		final GrpcHttpStreamBridge withStatus = new GrpcHttpStreamBridge(ResultsFormat.CSV);
		withStatus.onNext(trades().getFirst());
		withStatus.onError(Status.NOT_FOUND.withDescription("No data for XYZ").asRuntimeException(trailers));
		WebApplicationException e = assertThrows(WebApplicationException.class, () -> withStatus.write(new ByteArrayOutputStream()));
		assertEquals(404, e.getResponse().getStatus());
		assertEquals("No data for XYZ", e.getResponse().getEntity());

		final GrpcHttpStreamBridge withoutStatus = new GrpcHttpStreamBridge(ResultsFormat.JSON_NEW);
		// With no trailer the status falls back to 500, and the description still becomes the
		// response entity.
		withoutStatus.onError(Status.INTERNAL.withDescription("upstream failed").asRuntimeException());
		e = assertThrows(WebApplicationException.class, () -> withoutStatus.write(new ByteArrayOutputStream()));
		assertEquals(500, e.getResponse().getStatus());
		assertEquals("upstream failed", e.getResponse().getEntity());
	}
}
