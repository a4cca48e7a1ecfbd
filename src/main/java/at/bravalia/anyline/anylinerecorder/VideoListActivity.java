/*
 * Lists the video files of one folder, chosen by an intent extra: 0 for videos still to upload, 1
 * for uploaded ones. The file list, the checked positions, selector visibility, upload progress
 * and error messages all live as LiveData in VideoListViewModel, and the observers here push each
 * change into VideoListAdapter and the dialogs. A long press or the selection menu item starts an
 * action mode whose delete and upload actions work on the checked positions. Deletion runs through
 * an AsyncTaskLoader on a background thread. Upload starts from a confirmation dialog that depends
 * on the connection, and its progress shows in a spinner dialog.
 */
package at.bravalia.anyline.anylinerecorder;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Adapters.VideoLibraryAdapter;
import at.bravalia.anyline.anylinerecorder.Adapters.VideoListAdapter;
import at.bravalia.anyline.anylinerecorder.Utils.DialogBuilder;
import at.bravalia.anyline.anylinerecorder.Utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class VideoListActivity extends AppCompatActivity implements VideoListAdapter.onVideoListItemClickedHandler, LoaderManager.LoaderCallbacks<String> {

    private RecyclerView recyclerView;
    private VideoListLayoutManager layoutManager;
    private VideoListAdapter videoListAdapter;
    private ConstraintLayout mHeader;

    private MutableLiveData<ArrayList<File>> videoList;
    private ActionBar actionBar;
    private ActionMode.Callback actionModeCallbacks;
    private VideoListViewModel viewModel;
    private ImageView selectAll;
    /**
     * Mirrors the header's select-all icon: true while it shows the filled selector.
     */
    private boolean allItemsSelected = false;
    /**
     * Set when the action mode is torn down; together with the next flag, it tells onBackPressed
     * whether to drop the selection.
     */
    private boolean actionClearPressed = false;
    /**
     * Set when delete or upload was tapped, so the selection survives the action mode closing and
     * is still there for the confirmation dialog.
     */
    private boolean actionModeIconPressed = false;
    /**
     * Folder index of the shown list, set once the list is observed; it picks which folder delete
     * and upload work on.
     */
    private int folder;
    private ProgressDialog progressDialog;
    /**
     * Action bar titles, indexed by folder.
     */
    private String[] itemList = new String[]{"Recorded videos", "Uploaded videos"};
    /**
     * Fixed id, so a delete that is still loading is found and restarted.
     */
    private int DELETE_VIDEOS_LOADER = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        viewModel = ViewModelProviders.of(this).get(VideoListViewModel.class);
        actionBar = getSupportActionBar();
        mHeader = findViewById(R.id.cl_video_list_header);
        selectAll = findViewById(R.id.iv_video_list_select_all);

        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between all rows checked and none. The previous selection is cleared
                // first and then replaced, either with every position from 0 to the adapter's
                // count minus one (for example [0, 1, 2] for three rows) or with an empty list.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (allItemsSelected) {
                            selectAll.setImageResource(R.drawable.video_list_selector_circle);
                            allItemsSelected = false;
                        } else {
                            selectAll.setImageResource(R.drawable.video_selector);
                            allItemsSelected = true;
                        }
                        viewModel.clearSelection();
                        ArrayList<Integer> positions = new ArrayList<>();
                        if (allItemsSelected) {
                            for (int i = 0; i < videoListAdapter.getItemCount(); i++) {
                                positions.add(i);
                            }
                            allItemsSelected = true;
                        } else {
                            positions.clear();
                            allItemsSelected = false;
                        }
                        viewModel.setCheckItemArray(positions);
                    }
                });
            }
        });

        progressDialog = new ProgressDialog(this);
        recyclerView = findViewById(R.id.rv_video_list);
        layoutManager = new VideoListLayoutManager(this, RecyclerView.VERTICAL, false);
        // Starts empty with selectors hidden; the observers below fill in the files and the
        // checks.
        videoListAdapter = new VideoListAdapter(this, false, new ArrayList<File>(), new ArrayList<Integer>(), this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(videoListAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        actionModeCallbacks = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.video_list_actionmode, menu);
                mHeader.setVisibility(View.VISIBLE);
                actionClearPressed = false;
                actionModeIconPressed = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Both actions set actionModeIconPressed before mode.finish. Finishing runs
                // onDestroyActionMode and onBackPressed at once, and the flag keeps the selection
                // that the delete or upload dialog still needs.
                int id = item.getItemId();
                if (id == R.id.action_delete) {
                    actionModeIconPressed = true;
                    deleteAllVideos(savedInstanceState);

                } else if (id == R.id.action_upload) {
                    actionModeIconPressed = true;
                    upLoadVideosSequentially();
                }
                mode.finish();
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends: it resets the header icon, hides the header, then
                // routes through onBackPressed to hide the row selectors.
                selectAll.setImageResource(R.drawable.video_list_selector_circle);
                allItemsSelected = false;
                mHeader.setVisibility(View.GONE);
                actionClearPressed = true;
                onBackPressed();
            }
        };

        Intent intent = getIntent();
        // Without the extra, no list is observed and the screen stays empty.
        if (intent.hasExtra(VideoLibraryAdapter.INTENT_EXTRA_CLICKED_FOLDER)) {
            observeVideoList(intent.getIntExtra(VideoLibraryAdapter.INTENT_EXTRA_CLICKED_FOLDER, -1));
        }

        viewModel.getCheckedItems().observe(this, new Observer<ArrayList<Integer>>() {
            @Override
            public void onChanged(ArrayList<Integer> checkedItems) {
                // The adapter takes each new list of checked positions and redraws all rows.
                videoListAdapter.updateCheckedItems(checkedItems);
                videoListAdapter.notifyDataSetChanged();
            }
        });

        viewModel.isSelectorVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                videoListAdapter.updateSelectionState(visible);
                videoListAdapter.notifyDataSetChanged();
            }
        });

        viewModel.getLisaMessage().observe(VideoListActivity.this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                displayLisaMessage(s);
            }
        });

        viewModel.getVideoUploadingName().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String videoName) {
                // Only changes the message of a dialog already on screen; a name that arrives
                // while no upload dialog is shown is dropped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(videoName);
                }
            }
        });

        viewModel.getUploadInProgress().observe(VideoListActivity.this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean uploadInProgress) {
                // Showing and hiding the spinner follows the view model's upload flag.
                if (uploadInProgress) {
                    // SHOW The progress dialog
                    showProgressDialogWithTitle("Test video name for now_mp4");
                } else {
                    hideProgressDialogWithTitle();
                }
            }
        });
    }

    private void observeVideoList(int idx) {
        // 0 observes the videos to upload and any other value observes the uploaded ones; idx also
        // indexes itemList, so only 0 and 1 work.
        videoList = idx == 0 ? viewModel.getVideosToUpload(): viewModel.getVideosUploaded();
        videoList.observe(this, new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> files) {
                // The adapter is updated 300 ms after each change and reads videoList's value at
                // that moment, so it gets the newest list rather than the files passed to this
                // call.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoListAdapter.updateList(videoList.getValue());
                    }
                }, 300);
                actionBar.setTitle(itemList[idx]);
                // folder is set only here, so it stays 0 until the first list value arrives.
                folder = idx;
            }
        });
    }

    private void showProgressDialogWithTitle(String videoName) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so only the upload flag turning false closes it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Anyline Recorder");
        progressDialog.setMessage("Uploading " + videoName);
        progressDialog.show();
    }

    private void hideProgressDialogWithTitle() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.dismiss();
    }

    @Override
    public void onLongClick(int position) {
        // Starts the action mode and checks the pressed row. The selector visibility is then
        // flipped, so a long press while selectors already show hides them again, and the header
        // icon is synced with the count. isSelectorVisible must already hold a value, as it is
        // unboxed here.
        boolean selectorStatus = viewModel.isSelectorVisible().getValue();
        VideoListActivity.this.startSupportActionMode(actionModeCallbacks);
        viewModel.setCheckedItem(position);
        if (!viewModel.isSelectorVisible().getValue()) {
            viewModel.setSelectorVisible(true);
        } else {
            viewModel.setSelectorVisible(false);
        }
        allItemsChecked();
    }

    @Override
    public void onClick(final int position) {
        // In selection mode a tap toggles the row's check: the selector icon on the bound view
        // holder changes at once, and the position is added to or removed from the view model.
        // Outside selection mode, the tap plays the file at that position if it still exists on
        // disk.
        if (viewModel.isSelectorVisible().getValue()) {
            VideoListAdapter.VideoListViewHolder viewHolder = (VideoListAdapter.VideoListViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            ImageView selectorImage = viewHolder.itemView.findViewById(R.id.iv_video_list_selector);
            if (viewModel.getCheckedItems().getValue().contains(position)) {
                selectorImage.setImageResource(R.drawable.video_list_selector_circle);
                viewModel.removeCheckedItemAt(position);
            } else {
                selectorImage.setImageResource(R.drawable.video_selector);
                viewModel.setCheckedItem(position);
            }
        } else {
            File file = videoList.getValue().get(position);
            if (file.exists()) {
                playVideo(file);
            }
        }
        allItemsChecked();
    }

    private void playVideo(File file) {
        // A content URI from the manifest's FileProvider, as players may not open file URIs.
        Uri videoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        if (file.exists()) {
            // An empty file is deleted instead of played; the list is not refreshed here.
            if (file.length() == 0) {
                file.delete();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Lets the chosen player read the content URI without needing a storage permission
                // of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(videoURI, "video/*");
                startActivity(Intent.createChooser(intent, "Play video"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While selectors show, back hides them instead of leaving the screen. The selection is
        // cleared only if the action mode ended without a delete or upload tap; otherwise the
        // checked items stay for the pending operation.
        if (viewModel.isSelectorVisible().getValue()) {
            if (actionClearPressed && !actionModeIconPressed) {
                viewModel.clearSelection();
            }
            viewModel.setSelectorVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is inflated 300 ms after this call, and only if the adapter then has rows, so
        // an empty folder gets no selection item.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoListAdapter.getItemCount() != 0) {
                    getMenuInflater().inflate(R.menu.video_list, menu);
                }
            }
        }, 300);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.selection:
                // Starts the same action mode as a long press, but checks no row.
                VideoListActivity.this.startSupportActionMode(actionModeCallbacks);
                viewModel.setSelectorVisible(true);
                break;
        }
        return true;
    }

    private void upLoadVideosSequentially() {
        // The dialog depends on the connection. With no connection it is an OK-only notice. With
        // Wi-Fi or mobile data it has a message, an OK that starts videoUploadHandlerRun for the
        // current folder, and a Cancel that clears the selection. uploadRunning is read once, when
        // the dialog is built, so OK does nothing if an upload was running at that moment.
        int videoCount = viewModel.getCheckedItems().getValue().size();
        final DialogBuilder dialogBuilder = new DialogBuilder(this);
        final boolean uploadRunning = viewModel.getUploadInProgress().getValue();

        // With nothing checked, only a toast appears and no dialog is built.
        if (videoCount == 0) {
            Toast.makeText(this, this.getString(R.string.nothing_to_upload), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!Utils.hasInternetConnection(this)) {
                dialogBuilder.setDialogMessage(getString(R.string.upload_all_wi_fi_off_data_off));
                dialogBuilder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            } else {
                if (Utils.isWifiConnection(this)) {
                    dialogBuilder.setDialogMessage(getString(R.string.upload_all_wi_fi_on));
                    dialogBuilder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // upload if possible
                            if (!uploadRunning) {
                                viewModel.videoUploadHandlerRun(folder);
                            }
                        }
                    });
                    dialogBuilder.setSecondaryButtonTitle(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewModel.clearSelection();
                        }
                    });
                } else {
                    if (Utils.isDataConnection(this) && !Utils.isWifiConnection(this)) {
                        dialogBuilder.setDialogMessage(getString(R.string.upload_all_wi_fi_off_data_on));
                        dialogBuilder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // upload if possible
                                if (!uploadRunning) {
                                    viewModel.videoUploadHandlerRun(folder);
                                }
                            }
                        });
                        dialogBuilder.setSecondaryButtonTitle(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.clearSelection();
                            }
                        });
                    }
                }
            }
        }
        dialogBuilder.setDialogTitle("Alert");
        dialogBuilder.createInternetConnectionDialog();
    }

    public void deleteAllVideos(final Bundle savedInstanceState) {
        // Asks for confirmation. OK starts the delete loader under its fixed id, using
        // restartLoader if the manager still holds one; Cancel drops the selection.
        // savedInstanceState is passed along as the loader args, which onCreateLoader does not
        // read.
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setDialogMessage(getString(R.string.delete_selected_videos));
        dialogBuilder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete selected videos:
                LoaderManager loaderManager = VideoListActivity.this.getSupportLoaderManager();
                Loader<String> videoListLoader = loaderManager.getLoader(DELETE_VIDEOS_LOADER);
                if (videoListLoader == null) {
                    loaderManager.initLoader(DELETE_VIDEOS_LOADER, savedInstanceState, VideoListActivity.this);
                } else {
                    loaderManager.restartLoader(DELETE_VIDEOS_LOADER, savedInstanceState, VideoListActivity.this);
                }
            }
        });
        dialogBuilder.setSecondaryButtonTitle(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewModel.clearSelection();
            }
        });
        dialogBuilder.setDialogTitle("Alert");
        dialogBuilder.createInternetConnectionDialog();
    }

    private void displayLisaMessage(String lisaMessage) {
        // Shows a view-model message in an "Error" dialog whose OK button has no extra action.
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        dialogBuilder.setDialogMessage(lisaMessage);
        dialogBuilder.setPrimaryButtonTitle(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setDialogTitle("Error");
        dialogBuilder.createInternetConnectionDialog();
    }

    @Override
    @NonNull
    public Loader<String> onCreateLoader(int id, @Nullable final Bundle args) {
        // AsyncTaskLoader does not load by itself, so onStartLoading forces a load each time the
        // loader starts.
        return new AsyncTaskLoader<String>(this) {

            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public String loadInBackground() {
                // Runs on a background thread: it waits 500 ms, then deletes the checked videos of
                // the current folder, mapping any folder other than 0 to 1. The result is always
                // null and is not used.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (folder == 0) {
                    viewModel.deleteSelectedVideos(0);
                } else {
                    viewModel.deleteSelectedVideos(1);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<String> loader, String data) {
        // The finished loader goes, so a later start of this screen does not delete again.
        getSupportLoaderManager().destroyLoader(DELETE_VIDEOS_LOADER);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {

    }

    private void allItemsChecked() {
        // Compares only counts, so an empty list with nothing checked counts as all selected (0 ==
        // 0) and shows the filled icon.
        if (viewModel.getCheckedItems().getValue().size() == videoListAdapter.getItemCount()) {
            allItemsSelected = true;
            selectAll.setImageResource(R.drawable.video_selector);

        } else {
            allItemsSelected = false;
            selectAll.setImageResource(R.drawable.video_list_selector_circle);
        }
    }
}
