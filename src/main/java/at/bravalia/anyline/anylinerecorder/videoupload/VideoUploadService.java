/*
 * Runs as a started Android service that acts on the action string of each incoming intent. The
 * start action posts a notification and moves the service into the foreground. The stop action
 * removes that notification and stops the service. The play and pause actions only show a toast.
 * Binding is not supported, so callers must start the service with one of the public action
 * constants. On Android 8 and later, the start path first creates the notification channel that
 * notifications there require.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import at.bravalia.anyline.anylinerecorder.R;

public class VideoUploadService extends Service {

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    /**
     * Clients set one of these as the intent action; onStartCommand matches these exact strings
     * and ignores any other action.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";

    private String VIDEOPLOAD_CHANNEL_ID = "my_channel_id01";


    public VideoUploadService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected by throwing, so this service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, because the system can pass null when it restarts the service.
        if(intent != null){
            Log.d(TAG_FOREGROUND_SERVICE,"ONSTARTCOMMAND CALLED");

            String action = intent.getAction();

            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();
                    Toast.makeText(getApplicationContext(), "Foreground service is started.", Toast.LENGTH_LONG).show();
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();
                    Toast.makeText(getApplicationContext(), "Foreground service is stopped.", Toast.LENGTH_LONG).show();
                    break;
                case ACTION_PLAY:
                    Toast.makeText(getApplicationContext(), "You click Play button.", Toast.LENGTH_LONG).show();
                    break;
                case ACTION_PAUSE:
                    Toast.makeText(getApplicationContext(), "You click Pause button.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        // The superclass result asks the system to recreate the service after it is killed, which
        // is how the null intent above can arise.
        return super.onStartCommand(intent, flags,startId);
    }

    /* Used to build and start foreground service. */
    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

        // Create notification default intent.
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This id must equal the one passed to the notification builder below; otherwise the
            // notification has no channel on Android 8 and later.
            String channelId = "my_channel_id_01" ;
            String channelName = "Anyline Recorder";
            // High importance lets the notification appear as a heads-up alert.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, importance);

            // Configure the notification channel.
            mChannel.setDescription("Channel description");

            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(getColor(R.color.anylineBlueTransparent));

            // The pattern values are milliseconds, alternating between off and on: start at once,
            // vibrate 1000, pause 500, then vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

            mChannel.enableVibration(true);

            // Creating a channel whose id already exists does not create a second one, so each
            // start still leaves a single channel.
            notificationManager.createNotificationChannel(mChannel);

        }

        //Build the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_01");

        // Auto-cancel dismisses the notification when it is tapped. DEFAULT_ALL applies the
        // default sound, vibration and lights on versions without channels.
        notificationBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.backup).setContentTitle("Video upload")
                .setContentText("Test test test").setContentInfo("Info");

        Notification notification = notificationBuilder.build();

        // Both calls use id 1, so startForeground reuses the notification just posted instead of
        // adding a second one.
        notificationManager.notify(1, notification);
        // The service stays in the foreground and keeps this notification until stopForeground is
        // called.
        startForeground(1, notification);
        Log.d(TAG_FOREGROUND_SERVICE, " AFTER STARTFOREGROUND Start foreground service.");

    }

    /* Used to stop foreground service. */
    private void stopForegroundService() {
        // stopForeground(true) leaves the foreground state and also removes the notification;
        // stopSelf then ends the started service.
        Log.d(TAG_FOREGROUND_SERVICE, "Stop foreground service.");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }
}
