/*
 * Drives UpdateManager end to end through MainActivity's launch. The tests serve files from the
 * stubs folder on a local HTTP server whose version element is rewritten per test. The check and
 * download run on background threads and post to the paused main looper, so waitFor alternates
 * sleeping with idling that looper until a condition holds or 10 seconds pass.
 */
package com.pelronor.reslocal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	private HttpServer server;

	/** Serves stubs/ where soft_updat_xml_url points, with the version file's version set. */
	private void serveStubs(String version) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = Files.readAllBytes(Paths.get("stubs" + path));
			if (path.endsWith("version.xml")) {
				// Replaces the first digits after the tag, e.g. <version>1 becomes <version>2.
				// Given the two tests below, the installed versionCode must be 1.
				body = new String(body, UTF_8).replaceAll("<version>\\d+", "<version>" + version).getBytes(UTF_8);
			}
			// Sending the real length lets UpdateManager compute a percentage instead of leaving
			// the bar at 0.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Null when a test started no server, as in the failed-check case.
		if (server != null) server.stop(0);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Runs whatever the worker threads posted to the main looper, which Robolectric does
			// not run on its own.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void newerVersionOffersUpdateThenDownloadsAndInstalls() throws Exception {
		serveStubs("2");
		MainActivity activity = MainActivityTest.launch().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(notice).getTitle().toString());
		assertEquals("发现新版本，是否立即更新？", shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's dismiss and opens the download dialog.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(progress).getTitle().toString());
		assertNotNull(progress.findViewById(R.id.update_progress));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must equal the served package byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/reslocal.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
		assertFalse(progress.isShowing());
	}

	@Test
	public void sameVersionOnlyToasts() throws Exception {
		serveStubs("1");
		MainActivityTest.launch();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedCheckIsLoggedAndThePageStillOpens() throws Exception {
		// No server is started, so the connection fails and UpdateManager logs under its tag
		// instead of showing anything.
		MainActivity activity = MainActivityTest.launch().get();
		waitFor(() -> !ShadowLog.getLogsForTag("UpdateManager").isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(MainActivityTest.SITE + "preview/chenghua/index.jhtml",
				shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl());
	}
}
