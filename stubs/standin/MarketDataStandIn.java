package standin;

import com.github.luben.zstd.Zstd;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import io.grpc.MethodDescriptor;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneId;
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
import net.jalrotro.generated.v3grpc.BetaThetaTerminalGrpc;

/**
 * Stand-in for the vendor's upstream market-data service (not the real service): gRPC over TLS,
 * serving every method of {@code BetaThetaTerminal} from its service descriptor. Each method answers
 * from its own CSV table in the data folder (the rpc name in snake case without "Get", e.g.
 * {@code stock_history_eod.csv}), keeping the rows that match the request's set {@code params}
 * fields: a field matches the column of its name (a repeated one any of its values, "*" anything);
 * {@code contract_spec} its symbol, expiration, strike and right; {@code date}, {@code start_date},
 * {@code end_date} and {@code year} the {@code date} column, or the day of {@code timestamp}. Numbers
 * compare numerically, dates as 20240102 or 2024-01-02, a right by its first letter ("both" is any).
 * Fields with no column are ignored. A session the sign-in stand-in did not issue is
 * UNAUTHENTICATED (401), no matching row NOT_FOUND (404), the HTTP status in the trailers.
 */
public class MarketDataStandIn {
    /** Rows per ResponseData chunk, so that longer answers span several chunks. */
    private static final int CHUNK_ROWS = 3;
    /** The zone the tables' timestamps are given in. */
    private static final ZoneId ZONE = ZoneId.of("America/New_York");
    private static final String NUMBER = "-?[0-9]+(\\.[0-9]+)?";

    private final Path dataFolder;
    private final Server server;

