/*
 * Keeps the game's cached SharedPreferences and editor, checks external storage, and runs the
 * resource update and unzip steps. initGameSettings must run first, because init is the only code
 * that fills preferences and editor from GameActivity.gameActivity; the save methods and getters
 * dereference those fields directly. isAppVersionExpired loads the installed versionCode into
 * appVersion, and unzipGameData later writes that value to KEY_CURRENT_VERSION after its
 * background thread deletes the old folders. Progress and outcome reach GameActivity.gameHandler
 * as messages 1000 to 1003, and purge drops the cached preferences.
 */
package com.minelor.spartanwar.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.LocaleUitls;
import com.minelor.spartanwar.utils.notification.LocalNotificationService;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {

	private static final String TAG = "DataUtils";

	public static final String SHARED_PREFERENCES_NAME = "spartan_war_config";

	/**
	 * Null until init runs with a non-null GameActivity.gameActivity, and null again after purge.
	 */
	private static SharedPreferences preferences = null;

	/**
	 * Shared by every save method; each save commits at once, so values are on disk before the
	 * method returns.
	 */
	private static SharedPreferences.Editor editor = null;

	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";//zip文件的版本更新标识

	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";//资源已经热更新

	public static final String KEY_HAS_REMOVE_PREVIOUS_RES = "KEY_HAS_REMOVE_PREVIOUS_RES";//资源已经移除之前的版本资源

	public static final String RESOURCE_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + DeviceInfo.APP_SUB_PATH;

	public static final String APP_DOC_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + DeviceInfo.DOC_SUB_PATH;

	public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";

	public static final String KEY_IS_USER_INITIATED_GPGS_SIGNIN = "KEY_IS_USER_INITIATED_GPGS_SIGNIN";	
	
	private static final boolean DEBUG = true;
	//资源解压完成设置的的版本值
	private static int appVersion = 0; //zip文件的版本更新标识

	private static boolean isFirstInstall = false;

	/**
	 * When gameActivity is null nothing is assigned, and later calls that use preferences or
	 * editor throw NullPointerException.
	 */
	private static void init() {
		if (null != GameActivity.gameActivity) {
			preferences = GameActivity.gameActivity.getSharedPreferences(
					SHARED_PREFERENCES_NAME, 0);
			editor = preferences.edit();
		}
	}

	public static SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public static void saveBooleanValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public static void saveStringValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Used as the expected total of uncompressed bytes, the denominator for unzip progress
	 * percentages.
	 */
	public static final long RESOURCE_UNZIPPED_SIZE = 107417280L;
	/**
	 * The product is computed in int and is 104857600, which fits without overflow.
	 */
	private static final long GAME_NEEDED_SPACE_SIZE = 100 * 1024 * 1024; // 100M  
	
	private static final boolean DEBUG_STORAGE = true;
	
	public static void initGameSettings() {
		init();
		// The -1 default means the key was never written, which marks a first install; only a
		// successful unzipGameData writes this key.
		int existingVersion = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
		if (existingVersion == -1) {
			isFirstInstall = true;
		}

		// Defaults are rewritten whenever the unzip flag is false: before the first successful
		// update, and after an update that set it false and then failed.
		if (!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)) {
			editor.putBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, true);
			editor.putBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, true);
			editor.putString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage()); //初始化设备语言

			editor.commit();
		}
	}

	/**
	 * use it carefully, microseconds may be involved.
	 * @return true if external storage is mounted, else false.
	 */
	public static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		DebugUtil.LogDebug(TAG, "ExternalStorageState: " + state);
		// compareTo returning 0 means an exact string match with the mounted state.
		return (state.compareTo(Environment.MEDIA_MOUNTED) == 0);
	}

	/**
	 * @return true if there is enough storage left for our game.
	 */
	public static boolean isStorageSpaceEnough(long existAppDataSize) {
		long[] sizeInfo = getSDCardSize();
		// Already existing app data counts toward the 100M budget; with 30M existing, only 70M
		// must be free, and above 100M the need is negative. When storage is unmounted the
		// available size is 0.
		long neededSize = GAME_NEEDED_SPACE_SIZE - existAppDataSize;
		DebugUtil.LogVerbose(TAG, String.format("Available size: %d, need size: %d", sizeInfo[1], neededSize));
		return (sizeInfo[1] >= (neededSize));
	}

	public static boolean isStorageSpaceEnough() {
		return isStorageSpaceEnough(0);
	}

	/**
	 * Get the size of external storage for the newly installed game.
	 * @return data is a long array with two values. params[0] is total size, params[1] is available size.
	 */
	public static long[] getSDCardSize() {
		long[] sizeInfo = { 0, 0 };
		if (isStorageMounted()) {
			File externalStoragePath = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(externalStoragePath.getPath());
			// The int values are widened to long before multiplying, since 4096 bytes times
			// 1,000,000 blocks already exceeds the int range.
			int blockSize = sf.getBlockSize();
			int blockCount = sf.getBlockCount();
			int availCount = sf.getAvailableBlocks();
			sizeInfo[0] = (long) blockSize * blockCount;
			sizeInfo[1] = (long) blockSize * availCount;
			DebugUtil.LogVerbose(TAG, String.format("ExternalStorage total_size: %d format: %s, availabe_size: %d format: %s", 
					sizeInfo[0], formatSize(sizeInfo[0]), sizeInfo[1], formatSize(sizeInfo[1])));
		}
		return sizeInfo;
	}

	public static String formatSize(long sizeInBytes) {
		return formatSize(sizeInBytes, false);
	}

	public static String formatSize(long sizeInBytes, boolean shortFloatPrecision) {
		float f = (float) sizeInBytes;
		String unit = "B";
		// Units step up past 900 rather than 1024, so 1000 bytes becomes 1000/1024 = 0.9766 and
		// prints as "0.98KB".
		if (f > 900) {
			unit = "KB";
			f /= 1024;
		}
		if (f > 900) {
			unit = "MB";
			f /= 1024;
		}
		if (f > 900) {
			unit = "GB";
			f /= 1024;
		}
		if (f > 900) {
			unit = "TB";
			f /= 1024;
		}
		if (f > 900) {
			unit = "PB";
			f /= 1024;
		}

		String result = "";
		// Precision shrinks as the number grows; 5242880 bytes becomes 5120KB, then 5.0MB, printed
		// "5.00MB", or "5.0MB" with short precision. String.format uses the default locale, so the
		// decimal mark can be a comma.
		if (f < 1) {
			result = String.format("%.2f", f);
		} else if (f < 10) {
			if (shortFloatPrecision) {
				result = String.format("%.1f", f);
			} else {
				result = String.format("%.2f", f);
			}
		} else if (f < 100) {
			if (shortFloatPrecision) {
				result = String.format("%.0f", f);
			} else {
				result = String.format("%.2f", f);
			}
		} else {
			result = String.format("%.0f", f);
		}

		result += unit;
		return result;
	}

	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	/**
	 * Returns true when the stored version is lower than the installed versionCode; on a first
	 * install the stored -1 is below any non-negative code. If the package lookup fails,
	 * appVersion keeps its previous value.
	 */
	public static boolean isAppVersionExpired() {
		boolean appVersionExpired = false;
		if (null == GameActivity.gameActivity) {
			DebugUtil.LogDebug("unzipFile", "GameActivity.gameActivity  is null");
		} else {

			PackageManager packageManager = GameActivity.gameActivity.getPackageManager();

			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(GameActivity.gameActivity.getPackageName(), 0);
				appVersion = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				DebugUtil.LogException(TAG, e);
			}

			int currentVer = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
			DebugUtil.LogDebug("unzipFile", "currentVer :" + currentVer + ",appVersion : " + appVersion);

			if (currentVer < appVersion) {
				appVersionExpired = true;
			}
		}
		return appVersionExpired;
	}

	public static void unzipGameData() {

		// Written false before any work, so an update that dies midway leaves the flag false and
		// initGameSettings still treats the data as not updated.
		saveBooleanValue(KEY_HAS_UNZIP_DATA, false); //正在进行热更新，这个值是用来进行热更新完成的安全检测的。

		Thread unzipThread = new Thread() {

			@Override
			public void run() {
					try {
						DebugUtil.LogDebug(TAG, "uzipGameData");
						// Message 1000 is sent before deletion starts.
						GameActivity.gameHandler.sendEmptyMessage(1000);
						// True also deletes the DOC_SUB_PATH folder, not only the resource folder.
						boolean eraseSaveData = true;
						// A failed delete, or a null handler, ends in the 1001 branch.
						deleteExistingAssetFile(eraseSaveData);

					} catch (Exception e) {
						DebugUtil.LogException(TAG, e);
						GameActivity.gameHandler.sendEmptyMessage(1001);
						return;
					}
					// Reached only when deletion did not throw; the flag and version are saved
					// before 1003 is sent.
					saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
					saveIntValue(KEY_CURRENT_VERSION, appVersion);

					GameActivity.gameHandler.sendEmptyMessage(1003);
				}
		};
		unzipThread.start();
	}

	/**
	 * 删除旧文件
	 */
	public static void deleteExistingAssetFile(boolean eraseSaveData) {

		String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		try {
			deleteFileRecursively(sdcardDir + DeviceInfo.APP_SUB_PATH);
			if (eraseSaveData) {
				deleteFileRecursively(sdcardDir + DeviceInfo.DOC_SUB_PATH);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			// Wrapping rethrows to the caller, so unzipGameData's catch sends 1001.
			throw new RuntimeException(e);
		}

	}

	private static void removePreviousRes(String rootPath) {
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete does not
	 * remove a non-empty directory. A missing path is only logged.
	 */
	private static void deleteFileRecursively(String path) throws IOException {
		File f = new File(path);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files.length == 0) {
					DebugUtil.LogDebug(TAG, "delete directory: " + f.getPath());
					f.delete();
				} else {
					for (int i = 0; i < files.length; i++) {
						deleteFileRecursively(files[i].getAbsolutePath());
					}
					DebugUtil.LogDebug(TAG, "delete directory: " + f.getPath());
					f.delete();
				}
			} else {
				DebugUtil.LogDebug(TAG, "delete file: " + f.getPath());
				f.delete();
			}
		} else {
			DebugUtil.LogDebug(TAG, "delete file does not exist: " + path);
		}
	}

	/**
	 * 
	 * @param ctx 
	 * @param assetFileName zip包名
	 * @param outputDirectory 解压的目标位置
	 * @param isReWrite 如果文件存在是否覆盖？<br>
	 *  true 覆盖<br>
	 *  false 不覆盖
	 * @throws IOException
	 */
	public static void unzipAssetFile(Context ctx, String assetFileName, String outputDirectory, boolean isReWrite)
			throws IOException {
		InputStream zipIN = ctx.getAssets().open(assetFileName);
		unzipFile(zipIN, outputDirectory, isReWrite);
	}

	/**
	 * Extracts into the zip's own parent directory, overwriting existing files, then deletes the
	 * zip; if the file is absent nothing happens.
	 */
	public static void unzipDownloadFile(String filePath) throws IOException {
		File fileZip = new File(filePath);
		if (fileZip.exists()) {
			InputStream zipIN = new FileInputStream(fileZip);
			unzipFile(zipIN, fileZip.getParentFile().getAbsolutePath(), true);
			fileZip.delete();
		}
	}

	public static void unzipFile(InputStream zipIN, String outputDirectory, boolean isReWrite) throws IOException {
		File file = new File(outputDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}

		CheckedInputStream checksum = new CheckedInputStream(zipIN, new Adler32());
		BufferedInputStream bufferedInputStream = new BufferedInputStream(checksum);
		ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

		ZipEntry zipEntry = null;
		// count, sum and lastPercent span all entries, so progress is cumulative over the whole
		// archive rather than per file.
		int count = -1;

		byte buf[] = new byte[20 * 1024];
		float sum = 0; //从zip输入流读到的总字节数
		float percent = 0;
		int iPercent = 0;
		int lastPercent = 0;
		try {
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					File fileTmp = resolveZipEntry(outputDirectory, zipEntry.getName());
					// With isReWrite false, existing entries are skipped and their bytes are not
					// added to sum, so progress can end below 100.
					if (!isReWrite && fileTmp.exists()) {
						continue;
					}
					fileTmp.mkdir();
					continue;
				}

				File fileTmp = resolveZipEntry(outputDirectory, zipEntry.getName());
				if (!isReWrite && fileTmp.exists()) {
					continue;
				}

				fileTmp.createNewFile();

				FileOutputStream out = new FileOutputStream(fileTmp);
				CheckedOutputStream checkout = new CheckedOutputStream(out, new Adler32());
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(checkout);
				try {
					// Reading from ZipInputStream returns only the current entry's bytes and hits
					// end at its end, before getNextEntry moves on.
					while ((count = zipInputStream.read(buf)) > 0) {
						bufferedOutputStream.write(buf, 0, count);

						sum += count;

						// After 53708640 bytes percent is 0.5, so iPercent is 50; message 1002
						// carries iPercent as arg1 and is sent only when the whole-number percent
						// changes, so a full run sends at most 100 progress messages.
						percent = sum / RESOURCE_UNZIPPED_SIZE;
						iPercent = (int) (percent * 100);
						if (iPercent > 100) { //进度不要超过100
							iPercent = 100;
						}
						if (lastPercent != iPercent) {
							Message msg = GameActivity.gameHandler.obtainMessage(1002,
									iPercent, 0);
							GameActivity.gameHandler.sendMessage(msg);
							lastPercent = iPercent;
						}

					}
				} finally {
					// Closing the buffered stream flushes it and closes the checked and file
					// streams beneath it.
					bufferedOutputStream.close();
				}
			}
		} finally {
			// Closing the zip stream also closes the stream passed in, so callers need not close
			// it.
			zipInputStream.close();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so an entry named "../x" lands outside the
	 * base and throws IOException. Adding the separator to the prefix stops "/a/game2/x" from
	 * passing as inside "/a/game". The returned File is the uncanonicalized target.
	 */
	private static File resolveZipEntry(String outputDirectory, String entryName) throws IOException {
		String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
		File target = new File(outputDirectory + File.separator + entryName);
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the output directory: " + entryName);
		}
		return target;
	}

	public static String getDeviceLanguage() {
		// Maps Java's language code through LocaleUitls into the code form the game stores.
		return LocaleUitls.getIOSLanguageCodeFromJava(Locale.getDefault().getLanguage());
	}

	public static String getGameSetLanguageCode() {
		// Falls back to the current device language when no language was ever saved.
		String gameSetLanguageCode = preferences.getString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
		DebugUtil.LogInfo(TAG, "getCurrentLanguageCode: " + gameSetLanguageCode);
		return gameSetLanguageCode;
	}

	public static void setUserGPGSStatus(boolean isSignIn) {
		saveBooleanValue(KEY_IS_USER_INITIATED_GPGS_SIGNIN, isSignIn);
	}

	/**
	 * Defaults to false when setUserGPGSStatus was never called.
	 */
	public static boolean isUserInitaledGPGS() {
		boolean isUserInitiated = preferences.getBoolean(KEY_IS_USER_INITIATED_GPGS_SIGNIN, false);
		DebugUtil.LogInfo(TAG, "isUserInitalGPGS: " + isUserInitiated);
		return isUserInitiated;
	}
	
	/**
	 * After this, save methods and getters throw NullPointerException until initGameSettings runs
	 * init again.
	 */
	public static void purge() {
		preferences = null;
		editor = null;
		
	}
}
