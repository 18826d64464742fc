/*
 * Checks the search bar shared by the browser screens. Typed text becomes a Google search URL with
 * strict safe search and a dark theme, loaded in that screen's own WebView. The clear button
 * follows whether the field holds text. Spoken feedback obeys the tts_feedback preference. Both
 * the button and the keyboard's search action start a search, and a blank query is refused with a
 * toast.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The search bar: Google with safe search, in the screen's own WebView. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void queryOpensSafeSearchAndTheClearButtonEmptiesTheField() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = main.findViewById(R.id.searchInput);
        View clear = main.findViewById(R.id.clearSearchButton);

        // Setting the text alone shows the clear button, so its visibility follows text changes,
        // not focus or a click.
        input.setText("cats & dogs");
        assertEquals(View.VISIBLE, clear.getVisibility());
        main.findViewById(R.id.searchButton).performClick();
        // The query is form-encoded: spaces become + and & becomes %26, so the ampersand cannot
        // start a parameter of its own.
        assertEquals("https://www.google.com/search?q=cats+%26+dogs&safe=strict&theme=dark", Ui.loaded(main));

        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void keyboardSearchActionSearchesAndSpeaksWhenFeedbackIsOn() {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        EditText input = online.findViewById(R.id.searchInput);
        input.setText("weather");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=weather&safe=strict&theme=dark", Ui.loaded(online));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Searching for weather", shadowOf(tts).getLastSpokenText());

        // The preference is written straight to the AppSettings file with no restart, so the
        // activity must read it at search time.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putBoolean("tts_feedback", false).apply();
        // Clearing the last spoken text lets the final null check prove the second search spoke
        // nothing, instead of seeing the first phrase.
        shadowOf(tts).clearLastSpokenText();
        input.setText("rain");
        online.findViewById(R.id.searchButton).performClick();
        assertEquals("https://www.google.com/search?q=rain&safe=strict&theme=dark", Ui.loaded(online));
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void emptyQueryIsRefused() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        // The URL loaded at setup is kept, so the last check shows that a query of three spaces
        // loads nothing new and counts as empty.
        String before = Ui.loaded(google);
        ((EditText) google.findViewById(R.id.searchInput)).setText("   ");
        google.findViewById(R.id.searchButton).performClick();
        assertEquals("Please enter a search query", Ui.toast());
        assertEquals(before, Ui.loaded(google));
    }
}
