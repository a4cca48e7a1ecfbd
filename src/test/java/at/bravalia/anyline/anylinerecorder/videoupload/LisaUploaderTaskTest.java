/*
 * Runs LisaUploaderTask against a local UploadServer and reads the Bundle of the Message it sends
 * to a main-looper Handler. The upload helper blocks through waitFor until the message arrives,
 * and it checks that upload_file_name is the uploaded file's path. An empty video is refused by
 * the server with a 400 detail, and a null entity fails as FileInvalidException without a server
 * reply. The server is started in the test and stopped in tearDown.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import at.bravalia.anyline.anylinerecorder.TestSupport;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class LisaUploaderTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one upload of the given file and returns the data of the Message it sends. */
    private static Bundle upload(File file, boolean withEntity) throws Exception {
        // A one-element array lets the anonymous Handler hand the Bundle back to this method.
        final Bundle[] result = new Bundle[1];
        // Bound to the main looper, which waitFor idles, so handleMessage runs on the test thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.getData();
            }
        };
        LisaHttpEntityCreator creator = new LisaHttpEntityCreator(RuntimeEnvironment.getApplication());
        // The same id 7 goes to the task and to createEntity; a false withEntity passes null
        // instead of an entity.
        new LisaUploaderTask(handler, RuntimeEnvironment.getApplication(), 7L, file)
                .execute(withEntity ? creator.createEntity(file, 7L) : null);
        // Polls for up to 20 seconds while the task runs in the background.
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals(file.getAbsolutePath(), result[0].getString("upload_file_name"));
        return result[0];
    }

    @Test
    public void refusedVideoAndMissingEntityFailWithTheirDetail() throws Exception {
        TestSupport.freshInstall(false);
        server = new UploadServer(UploadServer.DEFAULT_PORT, folder.newFolder("uploads").toPath());
        server.start();
        // newFile creates a zero-byte file, which the server refuses as an empty video part.
        File empty = folder.newFile("Passport_01_12_2026_10_00_00.mp4");

        Bundle refused = upload(empty, true);
        assertFalse(refused.getBoolean("upload_status"));
        assertEquals("UnsuccessfulUploadException", refused.getString("upload_error"));
        // The details hold the HTTP status and the server's message.
        assertEquals("400 The video part is missing or empty", refused.getString("upload_error_details"));

        Bundle invalid = upload(empty, false);
        assertFalse(invalid.getBoolean("upload_status"));
        assertEquals("FileInvalidException", invalid.getString("upload_error"));
    }
}
