/*
 * Checks RestfulInvoker end to end against a JDK HttpServer on a free loopback port. Each test
 * sets the reply status and body in fields, configures the invoker and calls run(). It then checks
 * two things: what answer() captured of the request, and the CompositeMap the invoker left at
 * /result. The server thread and the test share these fields, so they are read only after run()
 * returns.
 */
package aurora.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uncertain.composite.CompositeMap;
import uncertain.exception.ConfigurationFileException;
import uncertain.proc.ProcedureRunner;

public class RestfulInvokerTest {

	HttpServer server;
	/**
	 * Status and reply text sent back by answer(). Each test sets the reply before run(), and the
	 * status stays 200 unless the test changes it.
	 */
	int status = 200;
	String reply;
	/**
	 * Counts the requests that reached the server, so a test can prove a call failed before any
	 * HTTP traffic.
	 */
	int requests;
	String method, uri, body;
	Headers headers;
	RestfulInvoker invoker = new RestfulInvoker(null);
	CompositeMap context = new CompositeMap("context");

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back for the URL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// Tests append a path or query to this base through getUrl().
		invoker.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
		invoker.setRequestMethod("GET");
		invoker.setContentType("application/json");
		// The tests expect the parsed reply at /result of the context, where run() reads it.
		invoker.setReturnPath("/result");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange exchange) throws java.io.IOException {
		requests++;
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		headers = exchange.getRequestHeaders();
		// Reuses the invoker's own stream reader to capture the request body for later assertions.
		body = invoker.inputStream2String(exchange.getRequestBody());
		byte[] bytes = reply.getBytes("UTF-8");
		// The length is the byte count of the UTF-8 form, which can differ from the character
		// count.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	CompositeMap run() throws Exception {
		// Each call wraps the same shared context in a new ProcedureRunner.
		invoker.run(new ProcedureRunner(context));
		return (CompositeMap) context.getObject("/result");
	}

	@Test
	public void getResolvesContextAndParsesJson() throws Exception {
		reply = "{\"name\":\"a\",\"tags\":[\"x\",\"y\"],\"owner\":{\"id\":7}}";
		context.putObject("/parameter/@id", "42", true);
		context.putObject("/parameter/@token", "t1", true);
		// The test expects the ${...} placeholders in the URL and Authorization to be filled from
		// the context, so /items/${/parameter/@id} must become /items/42.
		invoker.setUrl(invoker.getUrl() + "/${/parameter/@id}");
		invoker.setAuthoration("Bearer ${/parameter/@token}");
		invoker.setAcceptLanguage("zh-CN");
		invoker.setCacheControl("no-cache");
		CompositeMap result = run();
		assertEquals("GET", method);
		assertEquals("/items/42", uri);
		assertEquals("Bearer t1", headers.getFirst("Authorization"));
		assertEquals("zh-CN", headers.getFirst("Accept-Language"));
		assertEquals("no-cache", headers.getFirst("Cache-Control"));
		assertEquals("a", result.get("name"));
		// The nested owner object is expected as a child node, and its id as the Integer 7 rather
		// than a string.
		assertEquals(7, ((CompositeMap) result.getObject("/owner")).get("id"));
		// similar() ignores key order, so turning the parsed map back into JSON must give the same
		// data as the reply.
		assertTrue(new JSONObject(reply).similar(new JSONObject(invoker.map2Json(result))));
	}

	@Test
	public void postSendsValueAndParsesXml() throws Exception {
		status = 201;
		reply = "<reply code=\"ok\"><item>1</item></reply>";
		CompositeMap value = new CompositeMap("body");
		// The node's text is the raw JSON string; the server must receive it exactly as written.
		value.setText("{\"q\":1}");
		context.putObject("/parameter/body", value, true);
		invoker.setRequestMethod("POST");
		invoker.setValuePath("/parameter/body");
		CompositeMap result = run();
		assertEquals("POST", method);
		assertEquals("{\"q\":1}", body);
		assertEquals("application/json", headers.getFirst("Content-Type"));
		assertEquals("reply", result.getName());
		// XML attributes are expected as map entries, which are reached by an @ path.
		assertEquals("ok", result.getObject("/@code"));
		assertEquals("1", ((CompositeMap) result.getObject("/item")).getText());
	}

	@Test
	public void paramPathFillsEveryPlaceholder() throws Exception {
		reply = "{}";
		CompositeMap param = new CompositeMap("param");
		param.setText("001");
		context.putObject("/parameter/param", param, true);
		// {x} and {y} have different names, yet both are expected to take the same text, 001.
		invoker.setUrl(invoker.getUrl() + "?a={x}&b={y}");
		invoker.setParamPath("/parameter/param");
		run();
		assertEquals("/items?a=001&b=001", uri);
	}

	@Test
	public void errorStatusThrows() throws Exception {
		status = 500;
		reply = "{\"message\":\"failed\"}";
		try {
			run();
			// fail() throws AssertionError, which is not a RuntimeException, so it escapes the
			// catch below and fails the test.
			fail();
		} catch (RuntimeException e) {
			// The test expects a 500 to surface as a RuntimeException that wraps a
			// ConfigurationFileException.
			assertTrue(e.getCause() instanceof ConfigurationFileException);
		}
	}

	@Test
	public void errorStatusParsedWhenNotRaised() throws Exception {
		status = 404;
		reply = "{\"message\":\"not found\"}";
		invoker.setRaiseExceptionOnError(false);
		// With raising off, a 404 body is still expected to be parsed into the result.
		assertEquals("not found", run().get("message"));
	}

	@Test
	public void arrayReplyGivesItems() throws Exception {
		reply = "[{\"id\":1},{\"id\":2}]";
		// A top-level JSON array is expected to give one child node per element, in order.
		java.util.List<CompositeMap> items = run().getChilds();
		assertEquals(2, items.size());
		assertEquals(1, items.get(0).get("id"));
		assertEquals(2, items.get(1).get("id"));
	}

	@Test
	public void unparsableReplyLeavesErrorNode() throws Exception {
		reply = "plain text";
		CompositeMap result = run();
		assertEquals("error", result.getName());
		// A reply that parses as neither JSON nor XML still yields a node, named error, instead of
		// an exception.
		assertEquals("return value is not xml data.", result.getText());
	}

	@Test
	public void missingAttributeThrowsBeforeRequest() throws Exception {
		reply = "{}";
		String url = invoker.getUrl();
		invoker.setUrl(null);
		assertMissing();
		invoker.setUrl(url);
		invoker.setContentType(null);
		assertMissing();
		invoker.setContentType("application/json");
		invoker.setRequestMethod(null);
		assertMissing();
		// The test clears one required attribute at a time, and no attempt may reach the server.
		assertEquals(0, requests);
	}

	void assertMissing() throws Exception {
		try {
			run();
			fail();
		} catch (ConfigurationFileException e) {
		}
	}
}
