package com.alvidex.stroke.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * It answers the media scanner's "scan_file" call: each scanned file gets an image uri of its own,
 * the same one when it is scanned again. The tests and the start register it with register().
 */
public class MediaProviderStub extends ContentProvider {

	private final List<String> mScanned = new ArrayList<String>();

	public static void register() {
		Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
	}

	@Override
	public Bundle call(String method, String path, Bundle extras) {
		if (!mScanned.contains(path)) mScanned.add(path);
		final Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mScanned.indexOf(path) + 1));
		return result;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows here: null, where the real media provider returns a cursor.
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
