/*
 * Drives the download listener that each browser screen puts on its web view, and checks through
 * Robolectric shadows what the app asks of the system. HTTP URLs become DownloadManager requests
 * whose title, MIME type and destination are checked. A completion broadcast is then sent by hand
 * to check the notification, its open intent and the spoken text. Data URLs and file URLs are
 * saved through MediaStore inserts whose written bytes are captured, and blob URLs are checked
 * only through the script given to the web view. The static helpers listener, downloads and
 * request are shared with LongPressTest, and requests are looked up by ids that follow enqueue
 * order from zero.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Downloads that pages start: DownloadManager, MediaStore, blob and file URLs, completion. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Base64 body of an image fed as a data URL in dataUrlsAreSavedThroughMediaStore; only the
     * size of what gets written is checked.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAASklEQVR42mP4//8/Ay0xsQpxAYosIBWQZAG5gCgLKAV4LaAWwGoBtcEws4BWYNSCkWTBaEYjygKaF3Z0Ka7pUuHQpcqkS6VPFQwA1Zg4OW6Y0BQAAAAASUVORK5CYII=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's content resolver, used to count insert statements so that the failure
     * tests can show nothing was written.
     */
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        Ui.grantPermissions();
        resolver = shadowOf(app.getContentResolver());
    }

    @Test
    public void httpDownloadIsEnqueuedAndItsCompletionNotifiesAndSpeaks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The quoted filename in the content disposition wins over the URL path, whose query names
        // no file; the 2048 content length is passed but nothing asserts on it.
        listener(main).onDownloadStart("https://files.example/get?id=9", "", "attachment; filename=\"Annual Report.pdf\"", "application/pdf", 2048);

        // The first request enqueued in a test has id 0, the same id the completion broadcast
        // below names.
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("Annual Report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The file goes to the public Download folder under the disposition name, with its space
        // kept.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Annual Report.pdf"));

        // Download 0 is marked successful before its completion is announced, so the download the
        // app finds for that id is already done.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // setPackage makes the broadcast explicit, limited to the app's own package.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).setPackage(app.getPackageName()));
        Ui.idle();

        // onlyNotification also asserts that exactly one notification exists, so any other
        // notification posted during the download fails here.
        Notification done = onlyNotification();
        assertEquals("Download Complete", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Annual Report.pdf has been saved!", done.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open intent targets the downloads provider URI for id 0, the id carried by the
        // broadcast.
        assertEquals(Uri.parse("content://downloads/all_downloads/0"), open.getData());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completion is also spoken; the most recently created TextToSpeech instance is the one
        // whose last text is checked.
        assertEquals("Download completed", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void fileNameComesFromContentDispositionElseTheUrlAndTheMimeType() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        DownloadListener listener = listener(google);
        // Four downloads cover the naming rules in order: a plain disposition filename, an RFC
        // 5987 filename* with percent-encoded UTF-8, no disposition so the URL path is used, and
        // an empty path so a generated name is used.
        listener.onDownloadStart("https://files.example/a", "", "attachment; filename=report.pdf", "application/pdf", 1);
        listener.onDownloadStart("https://files.example/b", "", "attachment; filename*=UTF-8''na%C3%AFve%20plan.pdf", "application/pdf", 1);
        listener.onDownloadStart("https://files.example/dir/data.bin?token=1", "", null, "application/zip", 1);
        listener.onDownloadStart("https://files.example/", "", null, "image/png", 1);

        assertEquals("report.pdf", request(0).getTitle().toString());
        assertEquals("naïve plan.pdf", request(1).getTitle().toString());
        // The last path segment is taken without its ?token=1 query, keeps its own .bin suffix and
        // gets .zip from application/zip appended.
        assertEquals("data.bin.zip", request(2).getTitle().toString());
        String fallback = request(3).getTitle().toString();
        // The fallback is download_ plus digits with png from image/png; the digits vary, so only
        // the pattern is checked.
        assertTrue(fallback, fallback.matches("download_\\d+\\.png"));

        // A name with folders in it still lands in Downloads, in each screen.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The percent-decoded filename contains ../ segments; the regex allows any slash-free
            // prefix before notes.txt, so each screen may clean the name its own way but must keep
            // the file directly inside Download.
            listener(activity).onDownloadStart("https://files.example/c", "", "attachment; filename=\"..%2F../notes.txt\"", "text/plain", 1);
            // getRequestCount minus one is the id of the request just enqueued, since ids follow
            // enqueue order from zero.
            ShadowDownloadManager.ShadowRequest last = request(downloads().getRequestCount() - 1);
            assertTrue(screen.getSimpleName() + " " + last.getDestination(), last.getDestination().getPath().matches(".*/Download/[^/]*notes\\.txt"));
        }
    }

    @Test
    public void downloadStartsWithoutTheNotificationPermission() {
        // Denying POST_NOTIFICATIONS must not stop the enqueue; each screen still makes a request
        // titled from the URL path.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        for (Class<? extends Activity> screen : List.of(MainActivity.class, GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            listener(activity).onDownloadStart("https://files.example/a.pdf", "", null, "application/pdf", 1);
            assertEquals(screen.getSimpleName(), "a.pdf", request(downloads().getRequestCount() - 1).getTitle().toString());
        }
    }

    @Test
    public void dataUrlsAreSavedThroughMediaStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Non-image data URLs go to the Files collection and images go to Images.Media, so each
        // case registers its capture against a different content URI before the download starts.
        ByteArrayOutputStream pdf = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        listener(main).onDownloadStart("data:application/pdf;base64,JVBERi0xLjQ=", "", null, "application/pdf", 8);
        ContentValues file = Ui.lastInsert();
        // A data URL carries no name, so the display name is data_file_ plus digits plus an
        // extension from the MIME type, under the Download relative path.
        assertTrue(file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("data_file_\\d+\\.pdf"));
        assertEquals("application/pdf", file.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Comparing the captured bytes with the expected text shows the base64 body is decoded
        // before writing, not copied as text.
        assertEquals("%PDF-1.4", pdf.toString(StandardCharsets.US_ASCII));

        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        ByteArrayOutputStream png = Ui.nextInsertWritesTo(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        listener(online).onDownloadStart("data:image/png;base64," + PNG, "", null, "image/png", 100);
        ContentValues image = Ui.lastInsert();
        // Images are named Image_ with an eight-digit group and a six-digit group, and saved under
        // Pictures instead of Download.
        assertTrue(image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Image_\\d{8}_\\d{6}\\.png"));
        assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(png.size() > 0);
    }

    @Test
    public void brokenBase64IsReported() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single base64 character cannot form a complete group, so decoding fails; the file path
        // and the image path report different messages.
        listener(main).onDownloadStart("data:application/pdf;base64,A", "", null, "application/pdf", 3);
        assertEquals("Error: Invalid file data", Ui.toast());
        listener(main).onDownloadStart("data:image/jpeg;base64,A", "", null, "image/jpeg", 3);
        assertEquals("Error: Invalid image data", Ui.toast());
        // Neither failure may leave a MediaStore row behind.
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void fileUrlIsCopiedIntoDownloads() throws Exception {
        // The file sits in a temporary directory outside the app's data, so this file URL should
        // be accepted.
        File notes = new File(Files.createTempDirectory("page").toFile(), "notes.txt");
        Files.writeString(notes.toPath(), "shopping list");
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        ByteArrayOutputStream copy = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        // 13 is the length of "shopping list"; the display name comes from the file name and the
        // contents are copied into the captured stream.
        listener(google).onDownloadStart(Uri.fromFile(notes).toString(), "", null, "text/plain", 13);

        ContentValues values = Ui.lastInsert();
        assertEquals("notes.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("shopping list", copy.toString(StandardCharsets.UTF_8));
        assertEquals("File saved to Downloads/notes.txt", Ui.toast());
        // Pages from files may not read other files.
        assertFalse(Ui.webView(google).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(Ui.webView(google).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void filesOfTheAppsOwnDataAreRefused() throws Exception {
        // The file lives under getFilesDir, the app's private storage; every screen must refuse it
        // with the same message prefix.
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.writeString(secret.toPath(), "private");
        for (Class<? extends Activity> screen : List.of(MainActivity.class, GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            listener(activity).onDownloadStart(Uri.fromFile(secret).toString(), "", null, "text/plain", 7);
            assertTrue(screen.getSimpleName(), Ui.toast().startsWith("File does not exist or is not accessible"));
        }
        // Checked once after all three screens, so none of them may have inserted anything.
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void blobIsFetchedByScriptAndHandedToTheBridge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A blob URL is only readable inside its page, so the listener injects a script that
        // fetches it with XMLHttpRequest and passes the FileReader result, the disposition
        // filename and the MIME type to the bridge's downloadFile.
        listener(main).onDownloadStart("blob:https://apps.example/5f2c", "", "attachment; filename=\"flier.png\"", "image/png", 10);
        String script = shadowOf(Ui.webView(main)).getLastEvaluatedJavascript();
        assertTrue(script.contains("xhr.open('GET', 'blob:https://apps.example/5f2c', true)"));
        assertTrue(script.contains("Android.downloadFile(reader.result, 'flier.png', 'image/png')"));
    }

    /**
     * Returns the listener the activity set on its web view, so tests call onDownloadStart
     * directly without loading a page.
     */
    static DownloadListener listener(Activity activity) {
        return shadowOf(Ui.webView(activity)).getDownloadListener();
    }

    /**
     * Shadow of the app's DownloadManager, used to count requests; static so that LongPressTest
     * can reuse it.
     */
    static ShadowDownloadManager downloads() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    /**
     * Looks up the request enqueued with this id and unwraps its shadow, which exposes title, MIME
     * type, destination and a settable status.
     */
    static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        return Shadow.extract(((ShadowDownloadManager) Shadow.extract(downloads)).getRequest(id));
    }



    Notification onlyNotification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

}
