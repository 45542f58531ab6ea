/*
 * Starts one server on a free loopback port before all tests and stops it after them all. Each
 * test posts JSON through post and checks status codes and bodies. A response filter registered at
 * startup copies the handling resource's _Context into lastContext, so a test can inspect the
 * session its request used after the response has returned. Every request carries a
 * SecurityContext header except the one that checks the 401 refusal.
 */
package com.lanvebex.expandForExchangeWebServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the service over HTTP, with ENOWebExchangeWSModeler served by Jersey in an embedded Jetty.
 */
class ENOWebExchangesServicesImplTest {

	private static Server server;
	private static String baseUrl;
	private static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Written by the response filter on a server thread and read on the test thread, hence
	 * volatile; it holds only the latest request's session.
	 */
	private static volatile Context lastContext;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read back after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler();
		// The first matched resource is the service instance that handled the request, cast to
		// reach its _Context field.
		handler.addServlet(new ServletHolder(new ServletContainer(
				ResourceConfig.forApplicationClass(ENOWebExchangeWSModeler.class).register(
						(ContainerResponseFilter) (request, response) -> lastContext = ((ENOWebExchangesServicesImpl) request
								.getUriInfo().getMatchedResources().get(0))._Context))),
				"/resources/ENOWebExchangesWSAPI/*");
		server.setHandler(handler);
		server.start();
		// The connector knows its bound port only once the server has started.
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		baseUrl = "http://127.0.0.1:" + port + "/resources/ENOWebExchangesWSAPI/webExchanges_services/";
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Always sends a JSON content type; extra headers are name, value pairs added only when given,
	 * because HttpRequest.Builder.headers rejects an empty argument list.
	 */
	private static HttpResponse<String> post(String endpoint, String body, String... headers) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + endpoint))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0)
			builder.headers(headers);
		// Sends synchronously and returns the body as text whatever the status.
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonObject read(String body) {
		return Json.createReader(new StringReader(body)).readObject();
	}

	@Test
	void buildOpenPayloadTurnsExpandResultIntoOpenMessage() throws Exception {
		// Three resource rows PH1 to PH3, then two Path rows linking root PH1 to PH2 and PH3;
		// selected picks the PH1 to PH3 path.
		String body = "{\"expand_result\":{\"results\":["
				+ "{\"resourceid\":\"PH1\",\"ds6w:label\":\"Root\",\"ds6w:type\":\"VPMReference\",\"ds6w:cadMaster\":\"3DEXPERIENCE\"},"
				+ "{\"resourceid\":\"PH2\",\"ds6w:label\":\"Bolt\",\"ds6w:xcadFileName\":\"a.CATPart\"},"
				+ "{\"resourceid\":\"PH3\",\"ds6w:label\":\"bolt\",\"ds6w:xcadFileName\":\"b.CATPart\",\"ds6w:cadMaster\":\"CATIAV5\"},"
				+ "{\"Path\":[\"PH1\",\"PH2\"]},{\"Path\":[\"PH1\",\"PH3\"]}]},"
				+ "\"selected\":[{\"Path\":[\"PH1\",\"PH3\"]}]}";
		HttpResponse<String> response = post("buildOpenPayload", body, "SecurityContext", "ctx::VPLMViewer");

		assertEquals(200, response.statusCode());
		JsonObject json = read(response.body());
		assertEquals("success", json.getString("status"));
		JsonObject payload = json.getJsonObject("open_payload");
		JsonArray results = payload.getJsonArray("results");
		// There is one result per resource row, in input order, with ids counting up from 1001:
		// PH1 is 1001, PH2 is 1002 and PH3 is 1003.
		assertEquals(3, results.size());
		for (int i = 0; i < 3; i++) {
			assertEquals("" + (1001 + i), results.getJsonObject(i).getString("id"));
			assertEquals("PH" + (i + 1), results.getJsonObject(i).getString("phid"));
		}
		// The filename comes from the label Bolt, not from the xcadFileName a.CATPart.
		assertEquals("Bolt", results.getJsonObject(1).getString("filename"));
		// The labels Bolt and bolt differ only in case, so the two filenames must still differ
		// once lowercased.
		assertNotEquals(results.getJsonObject(1).getString("filename").toLowerCase(),
				results.getJsonObject(2).getString("filename").toLowerCase());

		JsonArray structures = payload.getJsonArray("structures");
		// Both paths start at PH1, so they merge into one tree rooted at 1001.
		assertEquals(1, structures.size());
		JsonObject root = structures.getJsonObject(0).getJsonArray("structure").getJsonObject(0);
		assertEquals("1001", root.getString("id"));
		// Only the node at the end of a selected path gets select true; every other node has no
		// select key at all.
		assertFalse(root.containsKey("select"));
		JsonArray children = root.getJsonArray("children");
		assertEquals("1002", children.getJsonObject(0).getString("id"));
		assertFalse(children.getJsonObject(0).containsKey("select"));
		assertEquals("1003", children.getJsonObject(1).getString("id"));
		assertTrue(children.getJsonObject(1).getBoolean("select"));
		// The request's transaction is aborted, so a second abort finds none.
		assertThrows(MatrixException.class, lastContext::abort);
	}

	@Test
	void buildOpenPayloadRejectsUnsignedMalformedAndInvalidInput() throws Exception {
		// Without a SecurityContext header, the sign-in refuses the request with 401.
		assertEquals(401, post("buildOpenPayload", "{}").statusCode());
		// A JSON array where an object is expected gives 400.
		assertEquals(400, post("buildOpenPayload", "[1, 2]", "SecurityContext", "ctx").statusCode());
		String badMaster = "{\"expand_result\":{\"results\":[{\"resourceid\":\"PH1\",\"ds6w:cadMaster\":\"OtherCAD\"}]},"
				+ "\"selected\":[]}";
		// An unrecognised cadMaster value ends as a 500 server error.
		assertEquals(500, post("buildOpenPayload", badMaster, "SecurityContext", "ctx").statusCode());
	}

	@Test
	void validateIsRefusedWithoutLicence() throws Exception {
		// Sends a duplicate id and a French Accept-Language header.
		HttpResponse<String> response = post("validate", "{\"ids\":[\"PH1\",\"PH2\",\"PH1\"]}",
				"SecurityContext", "ctx::VPLMViewer", "Accept-Language", "fr-FR,fr;q=0.9");

		// The licence refusal still returns 200, with failure status and the message key rather
		// than translated text.
		assertEquals(200, response.statusCode());
		JsonObject json = read(response.body());
		assertEquals("failure", json.getString("status"));
		assertEquals("ExportV5.Msg.InvalidRole", json.getString("msg"));
	}

	@Test
	void validateFailsOnMalformedBody() throws Exception {
		// The body stops mid-object, so parsing fails; unlike the licence refusal, this returns
		// 500 with the ExecutionFailed key.
		HttpResponse<String> response = post("validate", "{\"ids\":", "SecurityContext", "ctx");

		assertEquals(500, response.statusCode());
		JsonObject json = read(response.body());
		assertEquals("failure", json.getString("status"));
		assertEquals("ExportV5.Msg.ExecutionFailed", json.getString("msg"));
	}
}
