package net.jalrotro.grpc;

import com.github.luben.zstd.Zstd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.stub.StreamObserver;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import net.jalrotro.generated.CompressionAlgo;
import net.jalrotro.generated.CompressionDescription;
import net.jalrotro.generated.DataTable;
import net.jalrotro.generated.DataValueList;
import net.jalrotro.generated.ResponseData;
import net.jalrotro.types.ResultsFormat;
import net.jalrotro.utils.JsonResponseUtils;
import net.jalrotro.utils.PojoMessageUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstract class for bridging GRPC responses into a format of the user's choice.
 *
 * @param <E> The exception type to throw if there is an error
 */
public abstract class AbstractGrpcBridge<E extends Exception> implements StreamObserver<ResponseData> {
	private static final Logger logger = LogManager.getLogger(AbstractGrpcBridge.class);
	private static final Gson gson = new GsonBuilder().serializeNulls().create();
	/**
	 * The format to convert the GRPC responses into
	 */
	protected final ResultsFormat format;
	/**
	 * The queue to store the responses in
	 */
	protected final ArrayBlockingQueue<Object> queue;
	/**
	 * A flag to indicate if this is the first response
	 */
	protected volatile boolean isFirst = true;
	/**
	 * The exception to throw if there is an error
	 */
	protected volatile E exception = null;
	/**
	 * The flag to indicate that the GRPC stream has completed
	 */
	protected final Object COMPLETED_FLAG = new Object();
	private volatile boolean hasContract = false;
	private JsonResponseUtils.Contract currentContract = null;
	private final Map<String, List<Object>> jsonResponse = new HashMap<>();

	/**
	 * Create a new bridge with the given format
	 *
	 * @param format The format to convert the GRPC responses into
	 */
	public AbstractGrpcBridge(final ResultsFormat format) {
		super();
		// Capacity 2 keeps at most two converted chunks buffered, so onNext blocks in put until
		// the writer drains the queue and a fast gRPC stream cannot outrun the HTTP client.
		this.queue =new ArrayBlockingQueue<>(2);
		this.format = format;
	}

	/**
	 * Convert a DataTable to a separated value string
	 *
	 * @param dataTable The DataTable to convert
	 * @param separator The separator character to use
	 * @return The separated value string
	 * @throws IOException If there is an error converting the DataTable to a
	 *                     separated value string
	 */
	protected String toSeparatedValue(final DataTable dataTable, final String separator) throws IOException {
		StringBuilder sb = new StringBuilder();
		try {
			final List<String> headers = dataTable.getHeadersList();
			final List<DataValueList> rows = dataTable.getDataTableList();
			// The header line is written only for the first chunk; later chunks add data rows
			// only.
			if (isFirst) {
				sb.append(String.join(separator, headers));
				sb.append("\n");
				isFirst = false;
			}
			for (var row : rows) {
				String currentSeparator = "";
				for (var d : row.getValuesList()) {
					sb.append(currentSeparator);
					sb.append(PojoMessageUtils.dataValue2String(d));
					currentSeparator = separator;
				}
				sb.append("\n");
			}
		} catch (Exception e) {
			logger.error("Error processing batch", e);
			throw e;
		}
		return sb.toString();
	}

