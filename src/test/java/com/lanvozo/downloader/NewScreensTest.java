/*
 * Covers DownloadActivity's list of DownloadManager entries, the route from SettingsActivity's
 * About section to AppGuideActivity, and the periodic work GoogleActivity schedules. The download
 * test enqueues a request and marks it successful before building the screen, so the list has it
 * from creation, then works the row's menu dialog by item index. The settings test builds
 * AppGuideActivity from the intent SettingsActivity started to check the asset page it loads. The
 * work test reads WorkManager's unique work by its name.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The downloads screen, the guide and the blog check: the classes the first commit lacked. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsScreenListsADownloadAndDeletesIt() {
        DownloadManager downloadManager = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://apps.example/guide.pdf"))
                .setTitle("guide.pdf");
        // Enqueued before the activity is built so that the list includes it; as the only request
        // it gets id 0.
        downloadManager.enqueue(request);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.downloadsList);
        View row = Rows.find(list, "guide.pdf");
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());

        row.findViewById(R.id.menuButton).performClick();
        // Item 0 of the row menu opens the file with a VIEW intent on the URI the download manager
        // gives for id 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Open
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(downloadManager.getUriForDownloadedFile(0), open.getData());

        row.findViewById(R.id.menuButton).performClick();
        // Item 2 deletes the download: the request leaves the download manager, the row goes away
        // and the empty text shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Delete

        assertEquals(0, ((ShadowDownloadManager) Shadow.extract(downloadManager)).getRequestCount());
        assertNull(Rows.find(list, "guide.pdf"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
        assertEquals("No downloads yet", ((TextView) activity.findViewById(R.id.emptyText)).getText().toString());
    }

    @Test
    public void aboutAppInSettingsOpensTheGuidePage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
        Rows.find(list, "About").performClick();
        // About App is looked up only after the About row has been clicked.
        Rows.find(list, "About App").performClick();

        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppGuideActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent itself, so whatever that intent carries
        // reaches AppGuideActivity.
        AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class, started).setup().get();
        WebView webView = guide.findViewById(R.id.webView);
        assertEquals("file:///android_asset/app_guide.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void googleActivitySchedulesTheBlogCheckEveryEightHours() throws Exception {
        Robolectric.buildActivity(GoogleActivity.class).setup();

        // The work is unique under GoogleActivity_BLOG_CHECK, so one setup leaves exactly one
        // entry, tagged with the worker's class name and repeating every 8 hours.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GoogleActivity_BLOG_CHECK").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(BlogCheckWorker.class.getName()));
        assertEquals(TimeUnit.HOURS.toMillis(8), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }
}
