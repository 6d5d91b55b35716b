/*
 * Tests HttpManager and AsyncNetRequestRunner against an in-process HTTP server on a free loopback
 * port, started before each test and stopped after it. The handler records each exchange and its
 * body, then echoes the method and body. The exceptions are /fail, which answers 500, /empty,
 * which answers 204 with no body, and /cut, which declares more bytes than it sends. Each test
 * checks the client's return values or exceptions and what the server received.
 */
package com.galrazo.fccinterface.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.galrazo.fccinterface.FcException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** fccinterface HttpManager / AsyncNetRequestRunner against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpManagerTest {
	private HttpServer server;
	private String base;
	/** last request seen by the server: method, content type, body, headers */
	private final List<HttpExchange> exchanges = new ArrayList<>();
	/**
	 * Holds each request body at the same index as its exchange, in arrival order.
	 */
	private final List<byte[]> bodies = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = readAll(ex.getRequestBody());
			// The handler runs on a server thread, so additions are locked against the test
			// thread.
			synchronized (exchanges) {
				exchanges.add(ex);
				bodies.add(body);
			}
			String path = ex.getRequestURI().getPath();
			int status = 200;
			byte[] reply = ("echo:" + ex.getRequestMethod() + ":" + new String(body, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			if (path.equals("/fail")) {
				status = 500;
				reply = "server broke".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/empty")) {
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			} else if (path.equals("/cut")) {
				// The declared length is 100 bytes longer than the reply, so the client reaches
				// end of stream before the promised body is complete.
				ex.sendResponseHeaders(200, reply.length + 100);
				ex.getResponseBody().write(reply);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(status, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private File tempFile(int size) throws Exception {
		File f = File.createTempFile("upload", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// The cast wraps: i = 40 gives 280, stored as 24, so the file holds a repeating
			// pattern of non-text bytes.
			data[i] = (byte) (i * 7);
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void getFormAndMultipartThroughRunner() throws Exception {
		final String[] got = new String[1];
		final boolean[] hasLooper = new boolean[1];
		final CountDownLatch latch = new CountDownLatch(1);
		AsyncNetRequestRunner.request(base + "/get", null, HttpManager.HTTPMETHOD_GET, new RequestListener() {
			public void onComplete(String response) {
				got[0] = response;
				// True only when the callback runs on a thread that has its own Looper and is not
				// the main one.
				hasLooper[0] = Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper();
				latch.countDown();
			}

			public void onError(FcException e) {
				latch.countDown();
			}
		});
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals("echo:GET:", got[0]);
		assertTrue("callback on a worker thread with a Looper", hasLooper[0]);

		List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("name", "张三"),
				new BasicNameValuePair("uid", "10001"));
		// The expected body is the UTF-8 percent-encoding of the parameters, joined with & in list
		// order.
		assertEquals("echo:POST:name=%E5%BC%A0%E4%B8%89&uid=10001",
				HttpManager.openUrl(base + "/form", HttpManager.HTTPMETHOD_POST, params));
		// Index 1 is the form POST, because the GET through the runner was recorded first at index
		// 0.
		assertTrue(exchanges.get(1).getRequestHeaders().getFirst("Content-Type")
				.startsWith("application/x-www-form-urlencoded"));

		File file = tempFile(100);
		String reply = HttpManager.openUrl(base + "/multi", HttpManager.HTTPMETHOD_POST,
				Arrays.asList(new BasicNameValuePair("uid", "10001"), new BasicNameValuePair("name", "张三")), file);
		assertTrue("text parts in UTF-8", reply.contains("张三"));
		assertTrue(exchanges.get(2).getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data"));
		assertTrue(reply.contains("name=\"uid\""));
		assertTrue(reply.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
		// ISO-8859-1 maps each byte to exactly one char, so the raw file bytes can be searched for
		// inside the multipart body.
		String body = new String(bodies.get(2), StandardCharsets.ISO_8859_1);
		byte[] fileBytes = java.nio.file.Files.readAllBytes(file.toPath());
		assertTrue(body.contains(new String(fileBytes, StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void emptyPostPortlessPathsAndBrokenBodies() throws Exception {
		assertEquals("echo:POST:", HttpManager.openUrl(base + "/form", HttpManager.HTTPMETHOD_POST, null));
		// Only building the client is checked here; no request is sent.
		assertNotNull("a colon in the path is no port", HttpManager.createHttpClient("http://127.0.0.1/a:b"));
		try {
			// The status is carried on the exception even though no body arrives.
			HttpManager.openUrl(base + "/empty", "DELETE", null);
			fail("204 is no success here");
		} catch (FcException e) {
			assertEquals(204, e.getStatusCode());
		}
		try {
			HttpManager.openUrl(base + "/cut", HttpManager.HTTPMETHOD_GET, null);
			fail("a body cut short is no success");
		} catch (FcException e) {
			// Any status except 200 is accepted for a truncated body.
			assertTrue(e.getStatusCode() != 200);
		}
	}

	@Test
	public void non200ReachesOnErrorWithStatusAndBody() throws Exception {
		final FcException[] err = new FcException[1];
		// This runner reports on the main looper, so the loop below pumps it through ShadowLooper
		// every 20 ms for up to 10 seconds.
		AsyncNetRequestRunner.requestUseAsyncTask(base + "/fail", null, HttpManager.HTTPMETHOD_GET,
				new RequestListener() {
					public void onComplete(String response) {
					}

					public void onError(FcException e) {
						err[0] = e;
					}
				});
		long end = System.currentTimeMillis() + 10000;
		while (err[0] == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull(err[0]);
		assertEquals(500, err[0].getStatusCode());
		assertEquals("server broke", err[0].getBody());
	}
}
