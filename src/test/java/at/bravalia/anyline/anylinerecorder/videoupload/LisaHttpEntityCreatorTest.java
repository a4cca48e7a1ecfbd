/*
 * Builds the multipart upload entity for a video and checks the JSON metadata part inside it. The
 * target name comes from the file name up to its date, with underscores removed; an undated name,
 * or one that starts with the date, gives "unknown". Manufacturer and model come from Build: a
 * listed model maps to its market name, and an unlisted one keeps its model with only the first
 * letter capitalized. A missing file yields no entity.
 */
package at.bravalia.anyline.anylinerecorder.videoupload;

import static org.junit.Assert.*;

import at.bravalia.anyline.anylinerecorder.TestSupport;
import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LisaHttpEntityCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // freshInstall(false) resets the Preferences singleton, so the UUID set next is the one
        // the entity reads.
        TestSupport.freshInstall(false);
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setUUID("uuid-1");
        // The release version goes into osVersion and, with dots turned into underscores, into the
        // name suffix.
        ShadowBuild.setVersionRelease("5.0.1");
    }

    private File video(String name) throws Exception {
        // TemporaryFolder deletes these files after each test.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** The metadata part of the entity, as the server reads it. */
    private static JSONObject metadata(HttpEntity entity) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        // ISO-8859-1 maps every byte to one char, so the binary video part decodes without error
        // and the JSON text keeps its characters.
        String body = out.toString(StandardCharsets.ISO_8859_1.name());
        // The metadata JSON starts at its "user" key and ends at the next CRLF, the multipart line
        // end.
        int start = body.indexOf("{\"user\"");
        return new JSONObject(body.substring(start, body.indexOf("\r\n", start)));
    }

    @Test
    public void deviceFromSupportedListAndTargetFromFileName() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("sm-g973f");
        LisaHttpEntityCreator creator = new LisaHttpEntityCreator(RuntimeEnvironment.getApplication());
        HttpEntity entity = creator.createEntity(video("Universal_Serial_Number_16_12_2026_15_01_06.mp4"), 1234L);
        // The id passed to createEntity becomes the boundary: 1234 gives thirteen dashes followed
        // by 1234.
        assertEquals("multipart/form-data; boundary=-------------1234", entity.getContentType().getValue());

        JSONObject meta = metadata(entity);
        // The part before the date, Universal_Serial_Number, loses its underscores to give
        // UniversalSerialNumber, used both as target device and as subproject name.
        assertEquals("UniversalSerialNumber", meta.getJSONObject("targetDevice").getString("name"));
        assertEquals("UniversalSerialNumber", meta.getJSONArray("marathonObjects").getJSONObject(0).getJSONObject("subproject").getString("name"));
        // The listed model sm-g973f from samsung maps to Samsung Galaxy S10.
        assertEquals("Samsung", meta.getJSONObject("device").getString("manufacturer"));
        assertEquals("Galaxy S10", meta.getJSONObject("device").getString("model"));
        assertEquals("5.0.1", meta.getJSONObject("device").getString("osVersion"));
        // The name is the file name without .mp4, followed directly by the upper-case manufacturer
        // and model and ANDROID plus the version, with spaces and dots turned into underscores.
        assertEquals("Universal_Serial_Number_16_12_2026_15_01_06SAMSUNG_GALAXY_S10_ANDROID_5_0_1", meta.getString("name"));
        assertEquals("uuid-1", meta.getString("UUID"));
    }

    @Test
    public void unlistedDeviceKeepsItsModelAndUndatedNameGivesUnknownTarget() throws Exception {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("phone x");
        LisaHttpEntityCreator creator = new LisaHttpEntityCreator(RuntimeEnvironment.getApplication());
        JSONObject meta = metadata(creator.createEntity(video("clip.mp4"), 1L));
        assertEquals("unknown", meta.getJSONObject("targetDevice").getString("name"));
        // The unlisted "phone x" only gets its first letter capitalized.
        assertEquals("Phone x", meta.getJSONObject("device").getString("model"));
        // Traced: "clip" + "ACME" + "_PHONE_X" + "_ANDROID_5_0_1".
        assertEquals("clipACME_PHONE_X_ANDROID_5_0_1", meta.getString("name"));
        // A name that starts with the date has no device part either.
        meta = metadata(creator.createEntity(video("16_12_2026_15_01_06.mp4"), 1L));
        assertEquals("unknown", meta.getJSONObject("targetDevice").getString("name"));

        // A file that does not exist gives a null entity rather than an exception.
        assertNull(creator.createEntity(new File(folder.getRoot(), "missing.mp4"), 1L));
    }
}
