/*
 * Tests GrpcMcpBridge, which collects gRPC chunks into one text content on an
 * McpSchema.CallToolResult builder. The trades from the HTTP bridge test are fed from another
 * thread while getResult runs on this one. With ResultsFormat.JSON the text holds a "response"
 * array with one object per row. After onError, getResult throws IOException with the status
 * description as its message.
 */
package net.jalrotro.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import io.grpc.Status;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;

import net.jalrotro.types.ResultsFormat;

import org.junit.jupiter.api.Test;

class GrpcMcpBridgeTest {

	@Test
	void collectsJsonTextOrThrowsTheError() throws Exception {
		final McpSchema.CallToolResult.Builder builder = McpSchema.CallToolResult.builder();
		final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, builder);
		final Thread feeder = new Thread(() -> {
			GrpcHttpStreamBridgeTest.trades().forEach(bridge::onNext);
			bridge.onCompleted();
		});
		feeder.start();
		// The builder is filled through getResult, and build is called only after the feeder
		// thread has been joined.
		bridge.getResult();
		feeder.join();
		final McpSchema.CallToolResult result = builder.build();
		assertEquals(1, result.content().size());
		final String text = ((McpSchema.TextContent) result.content().getFirst()).text();
		final JsonArray response = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("response");
		assertEquals(3, response.size());
		assertEquals("185.25", response.get(0).getAsJsonObject().get("price").getAsString());

		final GrpcMcpBridge failing = new GrpcMcpBridge(ResultsFormat.JSON, McpSchema.CallToolResult.builder());
		failing.onError(Status.NOT_FOUND.withDescription("No data for XYZ").asRuntimeException());
		assertEquals("No data for XYZ", assertThrows(IOException.class, failing::getResult).getMessage());
	}
}
