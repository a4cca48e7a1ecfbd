/*
 * Shows the video library as a two-column grid filled by VideoLibraryAdapter. Each time the screen
 * resumes, for example on returning from a folder's video list, the adapter is told its whole data
 * set changed, so every tile is bound again.
 */
package at.bravalia.anyline.anylinerecorder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.Adapters.VideoLibraryAdapter;

public class VideoLibraryActivity extends AppCompatActivity {

    private RecyclerView videoLibraryRV;
    private VideoLibraryAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library);
        videoLibraryRV = findViewById(R.id.rv_video_library);

        mAdapter = new VideoLibraryAdapter(this);
        // Two spans per row, so tiles fill the grid left to right in pairs.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);

        videoLibraryRV.setLayoutManager(layoutManager);
        videoLibraryRV.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }
}
