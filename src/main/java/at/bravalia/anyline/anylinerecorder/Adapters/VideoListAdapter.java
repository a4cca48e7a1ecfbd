/*
 * Lists video files by name. When selection mode is on, each row shows a selector icon that
 * reflects whether its position is in the checked list. Clicks and long clicks go to a handler by
 * position, and long clicks are passed on only while selection mode is off. The caller owns the
 * file list and the checked positions and replaces them through updateList and updateCheckedItems.
 * The latter dispatches the differences that CheckedItemsDiffUtils computes between the old and
 * new checked lists.
 */
package at.bravalia.anyline.anylinerecorder.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import at.bravalia.anyline.anylinerecorder.R;
import at.bravalia.anyline.anylinerecorder.Utils.CheckedItemsDiffUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoListViewHolder> {

    private ArrayList<File> videoList;
    /**
     * Holds adapter positions, so a row's checked state is a contains(position) lookup.
     */
    private ArrayList<Integer> checkedItems;
    private Context mContext;
    private boolean isSelectionEnabled;
    private onVideoListItemClickedHandler listItemClickedHandler;

    public interface onVideoListItemClickedHandler {
        void onClick(int position);
        void onLongClick(int position);
    }
    public VideoListAdapter(Context context, boolean isSelectionEnabled,
                            ArrayList<File> fileList,
                            ArrayList<Integer> checkedArray,
                            onVideoListItemClickedHandler clickHandler) {
        mContext = context;
        this.isSelectionEnabled = isSelectionEnabled;
        // Only the reference is stored, so later changes the caller makes to this list appear here
        // once the adapter is notified.
        videoList = fileList;
        checkedItems = checkedArray;
        listItemClickedHandler = clickHandler;
    }

    @NonNull
    @Override
    public VideoListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View v = li.inflate(R.layout.list_item_video, parent, false);
        return new VideoListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoListViewHolder holder, int position) {
        holder.videoName.setText(videoList.get(position).getName());

        if (isSelectionEnabled) {
            holder.selector.setVisibility(View.VISIBLE);
            // The list holds boxed Integers, so contains compares by value against the autoboxed
            // position.
            if (checkedItems.contains(position)) {
                holder.selector.setImageResource(R.drawable.video_selector);
            } else {
                holder.selector.setImageResource(R.drawable.video_list_selector_circle);
            }
        } else if (!isSelectionEnabled && holder.selector.getVisibility() == View.VISIBLE) {
            holder.selector.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (videoList != null) {
            return videoList.size();
        } else {
            return 0;
        }
    }

    /**
     * Only stores the flag. Rows change their selector visibility once the caller notifies the
     * adapter and the rows rebind.
     */
    public void updateSelectionState(boolean selectionState) {

        isSelectionEnabled = selectionState;

    }

    public void updateCheckedItems(ArrayList<Integer> checkedItemsList) {

        // The diff must be computed before checkedItems is swapped, because it compares the old
        // list with the new one. Dispatching afterwards means rebinding rows read the new list.
        CheckedItemsDiffUtils diffUtils = new CheckedItemsDiffUtils(checkedItems, checkedItemsList);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffUtils);

        checkedItems = checkedItemsList;

        result.dispatchUpdatesTo(this);
    }

    public void updateList(ArrayList<File> fileList) {
        videoList = fileList;
        notifyDataSetChanged();
    }

    public class VideoListViewHolder extends RecyclerView.ViewHolder {

        private boolean itemSelected = false;
        private TextView videoName;
        private ImageView selector;
        VideoListViewHolder(@NonNull View itemView) {
            super(itemView);

            videoName = itemView.findViewById(R.id.text_filename);
            selector = itemView.findViewById(R.id.iv_video_list_selector);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time so it matches the row's current place in
                    // the list.
                    int position = getAdapterPosition();
                    listItemClickedHandler.onClick(position);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getAdapterPosition();
                    // A long click reaches the handler only outside selection mode. It still
                    // returns true, which consumes the press so no ordinary click follows.
                    if (!isSelectionEnabled) {
                        listItemClickedHandler.onLongClick(position);
                    }
                    return true;
                }
            });
        }

    }
}