	/**
	 * Convert a DataTable to a JSON string
	 *
	 * @param dataTable The DataTable to convert
	 * @return The JSON string
	 * @throws IOException          If there is an error converting the DataTable
	 *                              to a JSON string
	 * @throws InterruptedException If the thread is interrupted
	 */
	protected String toJson(final DataTable dataTable) throws IOException, InterruptedException {
		StringBuilder sb = new StringBuilder();
		boolean sameContract = false;
		// Empty chunks emit nothing and leave isFirst unchanged, so the opening "{ response: [" is
		// written by the first non-empty chunk only.
		if (dataTable == null || dataTable.getHeadersList().isEmpty() || dataTable.getDataTableList().isEmpty()) {
			// Either there was an empty dataTable or the last line of the stream was read
			return sb.toString();
		}
		Map<String, Integer> contractInfoIndexMap = new HashMap<>();
		try {
			// Whether the stream is grouped by contract is decided from the first non-empty chunk
			// alone and kept for the rest of the stream.
			if (this.isFirst) {
				// Response is open
				sb.append("{\n\t\"response\": [");
				if (JsonResponseUtils.hasContract(dataTable)) {
					hasContract = true;
					contractInfoIndexMap = JsonResponseUtils.getContractInfoIndexMap(dataTable.getHeadersList());
					this.currentContract = JsonResponseUtils.getContract(dataTable.getDataTableList().getFirst(),
							contractInfoIndexMap);
				}
				isFirst = false;
			} else {
				if (hasContract) {
					contractInfoIndexMap = JsonResponseUtils.getContractInfoIndexMap(dataTable.getHeadersList());
					JsonResponseUtils.Contract firstChunkContract = JsonResponseUtils.getContract(dataTable.getDataTableList().getFirst(),
							contractInfoIndexMap);
					// A chunk continues the open contract block only when its first row's contract
					// equals the last contract seen; otherwise the previous data array and
					// contract object are closed before the new one opens.
					sameContract = this.currentContract.equals(firstChunkContract);
					if (!sameContract) {
						this.currentContract = firstChunkContract;
						// Closing section after a contract has finished being defined
						sb.append("\n\t\t\t]\n");
						sb.append("\t\t},");
					}
					else {
						sb.append(",");
					}
				}
				else {
					// Without contracts, a comma separates the last object of the previous chunk
					// from the first object of this one, since rows within a chunk already get
					// commas between them.
					sb.append(",");
				}

			}
			final List<String> headers = dataTable.getHeadersList();
			final List<DataValueList> rows = dataTable.getDataTableList();
			Map<String, Object> objectMap = new HashMap<>();
			int i = 0;
			// Rows are grouped by contract: each run of consecutive rows with equal contracts goes
			// into one "data" array, and a change in contract between neighbouring rows closes the
			// group and opens the next on the following iteration.
			if (hasContract) {
				do {
					final DataValueList row = rows.get(i);
					// First time or new contract
					if (!sameContract) {
						sb.append("\n\t\t{\n");
						sb.append("\t\t\t\"contract\": ").append(gson.toJson(JsonResponseUtils.getContractMap(this.currentContract))).append(",\n");
						sb.append("\t\t\t\"data\": [\n");
					}
					sb.append("\t\t\t\t").append(gson.toJson(JsonResponseUtils.getDataMapWithoutContract(headers, row)));
					// The last row of a chunk is left without a trailing comma or closing bracket;
					// the next chunk or onCompleted decides how to continue or close it.
					if (i + 1 < rows.size()) {
						JsonResponseUtils.Contract nextRowContract = JsonResponseUtils.getContract(rows.get(i + 1), contractInfoIndexMap);
						// Closing section after a contract has finished being defined
						if (!this.currentContract.equals(nextRowContract)) {
							this.currentContract = nextRowContract;
							sameContract = false;
							sb.append("\n\t\t\t]\n");
							sb.append("\t\t\t},");
						}
						else {
							sameContract = true;
							sb.append(",\n");
						}
						// Next row is same contract -> don't close
					}
					i++;
				} while (i < rows.size());
			}
			else {
				for (; i < rows.size(); i++) {
					final DataValueList row = rows.get(i);
					for (int j = 0; j < headers.size(); j++) {
						objectMap.put(headers.get(j), PojoMessageUtils.dataValue2Object(row.getValues(j)));
					}
					sb.append("\n\t\t").append(gson.toJson(objectMap));
					objectMap.clear();
					// If we need to have a trailing comma
					if (i + 1 < rows.size()) {
						sb.append(",");
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error processing batch", e);
			throw e;
		}
		return sb.toString();
	}

	/**
	 * Convert a DataTable to a legacy JSON string
	 *
	 * @param dataTable The DataTable to convert
	 * @return The legacy JSON string
	 * @throws IOException          If there is an error converting the DataTable
	 *                              to a legacy JSON string
	 */
	protected String toJsonLegacy(final DataTable dataTable) throws IOException {
		// A null table marks the end of the stream: all columns gathered so far are serialized as
		// one object mapping each header to its list of values.
		if (dataTable == null) {
			// Final null message sent to signal end of stream
			return gson.toJson(jsonResponse);
		}
		final List<String> keys = dataTable.getHeadersList();
		// The column lists are created from the first chunk's headers only; a later chunk with a
		// header not seen first would find no list for it.
		if (isFirst) {
			for (final String key : keys) {
				jsonResponse.put(key, new ArrayList<>());
			}
			isFirst = false;
		}
		for (final DataValueList row : dataTable.getDataTableList()) {
			for (int i = 0; i < row.getValuesList().size(); i++) {
				final String key = keys.get(i);
				final Object value = PojoMessageUtils.dataValue2Object(row.getValuesList().get(i));
				jsonResponse.get(key).add(value);
			}
		}
		// Nothing is streamed per chunk in legacy mode; data builds up in jsonResponse until
		// onCompleted.
		return "";
	}

	/**
	 * Convert a DataTable to a Newline-Delimited JSON string
	 *
	 * @param dataTable The DataTable to convert
	 * @return The Newline-Delimited JSON string
	 * @throws IOException If there is an error converting the DataTable to a
	 *                     Newline-Delimited JSON string
	 */
	protected String toNDJson(final DataTable dataTable) throws IOException {
		final List<String> headers = dataTable.getHeadersList();
		final List<DataValueList> rows = dataTable.getDataTableList();
		Map<String, Object> objectMap = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		// NDJSON needs no opening text, so isFirst is simply cleared; every row is a complete JSON
		// line.
		isFirst = false;
		for (var row : rows) {
			for (int i = 0; i < headers.size(); i++) {
				objectMap.put(headers.get(i), PojoMessageUtils.dataValue2Object(row.getValues(i)));
			}
			sb.append(gson.toJson(objectMap));
			sb.append("\n");
			objectMap.clear();
		}
		return sb.toString();
	}

	/**
	 * Convert a DataTable to an HTML string
	 *
	 * @param dataTable The DataTable to convert
	 * @return The HTML string
	 * @throws IOException If there is an error converting the DataTable to an HTML
	 *                     string
	 */
	protected String toHtml(final DataTable dataTable) throws IOException {
		StringBuilder sb = new StringBuilder();
		final List<String> headers = dataTable.getHeadersList();
		final List<DataValueList> rows = dataTable.getDataTableList();

		// The page head and table header row are written once; the closing tags come from
		// onCompleted.
		if (isFirst) {
			sb.append("<!DOCTYPE html><html lang=\"en\">\n");
			sb.append("<head><title>Theta Data</title></head>\n");
			sb.append("<body>\n");
			sb.append("<table style=\"width:100%; text-align: center;\">");
			sb.append("<thead><tr>");
			for (var header : headers) {
				sb.append("<th>").append(header).append("</th>");
			}
			sb.append("</tr></thead>\n");
			sb.append("<tbody>");
			isFirst = false;
		}
		for (var row : rows) {
			sb.append("<tr>");
			for (int i = 0; i < headers.size(); i++) {
				sb.append("<td>")
						.append(PojoMessageUtils.dataValue2Object(row.getValues(i)))
						.append("</td>");
			}
			sb.append("</tr>\n");
		}
		return sb.toString();
	}

	/**
	 * A converter to convert an exception into a RE
	 * @param e The exception to convert
	 * @return The converted RE
	 * @param <RE> The RuntimeException type to convert to
	 */
	protected abstract <RE extends RuntimeException> RE runtimeExceptionConverter(final Exception e);

	/**
	 * When a new v3 GRPC DataTable is received
	 *
	 * @param responseData The response to store
	 */
	@Override
	public void onNext(final ResponseData responseData) {
		final byte[] compressedData = responseData.getCompressedData().toByteArray();
		final CompressionDescription compDesc = responseData.getCompressionDescription();
		final byte[] dataTableData;
		if (compDesc.getAlgo() == CompressionAlgo.ZSTD) {
			// The original size from the message is passed as the output buffer size, so a wrong
			// value there makes decompression fail instead of growing the buffer.
			dataTableData = Zstd.decompress(compressedData, responseData.getOriginalSize());
		} else if (compDesc.getAlgo() == CompressionAlgo.NONE) {
			dataTableData = compressedData;
		} else {
			logger.error("Unknown compression algorithm: {}", compDesc.getAlgo());
			throw new IllegalArgumentException("Unknown compression algorithm: " + compDesc.getAlgo());
		}
		final DataTable dataTable;
		try {
			dataTable = DataTable.parseFrom(dataTableData);
		} catch (InvalidProtocolBufferException e) {
			logger.error("Error parsing DataTable: {}", e.getMessage());
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		try {
			// Every format except JSON_LEGACY pushes one string per chunk; put blocks while the
			// queue is full.
			switch (this.format) {
			case NDJSON:
				queue.put(toNDJson(dataTable));
				break;
			case JSON:
			case JSON_NEW:
				queue.put(toJson(dataTable));
				break;
			case JSON_LEGACY:
				// The result is discarded here because legacy output is only produced once the
				// stream ends.
				toJsonLegacy(dataTable);
				break;
			case CSV:
				queue.put(toSeparatedValue(dataTable, ","));
				break;
			case HTML:
				queue.put(toHtml(dataTable));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.error("Error creating separated value string: {}", e.getMessage());
			// Any conversion or queue failure is rethrown as the subclass's runtime exception
			// type, so it reaches gRPC as a failure of this call.
			throw this.<RuntimeException>runtimeExceptionConverter(e);
		}
	}

	protected abstract E convertThrowable(final Throwable throwable);

	/**
	 * Whenever an exception occurs while processing the stream
	 *
	 * @param throwable The exception that occurred
	 */
	@Override
	public void onError(final Throwable throwable) {
		// Convert the error generated by gRPC
		this.exception = convertThrowable(throwable);
		// Attempt to add the COMPLETED_FLAG but do not block if that fails
		if (!this.queue.offer(COMPLETED_FLAG)) {
			logger.debug("Queue was full when trying to signal error.");
		}
	}

	/**
	 * When the stream is completed successfully
	 */
	@Override
	public void onCompleted() {
		try {
			// The closing text must match the opening written by toJson: contract mode has to
			// close the data array, the contract object, the response array and the outer object,
			// in that order.
			if (this.format == ResultsFormat.JSON || this.format == ResultsFormat.JSON_NEW) {
				if (hasContract) {
					// Close contract and response objects
					queue.put("\n\t\t\t]\n");
					queue.put("\t\t}\n");
					// Closing section for the array of contract objects
					queue.put("\t]\n");
					queue.put("}\n");
				}
				else {
					// A stream of empty chunks never wrote the opening
					if (isFirst) {
						queue.put("{\n\t\"response\": [");
					}
					// Closing section for the array of data objects
					queue.put("\n\t]\n");
					// Close response object
					queue.put("}\n");
				}
			}
			// Legacy doesn't know when it ends therefore it needs an explicit call
			else if (this.format == ResultsFormat.JSON_LEGACY) {
				queue.put(toJsonLegacy(null));
			} else if (this.format == ResultsFormat.HTML) {
				// After the complete response has been returned
				queue.put("</tbody></table></body></html>");
			}
			// No need for end brackets in NDJSON
			queue.put("\n");
			// COMPLETED_FLAG goes last so that the writer has already written every closing chunk
			// before it stops.
			queue.put(COMPLETED_FLAG);
		} catch (InterruptedException | IOException e) {
			// The interrupt flag is restored before rethrowing so callers further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}



}
