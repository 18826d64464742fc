/*
 * Covers reading pages aloud in the browser screens. The logo opens a dialog whose pitch and speed
 * sliders save to tts_pitch and tts_speed. Its start button runs a script in the WebView that
 * gathers the page's text nodes. The script's result is spoken through the latest TextToSpeech
 * instance. The script callback is invoked by hand with a JSON-encoded value, the form
 * evaluateJavascript returns. With tts_auto_read on, every finished page is read the same way
 * without the dialog.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reading pages aloud: the logo's dialog, its sliders, and reading each page. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0);

    @Test
    public void logoDialogSavesPitchAndSpeedAndReadsThePage() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        google.findViewById(R.id.logo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Values are saved as the sliders move, so the prefs hold 150 and 80 before any dialog
        // button is pressed.
        drag(dialog.findViewById(R.id.pitchSeekBar), 150);
        drag(dialog.findViewById(R.id.speedSeekBar), 80);
        assertEquals(150, prefs.getInt("tts_pitch", 100));
        assertEquals(80, prefs.getInt("tts_speed", 100));

        dialog.findViewById(R.id.startTtsButton).performClick();
        // Starting speech also closes the dialog.
        assertFalse(dialog.isShowing());
        WebView webView = Ui.webView(google);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getTextNodes(document.body)"));
        // The value arrives JSON-quoted, and it is spoken as the bare sentence, so the quotes are
        // removed first.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Latest news from the blog\"");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Latest news from the blog", shadowOf(tts).getLastSpokenText());
        assertEquals("Reading page content", Ui.toast());

        google.findViewById(R.id.logo).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog opens with the pitch slider at 150, so the slider starts from the saved
        // value. Stop also closes it.
        assertEquals(150, ((SeekBar) again.findViewById(R.id.pitchSeekBar)).getProgress());
        again.findViewById(R.id.stopTtsButton).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void pageWithNoTextIsNotRead() {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        online.findViewById(R.id.logo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.startTtsButton).performClick();
        // The string null is what evaluateJavascript gives for a null result. The app answers with
        // a toast and no speech.
        shadowOf(Ui.webView(online)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("No readable text found on the page", Ui.toast());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void autoReadReadsEachFinishedPage() {
        // The flag is written before the activity is built, so it is in place when the
        // page-finished handler runs.
        prefs.edit().putBoolean("tts_auto_read", true).apply();
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        WebView webView = Ui.webView(online);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://apps.blog.example/latest");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Post one\"");
        assertEquals("Post one", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    /** A person dragging the slider to that value. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone does not report a user move, so onProgressChanged is also called with
        // fromUser true, as a real drag reports it.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }
}
