/*
 * A LinearLayoutManager that offers three of the standard constructors and changes one thing: it
 * turns off predictive item animations.
 */
package at.bravalia.anyline.anylinerecorder;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class VideoListLayoutManager extends LinearLayoutManager {
    public VideoListLayoutManager(Context context) {
        super(context);
    }

    public VideoListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public VideoListLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the pre-layout pass, so add and remove
        // animations are not predicted from the items' old positions.
        return false;
    }
}
