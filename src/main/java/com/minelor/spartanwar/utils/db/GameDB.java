/*
 * Opens the game's SQLite database as a single shared SQLiteOpenHelper. On the first call to
 * sharedDB, a database file bundled as a raw resource is copied into the app's database location
 * if no file is there yet. Only after that copy is the helper built from the application context.
 * onCreate and onUpgrade only log, so the tables come entirely from the copied file.
 */
package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameDB extends SQLiteOpenHelper {
	private static final String TAG = "GameDB";
	private static final boolean DEBUG = false;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_FILENAME = "gamedata.sqlite";
	private static final String DATABASE_PATH = "/data/data/" + DeviceInfo.getPackageName() + "/databases";
	
	private static GameDB sharedDB = null;
	public synchronized static GameDB sharedDB() {
		// Stays null, and the copy and creation are retried on the next call, while
		// GameActivity.gameActivity is not set.
		if (sharedDB == null) {
			createDatabase();
			if (GameActivity.gameActivity != null) {
				sharedDB = new GameDB(GameActivity.gameActivity.getApplicationContext());
			}
		}
		return sharedDB;
	}

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugUtil.LogDebug(TAG, "DB onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugUtil.LogDebug(TAG, "DB onUpgrade");
	}

	private static void createDatabase() {
		if (GameActivity.gameActivity == null) {
			return;
		}
		File dbFile = GameActivity.gameActivity.getDatabasePath(DATABASE_FILENAME);
		// An existing file is never overwritten, so data written in earlier runs survives.
		if (dbFile.exists()) {
			return;
		}
		try {
			// Creates the parent directory first, so FileOutputStream can create the file even
			// when that directory is not there yet.
			dbFile.getParentFile().mkdirs();
			InputStream in = GameActivity.gameActivity.getResources().openRawResource(R.raw.gamedata);
			OutputStream out = new FileOutputStream(dbFile);
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 at end of stream, which ends the loop; each pass moves up to 4096
			// bytes.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			DebugUtil.LogException(TAG, e);
		}
	}
}
