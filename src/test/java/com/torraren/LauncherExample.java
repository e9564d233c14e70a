package com.torraren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the launcher as Android would, with Robolectric as Android: run with
 * {@code mvn -B test -Dtest=LauncherExample}. It prints what landed under the external storage
 * root and which game activity was started.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

	static MainActivity launch() throws InterruptedException {
		return launch(Environment.MEDIA_MOUNTED);
	}

	/** Launches MainActivity and idles the main looper until its worker thread has reported. */
	static MainActivity launch(String storageState) throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(storageState);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 500 && activity.pd.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void firstRun() throws Exception {
		MainActivity activity = launch();
		list(new File(MainActivity.getSDPath()), "");
		Intent game = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + (game == null ? "nothing" : game.getComponent().flattenToString()
				+ " flags 0x" + Integer.toHexString(game.getFlags())));
		System.out.println("launcher finished: " + activity.isFinishing());
	}

	private static void list(File dir, String path) {
		for (File f : dir.listFiles()) {
			System.out.println(path + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
			if (f.isDirectory()) list(f, path + f.getName() + "/");
		}
	}
}
