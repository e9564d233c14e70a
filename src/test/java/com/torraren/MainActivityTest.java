/*
 * Tests the launcher MainActivity under Robolectric. On a first run it shows a progress dialog
 * that can't be cancelled, unpacks the bundled sjb.zip asset under the external storage root,
 * dismisses the dialog, starts the game's Unity launcher activity in a new task and finishes. Each
 * test launches through LauncherExample.launch, which idles the main looper until the dialog stops
 * showing or about five seconds pass. An existing obb folder makes the launcher skip unpacking,
 * and the storage state set before a launch decides whether unpacking can succeed.
 */
package com.torraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The storage state is set to mounted before the path is resolved, so the returned path is the
	 * game's obb folder under the storage root.
	 */
	private static File obb() throws IOException {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		return new File(MainActivity.getSDPath(), "Android/obb/com.ThirdWire.StrikeFightersAndroidmod");
	}

	@Test
	public void firstRunUnpacksTheArchiveThenStartsTheGame() throws Exception {
		MainActivity activity = LauncherExample.launch();

		// These checks run after the worker has reported, so the dialog keeps its title, message
		// and flags while being dismissed.
		ShadowProgressDialog dialog = (ShadowProgressDialog) shadowOf(activity.pd);
		assertEquals(activity.pd, ShadowDialog.getLatestDialog());
		assertEquals("初始化", dialog.getTitle().toString());
		assertEquals("首次运行游戏需要初始化，请耐心等待", dialog.getMessage().toString());
		assertTrue(activity.pd.isIndeterminate());
		assertFalse(dialog.isCancelable());
		assertTrue(dialog.hasBeenDismissed());

		int entries = 0;
		// Each entry of the same asset is compared with what landed under the storage root: byte
		// for byte for files, and only existence for directories.
		try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open("sjb.zip"))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; entries++) {
				File landed = new File(MainActivity.getSDPath(), e.getName());
				if (e.isDirectory()) {
					assertTrue(e.getName(), landed.isDirectory());
				} else {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Reading until -1 yields only the current entry's bytes, because
					// ZipInputStream ends each entry separately.
					for (int b; (b = zip.read()) != -1;) bytes.write(b);
					assertArrayEquals(e.getName(), bytes.toByteArray(), Files.readAllBytes(landed.toPath()));
				}
			}
		}
		// Fixing the count makes a changed archive fail here rather than pass with fewer entries
		// compared.
		assertEquals(5, entries);

		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ThirdWire.StrikeFightersAndroidmod", game.getComponent().getPackageName());
		assertEquals("com.unity3d.player.UnityPlayerProxyActivity", game.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, game.getAction());
		assertTrue(game.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The mask tolerates other flags set alongside NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterRunStartsTheGameWithoutUnpacking() throws Exception {
		// Creating the obb folder first makes the launcher treat this as a later run.
		assertTrue(obb().mkdirs());

		MainActivity activity = LauncherExample.launch();

		// An empty obb folder and no readme.txt beside it show that nothing was unpacked.
		assertEquals(0, obb().list().length);
		assertFalse(new File(obb().getParentFile(), "readme.txt").exists());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherStaysOpenWhenTheGameCannotBeStarted() throws Exception {
		assertTrue(obb().mkdirs());
		// With activity checking on, starting the game fails because no installed package provides
		// it; the launcher must still dismiss its dialog and stay open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		MainActivity activity = LauncherExample.launch();

		assertTrue(shadowOf(activity.pd).hasBeenDismissed());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void failedUnpackStartsNoGameAndLeavesNoGameFolder() throws Exception {
		// Unmounted storage makes unpacking fail, so no game is started.
		MainActivity activity = LauncherExample.launch(android.os.Environment.MEDIA_UNMOUNTED);
		assertTrue(shadowOf(activity.pd).hasBeenDismissed());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// A directory in place of readme.txt blocks that write on the second launch; afterwards no
		// obb folder may remain, because its presence alone would make later launches skip
		// unpacking.
		File readme = new File(obb().getParentFile(), "readme.txt");
		assertTrue(readme.mkdirs());
		activity = LauncherExample.launch();
		assertTrue(shadowOf(activity.pd).hasBeenDismissed());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(obb().exists());
	}
}
