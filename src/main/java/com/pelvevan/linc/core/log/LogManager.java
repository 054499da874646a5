package com.pelvevan.linc.core.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Where sensor logs are kept: the app's folder on external storage.
 */
public class LogManager {
    private static final String TAG = "LogManager";

    public static File getLogDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(), "LINC");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(TAG, "could not create " + directory);
        }
        return directory;
    }
}
