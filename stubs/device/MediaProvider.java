/*
 * Whatever method name a call gives, it answers with a new external files Uri one id higher,
 * unlike the device's provider, which acts per method.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. Android
 * asks it to scan the camera's file:// output when a chooser starts and puts the content Uri that
 * it answers in the camera intent; each scan gets the next id. Register it with
 * Robolectric.setupContentProvider.
 */
public class MediaProvider extends ContentProvider {

	private long scanned;

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", ++scanned));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
