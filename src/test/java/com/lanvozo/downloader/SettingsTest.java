/*
 * Exercises SettingsActivity's list of collapsible categories through Rows, which finds rows by
 * their visible text after a tall layout. Items exist only while their header is expanded, so each
 * test clicks the category header before touching an item. Rows are looked up again after every
 * click rather than kept as views. Switches and sliders write to the AppSettings preferences.
 * Browser activities built afterwards are then checked to pick those values up. Link rows are
 * checked through the intents the settings screen starts, taken in order from its shadow.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: its categories, what its switches and sliders change, its links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same file and mode the app reads. Robolectric gives each test a fresh application, so
     * every test starts from the defaults passed to getBoolean and getInt.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0);

    @Test
    public void headerExpandsAndCollapsesItsItems() {
        RecyclerView list = settingsList();
        // Text Size belongs to Appearance, so it is absent until that header is clicked. The open
        // header's arrow sits at 90 degrees.
        assertNull(Rows.find(list, "Text Size"));
        View header = Rows.find(list, "Appearance");
        header.performClick();
        assertTrue(Rows.find(list, "Text Size") != null);
        assertEquals(90f, Rows.find(list, "Appearance").findViewById(R.id.header_arrow).getRotation(), 0f);
        Rows.find(list, "Appearance").performClick();
        assertNull(Rows.find(list, "Text Size"));
    }

    /**
     * Settings are changed in one SettingsActivity, then a new MainActivity is built to show they
     * take effect in the browser and its downloads.
     */
    @Test
    public void switchesAndSlidersChangeWhatTheBrowserScreensDo() {
        Ui.grantPermissions();
        RecyclerView list = settingsList();
        Rows.find(list, "Notifications").performClick();
        // Each switch saves on its own click: tts_feedback defaults to true, so false here proves
        // the write.
        Rows.find(list, "TTS Feedback").findViewById(R.id.item_switch).performClick();
        assertFalse(prefs.getBoolean("tts_feedback", true));
        // Folded and unfolded again, the row shows what was chosen.
        Rows.find(list, "Notifications").performClick();
        Rows.find(list, "Notifications").performClick();
        assertFalse(((CompoundButton) Rows.find(list, "TTS Feedback").findViewById(R.id.item_switch)).isChecked());
        // Turning download notifications off shows up below as VISIBILITY_HIDDEN on the request
        // made by MainActivity.
        Rows.find(list, "Download Notifications").findViewById(R.id.item_switch).performClick();
        Rows.find(list, "Appearance").performClick();
        SeekBar textSize = Rows.find(list, "Text Size").findViewById(R.id.item_seekbar);
        // The value is saved when a drag ends, so onStopTrackingTouch is called after setProgress
        // as a finished touch would be.
        textSize.setProgress(150);
        shadowOf(textSize).getOnSeekBarChangeListener().onStopTrackingTouch(textSize);
        assertEquals(150, prefs.getInt("text_size", 100));
        Rows.find(list, "Appearance").performClick();
        Rows.find(list, "Appearance").performClick();
        assertEquals(150, ((SeekBar) Rows.find(list, "Text Size").findViewById(R.id.item_seekbar)).getProgress());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Text size maps one to one onto the WebView's text zoom percentage: 150 stays 150.
        assertEquals(150, Ui.webView(main).getSettings().getTextZoom());
        DownloadsTest.listener(main).onDownloadStart("https://files.example/a.pdf", "", null, "application/pdf", 1);
        // Index 0 is the first request enqueued in this test, the download just started from
        // MainActivity.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, DownloadsTest.request(0).getNotificationVisibility());
    }

    @Test
    public void offlineModeMakesTheBrowserScreensReadTheCacheFirst() {
        ActivityController<OnlineActivity> online = Robolectric.buildActivity(OnlineActivity.class).setup();
        WebSettings web = Ui.webView(online.get()).getSettings();
        // LOAD_DEFAULT before the switch shows the later cache mode comes from the preference, not
        // from the layout.
        assertEquals(WebSettings.LOAD_DEFAULT, web.getCacheMode());

        RecyclerView list = settingsList();
        Rows.find(list, "Network").performClick();
        Rows.find(list, "Offline Mode").findViewById(R.id.item_switch).performClick();
        assertTrue(prefs.getBoolean("offline_mode", false));
        // An already running OnlineActivity sees the new offline_mode only after pause and resume.
        // GoogleActivity and MainActivity built afterwards start cache-first.
        online.pause().resume();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getCacheMode());

        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Ui.webView(google).getSettings().getCacheMode());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Ui.webView(main).getSettings().getCacheMode());
    }

    /**
     * Each link row is clicked after its category header. getNextStartedActivity takes intents in
     * the order they were started, so each assertion reads the intent from the click just before
     * it.
     */
    @Test
    public void buttonsOpenLinksScreensAndShare() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
        Rows.find(list, "Donate").performClick();
        Rows.find(list, "Support our mission").performClick();
        assertEquals("https://apps-portal.example/donate/", shadowOf(settings).getNextStartedActivity().getDataString());
        Rows.find(list, "About").performClick();
        Rows.find(list, "Privacy Policy").performClick();
        assertEquals("https://apps-portal.example/privacy/", shadowOf(settings).getNextStartedActivity().getDataString());
        Rows.find(list, "Downloads").performClick();
        Rows.find(list, "View Downloads").performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Rows.find(list, "Sharing").performClick();
        Rows.find(list, "Share App").performClick();
        // Share App is wrapped in a chooser. The real share intent is its EXTRA_INTENT, and its
        // text carries the apps page link.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://apps-portal.example/apps/"));
        Rows.find(list, "Contact Lumenworks").performClick();
        // The email and SMS rows also go through choosers, so their targets are read from
        // EXTRA_INTENT. smsto: with no number leaves the recipient for the person to pick.
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@apps-portal.example", email.getDataString());
        Rows.find(list, "Share via SMS").performClick();
        Intent sms = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:", sms.getDataString());

        Rows.find(list, "Storage").performClick();
        Rows.find(list, "Clear Cache").performClick();
        // Clear Cache reports with a toast, read after the main looper is idled.
        assertEquals("WebView cache cleared", Ui.toast());
    }

    @Test
    public void headerShowsTheDateTheWebsiteAndTheChats() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("April 01, 2026 - 06:44 AM", ((TextView) settings.findViewById(R.id.dateTimeText)).getText().toString());
        // The website row in the header opens the site's address as a view intent.
        settings.findViewById(R.id.websiteLinkContainer).performClick();
        assertEquals("https://www.apps-portal.example", shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.chatButton).performClick();
        AlertDialog chats = ShadowAlertDialog.getLatestAlertDialog();
        // The chat button offers two choices. Item 1 starts a view intent pinned to the WhatsApp
        // package, with a percent-encoded greeting in the text parameter.
        assertEquals(2, chats.getListView().getCount());
        shadowOf(chats).clickOnItem(1);
        Intent whatsApp = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("https://wa.me/+2340000000002?text=Hello%20Brightway!", whatsApp.getDataString());
    }

    /**
     * Builds a new SettingsActivity on each call. Tests that need the activity for its started
     * intents build it themselves.
     */
    private static RecyclerView settingsList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return settings.findViewById(R.id.settings_recycler_view);
    }
}
