/*
 * Supplies eight fixed tab titles to a ViewPager and reports page changes to a listener.
 * setPrimaryItem is called repeatedly for the current page, and lastPosition filters those calls
 * so onSwiped fires only when the page actually changes.
 */
package at.bravalia.anyline.anylinerecorder.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public class TabPagerAdapter extends PagerAdapter {


    /**
     * Array order sets both the page count and the titles, so positions run from 0 to 7.
     */
    private String[] tabs = {"Driving License", "License Plate", "Meter Reading", "National ID",
        "Passport", "Shipping Container", "Universal Serial Number", "Vehicle Identification Number"};
    private onSwipedListener swipeHandler;
    /**
     * -1 matches no page, so the first setPrimaryItem call notifies the listener, even for page 0.
     */
    private int lastPosition = -1;
    public TabPagerAdapter(onSwipedListener swipeHandler) {
        this.swipeHandler = swipeHandler;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position,
            @NonNull Object object) {
        super.setPrimaryItem(container, position, object);

        // Moving from page 2 to page 3 fires onSwiped(3) once; repeated calls for page 3 do
        // nothing.
        if (lastPosition != position) {
            lastPosition = position;
            swipeHandler.onSwiped(position);
        }
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    public interface onSwipedListener {
        public void onSwiped(int position);
    }
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return null;
    }
}
