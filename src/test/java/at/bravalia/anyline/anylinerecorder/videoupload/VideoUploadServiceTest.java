/*
 * Drives VideoUploadService through start commands whose intents carry its action constants, all
 * on one service instance. The start action must post foreground notification 1 titled "Video
 * upload", play and pause each show a toast, and the stop action must remove the notification and
 * stop the service.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadServiceTest {

    private static Intent action(String action) {
        // An explicit intent for the service, carrying only the action.
        return new Intent(RuntimeEnvironment.getApplication(), VideoUploadService.class).setAction(action);
    }

    @Test
    public void startAndStopPostAndRemoveNotificationAndPlayPauseToast() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // create() then startCommand with flags 0 and start id 1; later commands raise the start
        // id by one each.
        ServiceController<VideoUploadService> service = Robolectric.buildService(VideoUploadService.class,
                action(VideoUploadService.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1);
        // "android.title" is the key under which a Notification stores its title in extras.
        assertEquals("Video upload", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        // withIntent swaps the intent on the same service instance, so all commands reach one
        // service.
        service.withIntent(action(VideoUploadService.ACTION_PLAY)).startCommand(0, 2);
        assertEquals("You click Play button.", ShadowToast.getTextOfLatestToast());
        service.withIntent(action(VideoUploadService.ACTION_PAUSE)).startCommand(0, 3);
        assertEquals("You click Pause button.", ShadowToast.getTextOfLatestToast());

        service.withIntent(action(VideoUploadService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 4);
        // After the stop action notification 1 is gone and the service has stopped itself.
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
