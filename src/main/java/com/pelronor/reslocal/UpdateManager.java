/*
 * Checks the server version file on a worker thread, then uses mHandler to return to the main
 * thread and show a toast or the update notice. Accepting the notice opens a progress dialog and
 * starts a second worker. That worker streams the package to external storage, posts progress back
 * and finally starts the system installer. mVersionInfo is written by the check and read by the
 * download, and cancelUpdate is the only signal from the main thread to that worker.
 */
package com.pelronor.reslocal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the version file at R.string.soft_updat_xml_url (elements version, name and url) and, when
 * its version is higher than the app's versionCode, offers to download the package and install it.
 * Network work runs off the main thread; dialogs are shown on it.
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";

	private Context mContext;
	/**
	 * Bound to the main looper, so runnables posted from the worker threads run where Toasts and
	 * dialog views may be touched.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds each direct child element of the version file, keyed by tag name; downloadApk later
	 * reads name and url from it.
	 */
	private Map<String, String> mVersionInfo;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Written by the cancel button on the main thread and read by the download thread, hence
	 * volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		// Network access on the main thread throws NetworkOnMainThreadException, so the check gets
		// its own thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					final boolean newer = isUpdate();
					mHandler.post(new Runnable() {
						public void run() {
							if (newer) {
								showNoticeDialog();
							} else {
								Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch (Exception e) {
					// No server or a bad version file: the app goes on without an update.
					Log.e(TAG, "update check failed", e);
				}
			}
		}).start();
	}

	private boolean isUpdate() throws Exception {
		int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		InputStream in = new URL(mContext.getString(R.string.soft_updat_xml_url)).openStream();
		try {
			mVersionInfo = parseXml(in);
		} finally {
			in.close();
		}
		// A missing version element or non-numeric text throws here and lands in checkUpdate's
		// catch. Equal versions are not newer: server 1 against installed 1 gives the toast, while
		// server 2 gives the notice.
		return Integer.parseInt(mVersionInfo.get("version").trim()) > versionCode;
	}

	private static Map<String, String> parseXml(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		Map<String, String> info = new HashMap<String, String>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Skips the whitespace text and comment nodes between elements; if a tag name repeats,
			// the last value wins.
			if (children.item(i) instanceof Element) {
				info.put(children.item(i).getNodeName(), children.item(i).getTextContent());
			}
		}
		return info;
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				}).create();
		// The dialog and mProgress are assigned before the worker starts, so the progress
		// runnables it posts never see them unset.
		mDownloadDialog.show();
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "download");
			dir.mkdirs();
			// The file name comes from the name element, so name reslocal writes
			// download/reslocal.apk and replaces any earlier file of that name.
			final File apk = new File(dir, mVersionInfo.get("name").trim() + ".apk");
			URLConnection conn = new URL(mVersionInfo.get("url").trim()).openConnection();
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			try {
				byte[] buf = new byte[1024];
				int count = 0;
				int read;
				// Cancel is tested before every read, so after a cancel the loop stops at its next
				// check and the install below is skipped.
				while (!cancelUpdate && (read = in.read(buf)) != -1) {
					out.write(buf, 0, read);
					count += read;
					// Percent of a known length: 1024 of 2048 bytes gives 50. The long multiply
					// keeps count * 100 from overflowing int past about 21 MB, and an unknown
					// length of -1 leaves the bar at 0.
					final int progress = length > 0 ? (int) (count * 100L / length) : 0;
					mHandler.post(new Runnable() {
						public void run() {
							mProgress.setProgress(progress);
						}
					});
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelUpdate) {
				mHandler.post(new Runnable() {
					public void run() {
						mDownloadDialog.dismiss();
						installApk(apk);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, including a missing name or url element, is only logged and no install
			// starts.
			Log.e(TAG, "download failed", e);
		}
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may be a non-Activity context, which can start an activity only
		// in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
