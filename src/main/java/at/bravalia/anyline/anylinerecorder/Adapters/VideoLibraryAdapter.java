/*
 * Shows two grid tiles, one for recorded and one for uploaded videos. Each tile has an icon and a
 * count of non-empty files in its folder under the public Movies directory. The counts are read
 * fresh from disk on every bind. Tapping a tile opens VideoListActivity and passes the tile's
 * adapter position, 0 for recorded or 1 for uploaded, under INTENT_EXTRA_CLICKED_FOLDER.
 */
package at.bravalia.anyline.anylinerecorder.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.R;
import at.bravalia.anyline.anylinerecorder.VideoListActivity;

import java.io.File;

public class VideoLibraryAdapter extends
        RecyclerView.Adapter<VideoLibraryAdapter.VideoLibraryViewHolder> {

    /**
     * Intent extra key holding the tapped tile's position.
     */
    public static final String INTENT_EXTRA_CLICKED_FOLDER = "clicked_folder";
    /**
     * The order of the captions fixes which folder each position binds: 0 scans AnylineRecorder
     * and 1 scans UPLOADED.
     */
    private String[] itemList = {"Recorded videos",
            "Uploaded videos"};

    private Context mContext;

    /**
     * Shared by all binds and reset to 0 before each folder scan, so it holds only the count for
     * the tile bound most recently.
     */
    private int counter = 0;

    public VideoLibraryAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public VideoLibraryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.video_library_grid_item, parent, false);
        return new VideoLibraryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoLibraryViewHolder holder, int position) {
        holder.caption.setText(itemList[position]);
        if (position == 0) {

            File anylineFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "AnylineRecorder");
            counter = 0;
            // listFiles returns null when the folder is missing or unreadable. In that case the
            // count text is set only by the zero check below.
            if (anylineFile.listFiles() != null) {
                for (File file : anylineFile.listFiles()) {
                    // Only regular files with non-zero length are counted. A folder with two
                    // videos, an empty file and a subfolder shows 2.
                    if (!file.isDirectory() && file.length() != 0) {
                        counter++;
                    }
                }
                holder.videoCounter.setText(Integer.toString(counter));
            }
            holder.itemIcon.setImageResource(R.drawable.baseline_folder_black_48);
            // This also covers a null listing, so the counter text is always written and a
            // recycled holder never keeps an old count.
            if (counter == 0) {
                holder.videoCounter.setText(Integer.toString(0));
            }
        } else if (position == 1) {
            // Same scan as position 0, over the UPLOADED folder.
            File anylineFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "UPLOADED");
            counter = 0;
            if (anylineFile.listFiles() != null) {
                for (File file : anylineFile.listFiles()) {
                    if (!file.isDirectory() && file.length() != 0) {
                        counter++;
                    }
                }
                holder.videoCounter.setText(Integer.toString(counter));
            }
            holder.itemIcon.setImageResource(R.drawable.round_cloud_upload_black_48);
            if (counter == 0) {
                holder.videoCounter.setText(Integer.toString(0));
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemList.length;
    }

    class VideoLibraryViewHolder extends RecyclerView.ViewHolder {

        private TextView caption, videoCounter;
        private ImageView itemIcon;
        private int position;

        public VideoLibraryViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setBackgroundResource(R.drawable.video_library_selector);
            itemIcon = itemView.findViewById(R.id.iv_video_grid_icon);
            caption = itemView.findViewById(R.id.tv_video_grid_caption);
            videoCounter = itemView.findViewById(R.id.tv_video_counter);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time, so the extra reflects where the tile currently sits.
                    position = getAdapterPosition();

                    Intent intent = new Intent(mContext, VideoListActivity.class);
                    intent.putExtra(INTENT_EXTRA_CLICKED_FOLDER, position);

                    mContext.startActivity(intent);
                }
            });
        }
    }
}
