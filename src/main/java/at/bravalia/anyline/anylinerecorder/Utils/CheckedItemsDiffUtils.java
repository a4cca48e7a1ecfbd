package at.bravalia.anyline.anylinerecorder.Utils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Objects;

/**
 * DiffUtil callback over lists of Integer values. Identity and content are the same value, so an
 * item that changes position is reported as a move, never as a content change.
 */
public class CheckedItemsDiffUtils extends DiffUtil.Callback {

    private ArrayList<Integer> oldVideos;
    private ArrayList<Integer> newVideos;

    public CheckedItemsDiffUtils(ArrayList<Integer> oldVideos, ArrayList<Integer> newVideos) {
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
        // Objects.equals compares the boxed values, so equal Integers outside the small-value
        // cache still match. A null entry matches only another null.
        return Objects.equals(oldVideos.get(oldItemPosition), newVideos.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldVideos.get(oldItemPosition), newVideos.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
