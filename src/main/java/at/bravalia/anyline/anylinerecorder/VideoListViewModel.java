/*
 * Holds the state of the video list screen as LiveData: the recorded and uploaded files found in
 * two folders under the public Movies directory, the checked row positions, selector visibility
 * and upload progress. The constructor scans both folders once and starts with an empty selection.
 * Deleting and uploading both sort the checked positions ascending and walk them from the highest
 * down, so removing a row never shifts a position still waiting. Uploads run one at a time: each
 * finished task sends a Message to a Handler, which checks the result and, only on success, starts
 * the next upload.
 */
package at.bravalia.anyline.anylinerecorder;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import at.bravalia.anyline.anylinerecorder.Utils.Utils;
import at.bravalia.anyline.anylinerecorder.videoupload.LisaHttpEntityCreator;
import at.bravalia.anyline.anylinerecorder.videoupload.LisaUploaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;

public class VideoListViewModel extends AndroidViewModel {

    private static final String TAG = "VideoListViewModel";
    /**
     * Recorded videos; list type 0 everywhere in this class.
     */
    private MutableLiveData<ArrayList<File>> videosToUpload = new MutableLiveData<>();
    /**
     * Uploaded videos; any list type other than 0.
     */
    private MutableLiveData<ArrayList<File>> videosUploaded = new MutableLiveData<>();
    private MutableLiveData<Boolean> isSelectorVisible = new MutableLiveData<>();
    /**
     * Positions into whichever list is shown. Most methods change this list in place without
     * posting a new value.
     */
    private MutableLiveData<ArrayList<Integer>> checkedItems = new MutableLiveData<>();
    private MutableLiveData<String> lisaMessage = new MutableLiveData<>();
    private MutableLiveData<Boolean> uploadInProgress = new MutableLiveData<>();
    private MutableLiveData<String> videoUploadingName = new MutableLiveData<>();
    private Context mContext;

    private LisaHttpEntityCreator httpEntityCreator;

    /**
     * Index into the sorted checked positions for the upload in flight. It counts down to -1 as
     * uploads finish.
     */
    private int currentIndex;
    public VideoListViewModel(@NonNull Application application) {
        super(application);
        mContext = application.getApplicationContext();

        // Both scans call setValue, so the ViewModel has to be created on the main thread.
        findAllRecordedVideos();
        findAllUploadedVideos();

        checkedItems.setValue(new ArrayList<>());

        isSelectorVisible.setValue(false);
        uploadInProgress.setValue(false);

    }

    private void findAllUploadedVideos() {
        File anylineFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "UPLOADED");

