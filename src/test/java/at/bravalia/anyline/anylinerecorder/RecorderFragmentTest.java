/*
 * Robolectric tests of the recorder screen hosted by MainActivity. They cover launch and menus,
 * swiping between tabs, the MediaRecorder setup, deletion of empty recordings, the 1080p check,
 * the approval dialog with its privacy-policy path, and the network-state indicator. Tests start
 * the activity through TestSupport.launch and keep its ActivityController to drive pause, resume
 * and destroy. The record helper presses record, writes bytes to the recorder's output path and
 * presses stop. The button is enabled 3000 ms after launch, so each test idles that long before it
 * records.
 */
package at.bravalia.anyline.anylinerecorder;

import static at.bravalia.anyline.anylinerecorder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import at.bravalia.anyline.camera.CameraController1;

import com.google.android.material.tabs.TabLayout;

import io.anyline.view.ScanView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecorderFragmentTest {

    /**
     * The controller is kept so tests can pause, resume and destroy the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        freshInstall(true);
    }

    private void start() {
        controller = launch();
        activity = controller.get();
    }

    private RecorderFragment fragment() {
        return (RecorderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recorder_fragment);
    }

    private ImageButton recordButton() {
        return activity.findViewById(R.id.button_start_stop);
    }

    private String infoText() {
        return ((TextView) activity.findViewById(R.id.text_info)).getText().toString();
    }

    private static int imageOf(ImageView view) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Presses record, lets the camera write the given bytes, presses stop. */
    private File record(int bytes) throws Exception {
        // The record button becomes enabled 3000 ms after launch, as the launch test shows.
        idle(3000);
        recordButton().performClick();
        File video = new File(shadowOf(mediaRecorder(fragment())).getOutputPath());
        // The shadow recorder writes nothing. The byte count written here decides the outcome on
        // stop: 0 bytes deletes the file, 1000 keeps it and shows the approval dialog.
        writeVideo(video, bytes);
        recordButton().performClick();
        idle(0);
        return video;
    }

    @Test
    public void launcherShowsRecorderStoresUuidAndOpensLibraryAndSettings() {
        start();
        String uuid = Preferences.getInstance(app()).getUUID();
        assertNotNull(uuid);
        // The pager has eight tabs. The first page's scan config is named "Driver Licenses" and
        // uses the camera1 controller.
        assertEquals(8, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        ScanView scanView = activity.findViewById(R.id.camera_view);
        assertTrue(scanView.getCameraView().getCameraController() instanceof CameraController1);
        assertEquals("Driver Licenses", scanView.getScanViewPluginConfig().optString("name"));

        // Right after launch the button is disabled and grey; 3000 ms later it is enabled and red.
        assertFalse(recordButton().isEnabled());
        assertEquals(R.drawable.grey_circle, imageOf(recordButton()));
        idle(3000);
        assertTrue(recordButton().isEnabled());
        assertEquals(R.drawable.red_circle, imageOf(recordButton()));

        shadowOf(activity).clickMenuItem(R.id.action_library);
        assertEquals(VideoLibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second start keeps the UUID.
        controller.pause().stop().destroy();
        start();
        assertEquals(uuid, Preferences.getInstance(app()).getUUID());
    }

    @Test
    public void swipeLeftLoadsNextFolderWhoseNameTheNextVideoTakes() throws Exception {
        start();
        ScanView scanView = activity.findViewById(R.id.camera_view);
        long down = SystemClock.uptimeMillis();
        // A move from x=900 through 600 to 200 on one line within 60 ms is a 700-pixel leftward
        // fling, above both OnSwipeListener thresholds, so the pager goes to page 1.
        scanView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 400, 0));
        scanView.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, 600, 400, 0));
        scanView.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 200, 400, 0));
        idle(0);

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Changing the page also swaps the scan config. The next video is named after it, with
        // underscores for spaces, followed by a timestamp.
        assertEquals("License Plate", scanView.getScanViewPluginConfig().optString("name"));
        assertTrue(record(1000).getName().matches("License_Plate_\\d{2}_\\d{2}_\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.mp4"));
    }

    @Test
    public void recordSetsUpMediaRecorderAndStopsOnSecondPress() throws Exception {
        start();
        idle(3000);
        recordButton().performClick();
        MediaRecorder recorder = mediaRecorder(fragment());
        ScanView scanView = activity.findViewById(R.id.camera_view);
        // The recorder shares the preview's Camera instance and records MPEG-4 at 1920x1080 with a
        // 5000 ms limit.
        assertSame(((CameraController1) scanView.getCameraView().getCameraController()).getCamera(), shadowOf(recorder).getCamera());
        assertEquals(1920, shadowOf(recorder).getVideoWidth());
        assertEquals(1080, shadowOf(recorder).getVideoHeight());
        assertEquals(5000, shadowOf(recorder).getMaxDuration());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder).getOutputFormat());
        File video = new File(shadowOf(recorder).getOutputPath());
        // The output goes to the recordings folder, named after the current scan config.
        assertEquals(movies("AnylineRecorder"), video.getParentFile());
        assertTrue(video.getName().matches("Driver_Licenses_\\d{2}_\\d{2}_\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.mp4"));
        // While recording, the button shows a white square and the info line shows keep_item.
        assertEquals(R.drawable.white_square, imageOf(recordButton()));
        assertEquals(app().getString(R.string.keep_item), infoText());

        writeVideo(video, 1000);
        recordButton().performClick();
        // After stop the button is red again, the 1000-byte file is kept and the approval dialog
        // is showing.
        assertEquals(R.drawable.red_circle, imageOf(recordButton()));
        assertTrue(video.exists());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyRecordingIsDeleted() throws Exception {
        start();
        File video = record(0);
        // A 0-byte recording is deleted on stop.
        assertFalse(video.exists());
    }

    @Test
    public void cameraWithout1080pProfileGetsDialog() {
        // Resetting the shadow profiles leaves no 1080p camcorder profile. Pressing record then
        // shows the camera_not_supporting_1080p dialog and creates no MediaRecorder.
        org.robolectric.shadows.ShadowCamcorderProfile.reset();
        start();
        idle(3000);
        recordButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.camera_not_supporting_1080p), shadowOf(dialog).getMessage().toString());
        assertNull(mediaRecorder(fragment()));
    }

    @Test
    public void approvalPolicyOpensPrivacyScreenThenAsksAgainAndCancelDeletes() throws Exception {
        start();
        File video = record(1000);
        androidx.appcompat.app.AlertDialog approval = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(approval.isShowing());

        // The neutral button starts PrivacyPolicyForMore.
        approval.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyForMore.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen covers the recorder, which asks again when it pauses.
        controller.pause();
        androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // This is a new dialog instance, not the first one shown again.
        assertNotSame(approval, again);
        controller.resume();

        // The negative button deletes the video and sets the info line to tv_video_discarded.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(video.exists());
        assertEquals(app().getString(R.string.tv_video_discarded), infoText());
    }

    @Test
    public void afterASecondPolicyViewTheVideoStaysAndRecordingGoesOn() throws Exception {
        start();
        File video = record(1000);
        // Each pass presses the neutral button, then pauses and resumes. After the second pass the
        // video is kept and a new recording can start.
        for (int view = 0; view < 2; view++) {
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle(0);
            controller.pause().resume();
        }
        assertTrue(video.exists());
        idle(3000);
        recordButton().performClick();
        assertNotNull(mediaRecorder(fragment()));
    }

    @Test
    public void eachNetworkStateShowsItsTextDotAndDialogOnce() {
        start();
        TextView status = activity.findViewById(R.id.upload_status);
        ImageView dot = activity.findViewById(R.id.upload_status_image);
        // No network and the switch off: state 5, shown at the start.
        assertEquals(app().getString(R.string.manual_upload), status.getText().toString());
        assertEquals(R.drawable.red_circle, imageOf(dot));
        assertEquals(app().getString(R.string.no_internet_connection), messageOfLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        // Wi-Fi shows the automatic-upload text and a green dot, and opens no dialog.
        setNetwork(true, false);
        assertEquals(app().getString(R.string.automatically_uplaod), status.getText().toString());
        assertEquals(R.drawable.green_circle, imageOf(dot));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Data with the switch off shows its dialog the first time. The same state a second time
        // shows none.
        setNetwork(false, true);
        assertEquals(app().getString(R.string.manual_upload), status.getText().toString());
        assertEquals(app().getString(R.string.data_on_switch_off), messageOfLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        setNetwork(false, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Once upload on data is allowed, data counts as automatic upload: green dot and the
        // data_switch_on dialog.
        Preferences.getInstance(app()).setAllowUploadOnData();
        setNetwork(false, true);
        assertEquals(app().getString(R.string.automatically_uplaod), status.getText().toString());
        assertEquals(R.drawable.green_circle, imageOf(dot));
        assertEquals(app().getString(R.string.data_switch_on), messageOfLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        // State 2 shares the no-internet dialog, which was shown already.
        setNetwork(false, false);
        assertEquals(app().getString(R.string.manual_upload), status.getText().toString());
        assertEquals(R.drawable.red_circle, imageOf(dot));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String messageOfLatestDialog() {
        // Fails the test unless the latest AppCompat dialog is showing, then returns its message
        // text.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
