/*
 * One upload runs as an AsyncTask. onPreExecute may start VideoUploadService in the foreground.
 * doInBackground sends the first entity given to execute as a multipart POST to the upload_url
 * resource and records the outcome in a Bundle. onPostExecute then stops the service and posts the
 * Bundle to the handler from the main thread. The three expected exception types never leave
 * doInBackground; they become upload_status false. The Content-Type boundary is rebuilt from the
 * timestamp, so the timestamp must match the one the entity was built with.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import at.bravalia.anyline.anylinerecorder.R;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * POSTs the multipart entity that LisaHttpEntityCreator made for one video to the upload server,
 * then hands its Handler one Message: "upload_status", "upload_file_name" and, on failure,
 * "upload_error" and "upload_error_details".
 */
public class LisaUploaderTask extends AsyncTask<HttpEntity, Void, Bundle> {

    private static final String TAG = "LisaUploaderTask";

    /**
     * Only the application context is stored, so the task keeps no Activity alive while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final Handler handler;
    private final long timestamp;
    private final File file;
    private final boolean foreground;

    public LisaUploaderTask(Handler handler, Context context, long timestamp, File file) {
        // This constructor uploads without the service notification.
        this(handler, context, timestamp, file, false);
    }

    /**
     * @param timestamp  the one given to LisaHttpEntityCreator.createEntity, the entity's boundary
     * @param foreground true to run the upload under VideoUploadService's notification
     */
    public LisaUploaderTask(Handler handler, Context context, long timestamp, File file, boolean foreground) {
        this.handler = handler;
        this.context = context.getApplicationContext();
        this.timestamp = timestamp;
        this.file = file;
        this.foreground = foreground;
    }

    @Override
    protected void onPreExecute() {
        if (foreground) {
            // onPreExecute runs on the main thread before doInBackground, so the service is
            // already started when the network work begins.
            sendServiceAction(VideoUploadService.ACTION_START_FOREGROUND_SERVICE);
        }
    }

    @Override
    protected Bundle doInBackground(HttpEntity... entities) {
        Bundle data = new Bundle();
        // The path is put in first, so both the success and the failure message name the file.
        data.putString("upload_file_name", file.getAbsolutePath());
        try {
            // Only the first entity is used; any further ones are ignored.
            upload(entities[0]);
            data.putBoolean("upload_status", true);
        } catch (FileInvalidException | UnsuccessfulUploadException | IOException e) {
            Log.e(TAG, "Upload of " + file + " failed: " + e);
            data.putBoolean("upload_status", false);
            // For a rejected upload the error is the simple name UnsuccessfulUploadException, and
            // the details hold the status code followed by the server's answer, for example "500
            // <body>".
            data.putString("upload_error", e.getClass().getSimpleName());
            data.putString("upload_error_details", e.getMessage());
        }
        return data;
    }

    private void upload(HttpEntity entity) throws FileInvalidException, UnsuccessfulUploadException, IOException {
        // A null entity, or a file that has gone since the entity was built, fails before any
        // network use.
        if (entity == null || !file.isFile()) {
            throw new FileInvalidException("No video to upload: " + file);
        }
        HttpPost post = new HttpPost(context.getString(R.string.upload_url));
        // This boundary text has to match the one built from the same timestamp inside the entity
        // body, or the server cannot split the parts.
        post.setHeader("Content-Type", "multipart/form-data; boundary=-------------" + timestamp);
        post.setEntity(entity);
        HttpsClient client = new HttpsClient(context);
        try {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so a rejection can report it. A response
            // with no body gives an empty string.
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            // Any 2xx code counts as success. For example 201 passes, while 302 or 500 throws.
            if (status < 200 || status >= 300) {
                throw new UnsuccessfulUploadException(status + " " + answer);
            }
        } finally {
            // The finally block releases the connection manager on success and on every exception
            // thrown by the request.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Bundle data) {
        if (foreground) {
            // The service is stopped for both outcomes, before the result reaches the handler.
            sendServiceAction(VideoUploadService.ACTION_STOP_FOREGROUND_SERVICE);
        }
        // obtainMessage takes a pooled Message already aimed at this handler. Only the Bundle
        // carries the result; what and arg fields stay unset.
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    private void sendServiceAction(String action) {
        Intent intent = new Intent(context, VideoUploadService.class);
        intent.setAction(action);
        // The same service gets the start and the stop request, and the intent's action tells it
        // which one this is.
        context.startService(intent);
    }
}