        ArrayList<File> tempFileList = new ArrayList<>();
        // A missing or unreadable folder gives an empty list, not null.
        if (anylineFile.listFiles() != null) {

            for (File file : anylineFile.listFiles()) {
                // Skips subdirectories and zero-length files.
                if (!file.isDirectory() && file.length() != 0) {
                    tempFileList.add(file);
                }
            }

        }
        videosUploaded.setValue(tempFileList);
    }
    private void findAllRecordedVideos() {
        File anylineFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "AnylineRecorder");

        ArrayList<File> tempFileList = new ArrayList<>();
        if (anylineFile.listFiles() != null) {

            for (File file : anylineFile.listFiles()) {
                if (!file.isDirectory() && file.length() != 0) {
                    tempFileList.add(file);
                }
            }

        }
        videosToUpload.setValue(tempFileList);
    }

    /**
     * videoListType 0 targets the recorded list; any other value targets the uploaded list.
     * Positions are sorted ascending and removed from the highest down, so each removal leaves the
     * lower positions still to be removed in place. For example, checked [3, 1] becomes [1, 3],
     * removing 3 and then 1. The sort reorders the checkedItems list itself.
     */
    boolean deleteSelectedVideos(int videoListType) {

        ArrayList<Integer> tempCheckedItems = this.checkedItems.getValue();
        Collections.sort(tempCheckedItems);

        for (int x = tempCheckedItems.size() -1; x >= 0 ; x--) {
            int position = tempCheckedItems.get(x);

            if (videoListType == 0) {
                videosToUpload.getValue().get(position).delete();
                videosToUpload.getValue().remove(position);
                // postValue is delivered later on the main thread, and repeated posts may merge,
                // so observers may see only the final list.
                videosToUpload.postValue(videosToUpload.getValue());
            } else {
                videosUploaded.getValue().get(position).delete();
                videosUploaded.getValue().remove(position);
                videosUploaded.postValue(videosUploaded.getValue());
            }

        }
        // Empties the checked list in place; no new value is posted for checkedItems.
        clearSelection();
        return true;
    }

    void setCheckedItem(int pos) {
        // Adds in place without posting. Duplicates are not filtered, so the same position can
        // appear twice.
        checkedItems.getValue().add(pos);

    }


    MutableLiveData<ArrayList<File>> getVideosToUpload() {
        return videosToUpload;
    }

    public void setVideosToUpload(MutableLiveData<ArrayList<File>> videosToUpload) {
        this.videosToUpload = videosToUpload;
    }

    MutableLiveData<ArrayList<File>> getVideosUploaded() {
        return videosUploaded;
    }

    public void setVideosUploaded(MutableLiveData<ArrayList<File>> videosUploaded) {
        this.videosUploaded = videosUploaded;
    }

    private void checkLisaMessage(Message msg, int position, int videoListType) {
        // The uploader task reports through the message's Bundle: upload_status, plus upload_error
        // and upload_error_details on failure.
        boolean methodStatus = msg.getData().getBoolean("upload_status");
        if (!methodStatus) {
            String errorMessage = msg.getData().getString("upload_error");
            String detailedErrorMessage = msg.getData().getString("upload_error_details");
            setLisaMessage(detailedErrorMessage);
            Log.v(TAG, "Upload failed: " + methodStatus + " " + detailedErrorMessage  + " "
                    + errorMessage);
        } else if (videoListType == 0) {
            Utils.moveFile(videosToUpload.getValue().get(position));
            removeVideoFromList(position, videoListType);
            Log.v(TAG, "Upload successful: " + methodStatus + "  " );
        }
    }


    public void videoUploadHandlerRun(int videoListType) {

        // This is the same list object as checkedItems, so the sort reorders the live selection,
        // and clearSelection later empties this captured list too.
        final ArrayList<Integer> checkedPositions = checkedItems.getValue();
        Collections.sort(checkedPositions);

        uploadInProgress.postValue(true);
        // Starts at the highest position. For checked [4, 1], position 4 uploads first, then
        // position 1.
        currentIndex = checkedPositions.size() - 1;

        long timeStamp = System.currentTimeMillis();

        File file = (videoListType == 0) ? videosToUpload.getValue().get(checkedPositions.get(currentIndex)) :
                videosUploaded.getValue().get(checkedPositions.get(currentIndex));
        videoUploadingName.postValue(file.getName());
        httpEntityCreator = new LisaHttpEntityCreator(mContext.getApplicationContext());
        HttpEntity httpEntity = httpEntityCreator.createEntity(file, timeStamp);

        // Uploads the selected videos one after another, from the highest index down
        final Handler uploadHandler = new Handler() {

            // Runs once per finished upload. currentIndex still points at that upload, so position
            // is its row. checkLisaMessage may remove that row, but every lower position stays
            // valid.
            @Override
            public void handleMessage(Message msg) {

                int position = checkedPositions.get(currentIndex);

                checkLisaMessage(msg, position, videoListType);

                boolean uploadStatus = msg.getData().getBoolean("upload_status");
                // Decremented after the check. On success with currentIndex >= 0 the next lower
                // position uploads; at -1 the run ends.
                currentIndex--;

                // One failure ends the run: the remaining checked videos are skipped and the
                // selection is cleared.
                if (uploadStatus) {
                    if (currentIndex >= 0) {
                        long timeStamp = System.currentTimeMillis();
                        position = checkedPositions.get(currentIndex);
                        File file = (videoListType == 0) ? videosToUpload.getValue().get(position):
                                videosUploaded.getValue().get(position);

                        videoUploadingName.postValue(file.getName());

                        HttpEntity httpEntity = httpEntityCreator.createEntity(file, timeStamp);
                        // Passes this same Handler, so every task reports back here and keeps the
                        // chain going.
                        LisaUploaderTask uploaderTask = new LisaUploaderTask(this,
                                mContext.getApplicationContext(), timeStamp, file);
                        uploaderTask.execute(httpEntity);
                    } else {
                        uploadInProgress.postValue(false);
                        clearSelection();
                    }

                } else {
                    uploadInProgress.postValue(false);
                    clearSelection();
                }
            }
        };

        // This first task starts the chain; every later task is started from handleMessage.
        LisaUploaderTask lisaUploaderTask = new LisaUploaderTask(uploadHandler,
                mContext.getApplicationContext(), timeStamp, file);
        lisaUploaderTask.execute(httpEntity);

    }

    MutableLiveData<Boolean> isSelectorVisible() {
        return isSelectorVisible;
    }

    void setSelectorVisible(boolean selectorVisibility) {

        isSelectorVisible.setValue(selectorVisibility);
    }

    public MutableLiveData<String> getLisaMessage() {
        return lisaMessage;
    }

    public void setLisaMessage(String message) {
        lisaMessage.postValue(message);
    }

    MutableLiveData<ArrayList<Integer>> getCheckedItems() {
        return checkedItems;
    }

    public void removeCheckedItemAt(int position) {
        try {
            // Integer.valueOf makes remove match by value; remove(int) would remove by index
            // instead.
            checkedItems.getValue().remove(Integer.valueOf(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MutableLiveData<Boolean> getUploadInProgress() {
        return uploadInProgress;
    }

    public MutableLiveData<String> getVideoUploadingName() {
        return videoUploadingName;
    }

    void clearSelection() {
        // Empties in place without posting, so observers of checkedItems are not notified.
        checkedItems.getValue().clear();
    }

    void setCheckItemArray(ArrayList<Integer> checkedItems) {
        // postValue replaces the list later, so getValue() still returns the old list until the
        // main thread handles the post.
        this.checkedItems.postValue(checkedItems);
    }

    void removeVideoFromList(int position, int videoListType) {
        if (videoListType == 0) {
            videosToUpload.getValue().remove(position);
            // Setting the same list object again notifies observers that its contents changed.
            videosToUpload.setValue(videosToUpload.getValue());
        } else {
            videosUploaded.getValue().remove(position);
            videosUploaded.setValue(videosUploaded.getValue());
        }
    }

}
