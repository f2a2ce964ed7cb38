/*
 * Checks the records menu list, built through PresetDownloadTest.menuList with type 2, under
 * Robolectric. Files in the public records folder become rows whose "name" is the file name, and a
 * row click starts an ACTION_VIEW intent for that file with an audio type. Removed storage, or a
 * mounted one with no records, gives a single row holding a message string. Rows are read through
 * the adapter as maps.
 */
package com.renmeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The records list (MenuActivity type 2). */
@RunWith(RobolectricTestRunner.class)
public class RecordsListTest {
	/**
	 * The field is built again for each test instance, and only the first test creates the folder
	 * and its files.
	 */
	private final File dir = Environment.getExternalStoragePublicDirectory(Player.RECORDS_FOLDER);

	// Each take in the records folder is a row, and a click opens it in an audio player
	@Test
	public void listsTakesAndOpensOneInPlayer() throws Exception {
		// Storage must read as mounted before the list is built, since the other test shows that
		// removed storage gives only a message row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir.mkdirs();
		new File(dir, "take1.wav").createNewFile();
		new File(dir, "take2.wav").createNewFile();
		// The list is built after both files exist, so it holds two rows.
		ListView list = PresetDownloadTest.menuList((byte) 2);
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
		assertEquals(2, names.size());
		// The rows are compared as a set because their order is not asserted, and indexOf then
		// finds where take2 landed.
		assertEquals(Set.of("take1.wav", "take2.wav"), new HashSet<Object>(names));
		int take2 = names.indexOf("take2.wav");
		// The position and the id passed are both take2's index, with the row view taken from the
		// adapter itself.
		list.performItemClick(list.getAdapter().getView(take2, null, list), take2, take2);
		// The intent is read from the shadow of the activity that owns the list.
		Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/*", intent.getType());
		assertEquals(Uri.fromFile(new File(dir, "take2.wav")), intent.getData());
	}

	// Without storage, or with no records, the list is a single message row
	@Test
	public void showsMessageRowWithoutStorageOrRecords() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Removed storage is checked first and gives the storage message, whatever the folder
		// holds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(ctx.getString(R.string.ext_storage_not_available), onlyRow());
		// Mounted storage gives the no-records message only because this test creates no files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(ctx.getString(R.string.no_records), onlyRow());
	}

	/**
	 * Builds a fresh list on each call, so a storage state set just before is used, and fails
	 * unless there is exactly one row.
	 */
	private static Object onlyRow() {
		ListView list = PresetDownloadTest.menuList((byte) 2);
		assertEquals(1, list.getAdapter().getCount());
		return ((Map<?, ?>) list.getAdapter().getItem(0)).get("name");
	}
}
