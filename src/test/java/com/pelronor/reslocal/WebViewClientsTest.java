/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs on its WebView: link
 * routing, the error page, asset interception, page alerts, geolocation prompts and the file
 * chooser. start() launches a fresh activity before every test and keeps the view and both clients
 * in fields. Dialog answers go through clickLatestDialog, which clicks the latest dialog's button
 * and idles the main looper so queued listeners run. Started activities, results and broadcasts
 * are read back from Robolectric shadows.
 */
package com.pelronor.reslocal;

import static com.pelronor.reslocal.MainActivityTest.SITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import device.MediaProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientsTest {

	private MainActivity activity;
	private WebView view;
	private WebViewClient client;
	private WebChromeClient chrome;

	@Before
	public void start() {
		activity = MainActivityTest.launch().get();
		view = MainActivityTest.webView(activity);
		client = shadowOf(view).getWebViewClient();
		chrome = shadowOf(view).getWebChromeClient();
	}

	private void clickLatestDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linksGoToDialerLocalCopiesBrowserOrWebView() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// True means the client handled the link itself, here by starting an activity with the
		// tel: Uri.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:02884321234"));
		assertEquals(Uri.parse("tel:02884321234"), shadow.getNextStartedActivity().getData());

		String[][] local = {{"101", "service"}, {"103", "callcenter"}, {"105", "peace_chenghua"},
				{"165", "serviceCenter/zxbs"}, {"166", "serviceCenter/zxys"}, {"167", "serviceCenter/zxyy"}};
		for (String[] page : local) {
			// Every mapping is tried with the home page as the last loaded URL.
			view.loadUrl(SITE + "preview/chenghua/index.jhtml");
			client.shouldOverrideUrlLoading(view, SITE + "preview/channel/" + page[0] + ".jhtml");
			assertEquals("file:///android_asset/html/" + page[1] + ".html", shadowOf(view).getLastLoadedUrl());
			// Opening the asset fails the test if the mapped page is not bundled.
			activity.getAssets().open("html/" + page[1] + ".html").close();
		}
		// A channel that is not mapped loads in the WebView at its own URL.
		client.shouldOverrideUrlLoading(view, SITE + "preview/channel/158.jhtml");
		assertEquals(SITE + "preview/channel/158.jhtml", shadowOf(view).getLastLoadedUrl());

		// Links off the site leave the app through an ACTION_VIEW intent.
		client.shouldOverrideUrlLoading(view, "http://example.org/news.html");
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/news.html", browser.getDataString());

		client.shouldOverrideUrlLoading(view, SITE + "content/12.jhtml");
		assertEquals(SITE + "content/12.jhtml", shadowOf(view).getLastLoadedUrl());
		// A site page not in the map starts no activity.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void loadErrorShowsTheBundled404Page() throws Exception {
		// Any load error, here a host lookup failure, replaces the page with the bundled 404
		// asset.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE);
		assertEquals("file:///android_asset/html/error/404.html", shadowOf(view).getLastLoadedUrl());
		activity.getAssets().open("html/error/404.html").close();
	}

	@Test
	public void scriptsAndImagesUnderTheSiteComeFromAssets() throws Exception {
		// Images under the site come from the same path in assets, with a MIME type matching the
		// extension.
		WebResourceResponse logo = client.shouldInterceptRequest(view, SITE + "images/logo.png");
		assertEquals("image/png", logo.getMimeType());
		assertArrayEquals(activity.getAssets().open("images/logo.png").readAllBytes(), logo.getData().readAllBytes());
		// Null lets the WebView fetch normally: for a script not in assets, for CSS, and for any
		// other host.
		assertNull(client.shouldInterceptRequest(view, SITE + "js/missing.js"));
		assertNull(client.shouldInterceptRequest(view, SITE + "css/site.css"));
		assertNull(client.shouldInterceptRequest(view, "http://example.org/images/logo.png"));
	}

	@Test
	public void pageAlertIsAnUncancellableDialogWhoseButtonConfirms() {
		// A result whose receiver ignores the answer; getResult afterwards shows whether the alert
		// was confirmed.
		JsResult result = new JsResult(r -> { });
		// True tells the WebView that the page's alert is handled by the app's own dialog.
		assertTrue(chrome.onJsAlert(view, SITE, "已提交", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("已提交", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(result.getResult());
	}

	@Test
	public void geolocationOkGrantsCancelRefusesNeitherRetained() {
		List<String> answers = new ArrayList<String>();
		// Records each answer as origin, allow and retain, joined by spaces.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
		chrome.onGeolocationPermissionsShowPrompt(SITE, callback);
		assertEquals(SITE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		chrome.onGeolocationPermissionsShowPrompt(SITE, callback);
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		// OK grants and Cancel refuses, and neither answer is retained.
		assertEquals(List.of(SITE + " true false", SITE + " false false"), answers);
	}

	@Test
	public void fileChooserHandsThePickedFileOrPhotoOrNullToThePage() throws Exception {
		List<Uri> received = new ArrayList<Uri>();
		ValueCallback<Uri> callback = received::add;
		// openFileChooser is looked up by reflection, and setAccessible is needed to invoke a
		// public method declared on a class that is not public.
		Method one = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
		Method two = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		one.setAccessible(true);
		two.setAccessible(true);
		ShadowActivity shadow = shadowOf(activity);
		// Must be registered before the first chooser is opened, or the camera intent cannot be
		// built.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		one.invoke(chrome, callback);
		// The chooser wraps an ACTION_GET_CONTENT picker and offers the camera as an initial
		// intent.
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A second request while the first chooser is still open starts nothing.
		two.invoke(chrome, callback, "image/*");
		assertNull(shadow.getNextStartedActivityForResult());
		Uri picked = Uri.parse("content://media/external/images/1");
		// An OK result with data hands the picked Uri to the page as the first callback value.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

		chrome.openFileChooser(callback, "image/*", "camera");
		// An OK result with no data means the camera was used, so the page gets a file Uri for the
		// photo.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Uri photo = received.get(1);
		assertEquals("file", photo.getScheme());
		assertTrue(new File(photo.getPath()).exists());
		// The photo's file is announced to the media scanner with a broadcast carrying the same
		// Uri.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(photo, scan.getData());

		one.invoke(chrome, callback);
		// A cancelled chooser hands null to the page, making three answers: picked, photo, null.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(picked, received.get(0));
		assertEquals(3, received.size());
		assertNull(received.get(2));
	}
}
