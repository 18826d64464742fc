/*
 * Calls the JavaScript bridge objects of MainActivity, GoogleActivity and OnlineActivity directly
 * and checks what each call leaves behind. That includes MediaStore inserts with their names,
 * folders and bytes, DownloadManager requests, speech, toasts, permission requests, confirmation
 * dialogs and the JavaScript sent back to the page. The recording test calls the bridge from a
 * separate thread, as a page does, and drains the main looper between steps because the screens
 * answer on their UI thread. The last test feeds picker results into each WebView's file chooser
 * callback.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page bridge "Android", called as a page calls it, and the page's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void bridgeSavesFliersAndFiles() {
        Ui.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each screen has its own bridge class, so the object is cast to that screen's type to
        // reach its methods.
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) Ui.bridge(main);

        ByteArrayOutputStream flier = Ui.nextInsertWritesTo(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The flier is expected under Pictures as PNG, named Flier_ followed by eight date digits
        // and six time digits, with non-empty bytes.
        bridge.saveImage("data:image/png;base64," + DownloadsTest.PNG);
        ContentValues image = Ui.lastInsert();
        assertTrue(image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Flier_\\d{8}_\\d{6}\\.png"));
        assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(flier.size() > 0);

        ByteArrayOutputStream notes = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        // The given name is kept unchanged, and the decoded text "hello" is stored under Download.
        bridge.saveFile("data:text/plain;base64,aGVsbG8=", "notes");
        assertEquals("notes", Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", Ui.lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("hello", notes.toString(StandardCharsets.UTF_8));

        Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        // With no name given, one is built from data_file_, some digits and the extension for the
        // MIME type, here .pdf.
        bridge.downloadFile("data:application/pdf;base64,JVBERi0xLjQ=", null, "application/pdf");
        assertTrue(Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("data_file_\\d+\\.pdf"));
    }

    @Test
    public void downloadFileRoutesEachSchemeAndRefusesOthers() throws Exception {
        Ui.grantPermissions();
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        GoogleActivity.WebAppInterface bridge = (GoogleActivity.WebAppInterface) Ui.bridge(google);

        ByteArrayOutputStream data = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        // Here the given name gets the type's extension, so hi becomes hi.txt.
        bridge.downloadFile("data:text/plain;base64,aGk=", "hi", "text/plain");
        assertEquals("hi.txt", Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("hi", data.toString(StandardCharsets.UTF_8));

        // An https link goes to DownloadManager instead of MediaStore, titled with its last path
        // segment.
        bridge.downloadFile("https://files.example/tools/pack.zip", null, "application/zip");
        assertEquals("pack.zip", DownloadsTest.request(0).getTitle().toString());

        // createTempFile makes an empty file, so the copy made for a file URL must keep the file's
        // name and have zero bytes.
        java.io.File page = java.nio.file.Files.createTempFile("page", ".txt").toFile();
        ByteArrayOutputStream copy = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        bridge.downloadFile(Uri.fromFile(page).toString(), null, "text/plain");
        assertEquals(page.getName(), Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, copy.size());

        // Any other scheme is refused with a toast that quotes the link.
        bridge.downloadFile("ftp://files.example/pack.zip", null, "application/zip");
        assertEquals("Invalid URL format: ftp://files.example/pack.zip", Ui.toast());
    }

    @Test
    public void bridgeSpeaksGeneratesMp3AndListsVoices() {
        Ui.grantPermissions();
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        OnlineActivity.WebAppInterface bridge = (OnlineActivity.WebAppInterface) Ui.bridge(online);
        // The TextToSpeech instance already exists after setup, so speakText must have spoken
        // through it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        bridge.speakText("Welcome to the tools", "UK Male", 1.0f);
        assertEquals("Welcome to the tools", shadowOf(tts).getLastSpokenText());
        // Whitespace-only text counts as empty and gives the toast instead of speech.
        bridge.speakText("  ", "UK Male", 1.0f);
        assertEquals("No text to speak", Ui.toast());

        // Speed 0.5 becomes speed=slow and the space is encoded as %20. The download's title is
        // the URL's last path segment plus .mp3.
        bridge.generateMp3("hi there", "uk_male", 0.5f);
        assertEquals(Uri.parse("https://ttsmp3.com/makemp3.php?msg=hi%20there&lang=uk_male&speed=slow"), DownloadsTest.request(0).getUri());
        assertEquals("makemp3.php.mp3", DownloadsTest.request(0).getTitle().toString());
        bridge.generateMp3("", "uk_male", 1.0f);
        assertEquals("No text to generate MP3", Ui.toast());

        assertEquals("[{\"name\":\"UK Male\",\"lang\":\"en-GB\"}]", bridge.getVoices());
        assertEquals("[{\"value\":\"uk_male\",\"name\":\"UK Male (English)\"}]", bridge.getTtsMp3Voices());
    }

    @Test
    public void recordingWithoutTheMicrophoneAsksForIt() {
        // No permissions are granted here, so accepting the dialog must lead to a toast and a
        // request for RECORD_AUDIO alone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.WebAppInterface) Ui.bridge(main)).startRecording();
        Ui.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(ShadowToast.showedToast("Microphone permission is required to record audio"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void pageRecordsVoiceToMusicOnlyWhenTheUserAllowsIt() throws Exception {
        Ui.grantPermissions();
        // The same recording flow is checked on all three screens, and the screen name in the
        // messages shows which one failed.
        for (Class<? extends Activity> screen : List.of(MainActivity.class, GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Object bridge = Ui.bridge(activity);
            // The insert count is taken before the refusal, to show that refusing adds no
            // MediaStore entry.
            int inserts = shadowOf(activity.getContentResolver()).getInsertStatements().size();
            // The page calls the bridge on a thread of its own; the screen answers on its UI thread.
            fromPage(bridge, "startRecording");
            assertNull(shadowOf(Ui.webView(activity)).getLastEvaluatedJavascript());
            Ui.idle();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Allow this page to record audio?", shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Ui.idle();
            assertEquals(inserts, shadowOf(activity.getContentResolver()).getInsertStatements().size());

            fromPage(bridge, "startRecording");
            Ui.idle();
            // Accepting must start recording into a new Music entry and tell the page through
            // onRecordingStarted().
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle();
            assertEquals(screen.getSimpleName(), "Recording started", ShadowToast.getTextOfLatestToast());
            assertEquals("Music", Ui.lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(shadowOf(Ui.webView(activity)).getLastEvaluatedJavascript().contains("onRecordingStarted()"));

            // Right after stop returns, the latest toast is still the start toast, because the
            // stop work waits on the main looper. The next idle brings the saved toast and
            // onRecordingStopped with the entry's content URI.
            fromPage(bridge, "stopRecording");
            assertEquals(screen.getSimpleName(), "Recording started", ShadowToast.getTextOfLatestToast());
            Ui.idle();
            assertEquals(screen.getSimpleName(), "Recording saved to Music", ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(Ui.webView(activity)).getLastEvaluatedJavascript().contains("onRecordingStopped('content://"));
        }
    }

    /**
     * Runs the call on a new thread and joins it, so the call has returned before the test
     * continues. Anything it posted to the main looper waits for the next idle.
     */
    private static void fromPage(Object bridge, String method) throws Exception {
        Thread page = new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, method));
        page.start();
        page.join();
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        Ui.grantPermissions();
        for (Class<? extends Activity> screen : List.of(GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Uri[][] picked = new Uri[1][];
            ValueCallback<Uri[]> page = uris -> picked[0] = uris;
            // Returning true means the chooser is handled and the callback will be answered. A
            // GET_CONTENT intent must then have been started for a result.
            assertTrue(shadowOf(Ui.webView(activity)).getWebChromeClient().onShowFileChooser(Ui.webView(activity), page, null));

            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            Uri file = Uri.parse("content://media/external/file/12");
            // A single pick comes back in the intent's data and must reach the page as a
            // one-element array.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
            assertArrayEquals(new Uri[]{file}, picked[0]);

            // Several files, as a picker that allows more than one returns them.
            shadowOf(Ui.webView(activity)).getWebChromeClient().onShowFileChooser(Ui.webView(activity), page, null);
            chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri other = Uri.parse("content://media/external/file/13");
            ClipData both = ClipData.newRawUri("files", file);
            both.addItem(new ClipData.Item(other));
            // This result carries both data and clip data. The page must get the two clip items,
            // each once and in order, so the clip data takes precedence over the data field.
            Intent result = new Intent().setData(file);
            result.setClipData(both);
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
            assertArrayEquals(screen.getSimpleName(), new Uri[]{file, other}, picked[0]);
        }
    }
}
