/*
 * Starts the app as a launcher would. The package's launch intent must name MainActivity. Building
 * MainActivity from that intent must load its home page, create the genf_notifications
 * notification channel, and ask for the microphone, camera and notification permissions.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentStartsMainActivityWhichLoadsItsPageAndAsksPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so this check follows
        // whichever activity that entry names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        // The home page URL is compared exactly, with no trailing slash.
        assertEquals("https://apps.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("genf_notifications"));
        // Only the last permission request is read, so all three must be asked in one call.
        // containsAll lets that call ask for more as well.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)));
    }
}
