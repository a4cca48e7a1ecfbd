/*
 * Shows an Anyline scan view with its camera preview, lets the user pick a document folder by tab
 * or swipe, records short 1080p MP4 clips from the same camera, and then either asks for privacy
 * approval or uploads the clip. onCreateView builds the UI and observes the network state, which
 * sets automaticUpload, while initRecording keeps the record button disabled for three seconds
 * after each page change or resume. A button click runs prepareVideoRecorder and then starts
 * recording; a second click or the recorder's max-duration event calls stopRecording, which
 * finalizes the file, deletes it if empty, and then shows the approval dialog or uploads. The
 * fragment shares isRecordingClicked with the background countdown task, and it keeps the
 * recording counter and the dialog and privacy-policy flags in MainViewModel. onSwiped must have
 * set selectedDir before a recording, because the file name and the choice of dialog are derived
 * from it.
 */
package at.bravalia.anyline.anylinerecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import at.bravalia.anyline.anylinerecorder.Adapters.TabPagerAdapter;
import at.bravalia.anyline.anylinerecorder.Utils.DialogBuilder;
import at.bravalia.anyline.anylinerecorder.Utils.NetworkStates;
import at.bravalia.anyline.anylinerecorder.Utils.Preferences;
import at.bravalia.anyline.anylinerecorder.Utils.Utils;
import at.bravalia.anyline.anylinerecorder.videoupload.LisaHttpEntityCreator;
import at.bravalia.anyline.anylinerecorder.videoupload.LisaUploaderTask;
import at.bravalia.anyline.camera.CameraController;
import at.bravalia.anyline.camera.CameraController1;
import at.bravalia.anyline.camera.CameraOpenListener;
import at.bravalia.anyline.camera.FocusConfig;
import at.bravalia.anyline.modules.ocr.AnylineOcrConfig;

import com.google.android.material.tabs.TabLayout;

import io.anyline.plugin.ocr.OcrScanPlugin;
import io.anyline.plugin.ocr.OcrScanViewPlugin;
import io.anyline.view.ScanView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;

/**
 * Implements CameraOpenListener so that opening the camera disables the record button, and
 * onSwipedListener so that the pager adapter reports which folder page became active.
 */
public class RecorderFragment extends Fragment implements CameraOpenListener, TabPagerAdapter.onSwipedListener{

