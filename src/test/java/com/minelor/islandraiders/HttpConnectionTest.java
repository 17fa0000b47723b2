/*
 * Drives ExtHttpConnection against a loopback HttpServer and checks what reaches the engine's
 * callbacks. Engine stands in for the six jniCallLua* callbacks and collects a list of strings for
 * each connection; answer() waits for the first of them. reply() picks the body, content type,
 * delay and status from the request path, so each request chooses its case by path. Each test
 * starts the server and then the game. Afterwards the /slow handler is released, the server
 * stopped and the engine.key property cleared.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** HTTP requests and downloads as the engine makes them, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HttpConnectionTest.Engine.class})
public class HttpConnectionTest {
	// Sixteen characters, so a 16-byte AES key; the server always encrypts /aes with it, and the
	// client can decrypt only while engine.key is set to it.
	private static final String KEY = "0123456789abcdef";
	private static final String JSON = "{\"gold\":5}";
	// The body served for /png; the binary callback must report exactly these bytes, compared as
	// Arrays.toString text.
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, -1};

	/** What reached the engine, per connection, in the order the GL thread ran it. */
	@Implements(ExtHttpConnection.class)
	public static class Engine {
		/**
		 * Static and keyed by connection object, so the results of concurrent requests stay apart.
		 */
		static final Map<ExtHttpConnection, List<String>> calls = new ConcurrentHashMap<>();
		/**
		 * Injects the connection being shadowed, so add() can file each call under it.
		 */
		@RealObject
		ExtHttpConnection self;

		private void add(String call) {
			// computeIfAbsent with CopyOnWriteArrayList lets the callback thread append while the
			// test thread reads the same list.
			calls.computeIfAbsent(self, k -> new CopyOnWriteArrayList<>()).add(call);
		}

		@Implementation
		protected void jniCallLuaTextCallback(int status, String text) {
			add(status + " text " + text);
		}

		@Implementation
		protected void jniCallLuaJsonCallback(int status, String json) {
			add(status + " json " + json);
		}

		@Implementation
		protected void jniCallLuaBinaryCallback(int status, byte[] data) {
			add(status + " binary " + Arrays.toString(data));
		}

		@Implementation
		protected void jniCallLuaErrorCallback(int status, String error) {
			add(status + " error " + error);
		}

		@Implementation
		protected void jniCallLuaProgressCallback(float percent, byte[] data) {
			// Only the percentage is recorded; the data chunk is ignored.
			add("progress " + percent);
		}

		@Implementation
		protected void jniCallLuaDownloadCallback(int status, String path) {
			add(status + " download " + path);
		}
	}

	private HttpServer server;
	// Holds /slow requests until counted down; stopServer counts it down too, so a pending handler
	// does not sit out its full 5 seconds.
	private final CountDownLatch release = new CountDownLatch(1);
	// Body served for /file; the download test fills it before it starts the request.
	private final byte[] file = new byte[50000];

	@Before
	public void startServer() throws IOException {
		// Port 0 takes a free port, which prepare() reads back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets /slow and /file block their own threads without delaying other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::reply);
		server.start();
		// The game starts after the server is up, and it sets GameActivity.gameActivity, which the
		// download test uses.
		GameTestSupport.startGame();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
		System.clearProperty("engine.key");
	}

	private void reply(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		// Any request body is echoed as "got <body>", for example "got name=ann&score=7"; with no
		// body, /json returns JSON and other paths "hello <path>". The paths below may replace
		// this choice.
		body = body.length > 0 ? ("got " + new String(body, "UTF-8")).getBytes() : path.equals("/json") ? JSON.getBytes() : ("hello " + path).getBytes();
		String type = path.equals("/json") || path.equals("/aes") ? "application/json" : "text/plain";
		if (path.equals("/aes")) {
			// The /aes body is JSON encrypted under KEY with a 16-byte IV, sent as
			// application/json.
			body = NetUtils.aesEncrypt(JSON.getBytes(), KEY.getBytes(), new byte[16]);
		} else if (path.equals("/png")) {
			type = "image/png";
			body = PNG;
		} else if (path.equals("/login")) {
			ex.getResponseHeaders().add("Set-Cookie", "sid=42");
		} else if (path.equals("/whoami")) {
			// Echoes the Cookie header, which shows whether the client sent back the sid from
			// /login; a missing header becomes "null".
			body = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes();
		} else if (path.equals("/file")) {
			body = file;
		}
		try {
			if (path.equals("/slow")) {
				// Waits at most 5 seconds, longer than the 0.5 s timeout given to /slow.
				release.await(5, TimeUnit.SECONDS);
			}
			// Delays /file by 700 ms, longer than the 0.3 s timeout of the download request.
			Thread.sleep(path.equals("/file") ? 700 : 0);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// /untyped sends no Content-Type, and the expected result is still the text callback.
		if (!path.equals("/untyped")) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		// The JVM's client drops the game's own "Connection: close" (a restricted header) and would
		// reuse sockets this server may already be closing; so the server closes them, as asked.
		ex.getResponseHeaders().set("Connection", "close");
		// /fail returns status 500 but still sends the normal body.
		ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Sets up a request the way the engine does. */
	private ExtHttpConnection prepare(String path, String method, String body, int format, int mode, double timeout) {
		// The URL is host:port plus the path, with no scheme.
		ExtHttpConnection c = new ExtHttpConnection("127.0.0.1:" + server.getAddress().getPort() + path, path);
		c.setRequestMethod(method);
		c.setRequestBody(body);
		c.setRequsetFormat(format);
		c.setRequestMode(mode);
		c.setTimeOut(timeout);
		// Every request here sets this, and the assertions rely on its results arriving at the
		// shadowed callbacks.
		c.setHasCommonCallBack(true);
		return c;
	}

	private ExtHttpConnection request(String path, String method, String body, int format, int mode, double timeout) {
		ExtHttpConnection c = prepare(path, method, body, format, mode, timeout);
		c.start();
		return c;
	}

	private static String answer(ExtHttpConnection c) {
		// Callbacks arrive from another thread, so the test waits, idling the main looper, until
		// this connection has an entry.
		GameTestSupport.waitFor(() -> Engine.calls.containsKey(c));
		return Engine.calls.get(c).get(0);
	}

	@Test
	public void textPostJsonEncryptedJsonAndBinaryRepliesReachTheEngine() {
		// With the key set, the encrypted /aes reply decrypts to JSON.
		System.setProperty("engine.key", KEY);
		ExtHttpConnection text = request("/text", "get", "", 1, 0, 10);
		ExtHttpConnection post = request("/post", "post", "name=ann&score=7", 1, 2, 10);
		ExtHttpConnection json = request("/json", "get", "", 3, 2, 10);
		// With format 0 the callback follows the reply's Content-Type: json for /aes, binary for
		// image/png and text for /untyped.
		ExtHttpConnection aes = request("/aes", "get", "", 0, 0, 10);
		ExtHttpConnection png = request("/png", "get", "", 0, 0, 10);
		ExtHttpConnection untyped = request("/untyped", "get", "", 0, 0, 10);

		assertEquals("200 text hello /text", answer(text));
		assertEquals("200 text got name=ann&score=7", answer(post));
		assertEquals("200 json " + JSON, answer(json));
		assertEquals("200 json " + JSON, answer(aes));
		assertEquals("200 binary " + Arrays.toString(PNG), answer(png));
		assertEquals("200 text hello /untyped", answer(untyped));
	}

	@Test
	public void cookiesGoBackAndTimeoutsErrorsAndBadKeysReachTheEngineOnce() throws Exception {
		assertEquals("200 text hello /login", answer(request("/login", "get", "", 1, 0, 10)));
		// /whoami returns the sid that /login set, so cookies are kept across connections.
		assertEquals("200 text sid=42", answer(request("/whoami", "get", "", 1, 0, 10)));

		ExtHttpConnection slow = request("/slow", "get", "", 1, 0, 0.5);
		ExtHttpConnection fail = request("/fail", "get", "", 0, 0, 10);
		ExtHttpConnection noKey = request("/aes", "get", "", 3, 0, 10);
		// The timeout is reported with status 0 through the error callback.
		assertEquals("0 error Connection Timout", answer(slow));
		// A 500 reply still reaches the text callback, carrying its status.
		assertEquals("500 text hello /fail", answer(fail));
		// Without engine.key the /aes body cannot be decoded as JSON, so the error callback fires
		// with status 200.
		assertEquals("200 error Connection get null json, maybe AES Decryption Error", answer(noKey));
		// Releases /slow and waits; one recorded call afterwards shows that a reply arriving after
		// the timeout makes no second callback.
		release.countDown();
		Thread.sleep(500);
		assertEquals(1, Engine.calls.get(slow).size());
	}

	@Test
	public void downloadWritesTheFileWithProgressAndIgnoresTheTimeout() throws Exception {
		for (int i = 0; i < file.length; i++) {
			// Bytes cycle through 0 to 255, so a chunk written out of place would fail the final
			// comparison.
			file[i] = (byte) i;
		}
		File local = new File(GameActivity.gameActivity.getCacheDir(), "downloads/data.bin");
		// Mode 1 with a local path is a download; its 0.3 s timeout is shorter than the 700 ms
		// server delay, yet the download must succeed.
		ExtHttpConnection c = prepare("/file", "GET", "", 0, 1, 0.3);
		c.setLocalPath(local.getPath());
		c.setHasProgressCallBack(true);
		c.start();

		// Waits until the last recorded call is the download callback, because progress entries
		// arrive before it.
		GameTestSupport.waitFor(() -> Engine.calls.containsKey(c)
				&& Engine.calls.get(c).get(Engine.calls.get(c).size() - 1).contains("download"));
		List<String> calls = Engine.calls.get(c);
		assertEquals("200 download " + local.getPath(), calls.get(calls.size() - 1));
		assertEquals("progress 100.0", calls.get(calls.size() - 2));
		// More than three entries means at least two progress reports besides the final 100.0 and
		// the download.
		assertTrue(calls.size() > 3);
		assertArrayEquals(file, Files.readAllBytes(local.toPath()));
	}
}
