/*
 * Shows the settings screen as a vertical RecyclerView whose rows come from SettingsRvAdapter,
 * built with this activity as its context and separated by divider lines. The toolbar home button
 * goes through onBackPressed, and every other menu item is left unhandled by returning false.
 */
package at.bravalia.anyline.anylinerecorder;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Adapters.SettingsRvAdapter;

public class SettingsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SettingsRvAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        recyclerView = findViewById(R.id.rv_settings);
        mAdapter = new SettingsRvAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // The divider follows the vertical list orientation, so one line is drawn between
        // consecutive rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
}
