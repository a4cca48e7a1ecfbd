/*
 * The recorder screen's state is held in an AndroidViewModel, so it outlives the activity's views.
 * registerBroadcastListener installs at most one connectivity receiver and pushes the current
 * network state into a LiveData. Each broadcast recomputes that state from Wi-Fi, mobile data and
 * the Preferences switch, and unRegisterBroadcastListener removes the receiver, so the two calls
 * belong in matching lifecycle callbacks of the same activity. getCurrentDir maps a tab position
 * to an asset folder by sorted name. The other fields are flags and a counter that callers set and
 * read; nothing here resets them except their setters.
 */
package at.bravalia.anyline.anylinerecorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import at.bravalia.anyline.anylinerecorder.Utils.NetworkStates;
import at.bravalia.anyline.anylinerecorder.Utils.Preferences;
import at.bravalia.anyline.anylinerecorder.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * State of the recorder screen that outlives its views: the network state, the privacy-policy
 * flow, the approval dialog counter and whether the library was opened.
 */
public class MainViewModel extends AndroidViewModel {

    /**
     * Asset folder whose subfolders, sorted by name, line up with the positions given to
     * getCurrentDir.
     */
    private static final String RECORDERS_DIR = "recorders";

    /**
     * Holds one NetworkStates constant. It has no value until registerBroadcastListener first
     * runs.
     */
    private MutableLiveData<Integer> currentNetworkState = new MutableLiveData<>();
    /**
     * Non-null exactly while a receiver is registered. A repeated register checks it to avoid a
     * second receiver, and unregister checks it to know what to remove.
     */
    private BroadcastReceiver networkReceiver;
    private boolean callPrivacyPolicy = false;
    private boolean dialogDisplayed = false;
    private int counter = 0;
    /**
     * MainActivity sets this to true just before starting the library and to false in onResume.
     */
    private boolean openLibrary = false;

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    LiveData<Integer> getCurrentNetworkState() {
        return currentNetworkState;
    }

    /**
     * Sets the network state now and again on each connectivity change.
     */
    void registerBroadcastListener(Activity activity) {
        // A second call while a receiver is registered keeps the existing receiver, so one
        // activity never holds two of them. The state is still refreshed below.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNetworkState();
                }
            };
            activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Runs on every call, so observers get a value right after registering, without waiting
        // for a broadcast.
        updateNetworkState();
    }

    void unRegisterBroadcastListener(Activity activity) {
        if (networkReceiver != null) {
            // Android throws IllegalArgumentException if the receiver was not registered on this
            // context, so callers must pass the activity they registered with.
            activity.unregisterReceiver(networkReceiver);
            // Clearing the field lets the next register call create and register a fresh receiver.
            networkReceiver = null;
        }
    }

    /**
     * Wi-Fi wins over mobile data; the mobile-data switch tells the states apart otherwise.
     */
    private void updateNetworkState() {
        // The application context is used, so the check holds no activity.
        Context context = getApplication();
        boolean switchOn = Preferences.getInstance(context).isSwitchOn();
        // Worked cases: Wi-Fi with data also up gives STATUS_WIFI_ON whatever the switch. Data
        // only with the switch off gives STATUS_DATA_ON_SWITCH_OFF. Nothing connected with the
        // switch on gives STATUS_SWITCH_ON_DATA_OFF.
        if (Utils.isWifiConnection(context)) {
            // setValue must run on the main thread. A receiver registered without a handler gets
            // onReceive there, and register is called from the activity.
            currentNetworkState.setValue(NetworkStates.STATUS_WIFI_ON);
        } else if (Utils.isDataConnection(context)) {
            currentNetworkState.setValue(switchOn ? NetworkStates.STATUS_DATA_ON_SWITCH_ON : NetworkStates.STATUS_DATA_ON_SWITCH_OFF);
        } else {
            currentNetworkState.setValue(switchOn ? NetworkStates.STATUS_SWITCH_ON_DATA_OFF : NetworkStates.STATUS_NO_INTERNET);
        }
    }

    /**
     * The asset folder of the given tab: the position-th of the sorted folders under "recorders".
     */
    String getCurrentDir(int position) {
        try {
            // Some asset managers list the files below with their paths: only the folder counts.
            TreeSet<String> dirs = new TreeSet<>();
            for (String entry : getApplication().getAssets().list(RECORDERS_DIR)) {
                // Example: the entries "a/x.json" and "a" both reduce to "a", and the set keeps it
                // once, in sorted order.
                dirs.add(entry.split("/")[0]);
            }
            // Position 0 is the alphabetically first folder. A position past the last folder, or
            // an empty "recorders" folder, throws IndexOutOfBoundsException.
            return RECORDERS_DIR + "/" + new ArrayList<>(dirs).get(position);
        } catch (IOException e) {
            // A failed asset listing becomes an unchecked exception, so callers handle no checked
            // IOException.
            throw new IllegalStateException("No " + RECORDERS_DIR + " in the assets", e);
        }
    }

    boolean getCallPrivacyPolicy() {
        return callPrivacyPolicy;
    }

    void setCallPrivacyPolicy(boolean callPrivacyPolicy) {
        this.callPrivacyPolicy = callPrivacyPolicy;
    }

    boolean isDialogDisplayed() {
        return dialogDisplayed;
    }

    void setDialogDisplayed(boolean dialogDisplayed) {
        this.dialogDisplayed = dialogDisplayed;
    }

    int getCounter() {
        return counter;
    }

    void setCounter(int counter) {
        this.counter = counter;
    }

    void incrementCounter() {
        counter++;
    }

    boolean isOpenLibrary() {
        return openLibrary;
    }

    void setOpenLibrary(boolean openLibrary) {
        this.openLibrary = openLibrary;
    }
}
