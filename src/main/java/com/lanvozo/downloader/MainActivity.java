/*
 * Runs a WebView browser and turns its downloads, data and blob URLs, local file URLs and
 * page-script calls into files saved through DownloadManager or MediaStore. Each save is followed
 * by a notification, optional spoken feedback and optional sharing. onCreate wires the views, the
 * WebView clients, the download listener and the Android script bridge. It also registers a
 * receiver that acts only on completion broadcasts whose ids downloadFile placed in downloadIds.
 * Behaviour follows the AppSettings preferences, read at creation and again in onResume.
 * Background threads fetch an update text and each blog site's newest post id, then post back with
 * runOnUiThread to fill the marquee and show or hide the notification badge.
 */
package com.lanvozo.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and the
     * filePickerLauncher result. It is set to null after each answer, so one callback is never
     * answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Last WebView state bundle. onSaveInstanceState writes it, and onCreate,
     * onRestoreInstanceState and onConfigurationChanged read it back. It is null until a state has
     * been saved or restored.
     */
    private Bundle webViewState;
    private ImageButton lockButton, searchButton, clearSearchButton;
    private RadioButton homeButton, toolButton, buyButton, chatButton;
    private DownloadManager downloadManager;
    private EditText searchInput;
    /**
     * mediaRecorder and isRecording change together. startRecording sets both, while stopRecording
     * and onDestroy release the recorder and clear the flag.
     */
    private MediaRecorder mediaRecorder;
    private boolean isRecording = false;
    private SwipeRefreshLayout swipeRefresh;
    private TextView descriptionText;
    /**
     * Id of the most recent DownloadManager enqueue, or -1 before any. downloadFile copies it into
     * a local before scheduling the share poll, so a later download cannot change which id is
     * polled.
     */
    private long lastDownloadId = -1;
    /**
     * Ids enqueued by downloadFile that have not yet been seen finishing. The receiver removes an
     * id when its broadcast arrives, so each download is handled once and downloads started
     * elsewhere are ignored. A concurrent key set lets adds and removes happen without an extra
     * lock.
     */
    private final Set<Long> downloadIds = ConcurrentHashMap.newKeySet();
    private TextToSpeech textToSpeech;
    private OkHttpClient okHttpClient;
    /**
     * Opened at the very start of onCreate, before anything reads a preference. Keys read in this
     * class include dark_theme, text_size, offline_mode, tts_feedback, tts_pitch, tts_speed,
     * auto_share_downloads, download_notifications, background_links and the per-site last post
     * ids.
     */
    private SharedPreferences prefs;
    // Notification-related fields
    private View notificationBadge;
    /**
     * Preference keys that hold, per site, the id of the newest post already seen. checkForNewPost
     * compares against them and markAsReadAndHideBadge overwrites them.
     */
    private static final String KEY_LAST_ID_NG    = "lastPostId_NG";
    private static final String KEY_LAST_ID_COM   = "lastPostId_COM";
    private static final String KEY_LAST_ID_APPS  = "lastPostId_APPS";

    /**
     * Pairs a posts endpoint with the preference key that stores its last seen post id. The query
     * asks for one post, newest first, so the first element of the returned JSON array is the
     * latest post.
     */
    private static class BlogSite {
        String apiUrl;
        String prefKey;
        BlogSite(String api, String pref) {
            apiUrl = api;
            prefKey = pref;
        }
    }
    /**
     * Filled by an instance-initializer block of an anonymous ArrayList subclass. Sites are
     * checked in this order, and checkForNewPost stops at the first one with a newer post.
     */
    private final List<BlogSite> blogSites = new ArrayList<BlogSite>() {{
        add(new BlogSite("https://blog-ng.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_NG));
        add(new BlogSite("https://blog.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_COM));
        add(new BlogSite("https://apps.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_APPS));
    }};
    /**
     * Text the marquee returns to after a temporary status message. It starts empty and is
     * replaced by fetchAppUpdates once the update text or a failure message arrives.
     */
    private String originalDescriptionText = "";
    private int originalDescriptionTextColor;
    /**
     * Main-thread handler that schedules resetDescriptionRunnable. Its posts run on the UI thread,
     * so the runnable may touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable resetDescriptionRunnable;
    /**
     * Content URI string of the current or last recording. startRecording sets it, and it is
     * passed to the share sheet and to the page's onRecordingStopped callback.
     */
    private String audioFilePath;

    /**
     * Hosts matched by suffix in isUnsafeUrl. Entries must be lowercase, because the host is
     * lowercased before comparison.
     */
    private final Set<String> unsafeDomains = new HashSet<>(Arrays.asList(
            "example-unsafe.com", "malicious-site.org", "adult-content.com"
    ));
    /**
     * Terms matched as substrings against lowercased search queries, URLs and speech or MP3 text.
     * Entries must be lowercase to ever match.
     */
    private final Set<String> explicitTerms = new HashSet<>(Arrays.asList(
    ));

    /**
     * Handles DownloadManager completion broadcasts for ids in downloadIds. On success it reads
     * the title, local URI and MIME type from the download's row, then notifies, optionally speaks
     * and optionally opens the share sheet. A failed download is dropped from downloadIds without
     * any message.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Set.remove returns true only for an id this activity enqueued and has not yet
            // handled. A foreign or repeated broadcast skips the query entirely.
            if (downloadIds.remove(downloadId)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, so each read is guarded. The
                    // fallbacks are a default title, a null URI or application/octet-stream.
                    int status = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (status != -1 && cursor.getInt(status) == DownloadManager.STATUS_SUCCESSFUL) {
                        int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        String title = titleIndex != -1 ? cursor.getString(titleIndex) : "Your file has been saved!";
                        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String uriString = uriIndex != -1 ? cursor.getString(uriIndex) : null;
                        // The content URI comes from getUriForDownloadedFile, and the local-URI
                        // column is only checked for presence. A null fileUri means the
                        // notification opens nothing and auto-share is skipped.
                        Uri fileUri = uriString != null ? downloadManager.getUriForDownloadedFile(downloadId) : null;
                        int mimeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                        String mimeType = mimeIndex != -1 ? cursor.getString(mimeIndex) : "application/octet-stream";
                        // The download id is narrowed to int and used as both the notification id
                        // and the PendingIntent request code, giving one notification per
                        // download.
                        showDownloadCompletionNotification(fileUri, title, mimeType, (int) downloadId);
                        if (prefs.getBoolean("tts_feedback", true)) {
                            textToSpeech.speak("Download completed", TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                        if (prefs.getBoolean("auto_share_downloads", false) && fileUri != null) {
                            shareDownloadedFile(fileUri.toString());
                        }
                    }
                }
                // Closed on every path that queried, including an empty cursor and a
                // non-successful status.
                cursor.close();
            }
        }
    };

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the activity reaches STARTED. Every permission request in this class launches through it and
     * ends in one toast.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The result is copied into permissionMap while allGranted is computed, and the
                // copy is then walked to list each denied permission by its readable name.
                // Example: if only CAMERA is denied, the toast shows the Settings prompt followed
                // by a line "- Camera".
                Map<String, Boolean> permissionMap = new HashMap<>();
                boolean allGranted = true;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    permissionMap.put(entry.getKey(), entry.getValue());
                    if (!entry.getValue()) {
                        allGranted = false;
                    }
                }

                if (allGranted) {
                    Toast.makeText(this, "All permissions granted", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuilder message = new StringBuilder("Please enable the following permissions in Settings:\n");
                    for (Map.Entry<String, Boolean> entry : permissionMap.entrySet()) {
                        if (!entry.getValue()) {
                            message.append("- ").append(getPermissionName(entry.getKey())).append("\n");
                        }
                    }
                    Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Delivers the picker result to the callback saved in onShowFileChooser: one URI on RESULT_OK
     * and null otherwise. The WebView therefore always gets an answer and can open a chooser
     * again.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A null callback means the WebView request was already answered or never stored,
                // so the result is ignored.
                if (filePathCallback == null) return;

                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    if (data != null) {
                        // Only getData() is read, so the page receives at most one file even if
                        // the picker returned several.
                        Uri[] uris = new Uri[]{data.getData()};
                        filePathCallback.onReceiveValue(uris);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and night mode are applied before super.onCreate, so the activity is created
        // in the chosen mode. onResume repeats the night-mode lines to pick up changes made while
        // another activity was on top.
        prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        boolean darkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id genf_notifications must match the id given to
            // NotificationCompat.Builder in showDownloadCompletionNotification. Creating a channel
            // that already exists leaves it unchanged, so this can run on every onCreate.
            NotificationChannel channel = new NotificationChannel(
                    "genf_notifications",
                    "Genf Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Initialize views
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.xaiSwipeRefresh);
        descriptionText = findViewById(R.id.descriptionText);
        searchInput = findViewById(R.id.searchInput);
        searchButton = findViewById(R.id.searchButton);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        lockButton = findViewById(R.id.lockButton);
        homeButton = findViewById(R.id.home);
        toolButton = findViewById(R.id.tool);
        notificationBadge = findViewById(R.id.notification_badge);
        buyButton = findViewById(R.id.buy);
        chatButton = findViewById(R.id.chat);

        // Initialize managers
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Listens for DownloadManager completion broadcasts for the lifetime of the activity;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 34, a context-registered receiver must state whether it is exported. The
        // completion broadcast comes from the system download service, so RECEIVER_EXPORTED is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        okHttpClient = new OkHttpClient();
        // The engine initializes asynchronously, and speak calls made before this callback reports
        // SUCCESS may be dropped. On success it sets the en-GB locale and applies the stored pitch
        // and speed.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Locale ukLocale = new Locale("en", "GB");
                textToSpeech.setLanguage(ukLocale);
                for (Voice voice : textToSpeech.getVoices()) {
                    // Picks the first en_GB voice whose lowercased name still contains "male"
                    // after "female" is removed. So en-gb-x-female-1 becomes en-gb-x--1 and is
                    // skipped, while en-gb-male-2 is chosen. If no voice matches, the engine's
                    // default voice for the locale stays.
                    if (voice.getLocale().toString().equals(ukLocale.toString()) && voice.getName().toLowerCase().replace("female", "").contains("male")) {
                        textToSpeech.setVoice(voice);
                        break;
                    }
                }
                applyTtsSettings();
            } else {
                Toast.makeText(this, "Text-to-speech initialization failed", Toast.LENGTH_SHORT).show();
            }
        });

        // Configure marquee
        descriptionText.setSingleLine(true);
        // Marquee scrolling needs single-line text, MARQUEE ellipsizing and a selected view. A
        // repeat limit of -1 makes it scroll forever.
        descriptionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        descriptionText.setMarqueeRepeatLimit(-1);
        descriptionText.setSelected(true);

        // Store original description text and color
        originalDescriptionTextColor = descriptionText.getCurrentTextColor();
        // Restores the marquee to originalDescriptionText and to the color captured from the
        // layout. Status messages remove any pending copy before posting it with a 2000 ms delay,
        // so a newer message always gets its full two seconds.
        resetDescriptionRunnable = () -> {
            descriptionText.setText(originalDescriptionText);
            descriptionText.setTextColor(originalDescriptionTextColor);
        };

        // Fetch app updates
        fetchAppUpdates();

        // Setup search with safe search
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // A keyboard search or go action, or a hardware Enter key-down, all route to the
            // search button's click handler, so both paths share its checks. Returning true
            // consumes the action. Testing ACTION_DOWN keeps the key-up from starting a second
            // search.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                searchButton.performClick();
                return true;
            }
            return false;
        });

        searchButton.setOnClickListener(v -> {
            // Empty or whitespace-only input stops with a prompt, before any term check or page
            // load.
            String query = searchInput.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(this, "Please enter a search query", Toast.LENGTH_SHORT).show();
                return;
            }

            // The query is lowercased with the device locale and each explicitTerms entry is
            // tested as a substring. One hit blocks the search and, if tts_feedback is on, speaks
            // the reason.
            String queryLower = query.toLowerCase(Locale.getDefault());
            for (String term : explicitTerms) {
                if (queryLower.contains(term)) {
                    Toast.makeText(this, "Search blocked due to inappropriate content", Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Search blocked due to inappropriate content", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    return;
                }
            }

            try {
                // URLEncoder uses form encoding, so "cats & dogs" becomes cats+%26+dogs in the q
                // parameter. The extra parameters ask the results page for strict filtering and a
                // dark theme.
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
                String searchUrl = "https://www.google.com/search?q=" + encodedQuery + "&safe=strict&theme=dark";
                webView.loadUrl(searchUrl);
                // Cancels any pending reset before showing "Searching...", then reschedules it.
                handler.removeCallbacks(resetDescriptionRunnable);
                descriptionText.setText("Searching...");
                descriptionText.setTextColor(Color.WHITE);
                handler.postDelayed(resetDescriptionRunnable, 2000);
                if (prefs.getBoolean("tts_feedback", true)) {
                    textToSpeech.speak("Searching for " + query, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Search error: ", e);
                Toast.makeText(this, "Error performing search: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Clear search input
        clearSearchButton.setOnClickListener(v -> {
            searchInput.setText("");
            clearSearchButton.setVisibility(View.GONE);
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text. setText("") in the
                // clear handler also fires this watcher with length 0.
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Navigation buttons
        lockButton.setOnClickListener(v -> showWebsiteSafetyDialog());
        homeButton.setOnClickListener(v -> handleHomeButtonClick());
        // The tool tab loads the start page in place and checks only its own button.
        // onPageFinished later calls updateRadioButtonSelection, which clears all four buttons and
        // checks one only when the URL contains a known path.
        toolButton.setOnClickListener(v -> {
            webView.loadUrl("https://apps.example");
            toolButton.setChecked(true);
            homeButton.setChecked(false);
            buyButton.setChecked(false);
            chatButton.setChecked(false);
        });
        // Buy opens OnlineActivity and checks its own button; the WebView stays on its current
        // page.
        buyButton.setOnClickListener(v -> {
            // Launch OnlineActivity
            Intent onlineIntent = new Intent(MainActivity.this, OnlineActivity.class);
            startActivity(onlineIntent);
            buyButton.setChecked(true);
            homeButton.setChecked(false);
            toolButton.setChecked(false);
            chatButton.setChecked(false);
        });
        // Passes the sentinel "settings" to updateRadioButtonSelection; it is the only value that
        // checks chatButton.
        chatButton.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            updateRadioButtonSelection("settings");
        });

        // WebView setup
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled because page features call the Android bridge and
        // the scripts run by evaluateJavascript. File URLs may load, but script inside them cannot
        // read other file URLs or cross-origin content.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Text zoom is a percentage where 100 is normal, and the cache mode follows offline_mode.
        // onResume reapplies both.
        settings.setTextZoom(prefs.getInt("text_size", 100));
        settings.setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);

        // A long press always opens the custom context menu. Returning true stops the WebView's
        // default long-press handling from also running.
        webView.setOnLongClickListener(v -> {
            showContextMenuDialog();
            return true;
        });

        // Routes WebView download requests by URL scheme. The JPEG data URL test must come before
        // the general data: test, or its branch would never be reached. A URL starting with https
        // also starts with http, so both reach downloadFile after the domain check.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                if (url.startsWith("data:image/jpeg;base64,")) {
                    saveDataUrlImage(url);
                } else if (url.startsWith("data:")) {
                    // data: URLs have no path, so extractFileName falls back to data_file_<millis>
                    // unless the content disposition names a file.
                    String fileName = extractFileName(contentDisposition, url, mimeType);
                    saveDataUrlFile(url, fileName, mimeType);
                } else if (url.startsWith("blob:")) {
                    // A blob: URL resolves only inside the page, so handleBlobUrl reads it back
                    // through page script.
                    handleBlobUrl(url, contentDisposition, mimeType);
                } else if (url.startsWith("file://")) {
                    handleFileUrl(url, contentDisposition, mimeType);
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    // Check if the URL is from an unsafe domain
                    if (isUnsafeUrl(url)) {
                        Toast.makeText(MainActivity.this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Downloads from this listener pass shareAfterDownload as false, so they are
                    // not polled for sharing.
                    downloadFile(url, contentDisposition, mimeType, false);
                } else {
                    Toast.makeText(MainActivity.this, "Unsupported URL scheme: " + url, Toast.LENGTH_LONG).show();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every branch returns false, so the WebView loads each URL itself; the unsafe
                // check only warns and never stops navigation. The early return skips that check
                // for the app's portal pages and file URLs.
                String url = request.getUrl().toString();
                // Allow app's own URLs and file operations
                if (url.startsWith("https://portal.example/") || url.startsWith("file://")) {
                    return false;
                }
                // Check for unsafe URLs
                if (isUnsafeUrl(url)) {
                    Toast.makeText(MainActivity.this, "Warning: This site may be unsafe!", Toast.LENGTH_LONG).show();
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The offline page is loaded after an error, so it does not start the spinner or
                // the "Loading Updates..." message. Any other page does both, with the usual
                // two-second reset.
                if (url != null && !url.contains("offline.html")) {
                    swipeRefresh.setRefreshing(true); // Show spinner when page starts loading
                    handler.removeCallbacks(resetDescriptionRunnable);
                    descriptionText.setText("Loading Updates...");
                    descriptionText.setTextColor(Color.WHITE);
                    handler.postDelayed(resetDescriptionRunnable, 2000);
                } else {
                    swipeRefresh.setRefreshing(false); // Hide spinner for offline.html
                }

                // Warn about unsafe URLs
                if (url != null && isUnsafeUrl(url)) {
                    Toast.makeText(MainActivity.this, "Warning: This site may be unsafe!", Toast.LENGTH_LONG).show();
                }

                // The lock icon is refreshed at page start, so it reflects the new URL before the
                // page finishes.
                if (url != null) {
                    updateLockButtonIcon(url);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the spinner. For any Google page it injects script that sets a dark
                // data-theme attribute, stores the theme in localStorage and switches the
                // color-scheme meta tag if one exists.
                swipeRefresh.setRefreshing(false); // Hide spinner when page finishes loading
                if (url != null) {
                    updateRadioButtonSelection(url);
                }
                if (url != null && url.contains("google.com")) {
                    String darkModeJS = "document.documentElement.setAttribute('data-theme', 'dark');" +
                            "localStorage.setItem('theme', 'dark');" +
                            "document.querySelector('meta[name=\"color-scheme\"]')?.setAttribute('content', 'dark');";
                    webView.evaluateJavascript(darkModeJS, null);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A request without a URL is treated as the empty string. The offline page loads
                // only when the failing URL is not an .html resource and no network is active. An
                // error on offline.html itself therefore cannot reload it in a loop, and errors
                // while connected are left to the WebView.
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                if (!failingUrl.endsWith(".html") && !isInternetAvailable()) {
                    view.loadUrl("file:///android_asset/offline.html");
                }
            }

            // Uses the NetworkInfo API; returns true only when an active network exists and
            // reports itself connected.
            private boolean isInternetAvailable() {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        });

        // Exposes WebAppInterface to pages in this WebView as the global Android object. The
        // scripts built in copyImageBase64 and handleBlobUrl call back through that name.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner follows load progress, so it stays on while progress is below 100,
                // even for loads that did not pass through onPageStarted.
                if (newProgress < 100) {
                    swipeRefresh.setRefreshing(true); // Show spinner during loading
                } else {
                    swipeRefresh.setRefreshing(false); // Hide spinner when progress complete
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts become toasts and are confirmed at once. Returning true tells the WebView
                // the alert was handled, so no dialog appears and the page script resumes.
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Without media permissions, the permission request starts and false is returned,
                // telling the WebView the callback will not be used. The user must open the
                // chooser again after granting.
                if (!checkMediaPermissions()) {
                    requestMediaPermissions();
                    return false;
                }
                // The callback is kept for filePickerLauncher. The picker accepts any openable
                // content type; the accept types in fileChooserParams are not read.
                MainActivity.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                filePickerLauncher.launch(intent);
                return true;
            }
        });

        // Pull-to-refresh
        swipeRefresh.setOnRefreshListener(() -> {
            // Pull-to-refresh reloads the current page. The spinner is cleared again by
            // onPageFinished or when progress reaches 100.
            swipeRefresh.setRefreshing(true);
            webView.reload();
        });

        // Request permissions
        requestAllPermissions();

        // Restore WebView state or load default URL
        if (savedInstanceState != null) {
            // On recreation, the saved WebView state is restored instead of loading the start
            // page, and the tabs are derived from the restored URL. getUrl may still be null here,
            // which updateRadioButtonSelection ignores.
            webViewState = savedInstanceState.getBundle("webViewState");
            if (webViewState != null) {
                webView.restoreState(webViewState);
            }
            updateRadioButtonSelection(webView.getUrl());
        } else {
            // On a fresh start, the start page loads first. An intent carrying open_blog_link and
            // a non-null target_url then issues a second loadUrl, which replaces the first load.
            webView.loadUrl("https://apps.example");

            // Handle intent to open blog
            if (getIntent().getBooleanExtra("open_blog_link", false)) {
                String targetUrl = getIntent().getStringExtra("target_url");
                if (targetUrl != null) {
                    webView.loadUrl(targetUrl);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the settings another activity may have changed: night mode, text zoom, cache
        // mode, and speech pitch and speed. It also refreshes the lock icon and starts a
        // background check for new posts on every resume.
        boolean darkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        webView.getSettings().setTextZoom(prefs.getInt("text_size", 100));
        webView.getSettings().setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        applyTtsSettings();
        updateLockButtonIcon(webView.getUrl());
        checkForNewPost();
    }

    /**
     * Displays a download completion notification.
     * @param fileUri The URI of the downloaded file.
     * @param title Name of the saved file shown in the notification text.
     * @param mimeType The MIME type of the downloaded file.
     * @param downloadId Unique ID for the notification.
     */
    private void showDownloadCompletionNotification(Uri fileUri, String title, String mimeType, int downloadId) {
        // Check POST_NOTIFICATIONS permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, posting notifications needs POST_NOTIFICATIONS at runtime. Without it
            // the method logs and returns, so callers still show their toast and speak, but no
            // notification appears.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("MainActivity", "Notification permission not granted, cannot show download completion notification.");
                return; // Silently return
            }
        }

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "genf_notifications")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Download Complete")
                .setContentText(title + " has been saved!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // Set intent to open the downloaded file
        if (fileUri != null) {
            // Tapping the notification opens the file in a viewer for its MIME type.
            // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from a notification, and
            // the viewer is granted read access to the content URI.
            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
            fileIntent.setDataAndType(fileUri, mimeType);
            fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The request code equals the notification id, so concurrent downloads get separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when a code is reused, and
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, downloadId, fileIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);
        }

        // Show notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        try {
            // notify can still throw SecurityException if permission is revoked between the check
            // and this call. The exception is caught and reported as a toast.
            notificationManager.notify(downloadId, builder.build());
        } catch (SecurityException e) {
            Log.e("MainActivity", "Failed to show notification: ", e);
            Toast.makeText(this, "Cannot show notification: Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches app updates from the specified URL and updates the description text.
     */
    private void fetchAppUpdates() {
        // The blocking OkHttp call runs on a new thread. Every outcome posts back to the UI thread
        // and sets originalDescriptionText along with the visible text, so later status resets
        // restore the same message.
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://blog-ng.example/app-updates")
                        .build();

                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // string() reads the whole body and closes it, which is why only the
                    // unsuccessful branch calls close.
                    String responseBody = response.body().string();
                    String updateContent = extractPreContent(responseBody);
                    runOnUiThread(() -> {
                        // extractPreContent returns an empty string when the page has no pre
                        // block, and that leads to the "No updates available." branch.
                        if (updateContent != null && !updateContent.trim().isEmpty()) {
                            originalDescriptionText = updateContent;
                            descriptionText.setText(updateContent);
                        } else {
                            originalDescriptionText = "No updates available.";
                            descriptionText.setText("No updates available.");
                        }
                    });
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        originalDescriptionText = "Failed to load updates.";
                        descriptionText.setText("Failed to load updates.");
                    });
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error fetching updates: ", e);
                runOnUiThread(() -> {
                    originalDescriptionText = "Failed to load updates.";
                    descriptionText.setText("Failed to load updates.");
                });
            }
        }).start();
    }

    /**
     * Extracts content within <pre> tags from HTML.
     */
    private String extractPreContent(String html) {
        // DOTALL lets the lazy group span newlines, and find takes only the first block. For
        // "<pre>\n line one\n</pre><pre>x</pre>" the result is "line one", and "<pre></pre>"
        // yields an empty string.
        Pattern pattern = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Builds a dim-backed custom dialog for the long-pressed element. getHitTestResult reports
     * what was last touched, and extra holds the image source or link URL and may be null. The
     * page URL is captured before the dialog opens, so page actions use the page shown at press
     * time.
     */
    private void showContextMenuDialog() {
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        String extra = result.getExtra();
        String currentUrl = webView.getUrl();

        Dialog contextMenuDialog = new Dialog(MainActivity.this, R.style.SplashTheme);
        contextMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contextMenuDialog.setContentView(R.layout.dialog_context_menu);

        Window window = contextMenuDialog.getWindow();
        if (window != null) {
            // A wrap-content size, a transparent window background and a 0.7 dim behind the dialog
            // let the layout's own shape show over the darkened page.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        TextView title = contextMenuDialog.findViewById(R.id.context_menu_title);
        Button openInWebView = contextMenuDialog.findViewById(R.id.context_open_link);
        Button openInBackground = contextMenuDialog.findViewById(R.id.context_open_background);
        Button copyLink = contextMenuDialog.findViewById(R.id.context_copy_link);
        Button shareLink = contextMenuDialog.findViewById(R.id.context_share_link);
        Button createShortcut = contextMenuDialog.findViewById(R.id.context_create_shortcut);
        Button saveImage = contextMenuDialog.findViewById(R.id.context_save_image);
        Button shareImage = contextMenuDialog.findViewById(R.id.context_share_image);
        Button copyImageUrl = contextMenuDialog.findViewById(R.id.context_copy_image_url);
        Button copyImageBase64 = contextMenuDialog.findViewById(R.id.context_copy_image_base64);
        Button copyPageUrl = contextMenuDialog.findViewById(R.id.context_copy_page_url);
        Button openExternal = contextMenuDialog.findViewById(R.id.context_open_external);
        Button cancel = contextMenuDialog.findViewById(R.id.context_cancel);

        // An image inside a link counts as an image, so only image actions appear for it. Each
        // branch makes its own buttons visible and binds them, and every action dismisses the
        // dialog even when extra is null.
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            title.setText("Image Options");
            saveImage.setVisibility(View.VISIBLE);
            copyImageUrl.setVisibility(View.VISIBLE);
            copyImageBase64.setVisibility(View.VISIBLE);
            shareImage.setVisibility(View.VISIBLE);

            saveImage.setOnClickListener(v -> {
                if (extra != null) saveImageFromUrl(extra);
                contextMenuDialog.dismiss();
            });
            copyImageUrl.setOnClickListener(v -> {
                if (extra != null) {
                    copyToClipboard(extra, "Image URL copied to clipboard");
                }
                contextMenuDialog.dismiss();
            });
            copyImageBase64.setOnClickListener(v -> {
                if (extra != null) copyImageBase64(extra);
                contextMenuDialog.dismiss();
            });
            shareImage.setOnClickListener(v -> {
                // Share reuses the save path with shareAfterDownload true. The image is downloaded
                // first and shared once DownloadManager reports success.
                if (extra != null) saveImageFromUrl(extra, true);
                contextMenuDialog.dismiss();
            });
        } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            title.setText("Link Options");
            openInWebView.setVisibility(View.VISIBLE);
            openInBackground.setVisibility(View.VISIBLE);
            copyLink.setVisibility(View.VISIBLE);
            shareLink.setVisibility(View.VISIBLE);
            createShortcut.setVisibility(View.VISIBLE);

            openInWebView.setOnClickListener(v -> {
                if (extra != null) webView.loadUrl(extra);
                contextMenuDialog.dismiss();
            });
            openInBackground.setOnClickListener(v -> {
                if (extra != null) {
                    addBackgroundLink(extra);
                    Toast.makeText(this, "Link added to background tabs", Toast.LENGTH_SHORT).show();
                }
                contextMenuDialog.dismiss();
            });
            copyLink.setOnClickListener(v -> {
                if (extra != null) copyToClipboard(extra, "Link copied to clipboard");
                contextMenuDialog.dismiss();
            });
            shareLink.setOnClickListener(v -> {
                if (extra != null) shareUrl(extra);
                contextMenuDialog.dismiss();
            });
            createShortcut.setOnClickListener(v -> {
                if (extra != null) {
                    // The link URL serves as both the shortcut target and its label.
                    createShortcut(extra, extra);
                    Toast.makeText(this, "Shortcut created", Toast.LENGTH_SHORT).show();
                }
                contextMenuDialog.dismiss();
            });
        } else {
            title.setText("Page Options");
            copyPageUrl.setVisibility(View.VISIBLE);
            openExternal.setVisibility(View.VISIBLE);

            copyPageUrl.setOnClickListener(v -> {
                if (currentUrl != null) copyToClipboard(currentUrl, "Page URL copied");
                contextMenuDialog.dismiss();
            });
            openExternal.setOnClickListener(v -> {
                if (currentUrl != null) {
                    openInExternalBrowser(currentUrl);
                    Toast.makeText(this, "Opening in external browser", Toast.LENGTH_SHORT).show();
                }
                contextMenuDialog.dismiss();
            });
        }

        // Cancel is bound for every hit type.
        cancel.setOnClickListener(v -> contextMenuDialog.dismiss());
        contextMenuDialog.show();
    }

    /**
     * Copies the stored set before adding, because a set returned by getStringSet must not be
     * modified in place. Duplicate links collapse in the set, and apply writes the change
     * asynchronously.
     */
    private void addBackgroundLink(String url) {
        Set<String> links = new HashSet<>(prefs.getStringSet("background_links", new HashSet<>()));
        links.add(url);
        prefs.edit().putStringSet("background_links", links).apply();
    }

    /**
     * On API 26 and above with pin support, asks the launcher to pin a shortcut whose id comes
     * from the encoded URL, so the same URL always maps to the same id. Otherwise it sends the
     * legacy install-shortcut broadcast. Both paths cut the short label or name to its first 30
     * characters, while the long label keeps the full text.
     */
    private void createShortcut(String url, String title) {
        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setData(Uri.parse(url));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "shortcut_" + Uri.encode(url))
                        .setShortLabel(title.length() > 30 ? title.substring(0, 30) : title)
                        .setLongLabel(title)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_lock_secure))
                        .setIntent(shortcutIntent)
                        .build();
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // requestPinShortcut only asks; the user confirms in the launcher, so the caller's
                // "Shortcut created" toast can appear before that confirmation.
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    shortcutManager.requestPinShortcut(shortcut, null);
                    return;
                }
            }

            // Fallback for older versions or unsupported devices
            Intent shortcut = new Intent();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title.length() > 30 ? title.substring(0, 30) : title);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_lock_secure));
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(shortcut);
        } catch (Exception e) {
            Log.e("MainActivity", "Error creating shortcut: ", e);
            Toast.makeText(this, "Failed to create shortcut", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the image at the given URL to the cache and shows a preview dialog.
     * @param imageUrl The URL of the image to preview.
     */
    private void showImagePreview(String imageUrl) {
        // Opens a full-width dialog and enqueues the image into the cache directory under a
        // millisecond-stamped name. After a single check 1000 ms later it decodes the file or
        // reports an error. The temporary file is deleted after that check whatever the outcome.
        Dialog previewDialog = new Dialog(MainActivity.this, R.style.SplashTheme);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = previewDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Download image to cache for preview
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
        File previewFile = new File(getCacheDir(), "temp_image_" + System.currentTimeMillis());
        request.setDestinationUri(Uri.fromFile(previewFile));
        // This enqueue is not added to downloadIds, so the completion receiver ignores it.
        long downloadId = downloadManager.enqueue(request);

        // Wait briefly for download to complete
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIndex != -1 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                    if (bitmap == null) {
                        Toast.makeText(this, "Failed to load image preview", Toast.LENGTH_SHORT).show();
                        previewDialog.dismiss();
                    }
                } else {
                    Toast.makeText(this, "Error downloading image for preview", Toast.LENGTH_SHORT).show();
                    previewDialog.dismiss();
                }
            }
            cursor.close();
            if (previewFile.exists()) previewFile.delete();
        }, 1000);
        previewDialog.show();
    }

    /**
     * Runs script in the page that loads the image with anonymous CORS and draws it on a canvas of
     * the image's size. The script then returns a JPEG data URL through Android.copyBase64Image.
     * If the server does not allow cross-origin use, the load fails and the onerror toast is
     * shown.
     */
    private void copyImageBase64(String imageUrl) {
        // Single quotes in the URL are backslash-escaped, so the URL stays inside the JavaScript
        // string literal.
        String jsCode = "javascript:(function() {" +
                "var img = new Image();" +
                "img.crossOrigin = 'Anonymous';" +
                "img.src = '" + imageUrl.replace("'", "\\'") + "';" +
                "img.onload = function() {" +
                "var canvas = document.createElement('canvas');" +
                "canvas.width = img.width;" +
                "canvas.height = img.height;" +
                "canvas.getContext('2d').drawImage(img, 0, 0);" +
                "var dataUrl = canvas.toDataURL('image/jpeg');" +
                "Android.copyBase64Image(dataUrl);" +
                "};" +
                "img.onerror = function() {" +
                "Android.showToast('Error loading image for Base64 conversion');" +
                "};" +
                "})()";
        webView.evaluateJavascript(jsCode, null);
    }

    /**
     * ACTION_VIEW on the URL lets the system choose a handler. The exception thrown when none
     * exists is caught and shown as "No browser found".
     */
    private void openInExternalBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "Error opening browser: ", e);
            Toast.makeText(this, "No browser found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled URL, replacing the previous
     * primary clip, then shows the caller's message.
     */
    private void copyToClipboard(String text, String successMessage) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("URL", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the URL as plain text through a chooser, so the user picks the target app each time.
     */
    private void shareUrl(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared URL");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share URL"));
        } catch (Exception e) {
            Toast.makeText(this, "Error sharing URL: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void saveImageFromUrl(String imageUrl) {
        saveImageFromUrl(imageUrl, false);
    }

    /**
     * Checks media permissions and the domain list, then guesses the type from the URL text. It
     * passes downloadFile a content disposition it builds itself, so extractFileName uses the
     * generated name. A URL containing ".png" anywhere, including its query, is saved as image/png
     * with .png; any other URL is saved as JPEG.
     */
    private void saveImageFromUrl(String imageUrl, boolean shareAfterDownload) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (isUnsafeUrl(imageUrl)) {
            Toast.makeText(MainActivity.this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
            return;
        }

        String mimeType = imageUrl.toLowerCase().contains(".png") ? "image/png" : "image/jpeg";
        String extension = mimeType.equals("image/png") ? ".png" : ".jpg";
        // Names are Image_ followed by a yyyyMMdd_HHmmss timestamp in the device locale, plus the
        // chosen extension.
        String fileName = "Image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + extension;

        downloadFile(imageUrl, "filename=\"" + fileName + "\"", mimeType, shareAfterDownload);
    }

    /**
     * Stored pitch and speed are integer percentages where 100 maps to 1.0. A stored value of 150
     * therefore gives 1.5 times the normal pitch or rate.
     */
    private void applyTtsSettings() {
        int pitch = prefs.getInt("tts_pitch", 100);
        textToSpeech.setPitch(pitch / 100f);
        int speed = prefs.getInt("tts_speed", 100);
        textToSpeech.setSpeechRate(speed / 100f);
    }

    /**
     * Shares the URI as a stream with a generic type and grants read access to the receiving app.
     * The string is parsed back into a Uri, so callers can pass a content URI string such as the
     * recording's.
     */
    private void shareDownloadedFile(String fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Downloaded File");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my downloaded file from GikTools");

        try {
            startActivity(Intent.createChooser(shareIntent, "Share download"));
        } catch (Exception e) {
            Toast.makeText(this, "Error sharing file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays a dialog with website safety information.
     */
    private void showWebsiteSafetyDialog() {
        // Needs a loaded page; with none it shows a toast and returns before building the dialog.
        String currentUrl = webView.getUrl();
        if (currentUrl == null) {
            Toast.makeText(this, "No website loaded", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog safetyDialog = new Dialog(MainActivity.this, R.style.SplashTheme);
        safetyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        safetyDialog.setContentView(R.layout.dialog_website_safety);
        safetyDialog.setCancelable(true);

        Window window = safetyDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        TextView safetyInfo = safetyDialog.findViewById(R.id.safetyInfo);
        Button closeButton = safetyDialog.findViewById(R.id.closeButton);

        String safetyMessage;
        try {
            Uri uri = Uri.parse(currentUrl);
            String scheme = uri.getScheme();
            // The scheme comparison is case-insensitive. Any scheme other than https, including
            // file and data, is labelled "Not Secure (HTTP)".
            boolean isHttps = scheme != null && "https".equalsIgnoreCase(scheme);
            boolean isUnsafe = isUnsafeUrl(currentUrl);

            StringBuilder message = new StringBuilder();
            message.append("Connection: ").append(isHttps ? "Secure (HTTPS)" : "Not Secure (HTTP)").append("\n");
            message.append("Safety: ").append(isUnsafe ? "Potentially Unsafe" : "Appears Safe").append("\n");
            // The last line has a fixed precedence: a flagged domain outranks a missing https. A
            // flagged https site therefore shows the warning rather than the positive message.
            if (isUnsafe) {
                message.append("Warning: This domain is flagged as potentially unsafe.");
            } else if (!isHttps) {
                message.append("Caution: This site does not use a secure connection.");
            } else {
                message.append("This site uses a secure connection and is not flagged as unsafe.");
            }

            safetyMessage = message.toString();
        } catch (Exception e) {
            Log.e("MainActivity", "Safety dialog error: ", e);
            safetyMessage = "Error: Unable to parse website information.";
        }

        safetyInfo.setText(safetyMessage);
        closeButton.setOnClickListener(v -> safetyDialog.dismiss());
        safetyDialog.show();
    }

    /**
     * Updates the lock button icon based on URL safety and security.
     */
    private void updateLockButtonIcon(String url) {
        // A null URL, as before any page has loaded, shows the open lock.
        if (url == null) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            boolean isHttps = scheme != null && "https".equalsIgnoreCase(scheme);
            boolean isUnsafe = isUnsafeUrl(url);

            if (isHttps && !isUnsafe) {
                lockButton.setImageResource(R.drawable.ic_lock_secure);
            } else {
                lockButton.setImageResource(R.drawable.ic_lock_warning);
            }
        } catch (Exception e) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            Log.e("MainActivity", "Error updating lock icon: ", e);
        }
    }

    /**
     * Checks if a URL is unsafe based on domain or explicit content.
     */
    private boolean isUnsafeUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Uri.parse does not validate its input, and the host is null for data: URLs and
            // relative strings. For those, the method returns false without checking terms.
            String host = uri.getHost();
            if (host != null) {
                for (String domain : unsafeDomains) {
                    // Matching is by suffix of the lowercased host, so cdn.malicious-site.org
                    // matches the entry malicious-site.org.
                    if (host.toLowerCase().endsWith(domain)) {
                        return true;
                    }
                }

                // Terms are checked only when a host exists, against the whole lowercased URL,
                // including its path and query.
                String urlLower = url.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (urlLower.contains(term)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error parsing URL: " + url, e);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself. It reapplies the last
        // bundle, which exists only after an earlier save or restore.
        if (webViewState != null) {
            webView.restoreState(webViewState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fresh bundle is saved each time and cached in webViewState so onConfigurationChanged
        // can reuse it. The key matches the one read in onCreate and onRestoreInstanceState.
        webViewState = new Bundle();
        webView.saveState(webViewState);
        outState.putBundle("webViewState", webViewState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and reads the same key that onCreate reads.
        webViewState = savedInstanceState.getBundle("webViewState");
        if (webViewState != null) {
            webView.restoreState(webViewState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running recorder is stopped and released so the microphone is freed. Failures are
        // logged, and the fields are reset either way.
        if (isRecording && mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception e) {
                Log.e("MainActivity", "Cleanup error: ", e);
            }
            mediaRecorder = null;
            isRecording = false;
        }
        // shutdown releases the speech engine; the TextToSpeech object must not be used after it.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Log.e("MainActivity", "Error unregistering receiver: ", e);
        }
    }
    private void checkForNewPost() {
        // Runs the per-site requests on a new thread because OkHttp execute blocks. Each site's
        // newest post id is compared with its stored last seen id, which defaults to -1, so a site
        // never marked read counts as new once it returns any post. The loop stops at the first
        // site with a newer id, and the badge is then shown or hidden on the UI thread.
        new Thread(() -> {
            boolean hasNew = false;
            for (BlogSite site : blogSites) {
                int lastSeenId = prefs.getInt(site.prefKey, -1);
                try {
                    Request req = new Request.Builder().url(site.apiUrl).build();
                    Response res = okHttpClient.newCall(req).execute();
                    if (res.isSuccessful() && res.body() != null) {
                        String data = res.body().string();
                        JSONArray array = new JSONArray(data);
                        if (array.length() > 0) {
                            int newPostId = array.getJSONObject(0).getInt("id");
                            // Example: with 120 stored, a newest id of 125 counts as new, while
                            // 120 or lower does not. A failed request or malformed JSON is logged
                            // and counts as no news for that site.
                            if (newPostId > lastSeenId) {
                                hasNew = true;
                                break;
                            }
                        }
                    }
                    res.close();
                } catch (IOException | JSONException e) {
                    Log.e("BlogNotif", "Error checking site: " + site.apiUrl + " - " + e.getMessage());
                }
            }
            // Copied into a final local because the lambda cannot capture hasNew, which is
            // reassigned.
            final boolean showBadge = hasNew;
            runOnUiThread(() -> {
                if (notificationBadge != null) {
                    notificationBadge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
                }
            });
        }).start();
    }
    /**
     * Marks posts read and hides the badge, opens GoogleActivity, then checks only the home
     * button.
     */
    private void handleHomeButtonClick() {
        // Mark posts as read and hide badge
        markAsReadAndHideBadge();

        Intent intent = new Intent(MainActivity.this, GoogleActivity.class);
        startActivity(intent);

        homeButton.setChecked(true);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);
    }

    /**
     * The badge is hidden at once, before any network call finishes. The thread then fetches each
     * site's newest post id and stores it as last seen. A site whose request fails keeps its old
     * id, so the next check in onResume may show the badge again.
     */
    private void markAsReadAndHideBadge() {
        if (notificationBadge != null) {
            notificationBadge.setVisibility(View.GONE);
        }

        new Thread(() -> {
            for (BlogSite site : blogSites) {
                try {
                    Request req = new Request.Builder().url(site.apiUrl).build();
                    Response res = okHttpClient.newCall(req).execute();
                    if (res.isSuccessful() && res.body() != null) {
                        String data = res.body().string();
                        JSONArray array = new JSONArray(data);
                        if (array.length() > 0) {
                            int postId = array.getJSONObject(0).getInt("id");
                            prefs.edit().putInt(site.prefKey, postId).apply();
                        }
                    }
                    res.close();
                } catch (IOException | JSONException e) {
                    Log.e("BlogNotif", "Error saving read state for " + site.apiUrl + ": " + e.getMessage());
                }
            }
        }).start();
    }
    /**
     * Asks for everything at startup in one batch. API 33 and above use the per-media read
     * permissions plus POST_NOTIFICATIONS; earlier levels use the read and write external storage
     * pair.
     */
    private void requestAllPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
        permissionLauncher.launch(permissions);
    }

    /**
     * Every listed permission must be granted: images, audio and video on API 33 and above, or
     * read and write external storage below that. One denied permission makes each media save path
     * request the whole set again.
     */
    private boolean checkMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestMediaPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        permissionLauncher.launch(permissions);
        // The toast appears right away, while the system dialog is open. The result toast from
        // permissionLauncher follows once the user answers.
        Toast.makeText(this, "Storage permissions are required to save or download files", Toast.LENGTH_LONG).show();
    }

    private boolean checkRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordPermission() {
        permissionLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
        Toast.makeText(this, "Microphone permission is required to record audio", Toast.LENGTH_LONG).show();
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
        Toast.makeText(this, "Camera permission is required for this feature", Toast.LENGTH_LONG).show();
    }

    /**
     * From API 33 the check is skipped and true is returned; below that, WRITE_EXTERNAL_STORAGE
     * must be granted before downloadFile enqueues anything.
     */
    private boolean checkDownloadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private String getPermissionName(String permission) {
        // Switch expression that maps permission strings to labels for the denial toast.
        // READ_EXTERNAL_STORAGE and READ_MEDIA_IMAGES share one label, and unknown strings are
        // returned unchanged.
        return switch (permission) {
            case Manifest.permission.RECORD_AUDIO -> "Microphone";
            case Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES ->
                    "Storage (Read)";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE -> "Storage (Write)";
            case Manifest.permission.CAMERA -> "Camera";
            case Manifest.permission.READ_MEDIA_AUDIO -> "Audio Files";
            case Manifest.permission.READ_MEDIA_VIDEO -> "Video Files";
            case Manifest.permission.POST_NOTIFICATIONS -> "Notifications";
            default -> permission;
        };
    }

    /**
     * Package-private so WebAppInterface can call it after the user taps Allow.
     */
    void startRecording() {
        // Checks run in order: microphone, then media storage, then the already-recording guard.
        // Each failed check returns after a single request, so a new user may need two attempts
        // before recording starts.
        if (!checkRecordPermission()) {
            requestRecordPermission();
            return;
        }
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (isRecording) {
            Toast.makeText(this, "Already recording", Toast.LENGTH_SHORT).show();
            return;
        }

        mediaRecorder = new MediaRecorder();
        try {
            String fileName = "Voice2Text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".3gp";
            // The recording is written through MediaStore into the Music folder as a 3GPP file. A
            // null insert result becomes an IOException, so the shared catch can clean up.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);

            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IOException("Failed to create MediaStore entry");
            }
            audioFilePath = uri.toString();

            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, then start. Calling them out of order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The descriptor is opened in write mode from the MediaStore URI and is closed by
            // try-with-resources once prepare returns.
            try (ParcelFileDescriptor outputFd = getContentResolver().openFileDescriptor(uri, "w")) {
                mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
                mediaRecorder.prepare();
            }
            mediaRecorder.start();
            // isRecording becomes true only after start has succeeded.
            isRecording = true;
            Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Recording started", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            // Page script may define onRecordingStarted; the typeof check turns the call into a
            // no-op on pages without it.
            webView.evaluateJavascript("if (typeof onRecordingStarted === 'function') { onRecordingStarted(); }", null);
        } catch (IOException e) {
            Log.e("MainActivity", "Recording error: ", e);
            Toast.makeText(this, "Failed to start recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // After a failed start the flag stays false, and the half-configured recorder is
            // released and cleared.
            isRecording = false;
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    void stopRecording() {
        // Guarded by isRecording, so a second stop call only shows a toast.
        if (!isRecording) {
            Toast.makeText(this, "No recording in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // stop must come before release. The fields are cleared only after both succeed, so if
            // stop throws, isRecording stays true and the error is reported.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            Toast.makeText(this, "Recording saved to Music", Toast.LENGTH_LONG).show();
            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Recording saved", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            if (prefs.getBoolean("auto_share_downloads", false)) {
                shareDownloadedFile(audioFilePath);
            }
            // The recording's URI string is placed inside a single-quoted JavaScript literal and
            // passed to the page's onRecordingStopped, if that function exists.
            webView.evaluateJavascript("if (typeof onRecordingStopped === 'function') { onRecordingStopped('" + audioFilePath + "'); }", null);
        } catch (Exception e) {
            Log.e("MainActivity", "Stop recording error: ", e);
            Toast.makeText(this, "Error stopping recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void updateRadioButtonSelection(String url) {
        if (url == null) return;

        homeButton.setChecked(false);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);

        if (url.contains("portal.example/hm")) {
            homeButton.setChecked(true);
        } else if (url.contains("portal.example/all")) {
            toolButton.setChecked(true);
        } else if (url.contains("portal.example/buy")) {
            buyButton.setChecked(true);
        } else if (url.equals("settings")) {
            chatButton.setChecked(true);
        }
    }

    /**
     * Compares usable bytes in the public Downloads directory using strict greater-than, so
     * exactly requiredBytes free counts as not enough. Callers pass a fixed 1 MB estimate rather
     * than the real file size.
     */
    private boolean hasEnoughStorage(long requiredBytes) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return downloadDir.getUsableSpace() > requiredBytes;
    }

    /**
     * Overload used by the bridge and by MP3 generation; it never polls for sharing.
     */
    private void downloadFile(String url, String contentDisposition, String mimeType) {
        downloadFile(url, contentDisposition, mimeType, false);
    }

    /**
     * Enqueues an http(s) URL with DownloadManager into the public Downloads folder and records
     * its id so downloadReceiver handles completion. Permission and space checks come first.
     * Exceptions after that point are caught and turned into a toast chosen by exception type.
     */
    private void downloadFile(String url, String contentDisposition, String mimeType, boolean shareAfterDownload) {
        if (!checkDownloadPermission()) {
            requestMediaPermissions(); // Request storage permissions for older versions
            return;
        }
        // Check POST_NOTIFICATIONS for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // A missing notification permission is requested but does not stop the download. If
            // the user declines, only downloadReceiver's completion notification is lost.
            permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            Toast.makeText(this, "Notification permission required for download notifications", Toast.LENGTH_LONG).show();
        }

        try {
            // 1 MB is a fixed estimate, because the real size is not known before the enqueue.
            long requiredSpace = 1024 * 1024; // Estimate 1MB, adjust as needed
            if (!hasEnoughStorage(requiredSpace)) {
                Toast.makeText(this, "Insufficient storage space for download", Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = extractFileName(contentDisposition, url, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
            request.setTitle(fileName);
            request.setDescription("Downloading file...");
            // download_notifications controls only DownloadManager's own system notification; the
            // notification from downloadReceiver is separate.
            request.setNotificationVisibility(prefs.getBoolean("download_notifications", true) ?
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED :
                    DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            lastDownloadId = downloadManager.enqueue(request);
            // Recorded so downloadReceiver recognizes the completion broadcast. Enqueues made
            // elsewhere, such as the preview download, are not added.
            downloadIds.add(lastDownloadId);
            Toast.makeText(this, "Download started: " + fileName, Toast.LENGTH_SHORT).show();
            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Download started", TextToSpeech.QUEUE_FLUSH, null, null);
            }

            // When sharing is requested, the status is polled every 2 seconds, starting 2 seconds
            // after the enqueue. Success opens the share sheet. A failure or a missing row ends
            // the polling, and any other status reposts the same runnable.
            if (shareAfterDownload) {
                // Copied to a local so later downloads, which overwrite lastDownloadId, cannot
                // change the polled id.
                long shareId = lastDownloadId;
                Handler shareHandler = new Handler(Looper.getMainLooper());
                shareHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(shareId);
                        Cursor cursor = downloadManager.query(query);
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                shareDownloadedFile(downloadManager.getUriForDownloadedFile(shareId).toString());
                            } else if (status != DownloadManager.STATUS_FAILED) {
                                shareHandler.postDelayed(this, 2000);
                            }
                        }
                        cursor.close();
                    }
                }, 2000);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Download error: ", e);
            String errorMessage = "Error starting download: " + e.getMessage();
            // SecurityException and IllegalArgumentException get specific messages; any other
            // exception shows its own message.
            if (e instanceof SecurityException) {
                errorMessage = "Permission denied for download. Please check storage permissions.";
            } else if (e instanceof IllegalArgumentException) {
                errorMessage = "Invalid URL or file path: " + url;
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A blob URL exists only inside the page that created it. The injected script fetches it with
     * XMLHttpRequest, reads it as a data URL and returns it through Android.downloadFile, which
     * sends data URLs to saveDataUrlFile. The file name and MIME type are computed here and
     * embedded as string literals.
     */
    private void handleBlobUrl(String url, String contentDisposition, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        // Status 200 is the only success. Other statuses, read errors and network errors each call
        // Android.showToast with their own message.
        String jsCode = "javascript:(function() {" +
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + url + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "    if (xhr.status === 200) {" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "            Android.downloadFile(reader.result, '" + extractFileName(contentDisposition, url, mimeType) + "', '" + mimeType + "');" +
                "        };" +
                "        reader.onerror = function() {" +
                "            Android.showToast('Error reading blob content');" +
                "        };" +
                "        reader.readAsDataURL(xhr.response);" +
                "    } else {" +
                "        Android.showToast('Failed to fetch blob (status: ' + xhr.status + ')');" +
                "    }" +
                "};" +
                "xhr.onerror = function() {" +
                "    Android.showToast('Error fetching blob: Network or CORS issue');" +
                "};" +
                "xhr.send();" +
                "})()";
        webView.evaluateJavascript(jsCode, null);
    }

    /**
     * Copies a local file URL into the shared Downloads collection through MediaStore. It then
     * notifies, speaks and optionally shares, like the other save paths.
     */
    private void handleFileUrl(String url, String contentDisposition, String mimeType) {
        try {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }

            long requiredSpace = 1024 * 1024; // Estimate 1MB, adjust as needed
            if (!hasEnoughStorage(requiredSpace)) {
                Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
                return;
            }

            Uri fileUri = Uri.parse(url);
            // The path part of the URI, without the scheme, names the file. The file must exist,
            // be readable and lie outside the app's data directory.
            File file = new File(fileUri.getPath());
            if (!file.exists() || !file.canRead() || isInsideAppDataDir(file)) {
                Toast.makeText(this, "File does not exist or is not accessible: " + url, Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = extractFileName(contentDisposition, url, mimeType);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            // Inserting into the Files collection with RELATIVE_PATH set to Downloads creates the
            // entry in the shared Downloads folder.
            Uri collection = MediaStore.Files.getContentUri("external");
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            // Both streams close automatically. The copy uses a 1024-byte buffer and writes only
            // the bytes actually read, so the last partial chunk is not padded.
            try (OutputStream os = getContentResolver().openOutputStream(uri);
                 FileInputStream fis = new FileInputStream(file)) {
                if (os != null) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                    Toast.makeText(this, "File saved to Downloads/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("File saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    // The current time narrowed to int gives a notification id that differs
                    // between saves.
                    showDownloadCompletionNotification(uri, fileName, mimeType != null ? mimeType : "application/octet-stream", (int) System.currentTimeMillis());
                    if (prefs.getBoolean("auto_share_downloads", false)) {
                        shareDownloadedFile(uri.toString());
                    }
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "File URL error: ", e);
            Toast.makeText(this, "Error handling file URL: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison, so a path
     * that reaches the data directory through them still matches. The separator check stops a
     * sibling such as /x/app2/f from matching the base /x/app, while /x/app itself and /x/app/f do
     * match.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * A quoted filename parameter takes priority: for attachment; filename="../docs/a.png",
     * getName keeps only a.png. Otherwise the name is the last path segment with any query cut
     * off. Data URLs get data_file_<millis>, and an empty segment, as for a URL ending in a slash,
     * gets download_<millis>. The extension for the MIME type is appended if missing.
     */
    private String extractFileName(String contentDisposition, String url, String mimeType) {
        String fileName = "download_" + System.currentTimeMillis();
        String extension = getExtensionFromMimeType(mimeType);

        if (contentDisposition != null) {
            // Only the quoted form is recognised; filename=a.png without quotes falls through to
            // the URL-based name.
            Pattern pattern = Pattern.compile("filename=\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                fileName = new File(matcher.group(1)).getName();
                return ensureValidExtension(fileName, extension);
            }
        }

        try {
            if (url.startsWith("data:")) {
                fileName = "data_file_" + System.currentTimeMillis();
            } else {
                fileName = url.substring(url.lastIndexOf('/') + 1);
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }

            if (fileName.isEmpty()) {
                fileName = "download_" + System.currentTimeMillis();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Extract filename error: ", e);
        }

        return ensureValidExtension(fileName, extension);
    }

    /**
     * An empty extension always counts as present, because every string ends with the empty
     * string. Unknown MIME types therefore leave the name unchanged, while "report" with
     * application/pdf becomes report.pdf.
     */
    private String ensureValidExtension(String fileName, String extension) {
        if (extension != null && !fileName.endsWith(extension)) {
            return fileName + extension;
        }
        return fileName;
    }

    /**
     * Case-insensitive lookup of five types. null or any other type yields an empty string, never
     * null.
     */
    private String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return "";
        switch (mimeType.toLowerCase()) {
            case "image/jpeg":
                return ".jpg";
            case "image/png":
                return ".png";
            case "application/pdf":
                return ".pdf";
            case "video/mp4":
                return ".mp4";
            case "audio/mpeg":
                return ".mp3";
            default:
                return "";
        }
    }

    /**
     * Decodes a base64 JPEG data URL to a Bitmap and re-encodes it as JPEG at quality 100 into
     * Pictures through MediaStore, named PDF_page_ plus a timestamp. Bytes that are valid base64
     * but not an image fail the Bitmap decode and stop with a toast.
     */
    private void saveDataUrlImage(String dataUrl) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        long requiredSpace = 1024 * 1024; // Estimate 1MB, adjust as needed
        if (!hasEnoughStorage(requiredSpace)) {
            Toast.makeText(this, "Insufficient storage space for image", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // replace removes the header wherever it occurs. The download listener sends only URLs
            // that start with this header.
            String base64Data = dataUrl.replace("data:image/jpeg;base64,", "");
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = "PDF_page_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    Toast.makeText(this, "Image saved to Pictures/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Image saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    showDownloadCompletionNotification(uri, fileName, "image/jpeg", (int) System.currentTimeMillis());
                    if (prefs.getBoolean("auto_share_downloads", false)) {
                        shareDownloadedFile(uri.toString());
                    }
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad characters or padding, which
            // leads to the invalid-data toast.
            Log.e("MainActivity", "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid image data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("MainActivity", "Save image error: ", e);
            Toast.makeText(this, "Error saving image: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the decoded bytes as they are, with no Bitmap round trip. Image MIME types go to the
     * Images collection under Pictures. Everything else, including the null type from saveFile,
     * goes to the Files collection under Downloads as application/octet-stream.
     */
    private void saveDataUrlFile(String dataUrl, String baseName, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        long requiredSpace = 1024 * 1024; // Estimate 1MB, adjust as needed
        if (!hasEnoughStorage(requiredSpace)) {
            Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The regex strips a leading data:<type>;base64, header, such as
            // data:text/plain;base64, in front of the payload. A data URL without ";base64" keeps
            // its header, which then fails to decode and ends in the invalid-data toast.
            String base64Data = dataUrl.replaceFirst("^data:[^;]+;base64,", "");
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            // The caller's base name is used when given; otherwise extractFileName builds
            // data_file_<millis>. In both cases the extension for the MIME type is appended if
            // missing.
            String fileName = ensureValidExtension(baseName != null ? baseName : extractFileName(null, dataUrl, mimeType), getExtensionFromMimeType(mimeType));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, mimeType != null && mimeType.startsWith("image") ?
                    Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);

            Uri collection = mimeType != null && mimeType.startsWith("image") ?
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Files.getContentUri("external");
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    os.write(decodedBytes);
                    os.flush();
                    Toast.makeText(this, "File saved to " + (mimeType != null && mimeType.startsWith("image") ? "Pictures" : "Downloads") + "/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("File saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int) System.currentTimeMillis());
                    if (prefs.getBoolean("auto_share_downloads", false)) {
                        shareDownloadedFile(uri.toString());
                    }
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("MainActivity", "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid file data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("MainActivity", "Save file error: ", e);
            Toast.makeText(this, "Error saving file: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Backs the bridge's saveImage. It strips a PNG or JPEG data URL header, decodes the rest to a
     * Bitmap and re-encodes it as PNG in Pictures under a Flier_ timestamped name, so JPEG input
     * is also stored as PNG.
     */
    private void saveImageToStorage(String dataUrl) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        long requiredSpace = 1024 * 1024; // Estimate 1MB, adjust as needed
        if (!hasEnoughStorage(requiredSpace)) {
            Toast.makeText(this, "Insufficient storage space for image", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Both headers are removed with replace, so either is accepted. Any other header stays
            // in the string and makes the decode fail.
            String base64Data = dataUrl.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = "Flier_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    // PNG is lossless, so the quality argument of 100 has no effect for this
                    // format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    Toast.makeText(this, "Flier saved to Pictures/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Flier saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    showDownloadCompletionNotification(uri, fileName, "image/png", (int) System.currentTimeMillis());
                    if (prefs.getBoolean("auto_share_downloads", false)) {
                        shareDownloadedFile(uri.toString());
                    }
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("MainActivity", "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid image data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("MainActivity", "Save image error: ", e);
            Toast.makeText(this, "Error saving flier: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * JavaScript interface for WebView to interact with native Android functionality.
     */
    public class WebAppInterface {
        private final String[][] ttsMp3Voices = {
                {"uk_male", "UK Male (English)"}
        };

        /**
         * Displays a toast message.
         * @param message The message to display.
         */
        @JavascriptInterface
        public void showToast(String message) {
            // Shows page text as a long toast. The scripts from handleBlobUrl and copyImageBase64
            // report their errors through it.
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Saves an image from a data URL to storage.
         * @param dataUrl The data URL of the image (PNG or JPEG Base64).
         */
        @JavascriptInterface
        public void saveImage(String dataUrl) {
            // Delegates to saveImageToStorage, which runs its own permission and space checks.
            saveImageToStorage(dataUrl);
        }

        /**
         * Starts audio recording once the user allows it.
         */
        @JavascriptInterface
        public void startRecording() {
            // Bridge methods run on a WebView background thread, so the confirmation dialog is
            // shown through runOnUiThread. Recording starts only after the user taps Allow; Cancel
            // does nothing.
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Allow this page to record audio?")
                    .setPositiveButton("Allow", (dialog, which) -> MainActivity.this.startRecording())
                    .setNegativeButton("Cancel", null)
                    .show());
        }

        /**
         * Stops audio recording.
         */
        @JavascriptInterface
        public void stopRecording() {
            // Moved to the UI thread, where the Allow handler also calls startRecording.
            runOnUiThread(MainActivity.this::stopRecording);
        }

        /**
         * Saves a file from a data URL with the given base name.
         * @param dataUrl The data URL of the file (e.g., PDF, text).
         * @param baseName The suggested base name for the file.
         */
        @JavascriptInterface
        public void saveFile(String dataUrl, String baseName) {
            // Permissions are checked here and again inside saveDataUrlFile. The null MIME type
            // sends the file to Downloads as application/octet-stream.
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }
            saveDataUrlFile(dataUrl, baseName, null);
        }

        /**
         * Downloads a file from an http(s), file or data URL with an optional MIME type.
         * @param url The URL or data URL to download.
         * @param filename The suggested filename (may be null).
         * @param mimeType The MIME type of the file (may be null).
         */
        @JavascriptInterface
        public void downloadFile(String url, String filename, String mimeType) {
            // Routes by scheme like the WebView download listener. Data URLs are decoded locally,
            // http(s) URLs pass the domain check and go to DownloadManager, and file URLs are
            // copied through MediaStore. A given filename is wrapped as filename="..." so that
            // extractFileName picks it up.
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }

            if (url.startsWith("data:")) {
                saveDataUrlFile(url, filename, mimeType);
            } else if (url.startsWith("http") || url.startsWith("https")) {
                if (isUnsafeUrl(url)) {
                    Toast.makeText(MainActivity.this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
                    return;
                }
                MainActivity.this.downloadFile(url, filename != null ? "filename=\"" + filename + "\"" : null, mimeType);
            } else if (url.startsWith("file://")) {
                handleFileUrl(url, filename != null ? "filename=\"" + filename + "\"" : null, mimeType);
            } else {
                Toast.makeText(MainActivity.this, "Invalid URL format: " + url, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Copies an image's Base64 data URL (from the "Copy Image as Base64" script) to the clipboard.
         * @param dataUrl The data URL of the image.
         */
        @JavascriptInterface
        public void copyBase64Image(String dataUrl) {
            // Receives the JPEG data URL produced by the copyImageBase64 script and puts the whole
            // string on the clipboard.
            copyToClipboard(dataUrl, "Base64 image copied to clipboard");
        }

        /**
         * Returns a JSON array of simulated voices for the Web Speech API.
         * @return JSON string of voices (e.g., [{"name":"UK Male","lang":"en-GB"}]).
         */
        @JavascriptInterface
        public String getVoices() {
            // Returns a fixed JSON list with one en-GB voice without querying the device engine.
            return "[{\"name\":\"UK Male\",\"lang\":\"en-GB\"}]";
        }

        /**
         * Returns a JSON array of available MP3 voices.
         * @return JSON string of voices (e.g., [{"value":"uk_male","name":"UK Male (English)"}]).
         */
        @JavascriptInterface
        public String getTtsMp3Voices() {
            // Returns a fixed JSON list with one voice, matching the only voice generateMp3 sends.
            return "[{\"value\":\"uk_male\",\"name\":\"UK Male (English)\"}]";
        }

        /**
         * Generates an MP3 file using ttsmp3.com's free API and downloads it.
         * @param text The text to synthesize.
         * @param voice The voice name (ignored; "uk_male" is always used).
         * @param rate The speech rate (e.g., 1.0 for normal, 0.5 for slow).
         */
        @JavascriptInterface
        public void generateMp3(String text, String voice, float rate) {
            // Null or blank text stops here. Text over 1000 characters only shows a warning, and
            // the request still goes out.
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(MainActivity.this, "No text to generate MP3", Toast.LENGTH_SHORT).show();
                return;
            }

            if (text.length() > 1000) {
                Toast.makeText(MainActivity.this, "Text exceeds 1000 characters, may fail with free ttsMP3.com API", Toast.LENGTH_LONG).show();
            }

            try {
                String textLower = text.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (textLower.contains(term)) {
                        Toast.makeText(MainActivity.this, "MP3 generation blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The rate maps to three speeds: exactly 1.0 is normal, lower is slow and higher
                // is fast. So 0.9 gives slow and 1.1 gives fast.
                String speed = rate == 1.0f ? "normal" : rate < 1.0f ? "slow" : "fast";
                // Uri.encode escapes spaces and slashes, so the message stays inside the msg
                // parameter. The voice argument is not read; uk_male is always sent.
                String url = "https://ttsmp3.com/makemp3.php?msg=" + Uri.encode(text) + "&lang=" + Uri.encode("uk_male") + "&speed=" + speed;

                // With no content disposition, extractFileName takes the segment after the last
                // slash, makemp3.php?msg=..., cuts it at the query to makemp3.php and appends
                // .mp3. The saved file is named makemp3.php.mp3.
                MainActivity.this.downloadFile(url, null, "audio/mpeg");
            } catch (Exception e) {
                Log.e("MainActivity", "MP3 generation error: ", e);
                Toast.makeText(MainActivity.this, "Error generating MP3: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Speaks text using the on-device TextToSpeech engine.
         * @param text The text to speak.
         * @param ttsVoice The voice name (ignored, using default UK male voice).
         * @param rate The speech rate (e.g., 1.0 for normal, 0.5 for slow).
         */
        @JavascriptInterface
        public void speakText(String text, String ttsVoice, float rate) {
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(MainActivity.this, "No text to speak", Toast.LENGTH_SHORT).show();
                return;
            }

            String textLower = text.toLowerCase(Locale.getDefault());
            for (String term : explicitTerms) {
                if (textLower.contains(term)) {
                    Toast.makeText(MainActivity.this, "Text-to-speech blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Any current speech is stopped before the voice and rate change.
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            Locale selectedLocale = new Locale("en", "GB");
            textToSpeech.setLanguage(selectedLocale);
            // Picks the first en_GB voice whose name still contains "male" once "female" is
            // removed, the same rule used at startup. ttsVoice is not read.
            for (Voice voice : textToSpeech.getVoices()) {
                if (voice.getLocale().toString().equals("en_GB") && voice.getName().toLowerCase().replace("female", "").contains("male")) {
                    textToSpeech.setVoice(voice);
                    break;
                }
            }
            // Stored pitch and speed are applied first, then the page's rate replaces the stored
            // speed, so only the stored pitch carries over. A rate of 1.0 is normal.
            applyTtsSettings();
            textToSpeech.setSpeechRate(rate);

            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }

        /**
         * Stops any ongoing text-to-speech playback.
         */
        @JavascriptInterface
        public void stopSpeaking() {
            // Stops only when the engine reports it is speaking; stop also discards any queued
            // utterances.
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        }
    }
}
