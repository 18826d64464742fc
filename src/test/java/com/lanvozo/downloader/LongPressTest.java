/*
 * Opens the long-press dialog in each browser screen for a link, an image or the page itself,
 * clicks one of its buttons, and checks what the system sees: clipboard contents, a stored
 * preference set, started intents, pinned shortcuts, DownloadManager requests and injected
 * scripts. Most actions long-press again to get a fresh dialog before the next click. Image
 * downloads are read through DownloadsTest's static request helpers. The share-image test steps
 * the shadow download's status to show that the chooser waits until the download has succeeded.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView.HitTestResult;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The long-press menu of links, images and pages in the three browser screens. */
@RunWith(RobolectricTestRunner.class)
public class LongPressTest {
    private static final String LINK = "https://news.example/story";
    private static final String IMAGE = "https://news.example/img/cover.png";

    @Before
    public void setUp() {
        Ui.grantPermissions();
    }

    @Test
    public void linkMenuCopiesStoresSharesAndOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog menu = Ui.longPress(main, HitTestResult.SRC_ANCHOR_TYPE, LINK);
        // The title and the visible buttons depend on the hit-test type: a link shows shortcut
        // creation and hides image saving.
        assertEquals("Link Options", ((TextView) menu.findViewById(R.id.context_menu_title)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.context_create_shortcut).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.context_save_image).getVisibility());

        click(menu, R.id.context_copy_link);
        assertEquals(LINK, clipboard());
        click(Ui.longPress(main, HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.context_open_background);
        // Opening in the background stores the link in the background_links string set of the
        // AppSettings preferences instead of loading it.
        assertTrue(main.getSharedPreferences("AppSettings", 0).getStringSet("background_links", null).contains(LINK));
        click(Ui.longPress(main, HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.context_share_link);
        // Sharing goes through a chooser whose wrapped intent carries the link as EXTRA_TEXT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(Ui.longPress(main, HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.context_create_shortcut);
        // The shortcut is pinned through ShortcutManager with the link as its intent's data.
        ShortcutInfo shortcut = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(LINK, shortcut.getIntent().getDataString());
        click(Ui.longPress(main, HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.context_open_link);
        assertEquals(LINK, Ui.loaded(main));
    }

    @Test
    public void imageMenuSavesAndCopiesTheImage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog menu = Ui.longPress(main, HitTestResult.IMAGE_TYPE, IMAGE);
        assertEquals("Image Options", ((TextView) menu.findViewById(R.id.context_menu_title)).getText().toString());
        // The image menu hides the open-link button that the link menu shows.
        assertEquals(View.GONE, menu.findViewById(R.id.context_open_link).getVisibility());

        click(menu, R.id.context_copy_image_url);
        assertEquals(IMAGE, clipboard());
        click(Ui.longPress(main, HitTestResult.IMAGE_TYPE, IMAGE), R.id.context_save_image);
        // Saving enqueues a DownloadManager request for the image URL itself, named Image_ with a
        // timestamp and ending in .png; as the first request in this test it has id 0.
        assertTrue(DownloadsTest.request(0).getTitle().toString().matches("Image_\\d{8}_\\d{6}\\.png"));
        assertEquals(Uri.parse(IMAGE), DownloadsTest.request(0).getUri());

        click(Ui.longPress(main, HitTestResult.IMAGE_TYPE, IMAGE), R.id.context_copy_image_base64);
        // Copying as base64 makes the page hand a data URL back through the bridge's
        // copyBase64Image; the test then calls that bridge method itself, since Robolectric's web
        // view runs no script.
        assertTrue(shadowOf(Ui.webView(main)).getLastEvaluatedJavascript().contains("Android.copyBase64Image(dataUrl)"));
        ((MainActivity.WebAppInterface) Ui.bridge(main)).copyBase64Image("data:image/jpeg;base64,/9j/4AA=");
        assertEquals("data:image/jpeg;base64,/9j/4AA=", clipboard());
    }

    @Test
    public void pageMenuCopiesTheAddressAndOpensItOutside() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        Ui.webView(google).loadUrl(LINK);
        // UNKNOWN_TYPE with no extra means the press hit neither a link nor an image, which gives
        // the page menu built from the loaded URL.
        Dialog menu = Ui.longPress(google, HitTestResult.UNKNOWN_TYPE, null);
        assertEquals("Page Options", ((TextView) menu.findViewById(R.id.context_menu_title)).getText().toString());
        click(menu, R.id.context_copy_page_url);
        assertEquals(LINK, clipboard());
        click(Ui.longPress(google, HitTestResult.UNKNOWN_TYPE, null), R.id.context_open_external);
        Intent external = shadowOf(google).getNextStartedActivity();
        // Other activities may be started before the VIEW intent, so those are skipped until it is
        // found.
        while (!Intent.ACTION_VIEW.equals(external.getAction())) {
            external = shadowOf(google).getNextStartedActivity();
        }
        assertEquals(LINK, external.getDataString());
    }

    @Test
    public void openLinkLoadsItInGoogleAndOnlineActivity() {
        for (Class<? extends Activity> screen : java.util.List.of(GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            click(Ui.longPress(activity, HitTestResult.SRC_ANCHOR_TYPE, LINK), R.id.context_open_link);
            assertEquals(screen.getSimpleName(), LINK, Ui.loaded(activity));
        }
    }

    @Test
    public void onlineActivityBridgeCopiesTheBase64Image() {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        // OnlineActivity has its own WebAppInterface class, so its copy path is checked apart from
        // MainActivity's.
        click(Ui.longPress(online, HitTestResult.IMAGE_TYPE, IMAGE), R.id.context_copy_image_base64);
        ((OnlineActivity.WebAppInterface) Ui.bridge(online)).copyBase64Image("data:image/jpeg;base64,/9j/4BB=");
        assertEquals("data:image/jpeg;base64,/9j/4BB=", clipboard());
    }

    @Test
    public void shareImageSharesTheImageOnceItIsDownloadedInEachScreen() {
        for (Class<? extends Activity> screen : java.util.List.of(MainActivity.class, GoogleActivity.class, OnlineActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            click(Ui.longPress(activity, HitTestResult.IMAGE_TYPE, IMAGE), R.id.context_share_image);
            // Share image first enqueues a download; the last request index is its id.
            long image = DownloadsTest.downloads().getRequestCount() - 1;
            // While that download is still running, a save click and two seconds of idle time must
            // not start a chooser yet.
            DownloadsTest.request(image).setStatus(DownloadManager.STATUS_RUNNING);
            click(Ui.longPress(activity, HitTestResult.IMAGE_TYPE, IMAGE), R.id.context_save_image);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(screen.getSimpleName(), chooser(activity));

            // Once the status becomes successful, two more seconds are enough for the chooser to
            // appear with EXTRA_STREAM set to the downloads provider URI for that id.
            DownloadsTest.request(image).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Uri shared = ((Intent) chooser(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(screen.getSimpleName(), Uri.parse("content://downloads/all_downloads/" + image), shared);
        }
    }

    /**
     * Skips started intents until a chooser and returns null when none is queued; skipped intents
     * are consumed, so a later call sees only newer starts.
     */
    private static Intent chooser(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && !Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    private static void click(Dialog menu, int button) {
        menu.findViewById(button).performClick();
        Ui.idle();
    }

    /**
     * Reads the first item of the primary clip as text; this fails with an exception if nothing
     * was ever copied.
     */
    private static String clipboard() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
