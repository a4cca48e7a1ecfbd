/*
 * A ViewModel with no state or behavior; its constructor does nothing.
 */
package at.bravalia.anyline.anylinerecorder;

import androidx.lifecycle.ViewModel;

public class VideoLibraryViewModel extends ViewModel {

    public VideoLibraryViewModel(){

    }
}
