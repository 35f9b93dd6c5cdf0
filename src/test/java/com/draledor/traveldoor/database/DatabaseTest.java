package com.draledor.traveldoor.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until DataApplication is in the build
public class DatabaseTest {

	@Test
	public void schemaIsCreated() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
		Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name != 'sqlite_sequence'", null);
		c.moveToFirst();
		assertEquals(18, c.getInt(0));
	}
}
