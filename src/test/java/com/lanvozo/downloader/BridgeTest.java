package com.lanvozo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The page bridge "Android", called as a page calls it, and the page's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void bridgeSavesFliersAndFiles() {
        Ui.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) Ui.bridge(main);

        ByteArrayOutputStream flier = Ui.nextInsertWritesTo(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        bridge.saveImage("data:image/png;base64," + DownloadsTest.PNG);
        ContentValues image = Ui.lastInsert();
        assertTrue(image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Flier_\\d{8}_\\d{6}\\.png"));
        assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(flier.size() > 0);

        ByteArrayOutputStream notes = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        bridge.saveFile("data:text/plain;base64,aGVsbG8=", "notes");
        assertEquals("notes", Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", Ui.lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("hello", notes.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileRoutesEachSchemeAndRefusesOthers() throws Exception {
        Ui.grantPermissions();
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        GoogleActivity.WebAppInterface bridge = (GoogleActivity.WebAppInterface) Ui.bridge(google);

        ByteArrayOutputStream data = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        bridge.downloadFile("data:text/plain;base64,aGk=", "hi", "text/plain");
        assertEquals("hi.txt", Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("hi", data.toString(StandardCharsets.UTF_8));

        bridge.downloadFile("https://files.example/tools/pack.zip", null, "application/zip");
        assertEquals("pack.zip", DownloadsTest.request(0).getTitle().toString());

        java.io.File page = java.nio.file.Files.createTempFile("page", ".txt").toFile();
        ByteArrayOutputStream copy = Ui.nextInsertWritesTo(MediaStore.Files.getContentUri("external"));
        bridge.downloadFile(Uri.fromFile(page).toString(), null, "text/plain");
        assertEquals(page.getName(), Ui.lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, copy.size());

        bridge.downloadFile("ftp://files.example/pack.zip", null, "application/zip");
        assertEquals("Invalid URL format: ftp://files.example/pack.zip", Ui.toast());
    }

    @Test
    public void bridgeSpeaksGeneratesMp3AndListsVoices() {
        Ui.grantPermissions();
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        OnlineActivity.WebAppInterface bridge = (OnlineActivity.WebAppInterface) Ui.bridge(online);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        bridge.speakText("Welcome to the tools", "UK Male", 1.0f);
        assertEquals("Welcome to the tools", shadowOf(tts).getLastSpokenText());
        bridge.speakText("  ", "UK Male", 1.0f);
        assertEquals("No text to speak", Ui.toast());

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.WebAppInterface) Ui.bridge(main)).startRecording();
        Ui.idle();
        assertTrue(ShadowToast.showedToast("Microphone permission is required to record audio"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_MEDIA_AUDIO));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        Ui.grantPermissions();
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> picked[0] = uris;
        assertTrue(shadowOf(Ui.webView(google)).getWebChromeClient().onShowFileChooser(Ui.webView(google), page, null));

        Intent chooser = shadowOf(google).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/file/12");
        shadowOf(google).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }
}
