/*
 * Robolectric tests of MainActivity's start, back-key handling, exit dialog, options menu and
 * rotation. launch() resolves the manifest's launcher intent and runs the activity through
 * setup(), and the other test classes reuse it together with webView() and SITE. Page loads are
 * not fetched: ShadowWebView records the last URL, and the tests call the WebViewClient callbacks
 * by hand to tell the activity which page is current.
 */
package com.pelronor.reslocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The site root the activity is expected to open; the update tests serve their files on the
	 * same host and port.
	 */
	static final String SITE = "http://127.0.0.1:8080/chqcms/";

	/** Starts the manifest's launcher activity, as the host does. */
	static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.pelronor.reslocal");
		// Fails unless the manifest declares MainActivity as the launcher for this package.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() drives create, start and resume, so the WebView is configured and the first URL
		// requested before the test body runs.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.webView01);
	}

	@Test
	public void startLoadsTheIndexInAConfiguredWebView() {
		WebView view = webView(launch().get());
		ShadowWebView shadow = shadowOf(view);
		assertEquals(SITE + "preview/chenghua/index.jhtml", shadow.getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(view.getSettings().getDomStorageEnabled());
		assertTrue(view.getSettings().getDatabaseEnabled());
		assertTrue(view.getSettings().getBuiltInZoomControls());
		assertNotNull(shadow.getWebViewClient());
		assertNotNull(shadow.getWebChromeClient());
	}

	@Test
	public void backAsksOnHomeLoadsMappedTargetsAndStepsBackOverRedirects() {
		MainActivity activity = launch().get();
		WebView view = webView(activity);
		ShadowWebView shadow = shadowOf(view);
		// History is present, yet the first back press on the home page must still ask to exit
		// rather than go back.
		shadow.setCanGoBack(true);
		WebViewClient client = shadow.getWebViewClient();

		// A null event is passed, so back handling must rely on the key code alone.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertExitDialog();

		// Each pair is a visited page and the page back must load instead, e.g. channel 117 goes
		// to 103.jhtml#3 rather than a history step.
		String[][] mapped = {{"preview/channel/158_2.jhtml", "preview/chenghua/index.jhtml"},
				{"preview/channel/117.jhtml", "preview/channel/103.jhtml#3"}};
		for (String[] page : mapped) {
			view.loadUrl(SITE + page[0]);
			// Called by hand because the shadow runs no client callbacks; this is how the activity
			// learns the current URL.
			client.onPageStarted(view, SITE + page[0], null);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertEquals(SITE + page[1], shadow.getLastLoadedUrl());
		}

		view.loadUrl(SITE + "preview/channel/573.jhtml");
		client.onPageStarted(view, SITE + "preview/channel/573.jhtml", null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// One press on channel 573 gives two goBack calls, stepping over the page that redirected
		// there.
		assertEquals(2, shadow.getGoBackInvocations());

		view.loadUrl(SITE + "content/9.jhtml");
		client.onPageStarted(view, SITE + "content/9.jhtml", null);
		shadow.setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// An ordinary page with history steps back once, taking the total from 2 to 3.
		assertEquals(3, shadow.getGoBackInvocations());

		// Clears the last dialog so the next assertion can only see a dialog shown by the
		// following press.
		ShadowAlertDialog.reset();
		shadow.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertExitDialog();
		ShadowAlertDialog.reset();
		// Keys other than back return false so the system handles them, and they open no dialog.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static AlertDialog assertExitDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void exitDialogOkFinishesAndCancelKeeps() {
		MainActivity activity = launch().get();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The click only queues the dismiss and listener work; idling the main looper runs it
		// before isFinishing is checked.
		assertExitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertExitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuShowsSettingsAndConsumesIt() {
		MainActivity activity = launch().get();
		// RoboMenu is an in-memory menu, so onCreateOptionsMenu's inflation can be inspected
		// without a real action bar.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle().toString());
		// clickMenuItem returns true only when the activity reports the item as handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
	}

	@Test
	public void rotationKeepsTheActivityAndPage() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		WebView view = webView(activity);
		// Copies the current configuration so that only orientation and screen size change.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		landscape.screenWidthDp = 800;
		landscape.screenHeightDp = 400;
		controller.configurationChange(landscape);
		// ActivityController.configurationChange recreates the activity unless the manifest's
		// configChanges cover the change, so same instance and same WebView mean the page is kept
		// without reloading.
		assertSame(activity, controller.get());
		assertSame(view, webView(controller.get()));
		assertEquals(SITE + "preview/chenghua/index.jhtml", shadowOf(view).getLastLoadedUrl());
	}
}
