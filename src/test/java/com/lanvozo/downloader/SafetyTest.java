/*
 * Drives each browser screen's WebView through Robolectric shadows. It checks three things: the
 * lock icon reflects the started page's scheme and domain, the lock's dialog names the connection
 * type, and blocked domains stop both navigation and downloads. A page start is made by calling
 * loadUrl and then invoking the client's onPageStarted by hand. The lock is then read back by the
 * drawable resource it was created from. Toasts are read only after the main looper is idled.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The lock follows the page; the safety dialog explains it; unsafe domains are warned of. */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    /**
     * One MainActivity serves both pages, so the second half also shows the lock and dialog switch
     * from secure back to warning rather than being set only once.
     */
    @Test
    public void lockAndDialogFollowThePagesConnection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ic_lock_secure, startPage(main, "https://apps.example/tools"));
        assertEquals("Connection: Secure (HTTPS)", safetyDialogLine(main));

        assertEquals(R.drawable.ic_lock_warning, startPage(main, "http://plain.example/"));
        assertEquals("Connection: Not Secure (HTTP)", safetyDialogLine(main));
    }

    /**
     * The domain check outranks the scheme: an https address on a flagged domain still gets the
     * warning drawable.
     */
    @Test
    public void unsafeDomainGetsTheWarningLockEvenOverHttps() {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        assertEquals(R.drawable.ic_lock_warning, startPage(online, "https://www.malicious-site.org/"));
    }

    @Test
    public void onlineActivityBlocksUnsafeSitesAndTheirDownloads() {
        // Permissions are granted first, so the download is refused with media and notification
        // access already in place.
        Ui.grantPermissions();
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        WebView webView = Ui.webView(online);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True from shouldOverrideUrlLoading means the app took the navigation over, here by
        // refusing it. False for the blog address leaves it to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, Ui.request("https://adult-content.com/page")));
        assertEquals("Navigation blocked: This site may be unsafe!", Ui.toast());
        assertFalse(client.shouldOverrideUrlLoading(webView, Ui.request("https://apps.blog.example/post")));

        // The listener gets url, user agent, content disposition, MIME type and length, as the
        // WebView would pass them for a download link.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example-unsafe.com/file.zip", "", null, "application/zip", 10);
        assertEquals("Download blocked: Unsafe website", Ui.toast());
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // A request count of zero on the shadow DownloadManager shows nothing was enqueued after
        // the toast.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    /**
     * Returns the resource id the lock's drawable was made from, so callers compare R.drawable ids
     * instead of Drawable objects.
     */
    private static int startPage(Activity activity, String url) {
        WebView webView = Ui.webView(activity);
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        ImageButton lock = activity.findViewById(R.id.lockButton);
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    /**
     * Closes the dialog after reading it, so the next call's getLatestDialog sees a new one. The
     * assertFalse also checks that the close button dismisses it.
     */
    private static String safetyDialogLine(Activity activity) {
        activity.findViewById(R.id.lockButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = ((TextView) dialog.findViewById(R.id.safetyInfo)).getText().toString();
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
        return info.split("\n")[0];
    }
}
