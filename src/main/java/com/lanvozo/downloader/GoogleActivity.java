/*
 * Hosts an in-app browser screen built around a WebView, with a search bar, bottom navigation
 * radio buttons, a scrolling status line and a lock icon that summarises the current page's
 * connection. Downloads arrive through the WebView's download listener or the JavaScript bridge
 * and are routed by URL scheme to DownloadManager, direct MediaStore writes, or page-side scripts
 * that turn blob and image data into data URLs that come back through the bridge. A TextToSpeech
 * engine, tuned by pitch and speed values stored in SharedPreferences, speaks feedback and page
 * text, and a MediaRecorder records microphone audio when page script asks and the user allows it.
 * Background threads share one OkHttp client to fetch an update notice and the newest post IDs of
 * three blog feeds, a WorkManager job repeats the blog check, and pressing home stores the latest
 * IDs so the badge stays hidden until a newer post appears.
 */
package com.lanvozo.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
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
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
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
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Views, preferences, the TextToSpeech engine, the DownloadManager and the receiver are bound in
 * onCreate, and onDestroy releases the engine, the receiver and any active recorder. A new
 * long-lived resource should follow the same pairing.
 */
public class GoogleActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView descriptionText;
    ImageView loadingIcon;
    private ImageView logo;
    private ImageButton clearSearchButton, lockButton;
    private EditText searchInput;
    private ImageButton searchButton;
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it, and filePickerLauncher
     * consumes it once, passing either the chosen URIs or null, then resets it to null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful MediaRecorder.start in startRecording and stopRecording or
     * onDestroy. It blocks a second start and keeps stop from running on an idle recorder.
     */
    private boolean isRecording = false;
    private RadioButton homeButton, toolButton, buyButton, chatButton;
    private DownloadManager downloadManager;
    /**
     * Stays -1 until the first enqueue and then holds the newest DownloadManager ID. The share
     * poller copies it into a local value so a later download does not change which entry it
     * watches.
     */
    private long lastDownloadId = -1;
    /**
     * IDs enqueued by this activity, held in a concurrent key set from ConcurrentHashMap.
     * Membership is how downloadReceiver tells its own completions from the broadcasts for
     * downloads started elsewhere.
     */
    private final Set<Long> downloadIds = ConcurrentHashMap.newKeySet();
    /**
     * Written in onPageStarted with the URL of the page that began loading.
     */
    private String currentPageUrl;
    /**
     * Content URI string of the MediaStore entry for the current recording. stopRecording hands it
     * to the page's onRecordingStopped hook.
     */
    private String audioFilePath;
    /**
     * Host suffixes checked by isUnsafeUrl. A host matches when it ends with an entry, so an entry
     * such as bad.test also covers cdn.bad.test.
     */
    private final Set<String> unsafeDomains = new HashSet<>(Arrays.asList());
    private TextToSpeech textToSpeech;
    /**
     * Substrings compared against lower-cased text, so entries must be lower-case to ever match.
     * Search queries, page text queued for reading, URLs, speech requests and MP3 requests are
     * refused when their text contains any entry.
     */
    private final Set<String> explicitTerms = new HashSet<>(Arrays.asList());
    private SharedPreferences prefs;
    /**
     * Captured in onCreate before any status message recolours the text, so
     * resetDescriptionRunnable and onPageFinished can restore it.
     */
    private int originalDescriptionTextColor;
    private Runnable resetDescriptionRunnable;
    /**
     * Status text to return to after a page load. fetchAppUpdates replaces it with the fetched
     * notice or an error message, so later resets show that result instead of the loading text.
     */
    private String originalDescriptionText = "Loading updates...";
    /**
     * Bound to the main looper so the delayed status reset touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client shared by the update fetch and both blog threads, so they reuse its connection
     * pool.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private static final String TAG = "GoogleActivity";
    /**
     * Host and URL that updateRadioButtonSelection treats as the home page.
     */
    private static final String MANDATORY_HOST = "home.example";
    private static final String MANDATORY_URL = "https://home.example";
    /**
     * Preference key rewritten on every page start and read on a fresh launch, so the app reopens
     * at the last page that began loading.
     */
    private static final String PREF_LAST_URL = "last_visited_url";
    private Dialog ttsSettingsDialog;
    private Button upgradeButton, loginButton;
    private FrameLayout loginOverlay, proUserOverlay;
    /**
     * Last WebView state bundle, written in onSaveInstanceState and read on restore and on
     * configuration change.
     */
    private Bundle webViewState;
    /**
     * Preference keys holding the post ID last marked read for each feed, one per BlogSite entry.
     */
    private static final String KEY_LAST_ID_NG = "lastPostId_NG";
    private static final String KEY_LAST_ID_COM = "lastPostId_COM";
    private static final String KEY_LAST_ID_APPS = "lastPostId_APPS";
    /**
     * Each endpoint asks a wp-json posts route for one post ordered by date descending, so element
     * 0 of the returned array is the newest post. The list is built with an anonymous ArrayList
     * subclass whose instance initializer adds the three entries.
     */
    private final List<BlogSite> blogSites = new ArrayList<BlogSite>() {{
        add(new BlogSite("https://home.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_NG));
        add(new BlogSite("https://news.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_COM));
        add(new BlogSite("https://tools.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_APPS));
    }};
    private boolean isInitialWebViewLoad = true;
    /**
     * Shown by checkForNewPost when any feed has a post newer than its stored ID, and hidden by
     * markAsReadAndHideBadge.
     */
    private View notificationBadge;
    private static final long USER_STATUS_CHECK_INTERVAL_MS = 1 * 60 * 1000;

    private final Handler statusCheckHandler = new Handler(Looper.getMainLooper());
    private Runnable statusCheckRunnable;

    /**
     * Pairs a feed endpoint with the preference key of its last read post ID. checkForNewPost and
     * markAsReadAndHideBadge walk the same list, so a site added here is both checked and marked
     * read.
     */
    private static class BlogSite {
        String apiUrl;
        String prefKey;

        BlogSite(String apiUrl, String prefKey) {
            this.apiUrl = apiUrl;
            this.prefKey = prefKey;
        }
    }

    /**
     * Handles the system download-complete broadcast for downloads this activity started: it reads
     * the row back from DownloadManager and, on success, gives a toast, optional speech and a
     * notification that opens the file.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which is never an enqueued ID, so the
            // remove below fails and nothing happens.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // remove returns true only the first time an ID is seen, so each of this activity's
            // downloads is handled once and other downloads are ignored.
            if (downloadIds.remove(id)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only a successful status produces feedback. Failed or other rows drop
                    // through with no message, and the ID has already left the set.
                    if (columnIndex != -1 && cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(GoogleActivity.this, "Download completed: Check Downloads folder", Toast.LENGTH_SHORT).show();
                        if (prefs.getBoolean("tts_feedback", true)) {
                            textToSpeech.speak("Download completed", TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                        int titleColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        // Falls back to a generic phrase when the title column is missing, and the
                        // notification text appends its own suffix to whichever string is used.
                        String fileName = (titleColumnIndex != -1) ? cursor.getString(titleColumnIndex) : "Your file has been saved!";
                        int uriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String downloadedUriStr = (uriColumnIndex != -1) ? cursor.getString(uriColumnIndex) : null;
                        // The local URI column only tests that a file exists.
                        // getUriForDownloadedFile supplies a content URI that another app can open
                        // through the read-grant flag in the notification intent.
                        Uri downloadedUri = (downloadedUriStr != null) ? downloadManager.getUriForDownloadedFile(id) : null;
                        int mediaTypeColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                        String mimeType = (mediaTypeColumnIndex != -1) ? cursor.getString(mediaTypeColumnIndex) : "application/octet-stream";
                        // The long ID is cast to int for use as both the notification ID and the
                        // PendingIntent request code.
                        showDownloadCompletionNotification(downloadedUri, fileName, mimeType, (int) id);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    };

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity starts. Every permission request in this class goes through this one launcher.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                // The entries are copied into a map, and a single false value marks the whole
                // request as not fully granted.
                Map<String, Boolean> results = new HashMap<>();
                boolean allGranted = true;
                for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                    results.put(entry.getKey(), entry.getValue());
                    if (!entry.getValue()) allGranted = false;
                }
                if (!allGranted) {
                    // Lists each denied permission on its own line under its readable name from
                    // getPermissionName. If the system returns an empty map, nothing is shown.
                    StringBuilder deniedPermissions = new StringBuilder("Please enable the following permissions in Settings:\n");
                    for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                        if (!entry.getValue()) {
                            deniedPermissions.append("- ").append(getPermissionName(entry.getKey())).append("\n");
                        }
                    }
                    Toast.makeText(this, deniedPermissions.toString(), Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Delivers the system picker result to the WebView's pending file-chooser callback.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A result with no pending callback is ignored, which covers a picker closing
                // after the callback was already answered.
                if (filePathCallback == null) {
                    return;
                }
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    // A multi-select result arrives as ClipData, one URI per item, and takes
                    // precedence over the single data URI.
                    if (data.getClipData() != null) {
                        Uri[] uris = new Uri[data.getClipData().getItemCount()];
                        for (int i = 0; i < uris.length; i++) {
                            uris[i] = data.getClipData().getItemAt(i).getUri();
                        }
                        filePathCallback.onReceiveValue(uris);
                    } else if (data.getData() != null) {
                        Uri[] uris = new Uri[]{data.getData()};
                        filePathCallback.onReceiveValue(uris);
                    } else {
                        // Passing null tells the WebView the chooser was cancelled, so the page's
                        // file input stays empty.
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    filePathCallback.onReceiveValue(null);
                }
                // Cleared after every delivery so a later result cannot answer a callback a second
                // time.
                filePathCallback = null;
            });

    // Consumes touch events and tracks whether the gesture has turned into a scroll.
    private final View.OnTouchListener webviewBlockerListener = new View.OnTouchListener() {
        private float startX;
        private float startY;
        private boolean isScrolling = false;
        private int touchSlop = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The slop is read lazily from the touched view's context, since the listener is built
            // as a field before any view exists.
            if (touchSlop == 0) {
                touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    isScrolling = false;
                    // Returning true for down, move, up and cancel consumes the whole gesture.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = Math.abs(event.getX() - startX);
                    float deltaY = Math.abs(event.getY() - startY);
                    // The slop is compared on each axis separately. For example, with a slop of 24
                    // px a 10 px drift stays a tap, while a 30 px horizontal move marks the
                    // gesture as a scroll.
                    if (!isScrolling && (deltaX > touchSlop || deltaY > touchSlop)) {
                        isScrolling = true;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Wires the whole screen in order: theme, window, notification channel, views, WebView
     * settings and bridge, TTS, listeners, permission request, first page load and the periodic
     * blog job. The order matters where noted below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is chosen before super.onCreate so the activity is inflated with the stored
        // theme. The default is dark when no preference exists.
        prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.parseColor("#262626"));

        // Notification channels exist only from API 26. The ID must match the one used in
        // showDownloadCompletionNotification, and creating an existing channel again leaves it in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("genf_notifications", "Genf Notifications", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.xaiSwipeRefresh);
        descriptionText = findViewById(R.id.descriptionText);
        loadingIcon = findViewById(R.id.loadingIcon);
        searchInput = findViewById(R.id.searchInput);
        searchButton = findViewById(R.id.searchButton);
        clearSearchButton = findViewById(R.id.clearSearchButton);
        lockButton = findViewById(R.id.lockButton);
        logo = findViewById(R.id.logo);
        homeButton = findViewById(R.id.home);
        toolButton = findViewById(R.id.tool);
        buyButton = findViewById(R.id.buy);
        chatButton = findViewById(R.id.chat);
        notificationBadge = findViewById(R.id.notification_badge);

        // The loading icon is raised above sibling views and hidden one second later by the
        // delayed post below.
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.bringToFront();

        WebSettings webSettings = webView.getSettings();
        // Every request in this WebView sends this fixed mobile browser user-agent string.
        webSettings.setUserAgentString("Mozilla/50 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // File and content access stay enabled for file and asset pages, while the two settings
        // applied further down stop file URLs from reading other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Page scripts reach the bridge under the name Android. The scripts built in
        // copyImageBase64 and handleBlobUrl call Android.downloadFile, Android.copyBase64Image and
        // Android.showToast, so renaming it breaks them.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        // Runs on the main thread's looper because onCreate is on the main thread.
        new Handler().postDelayed(() -> loadingIcon.setVisibility(View.GONE), 1000);

        originalDescriptionTextColor = descriptionText.getCurrentTextColor();
        // A marquee only scrolls when the text is single-line and the view is selected.
        descriptionText.setSingleLine(true);
        descriptionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        descriptionText.setMarqueeRepeatLimit(-1);
        descriptionText.setSelected(true);

        // Restores the status line after the temporary message that onPageStarted shows.
        resetDescriptionRunnable = () -> {
            descriptionText.setText(originalDescriptionText);
            descriptionText.setTextColor(originalDescriptionTextColor);
        };

        fetchAppUpdates();

        // The completion broadcast comes from the system download service, so on API 33 and later
        // the receiver is registered with the exported flag that this registerReceiver overload
        // requires.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        // The engine starts asynchronously. Voice, language and stored pitch and speed are applied
        // only once the listener reports success.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Locale locale = new Locale("en", "GB");
                textToSpeech.setLanguage(locale);
                Set<Voice> voices = textToSpeech.getVoices();
                for (Voice voice : voices) {
                    // The word female is removed before testing for male, because female itself
                    // contains male. A voice named en-gb-x-female becomes en-gb-x- and is skipped,
                    // while en-gb-x-male is kept.
                    if (voice.getLocale().toString().equals(locale.toString()) && voice.getName().toLowerCase().replace("female", "").contains("male")) {
                        textToSpeech.setVoice(voice);
                        break;
                    }
                }
                applyTtsSettings();
            } else {
                Toast.makeText(this, "Text-to-speech initialization failed", Toast.LENGTH_SHORT).show();
            }
        });

        descriptionText.setSelected(true);

        // The keyboard's search or go action, or an Enter key press, runs the same code path as
        // tapping the search button.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                searchButton.performClick();
                return true;
            }
            return false;
        });

        searchButton.setOnClickListener(v -> {
            String query = searchInput.getText().toString().trim();
            // A blank or whitespace-only query is refused before any filtering or loading.
            if (query.isEmpty()) {
                Toast.makeText(this, "Please enter a search query", Toast.LENGTH_SHORT).show();
                return;
            }

            // Lower-cased with the default locale before the substring test against explicitTerms.
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            for (String term : explicitTerms) {
                if (lowerQuery.contains(term)) {
                    Toast.makeText(this, "Search blocked due to inappropriate content", Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Search blocked due to inappropriate content", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    return;
                }
            }

            try {
                // The query is form-encoded, so cats & dogs becomes cats+%26+dogs. The strict
                // safe-search and dark theme parameters are always added to the search URL.
                String encodedQuery = java.net.URLEncoder.encode(query, "UTF-8");
                String searchUrl = "https://www.google.com/search?q=" + encodedQuery + "&safe=strict&theme=dark";
                webView.loadUrl(searchUrl);
                if (prefs.getBoolean("tts_feedback", true)) {
                    textToSpeech.speak("Searching for " + query, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Search error: ", e);
                Toast.makeText(this, "Error performing search: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Clearing also hides the button. No code here shows it again.
        clearSearchButton.setOnClickListener(v -> {
            searchInput.setText("");
            clearSearchButton.setVisibility(View.GONE);
        });

        lockButton.setOnClickListener(v -> showWebsiteSafetyDialog());
        logo.setOnClickListener(v -> showTtsSettingsDialog());

        homeButton.setOnClickListener(v -> handleHomeButtonClick());

        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity
        // instead of stacking a new one. The radio states are then set by hand, since no URL
        // change happens here.
        toolButton.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            v.getContext().startActivity(intent);
            toolButton.setChecked(true);
            homeButton.setChecked(false);
            buyButton.setChecked(false);
            chatButton.setChecked(false);
        });

        buyButton.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), OnlineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            v.getContext().startActivity(intent);
            buyButton.setChecked(true);
            homeButton.setChecked(false);
            toolButton.setChecked(false);
            chatButton.setChecked(false);
        });

        // Passes the sentinel string settings, which updateRadioButtonSelection matches exactly to
        // check the chat button.
        chatButton.setOnClickListener(v -> {
            startActivity(new Intent(GoogleActivity.this, SettingsActivity.class));
            updateRadioButtonSelection("settings");
        });

        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Text zoom is a percentage with a default of 100. Offline mode makes the WebView prefer
        // cached copies and use the network only on a miss.
        webSettings.setTextZoom(prefs.getInt("text_size", 100));
        webSettings.setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);

        webView.setLongClickable(true);
        // Consuming the long press opens the custom context menu in place of the WebView's own
        // selection behaviour.
        webView.setOnLongClickListener(v -> {
            showContextMenuDialog();
            return true;
        });
        // Routes by scheme in order: base64 JPEG or PNG data URLs are decoded to a bitmap, other
        // data URLs are decoded to bytes, blob URLs are fetched by page script, file URLs are
        // copied, and http or https URLs go to DownloadManager after the unsafe check. The http
        // prefix also covers https.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url.startsWith("data:image/jpeg;base64,") || url.startsWith("data:image/png;base64,")) {
                saveDataUrlImage(url);
            } else if (url.startsWith("data:")) {
                String fileName = extractFileName(contentDisposition, url, mimeType);
                saveDataUrlFile(url, fileName, mimeType);
            } else if (url.startsWith("blob:")) {
                handleBlobUrl(url, contentDisposition, mimeType);
            } else if (url.startsWith("file://")) {
                handleFileUrl(url, contentDisposition, mimeType);
            } else if (url.startsWith("http") || url.startsWith("https")) {
                if (isUnsafeUrl(url)) {
                    Toast.makeText(this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
                    return;
                }
                downloadFile(url, contentDisposition, mimeType);
            } else {
                Toast.makeText(this, "Unsupported URL scheme: " + url, Toast.LENGTH_SHORT).show();
            }
        });

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        // A pull to refresh reloads the current page, and onPageFinished and onProgressChanged end
        // the spinner.
        swipeRefresh.setOnRefreshListener(() -> {
            isInitialWebViewLoad = true;
            webView.reload();
        });

        // Asked on every creation. The launcher result lists any still-denied permission in a
        // toast.
        requestAllPermissions();

        // After recreation the saved WebView history is restored and the nav buttons follow the
        // restored URL. Nothing new is loaded.
        if (savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle("webViewState");
            if (webViewState != null) {
                webView.restoreState(webViewState);
            }
            updateRadioButtonSelection(webView.getUrl());
        } else {
            // On a fresh start the target_url extra is used only when open_blog_link is true and
            // the URL is present. Otherwise the last started page is loaded, or the home site when
            // none is stored.
            String lastUrl = prefs.getString(PREF_LAST_URL, "https://home.example");
            String targetUrl = getIntent().getStringExtra("target_url");
            boolean openBlogLink = getIntent().getBooleanExtra("open_blog_link", false);

            if (openBlogLink && targetUrl != null) {
                webView.loadUrl(targetUrl);
            } else {
                webView.loadUrl(lastUrl);
            }
        }

        // Queues the periodic blog check. The KEEP policy in schedulePeriodicBlogCheck stops
        // repeated creations from resetting its schedule.
        schedulePeriodicBlogCheck();
    }

    /**
     * Decodes a base64 data URL and writes it to a new MediaStore entry, under Pictures for image
     * types and Downloads otherwise, then shows a notification that opens it. Reached from the
     * download listener and from the bridge.
     */
    private void saveDataUrlFile(String dataUrl, String fileName, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        // Requires more than 1,048,576 bytes free in the public Downloads directory, whichever
        // folder the file will go to.
        if (!hasEnoughStorage(1024 * 1024)) { // Require at least 1MB
            Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Extract MIME type from dataUrl if not provided
            if (mimeType == null || mimeType.isEmpty() || mimeType.equals("application/octet-stream")) {
                Pattern mimePattern = Pattern.compile("^data:([^;]+);base64,");
                Matcher matcher = mimePattern.matcher(dataUrl);
                if (matcher.find()) {
                    mimeType = matcher.group(1);
                } else {
                    mimeType = "application/octet-stream";
                }
            }

            // Decode the base64 data
            String base64Data = dataUrl.replaceFirst("^data:[^;]+;base64,", "");
            byte[] fileData = Base64.decode(base64Data, Base64.DEFAULT);

            // Ensure fileName has a valid extension based on mimeType
            String extension = getExtensionFromMimeType(mimeType);
            // A caller-supplied name gets the type's extension appended when it lacks it. With no
            // name, one is derived from the data URL.
            fileName = ensureValidExtension(fileName != null ? fileName : extractFileName(null, dataUrl, mimeType), extension);

            // Save to external storage
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // The target folder is chosen by MIME prefix, so image/png goes to Pictures and
            // application/pdf to Downloads. The toast below repeats the same test to name the
            // folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, mimeType != null && mimeType.startsWith("image") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);

            Uri uri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            // The stream closes when the try block ends, after flush and before the notification.
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    os.write(fileData);
                    os.flush();
                    Toast.makeText(this, "File saved to " + (mimeType != null && mimeType.startsWith("image") ? "Pictures" : "Downloads") + "/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("File saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    // The current time in milliseconds, truncated to int, serves as both the
                    // notification ID and the PendingIntent request code, so successive saves do
                    // not replace each other's notification.
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int) System.currentTimeMillis());
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid file data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "Save file: ", e);
            Toast.makeText(this, "Error saving file: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reapplies theme, text zoom, cache mode and TTS values from preferences, so changes saved
     * while the activity was in the background take effect, then refreshes the lock icon and the
     * new-post badge.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppCompatDelegate.setDefaultNightMode(prefs.getBoolean("dark_theme", true) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        webView.getSettings().setTextZoom(prefs.getInt("text_size", 100));
        webView.getSettings().setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        applyTtsSettings();
        updateLockButtonIcon(webView.getUrl());
        // Each resume starts another network check on a new thread.
        checkForNewPost();

    }

    /**
     * Posts a notification on the shared channel. When a URI is present, tapping it opens the file
     * in any app that handles its MIME type.
     */
    private void showDownloadCompletionNotification(Uri fileUri, String fileName, String mimeType, int notificationId) {
        // From API 33 notifications need runtime permission. Without it the method logs and
        // returns, and the file stays saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Notification permission not granted, cannot show download completion notification.");
                return;
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "genf_notifications")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Download Complete")
                .setContentText(fileName + " has been saved!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // With no URI the notification has no tap action and just dismisses itself through
        // auto-cancel.
        if (fileUri != null) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(fileUri, mimeType);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. The per-notification
            // request code keeps FLAG_UPDATE_CURRENT from rewriting another notification's intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Fetches the update notice on a new thread, because OkHttp's execute blocks and Android
     * forbids network calls on the main thread. The result goes back to the UI thread to update
     * the status line.
     */
    private void fetchAppUpdates() {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://home.example/app-updates")
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String htmlContent = response.body().string();
                    // Only the first preformatted block of the returned page is shown.
                    String updatesText = extractPreContent(htmlContent);

                    runOnUiThread(() -> {
                        if (updatesText != null && !updatesText.isEmpty()) {
                            // Updating originalDescriptionText as well as the view makes later
                            // page-load resets show the notice instead of the loading text.
                            originalDescriptionText = updatesText;
                            descriptionText.setText(updatesText);
                        } else {
                            originalDescriptionText = "No updates found.";
                            descriptionText.setText("No updates found.");
                        }
                    });
                } else {
                    // The response is closed on this branch before the failure message is posted.
                    response.close();
                    runOnUiThread(() -> {
                        originalDescriptionText = "Unable to load updates.";
                        descriptionText.setText("Unable to load updates.");
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching updates: ", e);
                runOnUiThread(() -> {
                    originalDescriptionText = "Unable to load updates.";
                    descriptionText.setText("Unable to load updates.");
                });
            }
        }).start();
    }

    /**
     * Returns the trimmed text of the first pre element, or null when there is none. DOTALL lets
     * the block span lines and the lazy match stops at the first closing tag, so <pre> v2 notes
     * </pre><pre>x</pre> yields v2 notes.
     */
    private String extractPreContent(String html) {
        Matcher matcher = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL).matcher(html);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Collects the visible page text with a script and speaks it through TextToSpeech after the
     * length cap and the term filter.
     */
    private void readWebViewContent() {
        // The script walks the DOM recursively, skipping buttons, links, scripts, styles and
        // elements hidden through display or visibility, and joins each non-blank trimmed text
        // node followed by a space.
        String jsCode = "function getTextNodes(node) {" +
                "  let text = '';" +
                "  if (node.nodeType === Node.ELEMENT_NODE) {" +
                "    if (node.tagName.toLowerCase() === 'button' || node.tagName.toLowerCase() === 'a' || " +
                "        node.tagName.toLowerCase() === 'script' || node.tagName.toLowerCase() === 'style' || " +
                "        window.getComputedStyle(node).display === 'none' || " +
                "        window.getComputedStyle(node).visibility === 'hidden') {" +
                "      return '';" +
                "    }" +
                "    for (let child of node.childNodes) {" +
                "      text += getTextNodes(child);" +
                "    }" +
                "  } else if (node.nodeType === Node.TEXT_NODE && node.nodeValue.trim() !== '') {" +
                "    text += node.nodeValue.trim() + ' ';" +
                "  }" +
                "  return text;" +
                "}" +
                "getTextNodes(document.body);";

        // The callback receives the script result as a JSON value, so a string comes back wrapped
        // in quotes and an undefined result arrives as the text null.
        webView.evaluateJavascript(jsCode, value -> {
            if (value != null && !value.equals("null") && !value.trim().isEmpty()) {
                // Removes only the surrounding quotes of the JSON string.
                String cleanText = value.replaceAll("^\"|\"$", "").trim();
                if (cleanText.isEmpty()) {
                    Toast.makeText(this, "No readable text found on the page", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Text is capped at 4000 characters plus an ellipsis, so a 5000-character page is
                // read as its first 4000 characters followed by three dots, 4003 in all.
                String finalText = cleanText.length() > 4000 ? cleanText.substring(0, 4000) + "..." : cleanText;

                String lowerText = finalText.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (lowerText.contains(term)) {
                        Toast.makeText(this, "Reading blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                        if (prefs.getBoolean("tts_feedback", true)) {
                            textToSpeech.speak("Reading blocked due to inappropriate content", TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                        return;
                    }
                }

                // Stops any current utterance so the page text replaces it instead of waiting
                // behind it.
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }

                // Reloads pitch and speed from preferences in case they changed since the engine
                // was set up.
                applyTtsSettings();

                textToSpeech.speak(finalText, TextToSpeech.QUEUE_FLUSH, null, null);
                Toast.makeText(this, "Reading page content", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "No readable text found on the page", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a dim, untitled dialog whose two seek bars edit the stored pitch and speed, and whose
     * buttons start page reading, stop speech or close.
     */
    private void showTtsSettingsDialog() {
        // The field is reassigned on each call, and the button listeners dismiss whichever dialog
        // the field holds when they run.
        ttsSettingsDialog = new Dialog(this, R.style.SplashTheme);
        ttsSettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ttsSettingsDialog.setContentView(R.layout.dialog_tts_settings);

        Window window = ttsSettingsDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(layoutParams);
        }

        SeekBar pitchSeekBar = ttsSettingsDialog.findViewById(R.id.pitchSeekBar);
        SeekBar speedSeekBar = ttsSettingsDialog.findViewById(R.id.speedSeekBar);
        Button startTtsButton = ttsSettingsDialog.findViewById(R.id.startTtsButton);
        Button stopTtsButton = ttsSettingsDialog.findViewById(R.id.stopTtsButton);
        Button closeTtsButton = ttsSettingsDialog.findViewById(R.id.closeTtsButton);

        // Progress values are percentages, so the default of 100 maps to a pitch and rate of 1.0
        // in applyTtsSettings.
        int currentPitch = prefs.getInt("tts_pitch", 100);
        int currentSpeed = prefs.getInt("tts_speed", 100);
        pitchSeekBar.setProgress(currentPitch);
        speedSeekBar.setProgress(currentSpeed);

        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are saved and applied, not programmatic progress changes.
                if (fromUser) {
                    prefs.edit().putInt("tts_pitch", progress).apply();
                    applyTtsSettings();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    prefs.edit().putInt("tts_speed", progress).apply();
                    applyTtsSettings();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Reading starts before the dialog closes, and the script callback speaks once the page
        // returns its text.
        startTtsButton.setOnClickListener(v -> {
            readWebViewContent();
            ttsSettingsDialog.dismiss();
        });

        stopTtsButton.setOnClickListener(v -> {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
                Toast.makeText(this, "TTS stopped", Toast.LENGTH_SHORT).show();
            }
            ttsSettingsDialog.dismiss();
        });

        closeTtsButton.setOnClickListener(v -> ttsSettingsDialog.dismiss());

        ttsSettingsDialog.show();
    }

    /**
     * Opens links for two social hosts in their own apps by pinning the intent to each app's
     * package. Returns true only when an activity was started, so a missing app leaves the link to
     * the WebView.
     */
    private boolean handleSocialMediaDeepLink(String url) {
        Uri parsedUri = Uri.parse(url);
        // A URL without a host yields an empty string, which matches neither host test.
        String host = parsedUri.getHost() != null ? parsedUri.getHost().toLowerCase(Locale.getDefault()) : "";

        Intent intent = null;

        // The host test is a substring match, so any subdomain of these hosts also matches. The
        // short link form is matched by URL prefix instead.
        if (host.contains("whatsapp.com") || url.startsWith("https://wa.me")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.whatsapp");
        }
        else if (host.contains("tiktok.com")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.zhiliaoapp.musically");
        }

        if (intent != null) {
            try {
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Common fallback for failed intent launches: it shows a toast and loads the search home page
     * in the WebView.
     */
    private void redirectToGoogle() {
        Toast.makeText(this, "Redirected to Google due to intent error", Toast.LENGTH_SHORT).show();
        webView.loadUrl("https://www.google.com");
    }

    /**
     * Builds a context menu for the long-pressed element. The WebView hit test decides whether
     * link, image or page actions are shown.
     */
    private void showContextMenuDialog() {
        // The hit-test type, its extra value and the page URL are read once and captured by the
        // button listeners below.
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        String extra = result.getExtra();
        String pageUrl = webView.getUrl();

        Dialog dialog = new Dialog(this, R.style.SplashTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_context_menu);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(layoutParams);
        }

        TextView title = dialog.findViewById(R.id.context_menu_title);
        Button openLink = dialog.findViewById(R.id.context_open_link);
        Button openBackground = dialog.findViewById(R.id.context_open_background);
        Button copyLink = dialog.findViewById(R.id.context_copy_link);
        Button shareLink = dialog.findViewById(R.id.context_share_link);
        Button createShortcut = dialog.findViewById(R.id.context_create_shortcut);
        Button saveImage = dialog.findViewById(R.id.context_save_image);
        Button copyImageUrl = dialog.findViewById(R.id.context_copy_image_url);
        Button copyImageBase64 = dialog.findViewById(R.id.context_copy_image_base64);
        Button shareImage = dialog.findViewById(R.id.context_share_image);
        Button copyPageUrl = dialog.findViewById(R.id.context_copy_page_url);
        Button openExternal = dialog.findViewById(R.id.context_open_external);
        Button cancel = dialog.findViewById(R.id.context_cancel);

        // Every optional button starts hidden, and the switch below reveals only the group for the
        // hit type.
        openLink.setVisibility(View.GONE);
        openBackground.setVisibility(View.GONE);
        copyLink.setVisibility(View.GONE);
        shareLink.setVisibility(View.GONE);
        createShortcut.setVisibility(View.GONE);
        saveImage.setVisibility(View.GONE);
        copyImageUrl.setVisibility(View.GONE);
        copyImageBase64.setVisibility(View.GONE);
        shareImage.setVisibility(View.GONE);
        copyPageUrl.setVisibility(View.GONE);
        openExternal.setVisibility(View.GONE);

        // A link hit shows link actions. An image, including an image inside a link, shows image
        // actions with the image source as the extra value. Any other hit shows page actions.
        switch (type) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                title.setText("Link Options");
                openLink.setVisibility(View.VISIBLE);
                openBackground.setVisibility(View.VISIBLE);
                copyLink.setVisibility(View.VISIBLE);
                shareLink.setVisibility(View.VISIBLE);
                createShortcut.setVisibility(View.VISIBLE);

                openLink.setOnClickListener(v -> {
                    if (extra != null) webView.loadUrl(extra);
                    dialog.dismiss();
                });
                // Only records the URL in preferences through addBackgroundLink. Nothing here
                // opens it.
                openBackground.setOnClickListener(v -> {
                    if (extra != null) {
                        addBackgroundLink(extra);
                        Toast.makeText(this, "Link added to background tabs", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
                copyLink.setOnClickListener(v -> {
                    if (extra != null) {
                        copyToClipboard(extra, "Link copied to clipboard");
                    }
                    dialog.dismiss();
                });
                shareLink.setOnClickListener(v -> {
                    if (extra != null) {
                        shareUrl(extra);
                    }
                    dialog.dismiss();
                });
                // The link URL serves as both the shortcut target and its label, which
                // createShortcut truncates to 30 characters for the short label.
                createShortcut.setOnClickListener(v -> {
                    if (extra != null) {
                        createShortcut(extra, extra);
                        Toast.makeText(this, "Shortcut created", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
                break;

            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                title.setText("Image Options");
                saveImage.setVisibility(View.VISIBLE);
                copyImageUrl.setVisibility(View.VISIBLE);
                copyImageBase64.setVisibility(View.VISIBLE);
                shareImage.setVisibility(View.VISIBLE);
                saveImage.setOnClickListener(v -> {
                    if (extra != null) {
                        saveImageFromUrl(extra);
                    }
                    dialog.dismiss();
                });
                copyImageUrl.setOnClickListener(v -> {
                    if (extra != null) {
                        copyToClipboard(extra, "Image URL copied to clipboard");
                    }
                    dialog.dismiss();
                });
                copyImageBase64.setOnClickListener(v -> {
                    if (extra != null) {
                        copyImageBase64(extra);
                    }
                    dialog.dismiss();
                });
                // Sharing reuses the save path with the share flag, so the file is downloaded
                // first and shared once DownloadManager reports success.
                shareImage.setOnClickListener(v -> {
                    if (extra != null) {
                        saveImageFromUrl(extra, true);
                    }
                    dialog.dismiss();
                });
                break;

            default:
                title.setText("Page Options");
                copyPageUrl.setVisibility(View.VISIBLE);
                openExternal.setVisibility(View.VISIBLE);
                // The page URL comes from the WebView at the moment of the long press, not from
                // the hit test.
                copyPageUrl.setOnClickListener(v -> {
                    if (pageUrl != null) {
                        copyToClipboard(pageUrl, "Page URL copied");
                    }
                    dialog.dismiss();
                });
                openExternal.setOnClickListener(v -> {
                    if (pageUrl != null) {
                        openInExternalBrowser(pageUrl);
                    }
                    dialog.dismiss();
                });
                break;
        }

        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Adds the URL to a stored string set. The set returned by getStringSet must not be modified,
     * so it is copied before adding and written back. A duplicate URL leaves the set unchanged.
     */
    private void addBackgroundLink(String url) {
        Set<String> backgroundLinks = new HashSet<>(prefs.getStringSet("background_links", new HashSet<>()));
        backgroundLinks.add(url);
        prefs.edit().putStringSet("background_links", backgroundLinks).apply();
    }

    /**
     * Pins a home-screen shortcut that opens the URL with ACTION_VIEW. From API 26 it uses
     * ShortcutManager when the launcher supports pinning, and otherwise sends the launcher's
     * install-shortcut broadcast.
     */
    private void createShortcut(String url, String title) {
        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setData(Uri.parse(url));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The ID is built from the encoded URL, so pinning the same URL again reuses the
                // same shortcut ID.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "shortcut_" + Uri.encode(url))
                        .setShortLabel(title.length() > 30 ? title.substring(0, 30) : title)
                        .setLongLabel(title)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_lock_secure))
                        .setIntent(shortcutIntent)
                        .build();

                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // When the launcher cannot pin shortcuts, the legacy broadcast is sent even on
                // newer API levels.
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    shortcutManager.requestPinShortcut(shortcut, null);
                } else {
                    Intent legacyIntent = new Intent();
                    legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title.length() > 30 ? title.substring(0, 30) : title);
                    legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_lock_secure));
                    legacyIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(legacyIntent);
                }
            } else {
                Intent legacyIntent = new Intent();
                legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title.length() > 30 ? title.substring(0, 30) : title);
                legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_lock_secure));
                legacyIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(legacyIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating shortcut: ", e);
            Toast.makeText(this, "Failed to create shortcut", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has the page load the image again, draw it on a canvas and export a JPEG data URL, which it
     * passes back to Android.copyBase64Image for the clipboard. Load errors come back as a toast
     * through Android.showToast.
     */
    private void copyImageBase64(String url) {
        String jsCode = "javascript:(function() {" +
                "var img = new Image();" +
                "img.crossOrigin = 'Anonymous';" +
                "img.src = '" + escapeJsString(url) + "';" +
                "img.onload = function() {" +
                "    var canvas = document.createElement('canvas');" +
                "    canvas.width = img.width;" +
                "    canvas.height = img.height;" +
                "    canvas.getContext('2d').drawImage(img, 0, 0);" +
                "    var dataUrl = canvas.toDataURL('image/jpeg');" +
                "    Android.copyBase64Image(dataUrl);" +
                "};" +
                "img.onerror = function() {" +
                "    Android.showToast('Error loading image for Base64 conversion');" +
                "};" +
                "})()";
        webView.evaluateJavascript(jsCode, null);
    }

    /**
     * Hands the URL to any app handling ACTION_VIEW. If none can be started, the WebView loads the
     * search page instead.
     */
    private void openInExternalBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error opening browser: ", e);
            redirectToGoogle();
        }
    }

    /**
     * The clip label is always URL, including when the text is a base64 image.
     */
    private void copyToClipboard(String text, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("URL", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares the URL as plain text through the system chooser.
     */
    private void shareUrl(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared URL");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share URL"));
        } catch (Exception e) {
            redirectToGoogle();
        }
    }

    private void saveImageFromUrl(String url) {
        saveImageFromUrl(url, false);
    }

    /**
     * Downloads an image URL through DownloadManager with a timestamped name, optionally sharing
     * it when done. Permission and unsafe-URL checks come first.
     */
    private void saveImageFromUrl(String url, boolean share) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (isUnsafeUrl(url)) {
            Toast.makeText(this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
            return;
        }

        // The type is guessed only from the URL's name, and anything that is not an image type
        // becomes image/jpeg. For example, photo.png yields image/png and then .png.
        String mimeType = URLConnection.guessContentTypeFromName(url);
        if (mimeType == null || !mimeType.startsWith("image/")) {
            mimeType = "image/jpeg";
        }

        String extension = getExtensionFromMimeType(mimeType);
        // Reached when the MIME type has no mapped extension. The URL text then picks .png or .gif
        // by substring and .jpg otherwise.
        if (extension.isEmpty()) {
            String urlLower = url.toLowerCase();
            if (urlLower.contains(".png")) {
                extension = ".png";
            } else if (urlLower.contains(".gif")) {
                extension = ".gif";
            } else {
                extension = ".jpg";
            }
        }

        // The name has second precision, so two saves within the same second get the same name.
        String fileName = "Image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + extension;

        // A synthetic content-disposition carries the chosen name, so extractFileName's filename
        // pattern picks it up unchanged.
        downloadFile(url, "filename=\"" + fileName + "\"", mimeType, share);
    }

    /**
     * Converts stored percentages to engine factors: 100 gives 1.0 and 150 gives 1.5, for both
     * pitch and speech rate.
     */
    private void applyTtsSettings() {
        int pitch = prefs.getInt("tts_pitch", 100);
        textToSpeech.setPitch(pitch / 100.0f);
        int speed = prefs.getInt("tts_speed", 100);
        textToSpeech.setSpeechRate(speed / 100.0f);
    }

    /**
     * Shares a downloaded file's content URI string through the chooser with a read grant. Failure
     * to start the chooser falls back to the search page.
     */
    private void shareDownloadedFile(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Downloaded File");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out my downloaded file from GikTools");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share download"));
        } catch (Exception e) {
            redirectToGoogle();
        }
    }

    /**
     * Shows a dialog describing the current URL: whether its scheme is https and whether
     * isUnsafeUrl flags it.
     */
    private void showWebsiteSafetyDialog() {
        String currentUrl = webView.getUrl();
        // With no page loaded, only a toast appears.
        if (currentUrl == null) {
            Toast.makeText(this, "No website loaded", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog safetyDialog = new Dialog(this, R.style.SplashTheme);
        safetyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        safetyDialog.setContentView(R.layout.dialog_website_safety);
        safetyDialog.setCancelable(true);

        Window window = safetyDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(layoutParams);
        }

        TextView safetyInfo = safetyDialog.findViewById(R.id.safetyInfo);
        Button closeButton = safetyDialog.findViewById(R.id.closeButton);

        String info;
        try {
            Uri uri = Uri.parse(currentUrl);
            String protocol = uri.getScheme();
            String host = uri.getHost();
            // Any scheme other than https counts as not secure, including file and data pages.
            boolean isHttps = "https".equalsIgnoreCase(protocol);
            boolean isUnsafe = isUnsafeUrl(currentUrl);

            StringBuilder infoBuilder = new StringBuilder();
            infoBuilder.append("Current URL: ").append(currentUrl).append("\n");
            infoBuilder.append("Connection: ").append(isHttps ? "Secure (HTTPS)" : "Not Secure (HTTP)").append("\n");
            infoBuilder.append("Safety: ").append(isUnsafe ? "Potentially Unsafe" : "Appears Safe").append("\n");

            // A flagged domain outranks the plain-connection caution, so a flagged https site
            // still shows the warning line.
            if (isUnsafe) {
                infoBuilder.append("Warning: This domain is flagged as potentially unsafe.");
            } else if (!isHttps) {
                infoBuilder.append("Caution: This site does not use a secure connection.");
            } else {
                infoBuilder.append("This site uses a secure connection and is not flagged as unsafe.");
            }

            info = infoBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "Safety dialog error: ", e);
            info = "Error: Unable to parse website information.";
        }

        safetyInfo.setText(info);
        closeButton.setOnClickListener(v -> safetyDialog.dismiss());

        safetyDialog.show();
    }

    /**
     * Sets the lock icon: open for no URL or a parse error, warning for a non-https or flagged
     * URL, and secure otherwise.
     */
    private void updateLockButtonIcon(String url) {
        if (url == null) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            return;
        }
        try {
            boolean isHttps = "https".equalsIgnoreCase(Uri.parse(url).getScheme());
            boolean isUnsafe = isUnsafeUrl(url);
            if (!isHttps || isUnsafe) {
                lockButton.setImageResource(R.drawable.ic_lock_warning);
            } else {
                lockButton.setImageResource(R.drawable.ic_lock_secure);
            }
        } catch (Exception e) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            Log.e(TAG, "Error updating lock icon: ", e);
        }
    }

    /**
     * Flags a URL when its host ends with an entry of unsafeDomains or the lower-cased URL
     * contains an entry of explicitTerms. Parse errors are logged and treated as not flagged.
     */
    private boolean isUnsafeUrl(String url) {
        try {
            String host = Uri.parse(url).getHost();
            // URLs without a host, such as data or about URLs, skip both checks and return false.
            if (host != null) {
                for (String unsafeDomain : unsafeDomains) {
                    if (host.toLowerCase().endsWith(unsafeDomain)) {
                        return true;
                    }
                }
                String lowerUrl = url.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (lowerUrl.contains(term)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing URL: " + url, e);
        }
        return false;
    }

    /**
     * When a configuration change does not recreate the activity, the last saved state bundle is
     * restored into the existing WebView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webViewState != null) {
            webView.restoreState(webViewState);
        }
    }

    /**
     * The bundle is also kept in webViewState so onConfigurationChanged can reuse it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewState = new Bundle();
        webView.saveState(webViewState);
        outState.putBundle("webViewState", webViewState);
    }

    /**
     * Restores the WebView from the same key that onSaveInstanceState writes. onCreate has already
     * done this when the bundle exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webViewState = savedInstanceState.getBundle("webViewState");
        if (webViewState != null) {
            webView.restoreState(webViewState);
        }
    }

    /**
     * Releases what onCreate and startRecording acquired: an active recorder, the TTS engine and
     * the download receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecording && mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, "Cleanup error: ", e);
            }
            mediaRecorder = null;
            isRecording = false;
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // unregisterReceiver throws when the receiver is not registered, so the failure is logged
        // instead of crashing teardown.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver: ", e);
        }
    }

    /**
     * Requests microphone, camera and media access in one launch. API 33 and later use the
     * granular media permissions plus notifications, and earlier levels use the legacy storage
     * pair.
     */
    private void requestAllPermissions() {
        String[] permissionsToRequest;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissionsToRequest = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
        permissionLauncher.launch(permissionsToRequest);
    }

    /**
     * True only when every media permission for the running API level is granted: all three
     * READ_MEDIA types from API 33, or read and write storage before it.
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

    /**
     * Asks for the same set that checkMediaPermissions tests, then shows a toast while the system
     * dialog is up. Callers return right after, so the user must retry the action once access is
     * granted.
     */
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
     * Turns a permission string into a readable label for the denial toast. Both image and legacy
     * read storage map to Storage (Read), and an unknown permission is shown as its raw name.
     */
    private String getPermissionName(String permission) {
        switch (permission) {
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return "Storage (Read)";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "Storage (Write)";
            case Manifest.permission.CAMERA:
                return "Camera";
            case Manifest.permission.READ_MEDIA_VIDEO:
                return "Video Files";
            case Manifest.permission.READ_MEDIA_AUDIO:
                return "Audio Files";
            case Manifest.permission.RECORD_AUDIO:
                return "Microphone";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "Notifications";
            default:
                return permission;
        }
    }

    /**
     * Starts recording microphone audio to a new 3GP file under Music through MediaStore, then
     * notifies the page through an optional script hook. Both microphone and media permissions are
     * required.
     */
    void startRecording() {
        if (checkRecordPermission() && checkMediaPermissions()) {
            if (isRecording) {
                Toast.makeText(this, "Already recording", Toast.LENGTH_SHORT).show();
                return;
            }

            // A new recorder is created on each start. The catch below releases it when any setup
            // step throws an IOException.
            mediaRecorder = new MediaRecorder();
            try {
                String fileName = "Voice Ascent2Text_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".3gp";
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);

                // The entry is created before recording, and its content URI string becomes
                // audioFilePath for stopRecording.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Failed to create MediaStore entry");
                }
                audioFilePath = uri.toString();

                // Source, output format and encoder are set in the order MediaRecorder requires,
                // before the output file and prepare.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // The file descriptor is opened for writing and handed to the recorder before
                // prepare. The try-with-resources closes this copy once prepare returns.
                try (ParcelFileDescriptor outputFd = getContentResolver().openFileDescriptor(uri, "w")) {
                    mediaRecorder.setOutputFile(outputFd.getFileDescriptor());
                    mediaRecorder.prepare();
                }
                mediaRecorder.start();
                isRecording = true;
                Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
                if (prefs.getBoolean("tts_feedback", true)) {
                    textToSpeech.speak("Recording started", TextToSpeech.QUEUE_FLUSH, null, null);
                }
                // The typeof guard calls the page hook only when the page defines it, so pages
                // without it raise no script error.
                webView.evaluateJavascript("if (typeof onRecordingStarted === 'function') { onRecordingStarted(); }", null);
            } catch (IOException e) {
                Log.e(TAG, "Recording error: ", e);
                Toast.makeText(this, "Failed to start recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
                isRecording = false;
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        } else if (!checkRecordPermission()) {
            requestRecordPermission();
        } else {
            requestMediaPermissions();
        }
    }

    /**
     * Stops and releases the recorder, clears the recording state, and passes the saved entry's
     * URI string to the page's onRecordingStopped hook if it exists.
     */
    void stopRecording() {
        if (isRecording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                Toast.makeText(this, "Recording saved to Music", Toast.LENGTH_LONG).show();
                if (prefs.getBoolean("tts_feedback", true)) {
                    textToSpeech.speak("Recording saved", TextToSpeech.QUEUE_FLUSH, null, null);
                }
                // The URI is placed inside a single-quoted script string.
                webView.evaluateJavascript("if (typeof onRecordingStopped === 'function') { onRecordingStopped('" + audioFilePath + "'); }", null);
            } catch (Exception e) {
                Log.e(TAG, "Stop recording error: ", e);
                Toast.makeText(this, "Error stopping recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "No recording in progress", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears all four nav buttons, then checks at most one based on the URL. The home host, the
     * store home path or aiweb.html check home, the store listing and buy paths check tool and
     * buy, and the settings sentinel checks chat.
     */
    private void updateRadioButtonSelection(String url) {
        // A null URL leaves the current selection untouched.
        if (url == null) return;

        homeButton.setChecked(false);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Home is matched either by the exact URL or by the host, so any path on the home host
        // selects home.
        if (url.equals(MANDATORY_URL) || (host != null && host.equals(MANDATORY_HOST))) {
            homeButton.setChecked(true);
        } else if (url.contains("store.example/hm") || url.contains("aiweb.html")) {
            homeButton.setChecked(true);
        } else if (url.contains("store.example/all")) {
            toolButton.setChecked(true);
        } else if (url.contains("store.example/buy")) {
            buyButton.setChecked(true);
        } else if (url.equals("settings")) {
            chatButton.setChecked(true);
        }
    }

    /**
     * Compares usable bytes in the public Downloads directory with a strict greater-than, so
     * exactly 1,048,576 free bytes fails the 1 MB check callers use.
     */
    private boolean hasEnoughStorage(long requiredBytes) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return path.getUsableSpace() > requiredBytes;
    }

    private void downloadFile(String url, String contentDisposition, String mimeType) {
        downloadFile(url, contentDisposition, mimeType, false);
    }

    /**
     * Queues a DownloadManager request into public Downloads and records its ID for
     * downloadReceiver. With shareAfterDownload it also polls until the download succeeds and then
     * opens the share chooser.
     */
    private void downloadFile(String url, String contentDisposition, String mimeType, boolean shareAfterDownload) {
        // A missing notification permission only triggers a request and a toast. The download
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                Toast.makeText(this, "Notification permission required for download notifications", Toast.LENGTH_LONG).show();
            }
        }

        // Missing media permissions stop the download, and the user must start it again after
        // granting.
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        try {
            if (!hasEnoughStorage(1024 * 1024)) {
                Toast.makeText(this, "Insufficient storage space for download", Toast.LENGTH_LONG).show();
                return;
            }

            // The name comes from the content-disposition when present, then from the URL, and
            // gets the MIME type's extension appended if missing.
            String fileName = extractFileName(contentDisposition, url, mimeType);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
            request.setTitle(fileName);
            request.setDescription("Downloading file...");
            // The download_notifications preference switches the system progress notification
            // between visible with completion and hidden.
            request.setNotificationVisibility(prefs.getBoolean("download_notifications", true) ?
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED : DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The ID is added to downloadIds right after enqueue so the completion broadcast is
            // recognised.
            lastDownloadId = downloadManager.enqueue(request);
            downloadIds.add(lastDownloadId);

            Toast.makeText(this, "Download started: " + fileName, Toast.LENGTH_SHORT).show();
            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Download started", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            // Polls every 2000 ms starting 2000 ms after enqueue. Success opens the share chooser
            // with the download's content URI.
            if (shareAfterDownload) {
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
            Log.e(TAG, "Download error: ", e);
            String errorMessage = "Error starting download: " + e.getMessage();
            if (e instanceof SecurityException) {
                errorMessage = "Permission denied for download. Please check storage permissions.";
            } else if (e instanceof IllegalArgumentException) {
                errorMessage = "Invalid URL or file path: " + url;
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blob URLs can only be read from inside the page, so a script fetches the blob, converts it
     * to a data URL with FileReader, and returns it through Android.downloadFile, which saves it
     * with saveDataUrlFile.
     */
    private void handleBlobUrl(String url, String contentDisposition, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        String jsCode = "javascript:(function() {" +
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + escapeJsString(url) + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "    if (xhr.status === 200) {" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "            Android.downloadFile(reader.result, '" + escapeJsString(extractFileName(contentDisposition, url, mimeType)) + "', '" + escapeJsString(mimeType) + "');" +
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
     * Escapes backslashes first so the backslashes added for quotes are not doubled. For example,
     * a'b becomes a\'b, and null becomes an empty string.
     */
    private String escapeJsString(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    private void handleFileUrl(String url, String contentDisposition, String mimeType) {
        try {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }

            if (!hasEnoughStorage(1024 * 1024)) {
                Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
                return;
            }

            Uri uri = Uri.parse(url);
            File file = new File(uri.getPath());
            // Files inside the app's own data directory are refused, so a page-supplied file URL
            // cannot copy the app's private storage into public Downloads.
            if (!file.exists() || !file.canRead() || isInsideAppDataDir(file)) {
                Toast.makeText(this, "File does not exist or is not accessible: " + url, Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = extractFileName(contentDisposition, url, mimeType);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            Uri destinationUri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            if (destinationUri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(destinationUri);
                 FileInputStream fis = new FileInputStream(file)) {
                if (os != null) {
                    // Copies in 1024-byte chunks until read returns -1.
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
                    showDownloadCompletionNotification(destinationUri, fileName, mimeType != null ? mimeType : "application/octet-stream", (int) System.currentTimeMillis());
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "File URL error: ", e);
            Toast.makeText(this, "Error handling file URL: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so a path such as
     * data/app/../app/x still resolves inside the base.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator check keeps a sibling such as /data/appx from matching a base of
        // /data/app, while the base itself and anything under it do match.
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Chooses a download name from the content-disposition, then the URL, then download_ plus the
     * current milliseconds, and always finishes through ensureValidExtension.
     */
    private String extractFileName(String contentDisposition, String url, String mimeType) {
        String defaultFileName = "download_" + System.currentTimeMillis();
        String extension = getExtensionFromMimeType(mimeType);

        if (contentDisposition != null) {
            // Matches filename= or filename*= with optional quotes and an optional charset prefix.
            // attachment; filename="report.pdf" yields report.pdf, and
            // filename*=UTF-8''my%20file.txt yields my%20file.txt, which the decode below turns
            // into my file.txt.
            Pattern pattern = Pattern.compile("filename\\*?=['\"]?(?:UTF-8''|charset'[a-z\\-]+')?([^;'\"\\s]+)['\"]?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                String fileName = matcher.group(1);
                try {
                    // Decoding and then keeping only the last path part reduces a name such as
                    // ../x.txt to x.txt.
                    fileName = new File(Uri.decode(fileName)).getName();
                } catch (Exception e) {
                    Log.e(TAG, "Error decoding filename from content-disposition: " + e.getMessage());
                }
                return ensureValidExtension(fileName, extension);
            }
        }

        String fileName;
        try {
            // For a data URL the subtype becomes the extension when it is shorter than 10
            // characters: data:application/pdf;base64,... gives data_file.pdf.
            if (url.startsWith("data:")) {
                // A data URL without the base64 marker makes indexOf return -1, substring throws,
                // and the catch falls back to the default name.
                String mimePart = url.substring(0, url.indexOf(";base64,"));
                if (mimePart.contains("/")) {
                    String fileExtension = mimePart.substring(mimePart.lastIndexOf("/") + 1);
                    if (!fileExtension.isEmpty() && fileExtension.length() < 10) {
                        fileName = "data_file." + fileExtension;
                    } else {
                        fileName = "data_file_" + System.currentTimeMillis();
                    }
                } else {
                    fileName = "data_file_" + System.currentTimeMillis();
                }
            } else {
                // The last path segment is used with any query removed, so a URL path ending in
                // file.zip?token=1 gives file.zip.
                fileName = url.substring(url.lastIndexOf('/') + 1);
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }
            // An empty name, a dot, or the script placeholders null and undefined fall back to the
            // default name.
            if (fileName.isEmpty() || fileName.equals("null") || fileName.equals("undefined") || fileName.equals(".")) {
                fileName = defaultFileName;
            }
            fileName = new File(Uri.decode(fileName)).getName();
        } catch (Exception e) {
            Log.e(TAG, "Extract filename error: ", e);
            fileName = defaultFileName;
        }

        return ensureValidExtension(fileName, extension);
    }

    /**
     * Appends the extension unless the name already ends with it, ignoring case: photo with .jpg
     * gives photo.jpg, and PHOTO.JPG stays as it is. A null or empty extension leaves the name
     * unchanged.
     */
    private String ensureValidExtension(String fileName, String extension) {
        if (extension != null && !extension.isEmpty() && !fileName.toLowerCase(Locale.getDefault()).endsWith(extension.toLowerCase(Locale.getDefault()))) {
            return fileName + extension;
        }
        return fileName;
    }

    /**
     * Maps common MIME types, compared in lower case, to file extensions. Any unlisted type gives
     * an empty string, so no suffix is added.
     */
    private String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return "";
        switch (mimeType.toLowerCase(Locale.getDefault())) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            case "application/pdf": return ".pdf";
            case "application/msword": return ".doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
            case "application/vnd.ms-excel": return ".xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";
            case "application/vnd.ms-powerpoint": return ".ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return ".pptx";
            case "application/zip": return ".zip";
            case "application/x-gzip": return ".gz";
            case "text/html": return ".html";
            case "text/css": return ".css";
            case "application/javascript": return ".js";
            case "text/plain": return ".txt";
            case "application/json": return ".json";
            case "audio/mpeg": return ".mp3";
            case "video/mp4": return ".mp4";
            default: return "";
        }
    }

    /**
     * Decodes a PNG or JPEG data URL, validates it by decoding to a bitmap, and re-encodes it in
     * the same format into Pictures with a timestamped name.
     */
    private void saveDataUrlImage(String dataUrl) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (!hasEnoughStorage(1024 * 1024)) {
            Toast.makeText(this, "Insufficient storage space for image", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String mimeType;
            Bitmap.CompressFormat format;
            String extension;

            if (dataUrl.startsWith("data:image/png;base64,")) {
                mimeType = "image/png";
                format = Bitmap.CompressFormat.PNG;
                extension = ".png";
            } else if (dataUrl.startsWith("data:image/jpeg;base64,")) {
                mimeType = "image/jpeg";
                format = Bitmap.CompressFormat.JPEG;
                extension = ".jpg";
            } else {
                Toast.makeText(this, "Unsupported image format from data URL", Toast.LENGTH_LONG).show();
                return;
            }

            String base64Data = dataUrl.replaceFirst("^data:[^;]+;base64,", "");
            byte[] imageData = Base64.decode(base64Data, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a decodable image, which stops
            // the save before any MediaStore entry is made.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_LONG).show();
                return;
            }

            String fileName = "Image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + extension;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    // Quality 100 keeps JPEG at its highest setting. PNG is lossless and ignores
                    // the value.
                    bitmap.compress(format, 100, os);
                    os.flush();
                    Toast.makeText(this, "Image saved to Pictures/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Image saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int) System.currentTimeMillis());
                } else {
                    Toast.makeText(this, "Failed to open output stream. Check storage availability.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid image data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "Save image error: ", e);
            Toast.makeText(this, "Error saving image: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers a unique periodic BlogCheckWorker job that runs every 8 hours when a network is
     * connected. Failures, such as a missing WorkManager setup, are logged and skipped.
     */
    private void schedulePeriodicBlogCheck() {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            PeriodicWorkRequest periodicWork =
                    new PeriodicWorkRequest.Builder(BlogCheckWorker.class, 8, TimeUnit.HOURS)
                            .setConstraints(constraints)
                            .addTag("GoogleActivity_BLOG_CHECK")
                            .build();

            // KEEP leaves an already queued job and its timing alone, so each onCreate does not
            // restart the 8-hour period.
            WorkManager.getInstance(this)
                    .enqueueUniquePeriodicWork("GoogleActivity_BLOG_CHECK", ExistingPeriodicWorkPolicy.KEEP, periodicWork);
            Log.d(TAG, "Periodic blog check scheduled.");
        } catch (Exception e) {
            Log.e(TAG, "Could not schedule WorkManager job. Did you add the WorkManager dependency? Error: " + e.getMessage());
        }
    }

    /**
     * On a new thread, compares each feed's newest post ID with the stored read ID and shows the
     * badge when any is newer. The first newer feed ends the loop.
     */
    private void checkForNewPost() {
        new Thread(() -> {
            boolean newPostFound = false;
            for (BlogSite site : blogSites) {
                // With no stored ID the default is -1, so any existing post counts as new until
                // markAsReadAndHideBadge has stored an ID.
                int lastKnownId = prefs.getInt(site.prefKey, -1);
                try {
                    Request request = new Request.Builder().url(site.apiUrl).build();
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        String jsonData = response.body().string();
                        JSONArray posts = new JSONArray(jsonData);
                        if (posts.length() > 0) {
                            int latestFetchedPostId = posts.getJSONObject(0).getInt("id");
                            // IDs are compared numerically. For example, a stored 120 and a
                            // fetched 125 mark a new post, while an equal ID does not.
                            if (latestFetchedPostId > lastKnownId) {
                                newPostFound = true;
                                break; // Found a new post, no need to check other sites
                            }
                        }
                    }
                    response.close();
                } catch (IOException | JSONException e) {
                    Log.e("BlogNotif", "Error checking site: " + site.apiUrl + " - " + e.getMessage());
                }
            }

            // Copied into an effectively final local so the UI-thread lambda can read it.
            boolean finalNewPostFound = newPostFound;
            runOnUiThread(() -> {
                if (notificationBadge != null) {
                    notificationBadge.setVisibility(finalNewPostFound ? View.VISIBLE : View.GONE);
                }
            });
        }).start();
    }

    /**
     * Marks all feeds as read, loads the home site and selects the home button directly, without
     * waiting for onPageFinished.
     */
    private void handleHomeButtonClick() {
        markAsReadAndHideBadge();
        isInitialWebViewLoad = true;
        webView.loadUrl("https://home.example");
        homeButton.setChecked(true);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);
    }

    /**
     * Hides the badge at once, then on a new thread stores each feed's current newest post ID as
     * read. A feed that fails keeps its old ID, so a later checkForNewPost may show the badge
     * again.
     */
    private void markAsReadAndHideBadge() {
        if (notificationBadge != null) {
            notificationBadge.setVisibility(View.GONE);
        }
        new Thread(() -> {
            for (BlogSite site : blogSites) {
                try {
                    Request request = new Request.Builder().url(site.apiUrl).build();
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        String jsonData = response.body().string();
                        JSONArray posts = new JSONArray(jsonData);
                        if (posts.length() > 0) {
                            int latestPostId = posts.getJSONObject(0).getInt("id");
                            prefs.edit().putInt(site.prefKey, latestPostId).apply();
                        }
                    }
                    response.close();
                } catch (IOException | JSONException e) {
                    Log.e("BlogNotif", "Error saving read state for " + site.apiUrl + ": " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Saves a data URL from page script as a PNG named Flier_ plus a timestamp under Pictures. The
     * bridge's saveImage method is its only caller.
     */
    private void saveImageToStorage(String dataUrl) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (!hasEnoughStorage(1024 * 1024)) {
            Toast.makeText(this, "Insufficient storage space for image", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String mimeType = "image/png";
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            String extension = ".png";

            // Removes either a PNG or a JPEG data-URL prefix and always re-encodes the result as
            // PNG, whatever the source format.
            String base64Data = dataUrl.replace("data:image/png;base64,", "")
                    .replace("data:image/jpeg;base64,", "");
            byte[] imageData = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_SHORT).show();
                return;
            }

            String fileName = "Flier_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(new Date()) + extension;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_SHORT).show();
                return;
            }

            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os != null) {
                    bitmap.compress(format, 100, os);
                    os.flush();
                    Toast.makeText(this, "Flier saved to Pictures/" + fileName, Toast.LENGTH_SHORT).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Flier saved", TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int) System.currentTimeMillis());
                } else {
                    Toast.makeText(this, "Failed to open output stream.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 data: ", e);
            Toast.makeText(this, "Error: Invalid image data", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "Save image error: ", e);
            Toast.makeText(this, "Error saving image: Storage may be full or inaccessible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back steps through the WebView history first and leaves the activity only when no history
     * remains.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            isInitialWebViewLoad = true;
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Methods exposed to page script under the name Android. The WebView calls them on a
     * background thread, which is why the dialog and recording calls below are posted to the UI
     * thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(GoogleActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void saveImage(String dataUrl) {
            saveImageToStorage(dataUrl);
        }

        @JavascriptInterface
        public void startRecording() {
            // Recording needs the user to tap Allow in a dialog, so a page cannot start the
            // microphone on its own.
            runOnUiThread(() -> new AlertDialog.Builder(GoogleActivity.this)
                    .setMessage("Allow this page to record audio?")
                    .setPositiveButton("Allow", (dialog, which) -> GoogleActivity.this.startRecording())
                    .setNegativeButton("Cancel", null)
                    .show());
        }

        @JavascriptInterface
        public void stopRecording() {
            runOnUiThread(GoogleActivity.this::stopRecording);
        }

        /**
         * Saves a page-supplied data URL under the given name. saveDataUrlFile derives the MIME
         * type from the URL, because null is passed.
         */
        @JavascriptInterface
        public void saveFile(String dataUrl, String fileName) {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }
            saveDataUrlFile(dataUrl, fileName, null);
        }

        @JavascriptInterface
        public void downloadFile(String url, String contentDisposition, String mimeType) {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }

            if (url.startsWith("data:")) {
                // For data URLs the second argument is used as the file name, which is how
                // handleBlobUrl's script passes its precomputed name.
                saveDataUrlFile(url, contentDisposition, mimeType);
            } else if (url.startsWith("http") || url.startsWith("https")) {
                if (isUnsafeUrl(url)) {
                    Toast.makeText(GoogleActivity.this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
                    return;
                }
                // The content-disposition is dropped for http URLs, so the file name comes from
                // the URL and MIME type.
                GoogleActivity.this.downloadFile(url, null, mimeType);
            } else if (url.startsWith("file://")) {
                GoogleActivity.this.handleFileUrl(url, contentDisposition, mimeType);
            } else {
                Toast.makeText(GoogleActivity.this, "Invalid URL format: " + url, Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void copyBase64Image(String dataUrl) {
            copyToClipboard(dataUrl, "Base64 image copied to clipboard");
        }

        /**
         * Returns a fixed JSON list holding one UK English male voice, whatever engine voices are
         * installed.
         */
        @JavascriptInterface
        public String getVoices() {
            return "[{\"name\":\"UK Male\",\"lang\":\"en-GB\"}]";
        }

        @JavascriptInterface
        public String getTtsMp3Voices() {
            return "[{\"value\":\"uk_male\",\"name\":\"UK Male (English)\"}]";
        }

        /**
         * Builds a request URL for the MP3 text-to-speech service and downloads the result as
         * audio/mpeg. Empty text is refused, and text over 1000 characters only triggers a
         * warning.
         */
        @JavascriptInterface
        public void generateMp3(String text, String voice, float speed) {
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(GoogleActivity.this, "No text to generate MP3", Toast.LENGTH_SHORT).show();
                return;
            }

            if (text.length() > 1000) {
                Toast.makeText(GoogleActivity.this, "Text exceeds 1000 characters, may fail with free ttsMP3.com API", Toast.LENGTH_LONG).show();
            }

            try {
                String lowerText = text.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (lowerText.contains(term)) {
                        Toast.makeText(GoogleActivity.this, "MP3 generation blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                String encodedText = Uri.encode(text);
                // The lang parameter is always the fixed UK male value.
                String encodedVoice = Uri.encode("uk_male");
                // Maps the numeric speed to the service's three words: exactly 1.0 gives normal,
                // 0.8 gives slow and 1.2 gives fast.
                String speedParam = speed == 1.0f ? "normal" : (speed < 1.0f ? "slow" : "fast");
                String mp3Url = "https://ttsmp3.com/makemp3.php?msg=" + encodedText + "&lang=" + encodedVoice + "&speed=" + speedParam;

                // Inside this class the three-argument downloadFile call resolves to the bridge
                // method above, so the MP3 URL passes its permission and unsafe-URL checks before
                // DownloadManager.
                downloadFile(mp3Url, null, "audio/mpeg");
            } catch (Exception e) {
                Log.e(TAG, "MP3 generation error: ", e);
                Toast.makeText(GoogleActivity.this, "Error generating MP3: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Speaks page-supplied text with a UK English male voice when one is installed, after the
         * term filter. It interrupts anything already being spoken.
         */
        @JavascriptInterface
        public void speakText(String text, String language, float rate) {
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(GoogleActivity.this, "No text to speak", Toast.LENGTH_SHORT).show();
                return;
            }

            String lowerText = text.toLowerCase(Locale.getDefault());
            for (String term : explicitTerms) {
                if (lowerText.contains(term)) {
                    Toast.makeText(GoogleActivity.this, "Text-to-speech blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            // Chooses the first en_GB voice whose lower-cased name still contains male once female
            // is removed, the same rule used at engine start-up.
            textToSpeech.setLanguage(new Locale("en", "GB"));
            Set<Voice> voices = textToSpeech.getVoices();
            for (Voice voice : voices) {
                if (voice.getLocale().toString().equals("en_GB") && voice.getName().toLowerCase().replace("female", "").contains("male")) {
                    textToSpeech.setVoice(voice);
                    break;
                }
            }

            // The stored pitch and speed are applied first, and then the page's rate overrides the
            // stored speed. Reversing the two lines would ignore the rate argument.
            applyTtsSettings();
            textToSpeech.setSpeechRate(rate);

            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }

        @JavascriptInterface
        public void stopSpeaking() {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        }
    }

    /**
     * Keeps web navigation in the WebView, hands other schemes to system apps, updates the status
     * line, lock icon, nav buttons and stored URL on page events, and shows an offline page on
     * network failure.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();

            // Asset, file, about and data URLs always load inside the WebView.
            if (url.startsWith("file:///android_asset/") || url.startsWith("file://") || url.startsWith("about:") || url.startsWith("data:")) {
                return false;
            }

            // Schemes other than http and https, such as tel or mailto, are sent to a matching
            // app. If no app can start, returning false lets the WebView try the URL itself.
            if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            // Links for the two social hosts go to their apps when installed. Every other http or
            // https link loads in the WebView.
            if (handleSocialMediaDeepLink(url)) {
                return true;
            }

            return false;
        }

        /**
         * Each page start stops speech, shows the refresh spinner, warns for flagged URLs, updates
         * the lock icon, stores the URL as the last visited page, and shows a temporary status
         * message.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            currentPageUrl = url;
            swipeRefresh.setRefreshing(true);

            if (url != null && isUnsafeUrl(url)) {
                Toast.makeText(GoogleActivity.this, "Warning: This site may be unsafe!", Toast.LENGTH_LONG).show();
            }

            if (url != null) {
                updateLockButtonIcon(url);
                prefs.edit().putString(PREF_LAST_URL, url).apply();
            }

            // Removing the pending reset first keeps a fast series of page starts from stacking
            // resets. The message reverts after 2000 ms, or sooner in onPageFinished.
            handler.removeCallbacks(resetDescriptionRunnable);
            descriptionText.setText("Please wait...");
            descriptionText.setTextColor(Color.WHITE);
            handler.postDelayed(resetDescriptionRunnable, 2000);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The flag is cleared on any finished page except bundled asset pages, such as the
            // offline page.
            if (url == null || !url.startsWith("file:///android_asset/")) {
                isInitialWebViewLoad = false;
            }
            swipeRefresh.setRefreshing(false);

            if (url != null) {
                updateRadioButtonSelection(url);
                // When tts_auto_read is on, every finished page is read aloud through
                // readWebViewContent.
                if (prefs.getBoolean("tts_auto_read", false)) {
                    readWebViewContent();
                }
            }

            // Search result pages are asked to use dark styling by setting a data-theme attribute,
            // a stored theme value and the color-scheme meta tag.
            if (url != null && (url.contains("google.com/search") || url.contains("google.co.uk/search"))) {
                String jsCode = "document.documentElement.setAttribute('data-theme', 'dark');" +
                        "localStorage.setItem('theme', 'dark');" +
                        "document.querySelector('meta[name=\"color-scheme\"]')?.setAttribute('content', 'dark');";
                webView.evaluateJavascript(jsCode, null);
            }

            // Cancels the pending reset and restores the status text and colour at once.
            handler.removeCallbacks(resetDescriptionRunnable);
            descriptionText.setText(originalDescriptionText);
            descriptionText.setTextColor(originalDescriptionTextColor);
        }

        /**
         * On a load error while no network is connected, the bundled offline page replaces the
         * content. This callback also fires for failed sub-resources, so any failing request can
         * trigger it.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
            // Failures of URLs ending in .html are skipped, which includes the offline page itself
            // if it ever fails, so it cannot load itself in a loop.
            if (!failingUrl.endsWith(".html")) {
                if (!isInternetAvailable()) {
                    view.loadUrl("file:///android_asset/offline.html");
                }
            }
        }

        /**
         * Uses the deprecated NetworkInfo API. No active network counts as offline.
         */
        private boolean isInternetAvailable() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

    /**
     * Drives the refresh spinner from load progress, turns script alerts into toasts and serves
     * page file inputs through the system picker.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The spinner stays on until progress reaches 100, alongside the onPageStarted and
            // onPageFinished calls.
            if (newProgress < 100) {
                swipeRefresh.setRefreshing(true);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }

        /**
         * The alert is shown as a toast and confirmed at once, so the page's script continues
         * without waiting for a dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Toast.makeText(GoogleActivity.this, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        /**
         * Returning true promises the WebView that the stored callback will be answered, which
         * filePickerLauncher does. Returning false tells the WebView no chooser opened.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Without media permissions no chooser opens, and the page must open its file input
            // again after access is granted.
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return false;
            }

            GoogleActivity.this.filePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is allowed, and filePickerLauncher reads the picks from ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                filePickerLauncher.launch(intent);
                return true;
            } catch (Exception e) {
                redirectToGoogle();
                return false;
            }
        }
    }
}
