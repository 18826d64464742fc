/*
 * Clicks the bottom bar buttons and the settings icon, then reads the class of the next started
 * activity to check which screen each one opens. MainActivity's tool button is the exception: it
 * loads a page in the same web view instead of starting a screen. The checked radio button in
 * GoogleActivity also follows page loads reported through the web view client's onPageFinished.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bottom bar and the settings icon move between the screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void bottomBarOpensTheScreensAndToolsLoadsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Button ids don't match screen names: home opens GoogleActivity, buy opens OnlineActivity
        // and chat opens SettingsActivity.
        assertEquals(GoogleActivity.class, opened(main, R.id.home));
        assertEquals(OnlineActivity.class, opened(main, R.id.buy));
        assertEquals(SettingsActivity.class, opened(main, R.id.chat));
        // Chat was clicked last, so it is the checked radio button.
        assertTrue(((RadioButton) main.findViewById(R.id.chat)).isChecked());

        // Another page is loaded first, so the later check shows that tool really replaced it with
        // the apps page.
        Ui.webView(main).loadUrl("https://www.google.com");
        main.findViewById(R.id.tool).performClick();
        assertEquals("https://apps.example", Ui.loaded(main));
        assertTrue(((RadioButton) main.findViewById(R.id.tool)).isChecked());

        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        // In GoogleActivity the tool button starts MainActivity instead of loading a page.
        assertEquals(MainActivity.class, opened(google, R.id.tool));
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        assertEquals(GoogleActivity.class, opened(online, R.id.home));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(OnlineActivity.class, opened(settings, R.id.settingsIcon));
    }

    @Test
    public void checkedButtonFollowsTheLoadedPage() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        RadioButton home = google.findViewById(R.id.home);
        RadioButton tool = google.findViewById(R.id.tool);
        // onPageFinished is called directly with chosen URLs: a home.example page checks home, and
        // a store.example page checks tool and unchecks home.
        shadowOf(Ui.webView(google)).getWebViewClient().onPageFinished(Ui.webView(google), "https://home.example/news");
        assertTrue(home.isChecked());

        shadowOf(Ui.webView(google)).getWebViewClient().onPageFinished(Ui.webView(google), "https://store.example/all");
        assertTrue(tool.isChecked());
        assertFalse(home.isChecked());
    }

    /**
     * Clicks the button and turns the next started intent's component class name back into a
     * Class; a class that can't be found becomes an assertion failure.
     */
    private static Class<?> opened(Activity from, int button) {
        from.findViewById(button).performClick();
        try {
            return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
