/*
 * Supplies DiffUtil with a comparison of two lists of File objects. An item counts as the same
 * only when it is the very same File instance in both lists.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.io.File;
import java.util.ArrayList;

public class VideoListDIffUtils extends DiffUtil.Callback {

    /**
     * Both lists are held by reference, not copied, so they must stay unchanged while the diff
     * runs.
     */
    private ArrayList<File> oldVideos;
    private ArrayList<File> newVideos;

    public VideoListDIffUtils(ArrayList<File> oldVideos, ArrayList<File> newVideos) {
        this.oldVideos = oldVideos;
        this.newVideos = newVideos;
    }

    @Override
    public int getOldListSize() {
        return this.oldVideos.size();
    }

    @Override
    public int getNewListSize() {
        return this.newVideos.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Uses reference identity. Two separate File objects for the same path count as different
        // items and are reported as a removal plus an insertion.
        return oldVideos.get(oldItemPosition) == newVideos.get(newItemPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil calls this only for pairs that passed areItemsTheSame, which is a single File
        // instance, so File.equals on its own path gives true.
        return oldVideos.get(oldItemPosition).equals(newVideos.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The DiffUtil.Callback default returns null, so no partial-update payload is produced.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
