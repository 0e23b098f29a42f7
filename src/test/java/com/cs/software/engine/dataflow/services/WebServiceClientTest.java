/*
 * Tests WebServiceClient against a local HTTP server started for each test. The server takes the
 * status to answer from the URL and echoes the method and the body. A recorder subclass keeps the
 * pass flag and the reply, so each test can check the error code, the request body sent and the
 * reply seen.
 */
package com.cs.software.engine.dataflow.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.DataFlowMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class WebServiceClientTest {

	/**
	 * body and reply are written by the server handler and the recorder, and read by the tests
	 * after runService returns.
	 */
	private HttpServer server;
	private String body;
	private String reply;

	/**
	 * Keeps the reply instead of printing it.
	 */
	private class Recorder extends WebServiceClient {
		private static final long serialVersionUID = 1L;

		@Override
		public void processWebServiceData(Object aData, Response aResponse, boolean aPassFlag) {
			reply = aPassFlag + ":" + (aData != null ? aData : aResponse.readEntity(String.class));
		}
	}

	@BeforeEach
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which call reads back for the URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The status is the last path segment, the reply echoes the method and the body.
		server.createContext("/", (HttpExchange ex) -> {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			byte[] out = (ex.getRequestMethod() + " " + body).getBytes(StandardCharsets.UTF_8);
			// For a path of /status/201 the handler answers 201.
			ex.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}

	@AfterEach
	public void stopServer() {
		server.stop(0);
	}

	private DataFlowMessage call(String aMethod, int aStatus, String aPostRequest) throws Exception {
		DataFlowMessage dfm = new DataFlowMessage();
		dfm.setParam("PostRequest", aPostRequest);
		dfm.setParam("REST URL", "http://localhost:" + server.getAddress().getPort() + "/status/" + aStatus);
		dfm.setParam("HTTP Method", aMethod);
		// With no PostRequest given, the POST check expects a JSON object built from the listed
		// fields.
		dfm.setParam("PostRequestFields", "Name, Amount");
		dfm.setParam("Name", "Acme");
		dfm.setParam("Amount", "12");
		Recorder wsc = new Recorder();
		wsc.init(null, wsc, dfm);
		wsc.runService();
		return dfm;
	}

	@Test
	public void getsAndPosts() throws Exception {
		assertEquals(0, call("GET", 200, null).getErrorCode());
		assertEquals("true:GET ", reply);
		assertEquals(0, call("POST", 201, null).getErrorCode());
		assertEquals("{\"Name\":\"Acme\",\"Amount\":\"12\"}", body);
		assertEquals("true:POST " + body, reply);
	}

	@Test
	public void failedCallsSetErrorCode() throws Exception {
		// A 500 reply gives a false pass flag and error code 1, and the given PostRequest is sent
		// unchanged.
		assertEquals(1, call("POST", 500, "{\"Id\":7}").getErrorCode());
		assertEquals("false:POST {\"Id\":7}", reply);
		assertEquals(1, call("GET", 404, null).getErrorCode());
	}
}
