/*
 * Checks DataUtils's storage figures, size formatting, unpacking of a downloaded zip, and deletion
 * of old data. A helper writes small zip files. The tests then look for the results under
 * RESOURCE_ROOT_DIRECTORY and APP_DOC_DIRECTORY.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.minelor.spartanwar.utils.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Storage size, zip unpacking and removal of old data. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndZipTest {

	/**
	 * Writes a zip from alternating name and text arguments. A null text makes an entry with no
	 * content, used for folder entries such as "maps/". An odd argument count throws on the
	 * missing text.
	 */
	private static File zip(File file, String... namesAndTexts) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				if (namesAndTexts[i + 1] != null) {
					out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
				}
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void storageSizeIsReadAndFormatted() {
		GameTestSupport.startGame();
		// ShadowStatFs blocks are 4096 bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 300);
		// ShadowStatFs takes total, free and available blocks. 1000 × 4096 = 4096000 and 300 ×
		// 4096 = 1228800, so getSDCardSize returns the total size, then the available size, and
		// does not use the free count.
		assertArrayEquals(new long[] {4096000L, 1228800L}, DataUtils.getSDCardSize());

		assertEquals("500B", DataUtils.formatSize(500));
		// 950 / 1024 ≈ 0.928 is shown as 0.93KB. 5000000 / 1048576 ≈ 4.768 gives 4.77MB, or 4.8MB
		// with one decimal when the second argument is true. Whole values such as 50KB show no
		// decimals.
		assertEquals("0.93KB", DataUtils.formatSize(950));
		assertEquals("50KB", DataUtils.formatSize(50 * 1024, true));
		assertEquals("4.77MB", DataUtils.formatSize(5000000));
		assertEquals("4.8MB", DataUtils.formatSize(5000000, true));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// When storage is unmounted, both sizes are zero.
		assertArrayEquals(new long[] {0, 0}, DataUtils.getSDCardSize());
	}

	@Test
	public void downloadedZipIsUnpackedBesideItAndOldDataRemoved() throws Exception {
		GameTestSupport.startGame();
		File root = new File(DataUtils.RESOURCE_ROOT_DIRECTORY);
		File pack = zip(new File(root, "update.zip"), "maps/", null, "maps/island.txt", "sand");
		// The entries are unpacked into the zip's own folder and the zip file is then deleted.
		DataUtils.unzipDownloadFile(pack.getPath());
		assertEquals("sand", new String(Files.readAllBytes(new File(root, "maps/island.txt").toPath()), "UTF-8"));
		assertFalse(pack.exists());

		// An entry named "../evil.txt" would land outside the folder. Unzipping must throw
		// IOException and write nothing there.
		File evil = zip(new File(root, "inner/evil.zip"), "../evil.txt", "x");
		try {
			DataUtils.unzipDownloadFile(evil.getPath());
			fail("an entry outside the directory was unpacked");
		} catch (IOException expected) {
		}
		assertFalse(new File(root, "evil.txt").exists());

		File save = new File(DataUtils.APP_DOC_DIRECTORY, "save.dat");
		save.getParentFile().mkdirs();
		assertTrue(save.createNewFile());
		// false removes the resource root but keeps the documents. true also removes the documents
		// folder.
		DataUtils.deleteExistingAssetFile(false);
		assertFalse(root.exists());
		assertTrue(save.exists());
		DataUtils.deleteExistingAssetFile(true);
		assertFalse(save.getParentFile().exists());
	}
}
