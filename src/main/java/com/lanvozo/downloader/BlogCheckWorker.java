/*
 * Polls three blog feeds in the background and posts a notification for each feed whose newest
 * post id is above the id stored for it. doWork walks the site table in order, reads each stored
 * id from the AppSettings preferences and fetches one post per site. showNewPostNotification
 * builds the notification and its tap intent. The worker only reads those ids and never writes
 * them, so a post above its stored id notifies again on every run.
 */
package com.lanvozo.downloader;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The periodic blog check that GoogleActivity schedules: a newer post on one of its blogs than
 * the last one seen gives a notification that opens the post in GoogleActivity. The read state
 * stays with the badge and the home button.
 */
public class BlogCheckWorker extends Worker {
    private static final String TAG = "BlogCheckWorker";
    private static final String CHANNEL_ID = "genf_notifications";
    /**
     * Each row pairs a request for the single newest post with the preference key that holds the
     * last id seen for that site. The keys differ per site, so one blog's id never hides
     * another's.
     */
    private static final String[][] BLOG_SITES = {
            {"https://home.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", "lastPostId_NG"},
            {"https://news.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", "lastPostId_COM"},
            {"https://tools.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", "lastPostId_APPS"}
    };
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public BlogCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        for (String[] site : BLOG_SITES) {
            // A missing key gives -1, so the first time any post with a non-negative id counts as
            // new.
            int lastSeenId = prefs.getInt(site[1], -1);
            // Errors are caught per site: a failed request or a malformed reply skips only that
            // site, and the loop goes on to the next.
            try {
                Request request = new Request.Builder().url(site[0]).build();
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONArray posts = new JSONArray(response.body().string());
                        if (posts.length() > 0) {
                            JSONObject post = posts.getJSONObject(0);
                            int postId = post.getInt("id");
                            // The comparison is strict. Stored 4 and newest post 5 gives a
                            // notification; stored 8 and newest post 8 gives none.
                            if (postId > lastSeenId) {
                                String title = post.getJSONObject("title").getString("rendered");
                                showNewPostNotification(postId, title, post.getString("link"));
                            }
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Error checking site: " + site[0] + " - " + e.getMessage());
            }
        }
        // Success is returned even when every site failed, so WorkManager does not retry this run.
        return Result.success();
    }

    private void showNewPostNotification(int postId, String title, String link) {
        Context context = getApplicationContext();
        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that, the
        // notification is posted without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notification permission not granted, cannot show new post notification.");
            return;
        }
        // The check may run before any screen has created the channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Genf Notifications", NotificationManager.IMPORTANCE_HIGH);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TOP
        // reuses a GoogleActivity already in the task and clears the screens above it.
        Intent intent = new Intent(context, GoogleActivity.class);
        intent.putExtra("open_blog_link", true);
        intent.putExtra("target_url", link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the post id as the request code gives each post its own PendingIntent carrying its
        // own link. FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, postId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("New post")
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The post id is also the notification id. Several new posts therefore show side by side,
        // and a rerun for the same post replaces its notification instead of adding another.
        NotificationManagerCompat.from(context).notify(postId, builder.build());
    }
}
