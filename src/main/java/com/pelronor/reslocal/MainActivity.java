/*
 * Hosts a single WebView that starts at a page named in resources and steers its navigation with
 * three lookup tables filled by initUrl before the first load. Link clicks go through
 * MyWebViewClient, which may send a link to another app, map it to a bundled asset page, or load
 * it as is; .js and .png requests under one prefix are answered from the assets. Each page start
 * rewrites backToUrl, which onKeyDown then reads to pick the back target. The page's file input is
 * served by MyChromeClient, which stores the pending callback and a camera photo path;
 * onActivityResult later delivers that result.
 */
package com.pelronor.reslocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

	/**
	 * Assigned in onCreate; onKeyDown reads it, so key handling assumes onCreate has run.
	 */
	private WebView myWebView;
	/**
	 * Pending callback for the page's file input, non-null while a chooser is open; the
	 * two-argument openFileChooser returns early while it is set, and onActivityResult clears it
	 * after delivering a result.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * File the camera intent was told to write to; replaced on every createCameraIntent call and
	 * read in onActivityResult when the result carries no data.
	 */
	private String mCameraFilePath;
	
	private Map<String, String> urlLocal = new HashMap<String, String>();
	/**
	 * Codes whose pages make the back key step back two history entries instead of one.
	 */
	private List<String> redirectUrl = new ArrayList<String>();
	/**
	 * Keys are the part of a URL after "chqcms" plus one character, up to and including "jhtml";
	 * setBackUrl swaps that part for the value to build backToUrl.
	 */
	private Map<String,String> exactDestination = new HashMap<String,String>();
	/**
	 * Empty means plain history back; otherwise onKeyDown loads this URL. setBackUrl rewrites it
	 * on every page start.
	 */
	String backToUrl = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the chooser started by MyChromeClient is handled; other request codes are ignored.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled or failed pick yields null, which is still delivered so the page's input
			// resets.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			// RESULT_OK with no data intent is taken as a camera capture written to
			// mCameraFilePath via EXTRA_OUTPUT; the existence check covers a camera that wrote
			// nothing, and the scanner broadcast makes the new photo visible to media apps.
			if (result == null && data == null && resultCode == RESULT_OK) {
				File cameraFile = new File(mCameraFilePath);
				if (cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					Intent updateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
					sendBroadcast(updateIntent);
				}
			}
			// Clearing after delivery lets the next openFileChooser call go ahead.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Tables must be filled before any page load reaches getPath, isRedirect or setBackUrl.
		initUrl();
		myWebView = this.findViewById(R.id.webView01);
		WebSettings settings = myWebView.getSettings();
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		// Geolocation permission data is kept in the app's private "database" directory.
		String geolocationDatabasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(geolocationDatabasePath);
		settings.setDomStorageEnabled(true);
		settings.setFixedFontFamily("Helvetica");
		
		myWebView.setWebChromeClient(new MyChromeClient());
		myWebView.requestFocusFromTouch();
		String url = this.getResources().getString(R.string.url_index);
		myWebView.loadUrl(url);
		myWebView.setWebViewClient(new MyWebViewClient());
		
		// Runs after the first page load has begun; any exception is printed and swallowed so a
		// failed check does not stop startup.
		UpdateManager mUm = new UpdateManager(this);
		try {
			mUm.checkUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fills the three routing tables. Example: a page at ".../chqcms/preview/channel/117.jhtml"
	 * gets back target ".../chqcms/preview/channel/103.jhtml#3".
	 */
	private void initUrl() {
		urlLocal.put("103", "html/callcenter.html");
		urlLocal.put("105", "html/peace_chenghua.html");
		urlLocal.put("101", "html/service.html");
		
		urlLocal.put("167", "html/serviceCenter/zxyy.html");
		urlLocal.put("166", "html/serviceCenter/zxys.html");
		urlLocal.put("165", "html/serviceCenter/zxbs.html");
		
		redirectUrl.add("573");
		redirectUrl.add("513");
		redirectUrl.add("574");
		redirectUrl.add("514");
		redirectUrl.add("572");
		redirectUrl.add("575");
		redirectUrl.add("576");
		redirectUrl.add("512");
		redirectUrl.add("510");
		
		exactDestination.put("preview/channel/158.jhtml", "preview/chenghua/index.jhtml");
		exactDestination.put("preview/channel/101.jhtml", "preview/chenghua/index.jhtml");
		exactDestination.put("preview/channel/103.jhtml", "preview/chenghua/index.jhtml");
		exactDestination.put("preview/channel/104.jhtml", "preview/chenghua/index.jhtml");
		exactDestination.put("preview/channel/105.jhtml", "preview/chenghua/index.jhtml");
		exactDestination.put("preview/channel/117.jhtml", "preview/channel/103.jhtml#3");
		exactDestination.put("telphoneDetails/.jhtml", "preview/channel/103.jhtml");
		exactDestination.put("messagePageDetails/.jhtml", "preview/channel/103.jhtml");
		exactDestination.put("preview/channel/244.jhtml", "preview/channel/103.jhtml#2");
		exactDestination.put("preview/channel/245.jhtml", "preview/channel/103.jhtml#2");
		exactDestination.put("preview/channel/246.jhtml", "preview/channel/103.jhtml#2");
		exactDestination.put("toClassifiedUsualProblem/%E5%92%A8%E8%AF%A2.jhtml", "preview/channel/103.jhtml#4");
		exactDestination.put("preview/channel/165.jhtml", "preview/channel/101.jhtml");
		exactDestination.put("preview/channel/166.jhtml", "preview/channel/101.jhtml");
		exactDestination.put("preview/channel/167.jhtml", "preview/channel/101.jhtml");
		exactDestination.put("preview/channel/203.jhtml", "preview/channel/105.jhtml#2");
		exactDestination.put("preview/channel/321.jhtml", "preview/channel/105.jhtml#2");
		exactDestination.put("preview/channel/400.jhtml", "preview/channel/105.jhtml#2");
		exactDestination.put("preview/channel/202.jhtml", "preview/channel/105.jhtml#3");
		exactDestination.put("preview/channel/261.jhtml", "preview/channel/105.jhtml#3");
		exactDestination.put("preview/channel/303.jhtml", "preview/channel/105.jhtml#4");
		exactDestination.put("preview/channel/124.jhtml", "preview/channel/105.jhtml#5");
		exactDestination.put("preview/channel/121.jhtml", "preview/channel/101.jhtml");
		exactDestination.put("preview/channel/145.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/146.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/147.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/148.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/149.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/150.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/151.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/152.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/153.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/154.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/155.jhtml", "preview/channel/121.jhtml");
		exactDestination.put("preview/channel/156.jhtml", "preview/channel/121.jhtml");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, the two online index URLs ask to exit instead of going back; otherwise an
		// empty backToUrl means history back (twice for codes in redirectUrl, e.g.
		// ".../573.jhtml"), and a set one is loaded as a new page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			
			String url = this.getResources().getString(R.string.url_index_online);
			String url2 = this.getResources().getString(R.string.url_index_online2);
			String urlNow = myWebView.getUrl();
			
			if((url.equals(urlNow) || url2.equals(urlNow))) {
				showTips();
			} else {
				if("".equals(backToUrl)) {
					if(isRedirect(urlNow)) myWebView.goBack();
					myWebView.goBack();
				} else {
					myWebView.loadUrl(backToUrl);
				}
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showTips();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Back is always consumed; with no history it opens the exit dialog. Other keys go on as usual.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed without further action.
		int id = item.getItemId();
		if (id == R.id.action_settings) 
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {     		
        super.onConfigurationChanged(newConfig);
    }  
	
	/**
	 * Exit confirmation: the positive button finishes the activity, the negative one only
	 * dismisses the dialog.
	 */
	private void showTips() {
		String title = this.getResources().getString(R.string.exit_title);
		String message = this.getResources().getString(R.string.exit_message);
		String ok = this.getResources().getString(R.string.exit_ok);
		String cancel = this.getResources().getString(R.string.exit_cancel);

		AlertDialog alertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).create();
		alertDialog.show();
	}
	
	private String getPath(String url)
	{
		// URLs with a fragment are never rewritten.
		if(url.indexOf("#") != -1) return url;
		
		int preIndex = url.lastIndexOf("/")+1;
		int sufIndex = url.lastIndexOf(".");

		if(preIndex <= sufIndex) 
		{
			String urlCode = url.substring(preIndex, sufIndex);
			// A segment named "index" is kept even if it were in urlLocal.
			if("index".equals(urlCode)) return url;
			
			if(urlLocal.get(urlCode) != null)
			{
				url = "file:///android_asset/" + urlLocal.get(urlCode);
			}
		}
		return url;
	}
	
	/**
	 * Uses the same code extraction as getPath; true only when that code is listed in redirectUrl.
	 */
	private boolean isRedirect(String url)
	{
		boolean redirect = false;
		int preIndex = url.lastIndexOf("/")+1;
		int sufIndex = url.lastIndexOf(".");
		
		if(preIndex <= sufIndex) 
		{
			String urlCode = url.substring(preIndex, sufIndex);
			
			if(redirectUrl.contains(urlCode))
			{
				redirect = true;
			}
		}
		return redirect;
	}
	
	
	/**
	 * Handles page starts, load errors, link clicks and resource requests for the WebView.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public  void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs before the page loads, so backToUrl always belongs to the page being shown when
			// back is pressed.
			setBackUrl(url);
			super.onPageStarted(view, url, favicon);
		}
		 
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// The failed page is replaced by the bundled error page.
			view.loadUrl("file:///android_asset/html/error/404.html");
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true in every branch means the WebView never loads a link by itself; each
			// branch either hands the URL to another app or calls loadUrl. tel: links go to the
			// phone app.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if(view.getUrl().startsWith("http") && url.startsWith(MainActivity.this.getResources().getString(R.string.url_prefix))) {
					view.loadUrl(getPath(url));
					
			} else if(!url.startsWith(MainActivity.this.getResources().getString(R.string.inner_url))) {
				
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);

			} else {
					view.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) { 
			
			super.onPageFinished(view, url);
		}
		
		private void setBackUrl(String url) {
			int start = url.indexOf("chqcms");
			int end = url.indexOf("jhtml");
			if(start != -1 && end != -1 && start < end) {
				String backNowUrl = url.substring(start+7, end+5);
				if(backNowUrl.indexOf("_") != -1) {
					// Drops an underscore page number before the dot, e.g.
					// "telphoneDetails/_45.jhtml" becomes "telphoneDetails/.jhtml", so paged URLs
					// share one table key; the split still uses the original text to find the
					// prefix.
					String backNow = backNowUrl.replaceAll("_[0-9]*\\.", "\\.");
					if(exactDestination.get(backNow) != null) {
						backToUrl = url.split(backNowUrl)[0] + exactDestination.get(backNow);
					} else {
						backToUrl = "";
					}
						
				} else {

					if(exactDestination.get(backNowUrl) != null) {
						backToUrl = url.split(backNowUrl)[0] + exactDestination.get(backNowUrl);
					} else {
						backToUrl = "";
					}
				}
			} else {
				backToUrl = "";
			}
		}
		
		/**
		 * Requests under ip_prefix ending in .js or .png are answered from the asset of the same
		 * relative path; any other request, or a missing asset (exception swallowed), returns null
		 * so the WebView fetches it normally.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = null;
			String PRE_URL = MainActivity.this.getResources().getString(R.string.ip_prefix);
			if(url != null && url.startsWith(PRE_URL))
			{
				InputStream localCopy = null;
				String localAddr = url.replaceFirst(PRE_URL, "");
				if(url.endsWith(".js"))
				{
					try {
						localCopy = MainActivity.this.getAssets().open(localAddr);
						response = new WebResourceResponse("text/javascript", "UTF-8", localCopy);
					} catch (Exception e) {}
				}
				else if (url.endsWith(".png"))
				{
					try {
						localCopy = MainActivity.this.getAssets().open(localAddr);
						response = new WebResourceResponse("image/png", "UTF-8", localCopy);
					} catch (Exception e) {}
				}
			}
			return response;
		}
	}
	
	
	/**
	 * Turns page alerts and geolocation prompts into native dialogs and serves file inputs through
	 * a chooser.
	 */
	private class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			// Not cancelable, so "ok" is the only exit and always confirms the result, which
			// releases the page's script; returning true marks the alert as handled.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.title)
					.setMessage(message)
					.setPositiveButton("ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Shows the requesting origin; OK grants and Cancel denies, and the false third
			// argument asks WebView not to remember the choice.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.title)
					.setMessage(origin)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									callback.invoke(origin, true, false);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									callback.invoke(origin, false, false);
								}
							});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
		
		/**
		 * Forwards with an empty accept type to the two-argument form.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			if (mUploadMessage != null)
				return;
			mUploadMessage = uploadMsg;
			startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
		}

		/**
		 * Unlike the two-argument form, this replaces any pending callback instead of returning
		 * early.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
		}

		/**
		 * A chooser that lists camera capture as an extra option next to GET_CONTENT for any
		 * openable file; building it also sets a new mCameraFilePath.
		 */
		private Intent createDefaultOpenableIntent() {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			Intent chooser = createChooserIntent(createCameraIntent());
			chooser.putExtra(Intent.EXTRA_INTENT, intent);
			return chooser;
		}

		private Intent createChooserIntent(Intent... intents) {
			Intent chooser = new Intent(Intent.ACTION_CHOOSER);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
			chooser.putExtra(Intent.EXTRA_TITLE, "文件选择");
			return chooser;
		}

		/**
		 * Creates the photo folder under public DCIM before handing a time-stamped .jpg path to
		 * the camera app.
		 */
		private Intent createCameraIntent() {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
			cameraDataDir.mkdirs();
			mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
			return cameraIntent;
		}
	}
}