    private static final String TAG = "RecorderFragment";
    private MainViewModel mainViewModel;
    /**
     * Holds the pager index read when a swipe gesture is handled, so the pager can move one page
     * from there.
     */
    private int position;
    private Activity mActivity;
    private MediaRecorder mediaRecorder;
    private ScanView anylineView;
    private OcrScanPlugin ocrScanPlugin;
    private OcrScanViewPlugin scanViewPlugin;
    private TextView infoText;
    private TextView uploadStatusTextView;
    private ImageView uploadStatusImageView;
    private TextView recordDurationTextView;
    private ImageButton recordButton;
    private String selectedDir;
    private FocusConfig focusConfig;
    /**
     * Raw camera taken from the CameraController1 in prepareVideoRecorder and shared with
     * MediaRecorder. onPause clears it so that the next preparation fetches the camera opened
     * after resume.
     */
    private Camera camera;
    /**
     * Path of the clip last prepared; resetMediaRecorder, the dialog buttons and the upload all
     * read it after recording stops.
     */
    private String lastOutputFileName;
    private RecorderDurationTask recorderDurationTask;
    private boolean isMediaRecorderRecording = false;
    /**
     * True from a successful start until stop; the countdown task loops on it, and the
     * privacy-policy button sets it back to true.
     */
    private boolean isRecordingClicked = false;
    private boolean isRecordingCanceled = false;
    private Handler handler;
    private Runnable recorderRunnable;
    /**
     * Counts onSwiped calls; the cutout view is refreshed only from the second call on.
     */
    private int counter = 0;
    private LisaHttpEntityCreator httpEntityCreator;
    /**
     * Set by the network observer; it decides whether a finished clip is uploaded or the user is
     * told to upload manually.
     */
    private boolean automaticUpload = false;
    private Preferences preferences;

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recorder, container, false);

        mActivity = getActivity();

        if (mActivity != null) {

            mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        }
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

        final TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        final ViewPager mViewPager = view.findViewById(R.id.pager);
        // Extends TabLayoutOnPageChangeListener so that the tab indicator still follows the pager,
        // and it also re-arms the three-second ready delay on every page selection.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                initRecording();
            }
        });

        // The handler posts to the main looper. The runnable switches the button to its ready
        // state, but only while the fragment still has an activity and a context, because it may
        // fire after detaching.
        handler = new Handler(Looper.getMainLooper());
        recorderRunnable = new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && getContext() != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setImageResource(R.drawable.red_circle);
                            recordButton.setEnabled(true);
                            infoText.setText(getText(R.string.recording_ready));
                        }
                    });
                } else {
                    Log.d(TAG, "No activity attached");
                }
            }
        };

        preferences = Preferences.getInstance(mActivity);

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.anylineBlue));
        tabLayout.setTabTextColors(getResources().getColor(R.color.black), getResources().getColor(R.color.anylineBlue));
        mViewPager.setAdapter(tabPagerAdapter);

        tabLayout.setupWithViewPager(mViewPager);

        anylineView = view.findViewById(R.id.camera_view);

        // Swipes on the camera view move the pager one page left or right from the current item,
        // so the camera area works like the tab strip.
        anylineView.setOnTouchListener(new OnSwipeListener(mActivity) {
            @Override
            public void onSwipeRight() {
                position = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(position - 1);
                Log.d(TAG, "Swiped Right");
            }
            @Override
            public void onSwipeLeft() {
                position = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(position + 1);
                Log.d(TAG, "Swiped Left");
            }
        });

        infoText = view.findViewById(R.id.text_info);
        uploadStatusTextView = view.findViewById(R.id.upload_status);
        uploadStatusImageView = view.findViewById(R.id.upload_status_image);
        recordDurationTextView = view.findViewById(R.id.text_duration);
        recordButton = view.findViewById(R.id.button_start_stop);

        httpEntityCreator = new LisaHttpEntityCreator(mActivity);

        // The observer is tied to this fragment's lifecycle and maps each network state to an
        // upload mode. Wi-Fi, or mobile data with the switch on, enables automatic upload; the
        // other states need manual upload. Each hint dialog appears once ever, because its
        // preference flag is set right after it is shown.
        mainViewModel.getCurrentNetworkState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer networkState) {
                if (mActivity != null) {
                    // The Integer is unboxed here, and a state not listed keeps the previous text,
                    // image and upload mode.
                    switch (networkState) {
                        case NetworkStates.STATUS_WIFI_ON:
                            uploadStatusTextView.setText(R.string.automatically_uplaod);
                            uploadStatusImageView.setImageResource(R.drawable.green_circle);
                            automaticUpload = true;
                            break;
                        case NetworkStates.STATUS_SWITCH_ON_DATA_OFF:
                            uploadStatusTextView.setText(R.string.manual_upload);
                            uploadStatusImageView.setImageResource(R.drawable.red_circle);
                            if (!preferences.wasNoInternetDialogDisplayed()) {
                                DialogBuilder.noInternetDialog(mActivity);
                                preferences.setNoInternetDialogDisplayedTrue();
                            }
                            automaticUpload= false;
                            break;
                        case NetworkStates.STATUS_DATA_ON_SWITCH_OFF:
                            uploadStatusTextView.setText(R.string.manual_upload);
                            uploadStatusImageView.setImageResource(R.drawable.red_circle);
                            if (!preferences.wasSwitchOffDialogDisplayed()) {
                                DialogBuilder.dataOnToggleOfDialog(mActivity);
                                preferences.setSwitchOffDialogDisplayedTrue();
                            }
                            automaticUpload = false;
                            break;
                        case NetworkStates.STATUS_DATA_ON_SWITCH_ON:
                            uploadStatusTextView.setText(R.string.automatically_uplaod);
                            uploadStatusImageView.setImageResource(R.drawable.green_circle);
                            if (!preferences.wasSwitchOnWifiOffDialogDisplayed()) {
                                DialogBuilder.switchOnWifiOffDialog(mActivity);
                                preferences.setSwitchOnWifiOffDialogDisplayedTrue();
                            }
                            automaticUpload = true;
                            break;
                        case NetworkStates.STATUS_NO_INTERNET:
                            uploadStatusTextView.setText(R.string.manual_upload);
                            uploadStatusImageView.setImageResource(R.drawable.red_circle);
                            if (!preferences.wasNoInternetDialogDisplayed()) {
                                DialogBuilder.noInternetDialog(mActivity);
                                preferences.setNoInternetDialogDisplayedTrue();
                            }
                            automaticUpload = false;
                            break;
                    }
                }
            }
        });

        // initView must come first, because initAnyline applies the focusConfig that initView
        // builds.
        initView();
        initAnyline();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the ready delay, listens for network broadcasts again and restarts the scan
        // view's camera.
        initRecording();
        mainViewModel.registerBroadcastListener(mActivity);
        anylineView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        anylineView.stop();
        // The camera reference is dropped before the camera is released, so a later
        // prepareVideoRecorder asks the controller for the newly opened one.
        camera = null;
        anylineView.releaseCameraInBackground();
        initView();
        // Passing false ends any recording without scheduling a preview restart on a camera that
        // is being released.
        stopRecording(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainViewModel.unRegisterBroadcastListener(mActivity);
    }

    /**
     * initializes the UI elements
     */
    private void initView() {

        // The listener disables the record button whenever the camera opens; only initRecording's
        // delayed runnable enables it again.
        anylineView.setCameraOpenListener(this);

        // Autofocus is triggered every 4000 ms; the same config is applied again after each
        // recording.
        focusConfig = new FocusConfig.Builder()
                .setAutoFocusInterval(4000)
                .build();

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the state. A new recording starts only if none is running, no
                // privacy policy is pending and no dialog is shown; in every other case the click
                // goes to stopRecording, which returns at once if nothing is running.
                if (!isRecordingClicked && !mainViewModel.getCallPrivacyPolicy()) {

                    if (!mainViewModel.isDialogDisplayed()) {
                        startRecording();
                        infoText.setText(R.string.keep_item);
                    }

                } else {
                    stopRecording(true);
                }
            }
        });
    }

    /**
     * sets up the Anyline OCR scan plugin
     */
    private void initAnyline() {

        AnylineOcrConfig ocrConfig = new AnylineOcrConfig();
        // The custom command file must match the config.json of the chosen folder for OCR to run.
        ocrConfig.setCustomCmdFile("cmdfile.alc");

        ocrScanPlugin = new OcrScanPlugin(mActivity, "OCR", getString(R.string.anyline_license), ocrConfig);
        // The initial scan config comes from folder index 0 until a swipe selects another folder.
        anylineView.setScanConfig(mainViewModel.getCurrentDir(0) + "/config.json");
        scanViewPlugin = new OcrScanViewPlugin(mActivity, ocrScanPlugin, anylineView.getScanViewPluginConfig());
        anylineView.setScanViewPlugin(scanViewPlugin);

        anylineView.getCameraView().setFocusConfig(focusConfig);
    }

    /**
     * Initialize the video recording
     */
    private void initRecording() {

        // Pending callbacks are removed first, so rapid page changes leave a single runnable and
        // the button stays grey and disabled for a full 3000 ms after the last change.
        handler.removeCallbacks(recorderRunnable);
        infoText.setText(R.string.place_item);
        recordButton.setImageResource(R.drawable.grey_circle);
        recordButton.setEnabled(false);
        handler.postDelayed(recorderRunnable, 3000);
    }

    /**
     * method handling the start-recording button and displaying the elapsed time
     */
    private void startRecording() {
        // A failed preparation has already shown its own dialog or cleaned up, so the button state
        // is left unchanged.
        if (!prepareVideoRecorder()) {
            return;
        }

        isRecordingClicked = true;
        isRecordingCanceled = false;

        if (mainViewModel.getCallPrivacyPolicy()) {
            mainViewModel.setCallPrivacyPolicy(false);
        }

        // The counter restarts at 0 for each recording; each visit to the privacy policy from the
        // approval dialog increments it.
        mainViewModel.setCounter(0);

        recordButton.setImageResource(R.drawable.white_square);

        // prepareVideoRecorder returns true without creating a recorder while a privacy policy is
        // pending, so this null check keeps start from being called on nothing.
        if (mediaRecorder != null && !isRecordingCanceled) {
            recorderDurationTask = new RecorderDurationTask();
            // Runs on the thread pool so the countdown is not queued behind other AsyncTasks such
            // as an upload.
            recorderDurationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The flag is set before start so that releaseMediaRecorder knows it has to call stop.
            isMediaRecorderRecording = true;
            mediaRecorder.start();
        }

    }

    /**
     * method handling the stop-recording button
     */
    private void stopRecording(boolean startCamera) {

        // Makes the call a no-op when nothing is recording, for example in onPause or when the
        // max-duration event follows a manual stop.
        if (!isRecordingClicked) {
            return;
        }

        recordButton.setImageResource(R.drawable.red_circle);

        if (recorderDurationTask != null){
            recorderDurationTask.cancel(true);
            recorderDurationTask = null;
        }

        isRecordingClicked = false;

        // releaseMediaRecorder stops recording so the MP4 is finalized, and resetMediaRecorder
        // then deletes the file if it is empty, releases the recorder and locks the camera again;
        // the stop must come before the length check.
        releaseMediaRecorder();
        resetMediaRecorder();

        // Clips from these three folders, or any stop while a policy visit is pending, need
        // explicit approval before upload.
        if (selectedDir.equals("recorders/National ID")
                || selectedDir.equals("recorders/Passport")
                || selectedDir.equals("recorders/Driver Licenses")
                || mainViewModel.getCallPrivacyPolicy()) {

            int count = mainViewModel.getCounter();

            // The approval dialog appears only while the counter is 0 or 1. The counter is reset
            // when a recording starts and incremented each time the policy is opened. After a
            // second policy view, nothing is shown here, the file is neither uploaded nor
            // deleted, and the pending policy state is cleared so that recording goes on.
            if (count == 0 || count == 1) {

            DialogBuilder builder = new DialogBuilder(mActivity);
            builder.setDialogMessage(getString(R.string.privacy_policy_aprove));
            builder.setPrimaryButtonTitle(R.string.go, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (mainViewModel.getCallPrivacyPolicy()) {
                    recordButton.setImageResource(R.drawable.red_circle);
                }

                // After MediaRecorder has used the camera, the preview callback is reset 500 ms
                // later so that scanning resumes; focus is applied now and again after that delay.
                if (startCamera) {

                    if (anylineView != null) {
                        anylineView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((CameraController1)anylineView.getCameraView().getCameraController()).resetPreviewCallback();
                                anylineView.getCameraView().setFocusConfig(focusConfig);
                            }
                        }, 500);

                        anylineView.getCameraView().setFocusConfig(focusConfig);
                    }
                }

                if (!isRecordingCanceled) {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getString(R.string.tv_video_recorded));
                    // The approved clip is uploaded only here; Cancel deletes it instead.
                    uploadVideoToLISA(new File(lastOutputFileName));
                }
                isRecordingClicked = false;
                mainViewModel.setDialogDisplayed(false);
                mainViewModel.setCallPrivacyPolicy(false);
                dialogInterface.dismiss();

            }
        });

            builder.setSecondaryButtonTitle(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    if (mainViewModel.getCallPrivacyPolicy()) {
                        recordButton.setImageResource(R.drawable.red_circle);
                    }

                    // Cancel deletes the clip that was just recorded and clears the dialog and
                    // policy flags.
                    new File(lastOutputFileName).delete();
                    infoText.setText(getString(R.string.tv_video_discarded));
                    isRecordingClicked = false;
                    mainViewModel.setDialogDisplayed(false);
                    mainViewModel.setCallPrivacyPolicy(false);
                    dialogInterface.dismiss();
                }
            });

            // Opening the policy keeps isRecordingClicked and callPrivacyPolicy true, so the next
            // button click goes to stopRecording, which shows this dialog again for the same clip.
            builder.setNeutralButtonTitle(R.string.policy, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                isRecordingClicked = true;
                mainViewModel.setDialogDisplayed(true);
                mainViewModel.setCallPrivacyPolicy(true);
                mainViewModel.incrementCounter();

                final Intent intent = new Intent(mActivity, PrivacyPolicyForMore.class);
                startActivityForResult(intent, 1);
            }
        });

            builder.setDialogTitle("Alert");
            builder.createInternetConnectionDialog();

            // While this flag is set, the click handler refuses to start a new recording.
            mainViewModel.setDialogDisplayed(true);
        } else {
            mainViewModel.setDialogDisplayed(false);
            mainViewModel.setCallPrivacyPolicy(false);
        }
    } else {

            // Folders that need no approval end here: after an optional preview restart the clip
            // is uploaded at once.
            if (recorderDurationTask != null) {
                recorderDurationTask.cancel(true);
                recorderDurationTask = null;
            }

            // The preview is not restarted while the media library is open, because the camera
            // view is not in use then.
            if (startCamera && anylineView != null && !mainViewModel.isOpenLibrary()) {
                anylineView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (anylineView != null && anylineView.getCameraView().getCameraController() != null) {
                            ((CameraController1) anylineView.getCameraView().getCameraController()).resetPreviewCallback();
                            anylineView.getCameraView().setFocusConfig(focusConfig);
                        }
                    }
                }, 500);

                anylineView.getCameraView().setFocusConfig(focusConfig);
            }

            // A pending privacy-policy visit blocks the direct upload.
            if (!isRecordingCanceled && !mainViewModel.getCallPrivacyPolicy()) {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(getString(R.string.tv_video_recorded));
                uploadVideoToLISA(new File(lastOutputFileName));
            }
        }

        // Puts the duration label back to its default text in place of the countdown.
        recordDurationTextView.setText(getString(R.string.tv_record_duration));
}

    /**
     * prepares the camera so it is able to record
     * @return : valid state of the camera
     */
    private boolean prepareVideoRecorder() {

        // While a privacy policy is pending, setup is skipped and true is returned, so no new
        // recorder or file is created.
        if(!mainViewModel.getCallPrivacyPolicy()) {

            // Recording needs the 1080p camcorder profile; without it the user is told and nothing
            // is started.
            if (!CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                new AlertDialog.Builder(mActivity).
                        setMessage(R.string.camera_not_supporting_1080p)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return false;
            }
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);

            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            }

            if (camera == null) {
                camera = ((CameraController1) anylineView.getCameraView().getCameraController()).getCamera();
            }

            // The camera parameters are changed before unlock, so the settings are in place when
            // MediaRecorder takes over the camera.
            Camera.Parameters params = camera.getParameters();

            // Continuous video focus is used only if the device lists it; otherwise the current
            // focus mode stays.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            params.set("cam_mode", 1);
            camera.setParameters(params);


            try {
                // MediaRecorder can use the camera only after unlock. The video source must come
                // before the output format, and the output format before the frame rate, size, bit
                // rate and encoder, which all come from the 1080p profile.
                camera.unlock();
                mediaRecorder.setCamera(camera);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mediaRecorder.setVideoEncoder(profile.videoCodec);
                File mediaFile = getOutputMediaFile();

                if (mediaFile == null) {
                    // The recorder goes, and the camera is locked again for the preview.
                    mediaRecorder.release();
                    mediaRecorder = null;
                    camera.lock();
                    return false;
                }

                lastOutputFileName = mediaFile.toString();
                mediaRecorder.setOutputFile(lastOutputFileName);
                // Tells players to rotate the clip 90 degrees, because the sensor is landscape
                // while the recording is held in portrait.
                mediaRecorder.setOrientationHint(90);
                mediaRecorder.setMaxDuration(5000); // 5 seconds stand for the movie length
                // When the length limit is reached, the listener stops the recording as if the
                // button were clicked, including the preview restart.
                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            stopRecording(true);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // A failed setup call ends here, as prepare would fail on the half set-up
                // recorder.
                mediaRecorder.release();
                mediaRecorder = null;
                camera.lock();
                return false;
            }

            try {
                // An IllegalStateException is rethrown and ends the app, while an IOException is
                // shown to the user and makes the method return false.
                mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                throw new RuntimeException(e);
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();

                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.error)
                        .setMessage(e.getLocalizedMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return false;
            }
        }

        return true;
    }


    /**
     * uploads the video to the LISA server
     * @param file : the video
     */

    private void uploadVideoToLISA(File file) {

        // Without automatic upload, only a toast is shown and the clip stays in the movies folder.
        if (automaticUpload) {

            if (file.exists()) {

                // The entity and the uploader task get the same timestamp, so both describe the
                // same upload.
                final long currentTimeMillis = System.currentTimeMillis();
                final HttpEntity entity = httpEntityCreator.createEntity(file, currentTimeMillis);
                // A Handler made with no arguments uses the looper of the thread that creates it,
                // here the main thread, so the toast and the file move run on the UI thread when
                // the task reports its status and file name in the message bundle.
                final Handler uploadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        final boolean success = msg.getData().getBoolean("upload_status");
                        final String fileName = msg.getData().getString("upload_file_name");
                        // After a successful upload with an attached activity, the clip is moved
                        // by Utils.moveFile; every other outcome shows the failure toast.
                        if (success && mActivity != null) {
                            Toast.makeText(mActivity, getString(R.string.upload_success), Toast.LENGTH_LONG).show();
                            Utils.moveFile(new File(fileName));
                        } else {
                            Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_LONG).show();
                        }
                        Log.v(TAG, "Upload successful: " + success);
                    }
                };

                LisaUploaderTask uploaderTask = new LisaUploaderTask(uploadHandler, mActivity, currentTimeMillis, file, true);

                uploaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
            }

        } else {

            Toast.makeText(mActivity, "Manual Upload needed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses android's MediaPlayer to determine if a file is empty
     * @return true if the file is empty
     */
    private boolean isFileEmpty(String fileName) {
        // The duration stays -1 when the file cannot be opened or parsed, so only a file that
        // parses to a zero duration counts as empty.
        int duration = -1;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(fileName);
            mp.prepare();
            duration = mp.getDuration();
            mp.release();
        } catch (Exception e) {
            Log.v(TAG, e.toString());
            mp.release();
        }
        return (duration == 0);
    }

    /**
     * stops an ongoing recording of the MediaRecorder
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // stop is called only if start ran; MediaRecorder.stop throws a RuntimeException when
            // no valid data was recorded, which is caught so that cleanup continues.
            if (isMediaRecorderRecording) {
                isMediaRecorderRecording = false;
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
            isRecordingClicked = false;
        }
    }

    /**
     * cleans the MediaRecorder after it was released
     */
    private void resetMediaRecorder() {
        //cleanup
        File outputFile = new File(lastOutputFileName);
        // A zero byte length short-circuits the check, so the MediaPlayer probe runs only on files
        // that contain data.
        if (outputFile.length() == 0 || isFileEmpty(lastOutputFileName)) {
            outputFile.delete();
        }
        if (mediaRecorder != null) {
            // The recorder may already be stopped or never started here, so any error from stop is
            // only logged before release.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, e.toString());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            // Locking gives the camera back to the preview after MediaRecorder had it.
            camera.lock();
        }
    }

    /**
     * Returns the file the next video is recorded to
     * @return the video file, or null if the storage directory could not be created
     */
    private File getOutputMediaFile() {
        // Clips go to an AnylineRecorder folder inside the public Movies directory, which is
        // created on first use.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "AnylineRecorder");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.error)
                        .setMessage(String.format(getString(R.string.could_not_create_dirs), mediaStorageDir.getAbsolutePath()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault()).format(new Date());
        // Collapses a middle path segment: "a/b/c" becomes "a/c", while "recorders/Passport" has
        // only one slash and stays unchanged. selectedDir is overwritten in place.
        selectedDir = selectedDir.replaceAll("/.*?/", "/");
        // The part after the first slash, with spaces changed to underscores, forms the prefix, so
        // "recorders/National ID" gives "National_ID_" followed by the dd_MM_yyyy_HH_mm_ss time
        // and ".mp4".
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + selectedDir.substring(selectedDir.indexOf("/") + 1).replaceAll(" ", "_") + "_" + timeStamp + ".mp4");
        return mediaFile;
    }

    @Override
    public void onCameraOpened(CameraController cameraController, int width, int height) {

        // The button stays disabled after the camera opens until initRecording's delayed runnable
        // enables it.
        recordButton.setEnabled(false);
        infoText.setEnabled(true);
    }

    @Override
    public void onCameraError(Exception e) {

    }

    /**
     * Called when the swipe is detected
     * @param position : the adapter position
     */
    @Override
    public void onSwiped(int position) {

        // A running recording is finished first, with the preview restart, so it is never saved
        // under the newly chosen folder.
        if (isRecordingClicked) {
            stopRecording(true);
        }

        // selectedDir briefly holds the config path for setScanConfig and is then replaced by the
        // bare folder path, which the file name and the approval check use.
        selectedDir = mainViewModel.getCurrentDir(position)+ "/config.json";

        if(anylineView!=null) {

            AnylineOcrConfig config = new AnylineOcrConfig();
            config.setCustomCmdFile("cmdfile.alc");

            // The OCR plugin and the view plugin are built again, because the view plugin reads
            // its config from the scan config just set.
            ocrScanPlugin = new OcrScanPlugin(mActivity, "OCR", getString(R.string.anyline_license),config);

            anylineView.setScanConfig(selectedDir);
            scanViewPlugin = new OcrScanViewPlugin(mActivity, ocrScanPlugin, anylineView.getScanViewPluginConfig());
            selectedDir = mainViewModel.getCurrentDir(position);
            anylineView.setScanViewPlugin(scanViewPlugin);

            // Only from the second swipe on is the cutout redrawn.
            counter++;

            if (counter > 1) {
                anylineView.updateCutoutView();
            }
        }
    }

    /**
     * Counts the clip length down in seconds while isRecordingClicked is true, showing 0:04, 0:03
     * and so on. cancel(true) interrupts the sleep, which ends the loop through the
     * InterruptedException return.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecorderDurationTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            int progress = 5;
            // isRecordingClicked is read from this background thread while the main thread changes
            // it; the loop stops one sleep after the flag turns false if it is not interrupted
            // before.
            while (isRecordingClicked) {
                progress--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
                publishProgress(progress);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The value is split into minutes and zero-padded seconds, so 4 becomes "0:04" and 65
            // would become "1:05".
            recordDurationTextView.setText(String.format("%d:%02d", values[0] / 60, values[0] % 60));
        }
    }

}
