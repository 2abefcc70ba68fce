/*
 * Drives the uzQiniuStorage module through ApiExample against the local UploadServer, which
 * ApiExample reaches by setting http.proxyHost and http.proxyPort. It checks both the callbacks
 * the script gets and the bytes stored under example.uploads. Setup registers the event listener
 * before each test. An upload then needs configUploader before start, and each start first deletes
 * any earlier file under its key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * uzQiniuStorage as a script calls it, through the example's engine, uploading to the replacement
 * of the upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class UzQiniuStorageTest {
    /** accessKey:sign:encodedPolicy, with the policy {"scope":"bucket","deadline":4102444800} */
    private static final String TOKEN = "accessKey:c2lnbg:eyJzY29wZSI6ImJ1Y2tldCIsImRlYWRsaW5lIjo0MTAyNDQ0ODAwfQ==";

    private final ApiExample example = new ApiExample();

    @Before
    public void start() throws Exception {
        example.start();
        // addEventListener sends nothing by itself: startBeforeConfigUploaderSendsNothing expects
        // the callback list to be empty after it.
        call("addEventListener", "{}");
    }

    private void call(String method, String params) throws Exception {
        example.call("uzQiniuStorage", method, new JSONObject(params));
    }

    private void start(String path, String key, String token) throws Exception {
        // Deleting first means any file found later was written by this upload and not left over
        // in target/uploads.
        new File(example.uploads, key).delete();
        call("start", new JSONObject().put("path", path).put("key", key).put("token", token).toString());
    }

    private JSONObject last() {
        // Throws when no callback has come yet.
        return example.callbacks.get(example.callbacks.size() - 1);
    }

    @Test
    public void startUploadsTheFileWithProgressThenComplete() throws Exception {
        // checkCrc and the x:from param travel as further form parts; the upload server stores
        // only the file part's bytes.
        call("configUploader", "{'zone': 'z0', 'mimeType': 'text/xml', 'checkCrc': true, 'params': {'x:from': 'test'}}");
        start("pom.xml", "upload/pom.xml", TOKEN);

        // Works on a copy so that removing the last entry, the complete event, leaves the engine's
        // list untouched. Every earlier event must be an uploading event whose percent never goes
        // down.
        List<JSONObject> events = new ArrayList<JSONObject>(example.callbacks);
        JSONObject complete = events.remove(events.size() - 1);
        assertFalse(events.isEmpty());
        double percent = 0;
        for (JSONObject uploading : events) {
            assertEquals("uploading", uploading.getString("eventType"));
            assertTrue(uploading.getDouble("percent") >= percent);
            percent = uploading.getDouble("percent");
        }
        assertEquals("complete", complete.getString("eventType"));
        assertEquals(200, complete.getInt("statusCode"));
        assertTrue(complete.getBoolean("ok"));
        assertEquals("upload/pom.xml", complete.getString("key"));
        // The upload server sets an X-Reqid header on every answer, and a non-empty reqId is
        // expected here.
        assertFalse(complete.getString("reqId").isEmpty());
        assertArrayEquals(Files.readAllBytes(new File("pom.xml").toPath()),
                Files.readAllBytes(new File(example.uploads, "upload/pom.xml").toPath()));
    }

    @Test
    public void cancelEndsTheUploadInProgress() throws Exception {
        // Random(1) yields the same 256 KiB on every run.
        byte[] data = new byte[256 * 1024];
        new Random(1).nextBytes(data);
        File file = new File("target/cancel.bin");
        Files.write(file.toPath(), data);
        call("configUploader", "{}");
        new File(example.uploads, "cancel.bin").delete();

        // Uses send rather than call so the main looper does not run before cancel is issued; call
        // then runs the looper and gathers the complete event.
        example.send("uzQiniuStorage", "start", new JSONObject().put("path", file.getPath())
                .put("key", "cancel.bin").put("token", TOKEN));
        call("cancel", "{}");

        assertEquals("complete", last().getString("eventType"));
        assertTrue(last().getBoolean("canceled"));
        assertFalse(new File(example.uploads, "cancel.bin").exists());
    }

    @Test
    public void startBeforeConfigUploaderSendsNothing() throws Exception {
        start("pom.xml", "unconfigured.xml", TOKEN);

        assertTrue(example.callbacks.isEmpty());
        assertFalse(new File(example.uploads, "unconfigured.xml").exists());
    }

    @Test
    public void zoneNamesChooseTheUploadHost() throws Exception {
        // A zone not among the named ones falls back to upload.qiniu.com, as the last pair
        // expects.
        String[][] hosts = {{"z1", "upload-z1.qiniu.com"}, {"z2", "upload-z2.qiniu.com"},
                {"na0", "upload-na0.qiniu.com"}, {"somewhere", "upload.qiniu.com"}};
        for (String[] zone : hosts) {
            call("configUploader", new JSONObject().put("zone", zone[0]).toString());
            start("pom.xml", "zone.xml", TOKEN);
            assertEquals(zone[1], last().getString("host"));
        }
        // the progress of a later upload carries nothing of an earlier one's completion
        for (JSONObject event : example.callbacks) {
            assertEquals(event.getString("eventType").equals("complete"), event.has("ok"));
        }
    }

    @Test
    public void aMalformedTokenEndsInCompleteNotOk() throws Exception {
        call("configUploader", "{}");
        // 'no-token' lacks the three colon-separated parts the upload server requires, and the
        // test expects a complete event with ok false and no stored file.
        start("pom.xml", "malformed.xml", "no-token");

        assertEquals("complete", last().getString("eventType"));
        assertFalse(last().getBoolean("ok"));
        assertFalse(new File(example.uploads, "malformed.xml").exists());
    }
}
