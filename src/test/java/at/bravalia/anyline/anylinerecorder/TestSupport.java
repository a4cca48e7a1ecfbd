package at.bravalia.anyline.anylinerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the device's part for the tests: a fresh install, a back camera with or without a 1080p
 * profile, the network, and the bytes that the camera would record.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh install with both permissions granted and a back camera. */
    public static void freshInstall(boolean with1080p) {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        if (with1080p) {
            ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                    ShadowCamcorderProfile.createProfile(5, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4,
                            MediaRecorder.VideoEncoder.H264, 17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        }
        setNetwork(false, false);
        // As on a device, the public Movies folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(movies("").getParentFile().toPath());
    }

    /** Sets Wi-Fi and mobile data and tells the app of the change. */
    static void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(manager).setActiveNetworkInfo(wifi || mobile ? networkInfo(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, true) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (!MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("The launcher is " + intent.getComponent());
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static File movies(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folder);
    }

    /** Writes a file of the given size, as the camera or an earlier session would have. */
    static File writeVideo(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** The recorder that RecorderFragment set up, while it records. */
    static MediaRecorder mediaRecorder(RecorderFragment fragment) {
        return ReflectionHelpers.getField(fragment, "mediaRecorder");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
