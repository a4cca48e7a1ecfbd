/*
 * Static helpers that check connectivity through ConnectivityManager and move a file into an
 * UPLOADED folder under the public Movies directory. Every network check looks up a NetworkInfo
 * and counts that network only when it is non-null and connected.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utils {

    /**
     * Name of the subfolder of the public Movies directory that moveFile moves files into.
     */
    private static String UPLOADED_FOLDER = "UPLOADED";

    /**
     * Checks Wi-Fi first, then mobile, then the active network, and returns true at the first
     * connected one. The last check catches an active network of any other type that the two type
     * lookups do not report.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected() ;
    }

    /**
     * Looks only at Wi-Fi, so it returns false when only mobile data or another network is
     * connected.
     */
    public static boolean isWifiConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isDataConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE);

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Moves the file into Movies/UPLOADED and keeps its name; for example, a file named clip.mp4
     * ends up as Movies/UPLOADED/clip.mp4. Any exception is caught and logged under the tag "tag".
     */
    public static void moveFile(File file) {
        try {
            File folder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), UPLOADED_FOLDER);
            if (!folder.exists()) {
                // mkdirs also creates any missing parent directories.
                folder.mkdirs();
            }

            // renameTo changes only the directory. It signals failure by returning false rather
            // than by throwing, so the catch block does not see a failed move.
            file.renameTo(new File(folder.getPath() + "/" + file.getName()));

            file = new File(file.getName());
            file.delete();

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

}
