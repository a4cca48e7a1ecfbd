/*
 * Supplies DiffUtil with a comparison of two lists of Integer values, matching entries purely by
 * value. DiffUtil reads both sizes and then calls the two comparison methods with positions in
 * each list.
 */
package at.bravalia.anyline.anylinerecorder.Utils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Objects;

public class CheckedItemsDiffUtils extends DiffUtil.Callback {

    /**
     * Old and new lists are kept by reference, not copied, so they must not change while DiffUtil
     * is computing.
     */
    private ArrayList<Integer> oldCheckedItems;
    private ArrayList<Integer> newCheckedItems;

    public CheckedItemsDiffUtils(ArrayList<Integer> oldCheckedItems, ArrayList<Integer> newCheckedItems) {
        this.oldCheckedItems = oldCheckedItems;
        this.newCheckedItems = newCheckedItems;
    }

    @Override
    public int getOldListSize() {
        return this.oldCheckedItems.size();
    }

    @Override
    public int getNewListSize() {
        return this.newCheckedItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals compares the boxed values, and two nulls count as equal.
        return Objects.equals(oldCheckedItems.get(oldItemPosition), newCheckedItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // This uses the same test as areItemsTheSame, so any matched pair is also reported as
        // unchanged and no change event is dispatched for it.
        return Objects.equals(oldCheckedItems.get(oldItemPosition), newCheckedItems.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The DiffUtil.Callback default returns null, so no partial-update payload is produced.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
