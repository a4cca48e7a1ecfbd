/*
 * On the first start this activity stores a random UUID in Preferences and marks the first start
 * as finished. It then gets the MainViewModel, asks for any camera and storage permissions not yet
 * granted, and inflates the layout that holds the recorder. Its options menu opens the video
 * library or the settings. Before starting the library it raises the view model's openLibrary
 * flag, and onResume lowers it again, so the flag marks the time the library covers this screen.
 */
package at.bravalia.anyline.anylinerecorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher: hosts RecorderFragment and opens the library and the settings from its menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; it identifies this request in the permission
     * result.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private MainViewModel mainViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UUID names this installation in the upload metadata and in the deletion mail.
        Preferences preferences = Preferences.getInstance(this);
        // The UUID is written only while isFirstStart is true, and setFirstStartFinished follows
        // at once, so later launches keep the same value. RecorderFragmentTest checks this across
        // a destroy and a relaunch.
        if (preferences.isFirstStart()) {
            preferences.setUUID(UUID.randomUUID().toString());
            preferences.setFirstStartFinished();
        }

        // The view model is scoped to this activity, so it survives configuration changes, and
        // every lookup made with this activity returns the same instance.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // The permission request is asynchronous, so setContentView runs at once whether or not
        // the user has answered yet.
        requestMissingPermissions();
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the way back from the library as well as on the first start, clearing the flag
        // that onOptionsItemSelected set before leaving.
        mainViewModel.setOpenLibrary(false);
    }

    private void requestMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        // Only permissions that are not yet granted are collected. When both are already granted
        // the list stays empty and no system dialog appears.
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_library) {
            // RecorderFragment leaves the camera preview alone while the library is open.
            mainViewModel.setOpenLibrary(true);
            startActivity(new Intent(this, VideoLibraryActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items this activity does not handle, such as the home button, go to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
