/*
 * Tests how the browser activities drive their WebView, calling its client and listeners directly
 * on Robolectric shadows. The cases are load errors, pull to refresh, back handling, state across
 * recreation, handing app links to other apps, serving bundled files for some requests, and hiding
 * the bottom bar. Each test builds its own activity. Network state is changed through the shadow
 * ConnectivityManager.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What the screens do with their WebView: offline page, refresh, back, state, links, assets. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    @Test
    public void pageErrorShowsTheOfflinePageOnlyWhenOffline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = Ui.webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // With the default network present, a load error reloads the screen's home page.
        client.onReceivedError(webView, Ui.request("https://apps.example/tools"), null);
        assertEquals("https://apps.example", Ui.loaded(main));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is how the shadow reports no connection. The same error then loads
        // the bundled offline page instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(webView, Ui.request("https://apps.example/tools"), null);
        assertEquals("file:///android_asset/offline.html", Ui.loaded(main));
        // Reads the asset itself to show the offline page ships with the app and says the device
        // is offline.
        try (InputStream page = main.getAssets().open("offline.html")) {
            assertTrue(new String(page.readAllBytes()).contains("You are offline"));
        }
    }

    @Test
    public void pullReloadsBackGoesBackAndStateSurvivesRecreation() {
        ActivityController<GoogleActivity> controller = Robolectric.buildActivity(GoogleActivity.class).setup();
        WebView webView = Ui.webView(controller.get());
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.xaiSwipeRefresh);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field, as the
        // layout offers no getter. Calling onRefresh stands in for a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        pull.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history to go back to, back goes back inside the WebView and the activity stays
        // open.
        shadowOf(webView).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        shadowOf(webView).pushEntryToHistory("https://news.example/story"); // the page the WebView visited
        // recreate runs the save and restore path, and the new activity's WebView must come back
        // on the same page.
        controller.recreate();
        assertEquals("https://news.example/story", Ui.webView(controller.get()).getUrl());
    }

    @Test
    public void backLeavesTheScreenWhenThePageCannotGoBack() {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        // The shadow's canGoBack is false unless set, so back finishes the activity and goBack is
        // never called.
        online.onBackPressed();
        assertEquals(0, shadowOf(Ui.webView(online)).getGoBackInvocations());
        assertTrue(online.isFinishing());
    }

    @Test
    public void appLinksAreHandedToTheirApps() {
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        WebView webView = Ui.webView(google);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A mailto link leaves the WebView as an ACTION_VIEW intent carrying the same address.
        assertTrue(client.shouldOverrideUrlLoading(webView, Ui.request("mailto:contact@apps-portal.example")));
        Intent mail = shadowOf(google).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:contact@apps-portal.example", mail.getDataString());

        // wa.me links open in the WhatsApp package. An ordinary https page returns false and stays
        // in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, Ui.request("https://wa.me/2340000000001")));
        assertEquals("com.whatsapp", shadowOf(google).getNextStartedActivity().getPackage());
        assertFalse(client.shouldOverrideUrlLoading(webView, Ui.request("https://news.example/story")));

        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        WebView onlineView = Ui.webView(online);
        WebViewClient onlineClient = shadowOf(onlineView).getWebViewClient();
        // OnlineActivity also hands Play Store links to com.android.vending, and YouTube watch
        // links to a view intent with the unchanged URL.
        assertTrue(onlineClient.shouldOverrideUrlLoading(onlineView, Ui.request("https://play.google.com/store/apps/details?id=x")));
        assertEquals("com.android.vending", shadowOf(online).getNextStartedActivity().getPackage());
        assertTrue(onlineClient.shouldOverrideUrlLoading(onlineView, Ui.request("https://www.youtube.com/watch?v=1")));
        assertEquals("https://www.youtube.com/watch?v=1", shadowOf(online).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlineActivityServesItsAssetsAndTogglesTheBottomBar() throws Exception {
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        WebView webView = Ui.webView(online);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Some paths are answered from bundled files. The .glb model and the .webp image come back
        // with their MIME types and start with those formats' glTF and RIFF signatures. The .png
        // returns null, leaving the WebView to fetch it itself.
        WebResourceResponse model = client.shouldInterceptRequest(webView, Ui.request("https://apps.blog.example/3d/model.glb"));
        assertEquals("model/gltf-binary", model.getMimeType());
        assertEquals("glTF", new String(model.getData().readNBytes(4)));
        WebResourceResponse image = client.shouldInterceptRequest(webView, Ui.request("https://apps.blog.example/img/new.webp"));
        assertEquals("image/webp", image.getMimeType());
        assertEquals("RIFF", new String(image.getData().readNBytes(4)));
        assertNull(client.shouldInterceptRequest(webView, Ui.request("https://apps.blog.example/img/old.png")));

        View bottomBar = online.findViewById(R.id.welcomeIntroContainer);
        View toggle = online.findViewById(R.id.toggleNavButton);
        // The params object is taken before the clicks, and its fields still show each new
        // anchoring, so the toggle changes this same object.
        ConstraintLayout.LayoutParams page = (ConstraintLayout.LayoutParams) online.findViewById(R.id.xaiSwipeRefresh).getLayoutParams();
        toggle.performClick();
        // Hidden, the bar frees its space and the page is pinned to the parent's bottom. Shown
        // again, the page ends at the bar's top.
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, page.bottomToBottom);
        toggle.performClick();
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals(R.id.welcomeIntroContainer, page.bottomToTop);
    }
}
