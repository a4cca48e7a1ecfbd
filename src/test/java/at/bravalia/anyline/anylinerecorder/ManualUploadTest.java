/*
 * Robolectric tests of the manual upload from the video list. setUp writes three videos of 100,
 * 200 and 300 bytes into the recordings folder, opens VideoListActivity for that folder on Wi-Fi,
 * and idles so the list loads. Each test turns on selection from the menu, clicks rows and fires
 * the action mode's upload item. It then checks the confirmation dialog, the progress or error
 * dialog, and which files were uploaded, moved or kept. The RecyclerView is measured and laid out
 * again on each lookup, so the view holders the tests click exist.
 */
package at.bravalia.anyline.anylinerecorder;

import static at.bravalia.anyline.anylinerecorder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Adapters.VideoLibraryAdapter;

import java.io.File;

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
import org.robolectric.util.ReflectionHelpers;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ManualUploadTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private UploadServer server;
    private VideoListActivity activity;

    @Before
    public void setUp() throws Exception {
        freshInstall(true);
        setNetwork(true, false);
        writeVideo(new File(movies("AnylineRecorder"), "Passport_01_12_2026_10_00_00.mp4"), 100);
        writeVideo(new File(movies("AnylineRecorder"), "Meter_Reading_02_12_2026_10_00_00.mp4"), 200);
        writeVideo(new File(movies("AnylineRecorder"), "License_Plate_03_12_2026_10_00_00.mp4"), 300);
        // Folder 0 is the folder the three videos were just written to, as the file counts below
        // confirm.
        Intent intent = new Intent(app(), VideoListActivity.class).putExtra(VideoLibraryAdapter.INTENT_EXTRA_CLICKED_FOLDER, 0);
        activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        // Idling lets the list load the three files before any test reads rows.
        idle(300);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.rv_video_list);
        list.measure(0, 0);
        // A fixed 1080x1920 layout binds the rows, so findViewHolderForAdapterPosition returns a
        // holder instead of null.
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String name(int position) {
        // Names are read from the screen, so the tests do not depend on how the list sorts the
        // files.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_filename)).getText().toString();
    }

    /** Selects the given rows and presses the action mode's upload. */
    private void selectAndUpload(int... positions) {
        // The selection item starts the action mode in which row clicks select videos.
        shadowOf(activity).clickMenuItem(R.id.selection);
        for (int position : positions) {
            list().findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        // The action mode is not reachable through public API, so it is read from the AppCompat
        // delegate's mActionMode field.
        ActionMode mode = ReflectionHelpers.getField(activity.getDelegate(), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_upload, 0);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void selectedVideosAreUploadedOneAfterAnotherAndLeaveTheList() throws Exception {
        server = new UploadServer(UploadServer.DEFAULT_PORT, uploads.getRoot().toPath());
        server.start();
        // The file at position 1 is not selected and must survive.
        File kept = new File(movies("AnylineRecorder"), name(1));
        String last = name(2);
        // Positions 2 and 0 are selected in that order; position 1 stays unselected.
        selectAndUpload(2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // On Wi-Fi the confirmation shows the upload_all_wi_fi_on text.
        assertEquals(app().getString(R.string.upload_all_wi_fi_on), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Once confirmed, a ProgressDialog is shown while the uploads run.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The test waits until the progress dialog closes, then idles so the list applies its
        // removals.
        waitFor(() -> !progress.isShowing());
        idle(300);
        // The highest position goes first, so that each removal leaves the rest in place.
        assertTrue(new File(uploads.getRoot(), "1/" + last).exists());
        // There are two numbered server folders, one per uploaded video, and one row is left in
        // the list.
        assertEquals(2, uploads.getRoot().list().length);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(1, movies("AnylineRecorder").list().length);
        assertTrue(kept.exists());
        // Both uploaded videos were moved to UPLOADED, and the unselected one is still in the
        // recordings folder.
        assertEquals(2, movies("UPLOADED").list().length);
    }

    @Test
    public void failedUploadShowsErrorDialogWithDetail() throws Exception {
        // No server runs here, so the connection is refused.
        selectAndUpload(1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for a new AlertDialog that is not the confirmation, which is the error
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // progressDialog is a private field of the activity, read by reflection to check it was
        // closed on failure.
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(activity, "progressDialog")).isShowing());
        assertTrue(message(error), message(error).contains("refused"));
        // A failed upload moves nothing: all three videos stay.
        assertEquals(3, movies("AnylineRecorder").list().length);
    }

    @Test
    public void nothingSelectedGivesToast() {
        // With no positions the upload finds an empty selection. It shows the nothing_to_upload
        // toast and opens no dialog.
        selectAndUpload();
        assertEquals(app().getString(R.string.nothing_to_upload), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
