/*
 * Holds a reference to an Activity passed in at construction.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import android.app.Activity;
import android.os.Handler;

public class FileHelper {

    private Activity activity;
    private Handler handler;

    public FileHelper(Activity activity) {
        this.activity = activity;
    }
}
