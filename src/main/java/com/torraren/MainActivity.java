/*
 * On first launch this unpacks a bundled asset archive into the root of external storage, then
 * launches an activity in another package and finishes itself. The work runs on a background
 * thread behind a progress dialog that cannot be cancelled. fileIsExists decides whether unpacking
 * is skipped by checking for one game directory under Android/obb. If unZip hits an I/O error, it
 * removes that directory again. The worker thread never touches views: it posts a message to
 * messageListener, which dismisses the dialog and then starts the target activity or shows a
 * failure toast.
 */
package com.torraren;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
    /**
     * 消息类型 任务完成
     */
    public static final int TASK_LOOP_COMPLETE = 0;
    /**
     * 消息类型 任务失败
     */
    public static final int TASK_LOOP_FAILED = 1;
    /**
     * Shown in onCreate and dismissed only by messageListener, so every path through the worker
     * thread must post one of the two message types.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // cannot leave while files are being written.
        pd = ProgressDialog.show(this, "初始化", "首次运行游戏需要初始化，请耐心等待", true, false);
        // Unpacking may take long, so it runs off the UI thread; the thread only posts messages
        // and leaves all view work to the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    // An existing target directory is taken to mean an earlier unpack completed,
                    // so later launches go straight to the game.
                    if (!fileIsExists()) {
                        unZip();
                    }
                    messageListener.sendEmptyMessage(TASK_LOOP_COMPLETE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The game is not started on partly unpacked data.
                    messageListener.sendEmptyMessage(TASK_LOOP_FAILED);
                }
            }
        }.start();
    }

    /**
     * Returns false both when the directory is absent and when getSDPath throws because storage is
     * not mounted; in that second case unZip then throws the same IOException, and the failure
     * message is sent.
     */
    public boolean fileIsExists() {
        boolean status = false;
        try {
            File f = new File(MainActivity.getSDPath() + "/"
                    + "Android/obb/" + "com.ThirdWire.StrikeFightersAndroidmod/"
            );
            if (f.exists()) {
                status = true;
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Yields the storage root without a trailing slash, or throws IOException for any state other
     * than mounted, so callers never build paths on a null directory.
     */
    public static String getSDPath() throws IOException {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        if (sdDir == null) {
            throw new IOException("External storage is not mounted");
        }
        return sdDir.toString();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * worker thread are handled on the UI thread, where dialogs, toasts and activity starts are
     * allowed.
     */
    private Handler messageListener = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MainActivity.TASK_LOOP_COMPLETE:
                    pd.dismiss();
                    // Element 0 is the package name and element 1 the activity class inside that
                    // package.
                    startActivity(new String[]{"com.ThirdWire.StrikeFightersAndroidmod", "com.unity3d.player.UnityPlayerProxyActivity"});
                    break;
                case MainActivity.TASK_LOOP_FAILED:
                    pd.dismiss();
                    Toast.makeText(MainActivity.this, "初始化失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Builds an explicit launcher intent in a new task, then finishes this activity so Back does
     * not return to it. If the start throws, for example because the package is not installed, the
     * error is only printed and this activity stays open with its dialog already dismissed.
     */
    private void startActivity(String[] component) {
        Intent intent = new Intent();
        try {
            intent.setComponent(new ComponentName(component[0], component[1]));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts each entry of the sjb.zip asset relative to the storage root, so an entry named
     * Android/obb/x/a.dat lands at root/Android/obb/x/a.dat. Directory entries create one folder
     * level with mkdir. createNewFile throws when the parent folder is missing, so the archive
     * must list parent directories before their files.
     */
    public void unZip() throws IOException {
        String desPath = getSDPath() + '/';
        File desDir = new File(desPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        ZipInputStream inZip = new ZipInputStream(this.getAssets().open("sjb.zip"));
        FileOutputStream out = null;
        try {
            ZipEntry zipEntry = inZip.getNextEntry();

            String szName = "";
            byte[] buffer = new byte[1024 * 1024];
            while (zipEntry != null) {
                szName = zipEntry.getName();
                if (!zipEntry.isDirectory()) {
                    // get the file name of the output
                    File file = new File(desPath + File.separator + szName);
                    file.createNewFile();
                    // get the output stream of the file
                    out = new FileOutputStream(file);

                    int len = 0;
                    // On the zip stream, read returns -1 at the end of the current entry, so this
                    // loop copies exactly one entry in chunks of up to 1 MiB.
                    while ((len = inZip.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    // 关闭流
                    out.close();
                } else {
                    File folder = new File(desPath + File.separator + szName);
                    folder.mkdir();
                }
                zipEntry = inZip.getNextEntry();

            }
        } catch (IOException e) {
            // A partly written game folder would count as unpacked on the next run.
            delete(new File(desPath + "Android/obb/com.ThirdWire.StrikeFightersAndroidmod/"));
            // Rethrown so the worker thread posts TASK_LOOP_FAILED instead of starting the game.
            throw e;
        } finally {
            // Covers a stream left open when an exception stops a copy partway through an entry.
            if (out != null) {
                out.close();
            }
            inZip.close();
        }
    }

    /**
     * Works depth-first because File.delete removes only empty directories; listFiles returns null
     * for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
