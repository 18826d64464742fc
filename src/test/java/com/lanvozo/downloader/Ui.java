package com.lanvozo.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests do to the screens as a person, a page or the system would. */
final class Ui {
    private Ui() {
    }

    /** The permissions a person grants when the app first asks. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The screen's bridge object, as the page sees it under the name "Android". */
    static Object bridge(Activity activity) {
        return shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /** A long press on what the WebView's hit test finds; returns the dialog it opens. */
    static Dialog longPress(Activity activity, int type, String extra) {
        WebView webView = webView(activity);
        shadowOf(webView).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(type, extra));
        // Robolectric's WebView has no engine to pass the press on: call its listener as it would.
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The bytes that the app writes to its next MediaStore entry in that collection. */
    static ByteArrayOutputStream nextInsertWritesTo(Uri collection) {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        int id = resolver.getInsertStatements().size() + 1;
        resolver.setNextDatabaseIdForInserts(id - 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(collection + "/" + id), bytes);
        return bytes;
    }

    /** The values of the app's last MediaStore entry. */
    static ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
