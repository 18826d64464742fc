/*
 * Checks the blog-facing behaviour of the screens and of BlogCheckWorker against BlogServer, with
 * data each test writes per host. It covers the updates marquee, the new-post badge, the ids
 * stored when home is pressed and the notifications the worker posts. setUp gives each test the
 * shared AppSettings preferences and an emptied data directory, so only the hosts a test fills
 * return data.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that talk to the blogs, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BlogJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private Path blogs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file the screens and the worker read; mode 0 is
        // MODE_PRIVATE.
        prefs = app.getSharedPreferences("AppSettings", 0);
        blogs = BlogStub.reset();
    }

    @Test
    public void marqueeShowsTheUpdatesTextOrTheFailure() throws Exception {
        BlogStub.site(blogs, "blog-ng.example", "Version 2: faster downloads");
        TextView mainMarquee = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.descriptionText);
        // await returns after its timeout even if the text never arrives, so the exact
        // assertEquals that follows is what reports a failure.
        BlogStub.await(() -> mainMarquee.getText().toString().startsWith("Version"));
        assertEquals("Version 2: faster downloads", mainMarquee.getText().toString());

        // home.example has no data: it answers 404.
        TextView googleMarquee = Robolectric.buildActivity(GoogleActivity.class).setup().get().findViewById(R.id.descriptionText);
        BlogStub.await(() -> googleMarquee.getText().toString().startsWith("Unable"));
        assertEquals("Unable to load updates.", googleMarquee.getText().toString());
    }

    @Test
    public void newerPostShowsTheBadgeAndHomeStoresTheLatestIds() throws Exception {
        // The stored ids are 5 and 9. The first blog's newest post, 7, is above 5, so the badge
        // must show. The other blog's 9 equals its stored id and adds nothing.
        prefs.edit().putInt("lastPostId_NG", 5).putInt("lastPostId_COM", 9).apply();
        BlogStub.site(blogs, "blog-ng.example", null,
                "6\t2026-12-01T10:00:00\thttps://blog-ng.example/six\tSix",
                "7\t2026-12-02T10:00:00\thttps://blog-ng.example/seven\tSeven");
        BlogStub.site(blogs, "blog.example", null, "9\t2026-11-01T10:00:00\thttps://blog.example/nine\tNine");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = activity.findViewById(R.id.notification_badge);
        BlogStub.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Pressing home must hide the badge at once, open GoogleActivity and store each blog's
        // latest id: 7 replaces 5, and 9 stays.
        activity.findViewById(R.id.home).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(GoogleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        BlogStub.await(() -> prefs.getInt("lastPostId_NG", -1) == 7);
        assertEquals(7, prefs.getInt("lastPostId_NG", -1));
        assertEquals(9, prefs.getInt("lastPostId_COM", -1));
    }

    @Test
    public void noBadgeWhenTheStoredIdsAreCurrent() throws Exception {
        prefs.edit().putInt("lastPostId_NG", 7).apply();
        BlogStub.site(blogs, "blog-ng.example", null, "7\t2026-12-02T10:00:00\thttps://blog-ng.example/seven\tSeven");
        View badge = Robolectric.buildActivity(OnlineActivity.class).setup().get().findViewById(R.id.notification_badge);
        // The badge is forced visible first, so the test sees the screen hide it after finding
        // post 7 equal to the stored 7, rather than a badge that was never shown.
        badge.setVisibility(View.VISIBLE);
        BlogStub.await(() -> badge.getVisibility() == View.GONE);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void blogCheckNotifiesOfANewPostThatOpensInGoogleActivity() throws Exception {
        // The worker returns early without this grant on Android 13 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first site's post 3 equals its stored 3, so it stays quiet. The second site's newest
        // post, 5, is above 4. The third site has no data. Exactly one notification, for post 5,
        // is therefore expected.
        prefs.edit().putInt("lastPostId_NG", 3).putInt("lastPostId_COM", 4).apply();
        BlogStub.site(blogs, "home.example", null, "3\t2026-12-01T10:00:00\thttps://home.example/three\tThree");
        BlogStub.site(blogs, "news.example", null,
                "5\t2026-12-03T10:00:00\thttps://news.example/five\tFive &amp; more",
                "4\t2026-12-02T10:00:00\thttps://news.example/four\tFour");

        runBlogCheck();

        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("genf_notifications", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoogleActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_blog_link", false));
        assertEquals("https://news.example/five", open.getStringExtra("target_url"));

        // Starting GoogleActivity with the notification's own intent checks the tap path end to
        // end: the WebView must load the post link.
        GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class, open).setup().get();
        WebView webView = google.findViewById(R.id.webView);
        assertEquals("https://news.example/five", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void blogCheckIsQuietWhenTheStoredIdsAreCurrent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The stored 8 equals the only post's id, and the other sites have no data, so no
        // notification at all is expected.
        prefs.edit().putInt("lastPostId_APPS", 8).apply();
        BlogStub.site(blogs, "tools.example", null, "8\t2026-12-01T10:00:00\thttps://tools.example/eight\tEight");

        runBlogCheck();

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /**
     * Runs the worker through WorkManager rather than calling doWork directly. getResult().get()
     * waits only for the enqueue; the loop below polls until the work has finished.
     */
    private void runBlogCheck() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(BlogCheckWorker.class);
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request).getResult().get();
        // A one-element array is used because the lambda cannot assign a local. Checked exceptions
        // from get() are rethrown unchecked because BooleanSupplier cannot throw them.
        WorkInfo[] info = new WorkInfo[1];
        BlogStub.await(() -> {
            try {
                info[0] = workManager.getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0].getState().isFinished();
        });
        // Every path doWork handles returns success, so a failed state here means it threw.
        assertEquals(WorkInfo.State.SUCCEEDED, info[0].getState());
    }
}
