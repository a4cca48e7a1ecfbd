// Stand-in for the scanning SDK's focus settings: the auto focus interval that the camera view
// applies to the open camera.
package at.bravalia.anyline.camera;

public class FocusConfig {

    private final int autoFocusInterval;

    private FocusConfig(int autoFocusInterval) {
        this.autoFocusInterval = autoFocusInterval;
    }

    public static class Builder {

        private int autoFocusInterval;

        public Builder setAutoFocusInterval(int autoFocusInterval) {
            this.autoFocusInterval = autoFocusInterval;
            return this;
        }

        public FocusConfig build() {
            return new FocusConfig(autoFocusInterval);
        }
    }
}
