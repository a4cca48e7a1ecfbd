/*
 * Robolectric end-to-end tests of the automatic upload after a recording is approved. Each test
 * starts from a fresh install, sets the network with setNetwork, records a Passport video from the
 * launcher and presses the approval dialog's positive button. It then checks the toast, where the
 * file ended up and what reached the server. A local UploadServer writing into a temporary folder
 * receives uploads in the tests that start one; in the test without a server the upload fails.
 * tearDown stops the server whenever one was started.
 */
package at.bravalia.anyline.anylinerecorder;

import static at.bravalia.anyline.anylinerecorder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;
import at.bravalia.anyline.anylinerecorder.videoupload.VideoUploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class AutomaticUploadTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private UploadServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        freshInstall(true);
    }

    private void startServer() throws Exception {
        // The server stores each upload under a numbered folder below the temporary root. The
        // first test reads the first upload from folder "1".
        server = new UploadServer(UploadServer.DEFAULT_PORT, uploads.getRoot().toPath());
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Records a Passport video from the launcher and approves it with Go. */
    private File recordPassportAndGo() throws Exception {
        activity = launch().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        // After launch the record button is enabled only after 3000 ms; see RecorderFragmentTest.
        idle(3000);
        ImageButton record = activity.findViewById(R.id.button_start_stop);
        record.performClick();
        RecorderFragment fragment = (RecorderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recorder_fragment);
        // The shadow MediaRecorder writes nothing, so the test writes 2000 bytes to its output
        // path. The server copy is later checked for exactly that size.
        File video = writeVideo(new File(shadowOf(mediaRecorder(fragment)).getOutputPath()), 2000);
        assertTrue(video.getName().startsWith("Passport_"));
        record.performClick();
        // Stopping the recording shows the approval dialog; idling lets it appear before its
        // button is pressed.
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return video;
    }

    @Test
    public void approvedPassportVideoOnWifiReachesServerAndMovesToUploaded() throws Exception {
        startServer();
        setNetwork(true, false);
        File video = recordPassportAndGo();
        // The upload runs off the main thread, so the test polls until the result toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app().getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        // On success the video is moved under the same name into the UPLOADED movies folder.
        assertTrue(new File(movies("UPLOADED"), video.getName()).exists());
        Path stored = uploads.getRoot().toPath().resolve("1");
        assertEquals(2000, Files.size(stored.resolve(video.getName())));
        // metadata.json sits next to the video. It names the target device after the tab the video
        // was recorded on and carries this installation's UUID.
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(stored.resolve("metadata.json")), StandardCharsets.UTF_8));
        assertEquals("Passport", metadata.getJSONObject("targetDevice").getString("name"));
        assertEquals(Preferences.getInstance(app()).getUUID(), metadata.getString("UUID"));

        // The upload ran under the service: start, then stop.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(VideoUploadService.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        assertEquals(VideoUploadService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app()).getNextStartedService().getAction());
        // Running the start intent through a real service instance shows notification 1, titled
        // "Video upload".
        Robolectric.buildService(VideoUploadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Video upload", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void failedUploadShowsToastAndKeepsFile() throws Exception {
        // No server is started here, so the POST fails, a failure toast appears and the recording
        // stays where it was written.
        setNetwork(true, false);
        File video = recordPassportAndGo();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(video.exists());
    }

    @Test
    public void mobileDataWithSwitchOffNeedsManualUpload() throws Exception {
        startServer();
        setNetwork(false, true);
        File video = recordPassportAndGo();
        idle(0);
        assertEquals("Manual Upload needed", ShadowToast.getTextOfLatestToast());
        assertTrue(video.exists());
        assertEquals(0, uploads.getRoot().list().length);
    }
}
