/*
 * Tests the video library and list screens on files written under the public Movies folder. setUp
 * puts three 100-byte videos and one empty video in AnylineRecorder, and one video in UPLOADED.
 * The tests expect the empty file to be left out of tile counts and lists. openList keeps its
 * ActivityController in a field, so a test can drive the list's lifecycle later. The row helper
 * lays out a RecyclerView before it looks up a holder, and the selection tests identify drawables
 * by the resource they were created from.
 */
package at.bravalia.anyline.anylinerecorder;

import static at.bravalia.anyline.anylinerecorder.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Adapters.VideoLibraryAdapter;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private File a;
    private File b;
    private File c;
    /**
     * Set by openList; the deletion test uses it to pause and restart the same activity.
     */
    private ActivityController<VideoListActivity> controller;

    @Before
    public void setUp() throws Exception {
        // freshInstall also points external storage at the parent of Movies, so movies() resolves
        // inside it.
        freshInstall(true);
        a = writeVideo(new File(movies("AnylineRecorder"), "Passport_01_12_2026_10_00_00.mp4"), 100);
        b = writeVideo(new File(movies("AnylineRecorder"), "Passport_02_12_2026_10_00_00.mp4"), 100);
        c = writeVideo(new File(movies("AnylineRecorder"), "Passport_03_12_2026_10_00_00.mp4"), 100);
        // A zero-byte file, which must show in neither the tile count of 3 nor the list of 3 rows.
        writeVideo(new File(movies("AnylineRecorder"), "Passport_04_12_2026_10_00_00.mp4"), 0);
        // The only file in UPLOADED, so the second tile must count 1.
        writeVideo(new File(movies("UPLOADED"), "National_ID_01_12_2026_10_00_00.mp4"), 100);
    }

    /**
     * Lays out the list before the lookup, because holders exist only for rows bound in a layout
     * pass; a position outside 1080 by 1920 would give null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the list the way a library tile does, with its rows loaded. */
    private VideoListActivity openList(int folder) {
        // Folder 0 is the recorded folder and 1 the uploaded folder, the same value a tile click
        // puts in this extra.
        Intent intent = new Intent(app(), VideoListActivity.class).putExtra(VideoLibraryAdapter.INTENT_EXTRA_CLICKED_FOLDER, folder);
        controller = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
        // Runs the main looper for 300 ms so that rows posted after setup are loaded before the
        // test reads them.
        idle(300);
        return controller.get();
    }

    private static RecyclerView list(VideoListActivity activity) {
        return activity.findViewById(R.id.rv_video_list);
    }

    private static String name(VideoListActivity activity, int position) {
        return ((TextView) row(list(activity), position).findViewById(R.id.text_filename)).getText().toString();
    }

    private static ActionMode actionMode(VideoListActivity activity) {
        // Reads the AppCompat delegate's private mActionMode by reflection; non-null means
        // selection mode is active.
        return ReflectionHelpers.getField(activity.getDelegate(), "mActionMode");
    }

    @Test
    public void libraryTilesCountNonEmptyVideosAndOpenTheirList() {
        VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class).setup().get();
        RecyclerView tiles = library.findViewById(R.id.rv_video_library);
        View recorded = row(tiles, 0);
        assertEquals("Recorded videos", ((TextView) recorded.findViewById(R.id.tv_video_grid_caption)).getText().toString());
        // Shows 3 rather than 4: the zero-byte file is not counted.
        assertEquals("3", ((TextView) recorded.findViewById(R.id.tv_video_counter)).getText().toString());
        View uploaded = row(tiles, 1);
        assertEquals("Uploaded videos", ((TextView) uploaded.findViewById(R.id.tv_video_grid_caption)).getText().toString());
        assertEquals("1", ((TextView) uploaded.findViewById(R.id.tv_video_counter)).getText().toString());

        uploaded.performClick();
        Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail rather than pass as 0.
        assertEquals(1, opened.getIntExtra(VideoLibraryAdapter.INTENT_EXTRA_CLICKED_FOLDER, -1));
    }

    @Test
    public void listShowsFolderAndTapPlaysOrDeletesEmptyFile() throws Exception {
        VideoListActivity activity = openList(0);
        assertEquals("Recorded videos", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, list(activity).getAdapter().getItemCount());

        // The shown name is captured first, to compare with the last path segment of the played
        // URI.
        String first = name(activity, 0);
        row(list(activity), 0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the play intent in EXTRA_INTENT.
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // A file URI handed to a player ends the app on Android 7 and later.
        assertEquals("content", play.getData().getScheme());
        assertEquals(first, new File(play.getData().getPath()).getName());

        // The file behind row 1 is emptied after the list has loaded, so the row is still shown
        // but its file now has zero bytes.
        File second = new File(movies("AnylineRecorder"), name(activity, 1));
        writeVideo(second, 0);
        row(list(activity), 1).performClick();
        assertFalse(second.exists());
        // Null because the chooser was already taken off the queue and tapping the emptied file
        // starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressSelectsAndHeaderSelectsAllThenNone() {
        VideoListActivity activity = openList(0);
        // A long press starts the action mode, shows the header and puts a circle selector on
        // every row, including rows not pressed.
        row(list(activity), 0).performLongClick();
        assertNotNull(actionMode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_video_list_header).getVisibility());
        ImageView selector = row(list(activity), 1).findViewById(R.id.iv_video_list_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(R.drawable.video_list_selector_circle, shadowOf(selector.getDrawable()).getCreatedFromResId());

        // In selection mode a tap toggles the row: first to the selected drawable, then back to
        // the circle. The row is fetched again after each click because the click may rebind it.
        row(list(activity), 1).performClick();
        selector = row(list(activity), 1).findViewById(R.id.iv_video_list_selector);
        assertEquals(R.drawable.video_selector, shadowOf(selector.getDrawable()).getCreatedFromResId());
        row(list(activity), 1).performClick();
        selector = row(list(activity), 1).findViewById(R.id.iv_video_list_selector);
        assertEquals(R.drawable.video_list_selector_circle, shadowOf(selector.getDrawable()).getCreatedFromResId());

        ImageView selectAll = activity.findViewById(R.id.iv_video_list_select_all);
        // A header tap selects all rows; idle(0) runs the posted updates before the drawables are
        // checked.
        activity.findViewById(R.id.cl_video_list_header).performClick();
        idle(0);
        assertEquals(R.drawable.video_selector, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        // Loops over all 3 listed rows, since the empty file has no row.
        for (int i = 0; i < 3; i++) {
            ImageView rowSelector = row(list(activity), i).findViewById(R.id.iv_video_list_selector);
            assertEquals(R.drawable.video_selector, shadowOf(rowSelector.getDrawable()).getCreatedFromResId());
        }
        // A second header tap clears the whole selection, and the select-all icon goes back to the
        // circle.
        activity.findViewById(R.id.cl_video_list_header).performClick();
        idle(0);
        assertEquals(R.drawable.video_list_selector_circle, shadowOf(selectAll.getDrawable()).getCreatedFromResId());
        ImageView rowSelector = row(list(activity), 0).findViewById(R.id.iv_video_list_selector);
        assertEquals(R.drawable.video_list_selector_circle, shadowOf(rowSelector.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuSelectionThenDeleteAsksAndDeletesSelectedFiles() throws Exception {
        VideoListActivity activity = openList(0);
        // The options item R.id.selection enters selection mode without a long press.
        shadowOf(activity).clickMenuItem(R.id.selection);
        // Checked out of order: each deletion must leave the other positions in place.
        row(list(activity), 2).performClick();
        row(list(activity), 0).performClick();
        String kept = name(activity, 1);

        // Deleting through the action mode's menu first shows the delete_selected_videos question.
        actionMode(activity).getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.delete_selected_videos), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background, so waitFor idles the main looper until the adapter
        // holds one row.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        idle(300);

        assertEquals(kept, name(activity, 0));
        // The folder keeps the unselected file and the zero-byte file, which was never listed and
        // so could not be selected.
        assertEquals(Arrays.asList(kept, "Passport_04_12_2026_10_00_00.mp4"), Arrays.asList(movies("AnylineRecorder").list()).stream().sorted().collect(java.util.stream.Collectors.toList()));

        // A new selection is only deleted after the question, not when the screen comes back.
        row(list(activity), 0).performLongClick();
        // Restarting with a selection pending must not delete; the sleep and idle give background
        // work time to run before the file is checked.
        controller.pause().stop().restart().resume();
        Thread.sleep(1000);
        idle(300);
        assertTrue(new File(movies("AnylineRecorder"), kept).exists());
    }
}
