package at.bravalia.anyline.anylinerecorder.videoupload;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import at.bravalia.anyline.anylinerecorder.R;
import at.bravalia.anyline.anylinerecorder.Utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Entity creator
 */
public class LisaHttpEntityCreator {

    private static final String TAG = "LisaHttpEntityCreator";

    private final String unknown = "unknown";
    private final String MARATHON = "Unreviewed";
    private String targetDevice = "unknown";
    private final String EXPECTED_VALUE = "unknown";
    private final String ANDROID = "ANDROID";
    private final String USER_MAIL = "uploader@company.example";
    private final String PROJECT_NAME = "RecorderInboxAndroid";

    private String model;
    private String manufacturer;
    private String version;
    private DateFormat dateFormat;
    private Context context;

    /**
     * Resolves manufacturer, model and OS version once. Later calls reuse them for every entity.
     */
    public LisaHttpEntityCreator(Context context) {
        this.context = context;

        // device info
        manufacturer = Build.MANUFACTURER;
        model = findModelInSupportedList();
        version = Build.VERSION.RELEASE;
        if(model == null) {
            model = Build.MODEL;
            if (!model.startsWith(manufacturer)) {
                model = capitalize(model);
            } else { // sometimes Build.MODEL == Build.MANUFACTURER + " " + MODEL, e.g. "asus Asus T01J"
                String[] parts = model.split("\\s");
                model = parts[parts.length - 1];
                manufacturer = manufacturer.replace(model, "");
            }
        }

        // date info
        dateFormat = new SimpleDateFormat("dd_MM_yyyy");
    }

    public void setTargetDevice(String targetDevice) {
        this.targetDevice = targetDevice;
    }

    /**
     * Creates Entity for the upload POST request
     *
     * @param videoFile video file that will be uploaded
     * @param timestamp timestamp for boundary of HTTP entity; the same timestamp should be used as boundary also in the Content-Type
     *                  Multipart/Form-Data header, E.g.: "multipart/form-data; boundary=" + timestamp
     * @return multipart HTTP entity with the video file and its meta data
     */
    public HttpEntity createEntity(File videoFile, long timestamp) {
        // check if video file exists
        if(!videoFile.exists()) {
            // Callers must handle a null entity when the file does not exist.
            return null;
        }

        // extract device information from file name
        String name = videoFile.getName();
        // The first two-digit group starting with 0-3 is taken as the day of the date suffix. An
        // earlier such digit pair in the name would cut there instead.
        Pattern pattern = Pattern.compile("[0-3][0-9]");
        Matcher matcher = pattern.matcher(name);
        // With no match, or one at the start, cut is 0, the device name is empty and targetDevice
        // becomes "unknown".
        int cut = 0;
        if(matcher.find()){
            cut = Math.max(matcher.start()-1, 0); // cut before _DD. -> _01.2015 (e.g. CaptureTest_WW_ANDROID_01.05.2015.mp4 -> CaptureTest_WW)
        }
        String deviceName = videoFile.getName().substring(0, cut);
        if(deviceName != null && deviceName.length() > 0) {
            targetDevice = deviceName.replace("_", ""); // (e.g. CaptureTest_WW -> CaptureTestWW)
        } else {
            targetDevice = "unknown";
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setBoundary("-------------" + timestamp);
        try {
            JSONObject meta = new JSONObject(); // JSONObject used with its builder pattern to keep things more readable
            meta.put("user", USER_MAIL);
            meta.put("draftUser", USER_MAIL);
            // Must run after targetDevice is set above, because the marathon subproject is named
            // after it.
            meta.put("marathonObjects", createMarathonInfo());
            meta.put("expectedValues", new JSONArray()
                    .put(new JSONObject()
                            .put("identifier", EXPECTED_VALUE)
                            .put("value", EXPECTED_VALUE)));
            meta.put("targetDevice", new JSONObject()
                    .put("name", targetDevice)
                    .put("properties", new JSONArray()));
            meta.put("device", createDeviceInfo());
            // The manufacturer is uppercased without splitting, so any spaces in it stay in the
            // name. Model and version go through upper.
            meta.put("name", videoFile.getName().replace(".mp4", "") + manufacturer.toUpperCase() + "_" + upper(model) + "_" + ANDROID + "_" +upper(version));
                // e.g. CaptureTest_WW_SAMSUNG_GALAXY_S6_ANDROID_5_0_1
            meta.put("UUID", Preferences.getInstance(context).getUUID());

            // add meta
            StringBody json = new StringBody(meta.toString(), ContentType.TEXT_PLAIN);
            builder.addPart("metadata", json);

            // add video file
            FileBody video = new FileBody(videoFile);
            builder.addPart("video", video);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException - " + e.getMessage());
        }

        return builder.build();
    }

    /**
     * Single-entry array that nests the target device as subproject under the fixed project name.
     */
    private JSONArray createMarathonInfo() throws JSONException {
        JSONObject marathon = new JSONObject()
                .put("name", MARATHON);
        marathon.put("subproject", new JSONObject()
                .put("name", targetDevice)
                .put("project", new JSONObject()
                        .put("name", PROJECT_NAME)));
        return new JSONArray()
                .put(marathon);
    }

    /**
     * The manufacturer may have had the model removed in the constructor. Both values get only
     * their first letter capitalized.
     */
    private JSONObject createDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject()
                .put("manufacturer", capitalize(manufacturer));
        device.put("model", capitalize(model));
        device.put("os", "Android");
        device.put("osVersion", version);
        return device;
    }

    /**
     * Matches each CSV line case-insensitively on column 0 (manufacturer) and column 3 (model) and
     * returns column 1. Returns null when nothing matches or reading fails.
     */
    private String findModelInSupportedList() {
        InputStream is = context.getResources().openRawResource(R.raw.supported_devices);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;

        try {
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(","); // comma separated
                if (tokens[0].toLowerCase().equals(deviceManufacturer.toLowerCase()) && tokens[3].toLowerCase().equals(deviceModel.toLowerCase())) {
                    // Closed here too because the match returns before the closes after the loop.
                    reader.close();
                    is.close();
                    return tokens[1]; //name
                }
            }
            reader.close();
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "error while processing CSV file " + e.getMessage());
        }

        return null;
    }

    /**
     * Uppercases and joins with underscores. It splits on whitespace if the string has a space,
     * otherwise on dots, e.g. "Galaxy S6" -> "GALAXY_S6", "5.0.1" -> "5_0_1". A string with
     * neither is only uppercased.
     */
    private String upper (String s){

        String[] parts = null;
        if(s.contains(" ")){
            parts = s.split("\\s");
        } else if (s.contains(".")){
            parts = s.split("\\.");
        }
        if(parts == null){
            return s.toUpperCase();
        }
        String upper = "";
        for(String part : parts){
            upper += part.toUpperCase() + "_";
        }
        return upper.substring(0, upper.length()-1);
    }

    /**
     * Null or empty gives "". Only the first character changes, so "galaxy s6" -> "Galaxy s6".
     */
    private String capitalize(String s) {
        if (s == null ||
                s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