    public MarketDataStandIn(InetAddress address, int port, Path dataFolder) throws IOException, GeneralSecurityException {
        this.dataFolder = dataFolder;
        ServerServiceDefinition.Builder service = ServerServiceDefinition.builder(BetaThetaTerminalGrpc.getServiceDescriptor());
        for (MethodDescriptor<?, ?> method : BetaThetaTerminalGrpc.getServiceDescriptor().getMethods()) {
            addMethod(service, method);
        }
        server = NettyServerBuilder.forAddress(new InetSocketAddress(address, port))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(StandIns.keyManagerFactory())).build())
                .addService(service.build())
                .build();
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private <Q, R> void addMethod(ServerServiceDefinition.Builder service, MethodDescriptor<Q, R> method) {
        String name = method.getBareMethodName().replaceFirst("^Get", "");
        String table = name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase() + ".csv";
        service.addMethod(method, ServerCalls.asyncServerStreamingCall(
                (request, out) -> answer((Message) request, table, (StreamObserver<ResponseData>) out)));
    }

    /** Checks the session, then sends the table's matching rows in chunks. */
    private void answer(Message request, String table, StreamObserver<ResponseData> out) {
        Message queryInfo = (Message) request.getField(request.getDescriptorForType().findFieldByName("query_info"));
        Message authToken = (Message) queryInfo.getField(queryInfo.getDescriptorForType().findFieldByName("auth_token"));
        Object session = authToken.getField(authToken.getDescriptorForType().findFieldByName("session_uuid"));
        if (!AuthStandIn.ISSUED_SESSIONS.contains(session)) {
            out.onError(error(Status.UNAUTHENTICATED, 401, "Invalid session, sign in again"));
            return;
        }
        Message params = (Message) request.getField(request.getDescriptorForType().findFieldByName("params"));
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFolder.resolve(table));
        } catch (IOException e) {
            out.onError(Status.INTERNAL.withDescription("No table " + table).asRuntimeException());
            return;
        }
        List<String> headers = Arrays.asList(lines.getFirst().split(","));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split(",", -1);
            if (!line.isBlank() && matches(params, headers, row)) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            out.onError(error(Status.NOT_FOUND, 404, "No data for the request"));
            return;
        }
        for (int i = 0; i < rows.size(); i += CHUNK_ROWS) {
            DataTable.Builder chunk = DataTable.newBuilder().addAllHeaders(headers);
            for (String[] row : rows.subList(i, Math.min(i + CHUNK_ROWS, rows.size()))) {
                DataValueList.Builder values = DataValueList.newBuilder();
                for (String cell : row) {
                    values.addValues(toValue(cell));
                }
                chunk.addDataTable(values);
            }
            byte[] bytes = chunk.build().toByteArray();
            out.onNext(ResponseData.newBuilder()
                    .setCompressedData(ByteString.copyFrom(Zstd.compress(bytes)))
                    .setCompressionDescription(CompressionDescription.newBuilder().setAlgo(CompressionAlgo.ZSTD))
                    .setOriginalSize(bytes.length)
                    .build());
        }
        out.onCompleted();
    }

    /** Whether the row matches every set field of the message (a message field: its own fields). */
    private static boolean matches(Message params, List<String> headers, String[] row) {
        for (Map.Entry<FieldDescriptor, Object> entry : params.getAllFields().entrySet()) {
            FieldDescriptor field = entry.getKey();
            if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                if (!matches((Message) entry.getValue(), headers, row)) {
                    return false;
                }
                continue;
            }
            List<?> wanted = field.isRepeated() ? (List<?>) entry.getValue() : List.of(entry.getValue());
            if (wanted.stream().noneMatch(value -> matches(field.getName(), String.valueOf(value), headers, row))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(String field, String wanted, List<String> headers, String[] row) {
        boolean byDate = List.of("date", "start_date", "end_date", "year").contains(field);
        String value = !byDate ? cell(headers, row, field)
                : cell(headers, row, headers.contains("date") ? "date" : "timestamp");
        if (value == null || wanted.equals("*")) {
            return true;
        }
        return switch (field) {
            case "start_date" -> day(value).compareTo(day(wanted)) >= 0;
            case "end_date" -> day(value).compareTo(day(wanted)) <= 0;
            case "date", "expiration" -> day(value).equals(day(wanted));
            case "year" -> day(value).startsWith(wanted);
            case "right" -> wanted.equalsIgnoreCase("both") || value.regionMatches(true, 0, wanted, 0, 1);
            default -> value.matches(NUMBER) && wanted.matches(NUMBER)
                    ? new BigDecimal(value).compareTo(new BigDecimal(wanted)) == 0
                    : value.equalsIgnoreCase(wanted);
        };
    }

    /** The row's cell in the named column, or null when the table has no such column. */
    private static String cell(List<String> headers, String[] row, String column) {
        int index = headers.indexOf(column);
        return index < 0 ? null : row[index];
    }

    /** A date or timestamp as yyyyMMdd, so that 2024-01-02 and 20240102 compare equal. */
    private static String day(String date) {
        return date.length() >= 10 && date.charAt(4) == '-' ? date.substring(0, 10).replace("-", "") : date;
    }

    /** A cell typed as it reads: an integer, a decimal as a price, an ISO timestamp, else text. */
    private static DataValue toValue(String cell) {
        DataValue.Builder value = DataValue.newBuilder();
        if (cell.matches("-?[0-9]+")) {
            value.setNumber(Long.parseLong(cell));
        } else if (cell.matches("-?[0-9]+\\.[0-9]+")) {
            BigDecimal decimal = new BigDecimal(cell);
            value.setPrice(Price.newBuilder().setValue(decimal.unscaledValue().intValueExact()).setType(10 - decimal.scale()));
        } else if (cell.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T.+")) {
            value.setTimestamp(ZonedDateTime.newBuilder()
                    .setEpochMs(LocalDateTime.parse(cell).atZone(ZONE).toInstant().toEpochMilli()).setZone(ZONE.getId()));
        } else if (!cell.isEmpty()) {
            value.setText(cell);
        }
        return value.build();
    }

    private static StatusRuntimeException error(Status status, int httpStatus, String description) {
        Metadata trailers = new Metadata();
        trailers.put(ClientException.HTTP_STATUS_CODE, Integer.toString(httpStatus));
        return status.withDescription(description).asRuntimeException(trailers);
    }
}
