/*
 * Wraps a WebView in a browser screen and adds download, save, share, text-to-speech, audio
 * recording and blog-update features around it. Navigation and resource loading pass through the
 * WebViewClient, which blocks, redirects or hands off URLs. The download listener and the
 * JavaScript bridge named Android route data, blob, file and http URLs to the matching save path.
 * Those paths end in a DownloadManager request or a MediaStore insert, followed by a completion
 * notification on the channel created in onCreate. Shared state includes the SharedPreferences
 * settings read on create and on resume, the set of enqueued download ids that the completion
 * receiver consumes, and the pending file-chooser callback. Update text and new-post checks are
 * fetched on background threads and posted back to the UI thread.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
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

/**
 * Lifecycle order matters here: onCreate wires every view, listener and client before the first
 * loadUrl. onResume re-reads settings that SettingsActivity may have changed. onDestroy releases
 * the recorder, the speech engine and the download receiver.
 */
public class OnlineActivity extends AppCompatActivity {
    private static final String TAG = "OnlineActivity";
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private RadioButton homeButton, toolButton, buyButton, chatButton;
    ImageView loadingIcon;
    private EditText searchInput;
    private LinearLayout welcomeIntroContainer;
    private ImageButton searchButton;
    /**
     * True only between a successful mediaRecorder.start() and the matching stop. It blocks a
     * second start, makes stopRecording refuse when nothing runs, and tells onDestroy whether the
     * recorder still needs stopping.
     */
    private boolean isRecording = false;
    private ImageButton lockButton;
    /**
     * Holds the MediaStore content URI string of the current recording, not a filesystem path.
     * stopRecording passes it to the page's onRecordingStopped callback.
     */
    private String audioFilePath;
    private SharedPreferences prefs;
    private MediaRecorder mediaRecorder;
    /**
     * Holds the WebView history bundle written by onSaveInstanceState and read back in onCreate,
     * onRestoreInstanceState and onConfigurationChanged.
     */
    private Bundle webViewState;
    /**
     * Pending chooser callback set by onShowFileChooser and consumed once by filePickerLauncher,
     * which then resets it to null so the next chooser starts fresh.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private DownloadManager downloadManager;
    /**
     * Id of the most recent enqueue, copied into a local by the share-after-download poller so
     * that a later download does not change what it polls.
     */
    private long lastDownloadId = -1;
    /**
     * Ids this activity enqueued with DownloadManager. The receiver acts only on ids it can remove
     * from here, so completions of downloads started by other apps are ignored. It is a concurrent
     * set because adds and removes come from separate callbacks.
     */
    private final Set<Long> downloadIds = ConcurrentHashMap.newKeySet();
    private Button loginButton;
    private Button goToMainButton;
    private FrameLayout loginOverlay;
    /**
     * Domains matched as suffixes of the lowercased host in isUnsafeUrl, so a subdomain of a
     * listed entry is flagged too. Entries must be lowercase to ever match.
     */
    private final Set<String> unsafeDomains = new HashSet<>(Arrays.asList(
            "example-unsafe.com", "malicious-site.org", "adult-content.com"
    ));
    /**
     * Lowercase substrings checked against the lowercased search query, page text, text-to-speech
     * input, MP3 text and URLs. A match blocks that action, so an entry containing uppercase
     * letters would never match.
     */
    private final Set<String> explicitTerms = new HashSet<>(Arrays.asList(
            // Add terms here if needed
    ));
    private ImageButton toggleNavButton;
    private Dialog ttsSettingsDialog;
    private TextToSpeech textToSpeech;
    private String currentPageUrl;
    private ImageView logo;
    private TextView descriptionText;
    /**
     * Restores the description line after onPageStarted shows a temporary message. It runs on the
     * main-looper handler two seconds later.
     */
    private Runnable resetDescriptionRunnable;
    /**
     * What resetDescriptionRunnable restores. fetchAppUpdates replaces it with the fetched update
     * text or an error message, so later page loads fall back to that text rather than the
     * default.
     */
    private String originalDescriptionText = "Loading updates..."; // Default text
    private int originalDescriptionTextColor;
    /**
     * Main-looper handler, so the posted description reset touches views on the UI thread.
     * removeCallbacks in onPageStarted depends on this being one shared instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client shared by fetchAppUpdates, checkForNewPost and markAsReadAndHideBadge. Every call
     * uses the blocking execute(), so it is only ever used from the background threads those
     * methods start.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private ImageButton clearSearchButton;
    /**
     * Preference keys holding the id of the newest post the user has seen on each blog.
     * markAsReadAndHideBadge writes them and checkForNewPost compares against them.
     */
    private static final String KEY_LAST_ID_NG = "lastPostId_NG";
    private static final String KEY_LAST_ID_COM = "lastPostId_COM";
    private static final String KEY_LAST_ID_APPS = "lastPostId_APPS";
    /**
     * Dot shown when checkForNewPost finds a post newer than the stored id. It is null-checked
     * before use in case the layout lacks it.
     */
    private View notificationBadge;
    private static class BlogSite { //simple class to hold blog info
        String apiUrl, prefKey;
        BlogSite(String apiUrl, String prefKey) {
            this.apiUrl = apiUrl;
            this.prefKey = prefKey;
        }
    }
    /**
     * Each API URL asks for one post, newest first, so element 0 of the returned JSON array is the
     * latest post. The paired key stores the last id the user has seen.
     */
    private  final List<BlogSite> blogSites = new ArrayList<BlogSite>() {{
        add(new BlogSite("https://blog-ng.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_NG));
        add(new BlogSite("https://blog.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_COM));
        add(new BlogSite("https://apps.blog.example/wp-json/wp/v2/posts?per_page=1&orderby=date&order=desc", KEY_LAST_ID_APPS));
    }};

    /**
     * Runs for every download-complete broadcast in the system. It shows a toast, optional speech
     * and a notification only for successful downloads this activity started.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removing first means the id is dropped whether the download succeeded or failed, so
            // each of our downloads is handled at most once. An id that is not in the set, such as
            // -1 when the extra is missing, skips everything.
            if (downloadIds.remove(downloadId)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // getColumnIndex returns -1 for an absent column, so each column is checked
                    // before reading. Any status other than successful, such as failed, ends
                    // silently.
                    if (statusIndex != -1 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(OnlineActivity.this, "Download completed: Check Downloads folder", Toast.LENGTH_SHORT).show();
                        if (prefs.getBoolean("tts_feedback", true)) {
                            textToSpeech.speak("Download completed", TextToSpeech.QUEUE_FLUSH, null, null);

                        }
                        // Show download completion notification
                        int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        String title = titleIndex != -1 ? cursor.getString(titleIndex) : "Your file has been saved!";
                        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String uriString = uriIndex != -1 ? cursor.getString(uriIndex) : null;
                        // The local URI column is used only as a presence check. The opened file
                        // is the content URI from getUriForDownloadedFile, which other apps can be
                        // granted read access to.
                        Uri fileUri = uriString != null ? downloadManager.getUriForDownloadedFile(downloadId) : null;
                        int mimeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                        String mimeType = mimeIndex != -1 ? cursor.getString(mimeIndex) : "application/octet-stream";
                        // The download id doubles as the notification id and PendingIntent request
                        // code, so two completed downloads produce separate notifications rather
                        // than one replacing the other.
                        showDownloadCompletionNotification(fileUri, title, mimeType, (int)downloadId);
                    }
                }
                cursor.close();
            }
        }
    };

    /**
     * Shared by every permission request in this class. When any permission is refused it shows
     * one long toast listing the refused ones by friendly name, for example a refused camera
     * request adds the line "- Camera". When all are granted it does nothing.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                Map<String, Boolean> results = new HashMap<>();
                boolean allGranted = true;
                for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                    results.put(entry.getKey(), entry.getValue());
                    if (!entry.getValue()) allGranted = false;
                }
                // Nothing here retries the action that triggered the request, so the user has to
                // repeat the save or download after granting.
                if (!allGranted) {
                    StringBuilder deniedPermissions = new StringBuilder("Please enable the following permissions in Settings:\n");
                    for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                        if (!entry.getValue()) {
                            String permissionName = getPermissionName(entry.getKey());
                            deniedPermissions.append("- ").append(permissionName).append("\n");
                        }
                    }
                    Toast.makeText(OnlineActivity.this, deniedPermissions.toString(), Toast.LENGTH_LONG).show();
                }
            }
    );

    /**
     * Delivers the chooser result to the WebView exactly once. With multiple selections ClipData
     * holds all URIs. A single pick arrives in getData. Cancel, error or an empty result sends
     * null, which tells the page that no file was chosen.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (filePathCallback == null) return;
                Uri[] results = null;
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    // ClipData is checked before getData because a multi-select result can carry
                    // both, and only ClipData holds the full list.
                    if (data.getClipData() != null) {
                        results = new Uri[data.getClipData().getItemCount()];
                        for (int i = 0; i < results.length; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                        filePathCallback.onReceiveValue(results);
                    } else if (data.getData() != null) {
                        results = new Uri[]{data.getData()};
                        filePathCallback.onReceiveValue(results);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    filePathCallback.onReceiveValue(null);
                }
                // Clearing here keeps a stale callback from being invoked a second time by a later
                // result.
                filePathCallback = null;
            }
    );

    // Passes scroll gestures through to the WebView while swallowing plain taps on release
    private final View.OnTouchListener webviewBlockerListener = new View.OnTouchListener() {
        private float startX, startY;
        private boolean isScrolling = false;
        // Zero means not yet read. The platform touch slop is looked up on the first event because
        // a view context is needed, and then cached.
        private int touchSlop = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchSlop == 0) {
                touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            }
            // Every event is consumed by returning true, so views below never see it. Only the
            // WebView gets a forwarded copy.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    isScrolling = false;
                    webView.onTouchEvent(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = Math.abs(event.getX() - startX);
                    float deltaY = Math.abs(event.getY() - startY);
                    if (!isScrolling && (deltaX > touchSlop || deltaY > touchSlop)) {
                        isScrolling = true;
                    }
                    webView.onTouchEvent(event);
                    return true;
                // A release is forwarded only after movement beyond the slop. A plain tap
                // therefore never completes in the WebView, since it sees a down event without its
                // up, while a drag ends normally.
                case MotionEvent.ACTION_UP:
                    if (isScrolling) webView.onTouchEvent(event);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    webView.onTouchEvent(event);
                    return true;
                default:
                    return true;
            }
        }
    };

    /**
     * Builds the whole screen: theme, notification channel, views, receiver, speech engine,
     * listeners, WebView settings and clients, and then either restores saved history or loads the
     * start page. The clients and the JavaScript bridge are attached before the first loadUrl so
     * the first page already goes through them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme is applied before super.onCreate so the activity is created in the
        // chosen night mode. Dark is the default when the key has never been written.
        prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlinemain);
        // Draw system bar backgrounds and set navigation bar color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.parseColor("#262626"));
        // Create notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must equal the channel id used by showDownloadCompletionNotification, or
            // notifications on Android 8.0 and later would be posted to a channel that does not
            // exist.
            NotificationChannel channel = new NotificationChannel(
                    "genf_notifications",
                    "Genf Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // Initialize views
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
        welcomeIntroContainer = findViewById(R.id.welcomeIntroContainer);
        toggleNavButton = findViewById(R.id.toggleNavButton);
        notificationBadge = findViewById(R.id.notification_badge);
        // Show and bring to front loading icon briefly
        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.bringToFront();

        // This Handler uses the looper of the calling thread, which is the main thread here, so
        // the hide runs on the UI thread.
        new Handler().postDelayed(() -> loadingIcon.setVisibility(View.GONE), 1000); // Hide after 1 second
        // Store the original color
        originalDescriptionTextColor = descriptionText.getCurrentTextColor();
        // Set marquee (scrolling) for descriptionText
        descriptionText.setSingleLine(true);
        descriptionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        descriptionText.setMarqueeRepeatLimit(-1); // Infinite scrolling
        descriptionText.setSelected(true); // Start marquee
        // Restores the original description text and color
        resetDescriptionRunnable = () -> {
            descriptionText.setText(originalDescriptionText);
            descriptionText.setTextColor(originalDescriptionTextColor);
        };
        // Fetch updates
        fetchAppUpdates();
        // Initialize DownloadManager and register receiver
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Listens for the download-complete broadcast that downloadReceiver filters by its own
        // ids.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 registration takes an explicit exported flag. Exported is used because the
        // completion broadcast comes from the system download service, not from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        // Initialize Android TextToSpeech
        textToSpeech = new TextToSpeech(this, status -> {
            // Runs asynchronously once the engine is bound. Until then speak calls elsewhere are
            // not yet backed by a ready engine, and a failure leaves the default voice.
            if (status == TextToSpeech.SUCCESS) {
                Locale ukLocale = new Locale("en", "GB");
                textToSpeech.setLanguage(ukLocale);
                for (Voice voice : textToSpeech.getVoices()) {
                    // Stripping "female" first stops a female voice from matching on its "male"
                    // substring. A name containing "female" only is reduced to text without "male"
                    // and is skipped, while a "male" voice is picked. The first match wins.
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
        // Start marquee
        descriptionText.setSelected(true);
        // Search listeners
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // The search or go IME action, or a hardware Enter key-down, all reuse the button's
            // click handler, so the query checks live in one place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                searchButton.performClick();
                return true;
            }
            return false;
        });
        // Search click listener
        searchButton.setOnClickListener(v -> {
            String query = searchInput.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(this, "Please enter a search query", Toast.LENGTH_SHORT).show();
                return;
            }
            // The query is lowercased with the default locale before the substring check, which is
            // why the blocked terms must be lowercase.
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
                // Form encoding turns "cats & dogs" into "cats+%26+dogs", so the query cannot
                // break the URL parameters. The added safe=strict parameter asks for filtered
                // results.
                String encodedQuery = URLEncoder.encode(query, "UTF-8");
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

        clearSearchButton.setOnClickListener(v -> {
            searchInput.setText(""); // Clear the EditText
            clearSearchButton.setVisibility(View.GONE); // Hide the clear button after clearing
        });

        // Only onTextChanged is used, so the clear button shows as soon as there is at least one
        // character and hides again when the field becomes empty, including after the clear button
        // itself empties it.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show clearSearchButton only if there is text in the EditText
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        lockButton.setOnClickListener(v -> showWebsiteSafetyDialog());
        logo.setOnClickListener(v -> showTtsSettingsDialog());
        homeButton.setOnClickListener(v -> handleHomeButtonClick());
        toggleNavButton.setOnClickListener(v -> toggleNavigationVisibility());
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy. The radio states are then set by hand.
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
            webView.loadUrl("https://apps.blog.example/latest");
            buyButton.setChecked(true);
            homeButton.setChecked(false);
            toolButton.setChecked(false);
            chatButton.setChecked(false);
        });
        // "settings" is a marker value that updateRadioButtonSelection maps to the chat button,
        // since no page URL is involved.
        chatButton.setOnClickListener(v -> {
            Intent intent = new Intent(OnlineActivity.this, SettingsActivity.class);
            startActivity(intent);
            updateRadioButtonSelection("settings");
        });
        // WebView settings
        WebSettings webSettings = webView.getSettings();
        // DOM storage is enabled for pages that need localStorage, including the dark-theme script
        // in onPageFinished. File URLs may be loaded, but script in them may not read other files
        // or origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The stored value is a percentage, for example 150 shows text at 1.5 times normal size.
        // onResume applies it again after settings change.
        webSettings.setTextZoom(prefs.getInt("text_size", 100));
        // Offline mode serves cached pages first and goes to the network only when nothing is
        // cached.
        webSettings.setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        // Long-click on images and links opens a context menu
        webView.setLongClickable(true);
        // Images always open the menu. Links open it only for http or https targets, yet every
        // link long-press is consumed so the default handling does not run. Anything else returns
        // false and keeps the default behavior.
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            int type = hitTestResult.getType();
            String extra = hitTestResult.getExtra();
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                showContextMenuDialog();
                return true;
            } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                if (extra != null && (extra.startsWith("http://") || extra.startsWith("https://"))) {
                    showContextMenuDialog();
                }
                return true;
            }
            return false;
        });
        // Routes each download by URL scheme.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // JPEG and PNG data URLs are tested before the generic data: case so they are decoded
            // and re-encoded as images. Any other data URL is saved as raw bytes. The "http"
            // prefix test also covers https, and only http or https downloads go through the
            // unsafe-site check here.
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
        // Set WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView load. Unsafe URLs are refused. Store links go to
            // the fixed store package, and the listed social hosts go to whatever app handles
            // them. When no app can take the intent, false lets the WebView load the page itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (isUnsafeUrl(url)) {
                    Toast.makeText(OnlineActivity.this, "Navigation blocked: This site may be unsafe!", Toast.LENGTH_LONG).show();
                    return true;
                }
                // host.contains matches substrings, so subdomains and any host containing one of
                // these names are handed off too.
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host != null) {
                    if (host.equals("play.google.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    } else if (host.contains("facebook.com") || host.contains("instagram.com") ||
                            host.contains("youtube.com") || host.contains("tiktok.com") ||
                            host.contains("x.com") || host.contains("twitter.com")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
                return false;
            }

            // Any request ending in one of the two file names is served from the app's bundled
            // assets with a permissive CORS header, so page scripts on any origin can read it. If
            // the asset cannot be opened the error is logged and the request goes to the network
            // as usual.
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.endsWith("model.glb")) {
                    try {
                        InputStream inputStream = getAssets().open("model.glb");
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        return new WebResourceResponse("model/gltf-binary", "UTF-8", 200, "OK", headers, inputStream);
                    } catch (IOException e) {
                        Log.e(TAG, "Error intercepting model.glb", e);
                    }
                }
                if (url.endsWith("new.webp")) {
                    try {
                        InputStream inputStream = getAssets().open("new.webp");
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        return new WebResourceResponse("image/webp", "UTF-8", 200, "OK", headers, inputStream);
                    } catch (IOException e) {
                        Log.e(TAG, "Error intercepting new.webp", e);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Speech is stopped so reading from the old page does not continue over the new one.
            // The current URL is also recorded.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (textToSpeech.isSpeaking()) textToSpeech.stop();
                currentPageUrl = url;
                // Disable refresh for local files like offline.html
                if (url != null && (url.startsWith("file:///") || url.contains("offline.html"))) {
                    // Pull-to-refresh is turned off on local pages, where a reload would just
                    // redisplay the same asset.
                    swipeRefresh.setEnabled(false);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(true);
                }
                // Navigation to such URLs is already refused in shouldOverrideUrlLoading, but
                // loads that do not pass through it, such as loadUrl calls, reach this warning.
                if (url != null && isUnsafeUrl(url)) {
                    Toast.makeText(OnlineActivity.this, "Warning: This site may be unsafe!", Toast.LENGTH_LONG).show();
                }
                if (url != null) updateLockButtonIcon(url);
                // Reset description when a new page loads
                handler.removeCallbacks(resetDescriptionRunnable);
                // Any earlier pending reset is removed first, so quick successive page starts
                // leave only one reset, two seconds after the last start.
                descriptionText.setText("Online Updates...");
                descriptionText.setTextColor(Color.WHITE); // Highlight new text
                handler.postDelayed(resetDescriptionRunnable, 2000);
                super.onPageStarted(view, url, favicon);
            }

            // Clears the spinner, syncs the bottom radio buttons with the final URL, and reads the
            // page aloud only when auto-read is turned on in settings.
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                if (url != null) {
                    updateRadioButtonSelection(url);
                    if (prefs.getBoolean("tts_auto_read", false)) readWebViewContent();
                }
                // On these pages a dark theme is forced through a data attribute, localStorage and
                // the color-scheme meta tag. The ?. operator keeps the script from failing when no
                // such meta tag exists.
                if (url != null && url.contains("google.com")) {
                    webView.evaluateJavascript(
                            "document.documentElement.setAttribute('data-theme', 'dark');" +
                                    "localStorage.setItem('theme', 'dark');" +
                                    "document.querySelector('meta[name=\"color-scheme\"]')?.setAttribute('content', 'dark');", null);
                }
                super.onPageFinished(view, url);
            }

            // This callback can also fire for sub-resources, so a failed image while offline also
            // swaps the page for the bundled offline page.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of .html resources return first, which also keeps a failure of the
                // offline page itself from loading it again in a loop.
                String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                // Skip error handling for .html pages
                if (failedUrl.endsWith(".html")) return;
                // Only show offline page if truly offline
                if (!isInternetAvailable()) {
                    view.loadUrl("file:///android_asset/offline.html");
                }
            }

            // Reports true only when an active network exists and says it is connected. A missing
            // network is treated as offline.
            private boolean isInternetAvailable() {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        });
        // Exposes WebAppInterface to page scripts as window.Android. The injected scripts in
        // copyImageBase64 and handleBlobUrl call back through this name, so the two must stay in
        // sync.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            // The refresh spinner follows load progress, showing below 100 and hiding at 100, so
            // it also shows during loads that were not started by a swipe.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    swipeRefresh.setRefreshing(true);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }

            // Alerts are shown as toasts and confirmed at once, so page scripts waiting on the
            // alert continue without a dialog.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(OnlineActivity.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning false without touching the callback tells the WebView no chooser was
                // shown. The page can try again once the permissions are granted.
                if (!checkMediaPermissions()) {
                    requestMediaPermissions();
                    return false;
                }
                // Stored before launching so filePickerLauncher can answer this request. On
                // failure the callback is not used and the page goes to the search start page.
                OnlineActivity.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    filePickerLauncher.launch(intent);
                    return true;
                } catch (Exception e) {
                    redirectToGoogle();
                    return false;
                }
            }
        });
        // The spinner is set explicitly because a swipe already starts it, and reload keeps the
        // current URL.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            webView.reload();
        });
        requestAllPermissions();
        // A saved bundle means the activity is being recreated, so the saved history is restored
        // instead of loading the start page again, and the radio buttons follow the restored URL.
        if (savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle("webViewState");
            if (webViewState != null) webView.restoreState(webViewState);
            updateRadioButtonSelection(webView.getUrl());
        } else {
            webView.loadUrl("https://apps.blog.example/latest");
        }

    }

    /**
     * Re-applies every setting SettingsActivity can change: theme, text zoom, cache mode and
     * speech pitch and rate. It also refreshes the lock icon and starts a new-post check on each
     * return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        webView.getSettings().setTextZoom(prefs.getInt("text_size", 100));
        webView.getSettings().setCacheMode(prefs.getBoolean("offline_mode", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        applyTtsSettings();
        updateLockButtonIcon(webView.getUrl());
        checkForNewPost();
    }

    /**
     * On Android 13 and later without notification permission, it only logs and returns. The file
     * is still saved. With a URI, tapping the notification opens the file with read access
     * granted, and autoCancel removes the notification after the tap.
     */
    private void showDownloadCompletionNotification(Uri fileUri, String title, String mimeType, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notification permission not granted, cannot show download completion notification.");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "genf_notifications")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Download Complete")
                .setContentText(title + " has been saved!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // Create intent to open file if fileUri is available
        if (fileUri != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(fileUri, mimeType);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the notification id as the request code keeps one PendingIntent per
            // notification. Reusing a code would let FLAG_UPDATE_CURRENT overwrite an older
            // notification's file intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.setContentIntent(pendingIntent);
        }

        // Show the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Re-reads the hit test when the menu opens. The link or image URL in extra and the page URL
     * are captured by the button listeners below.
     */
    private void showContextMenuDialog() {
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        int type = hitTestResult.getType();
        String extra = hitTestResult.getExtra();
        String pageUrl = webView.getUrl();

        Dialog dialog = new Dialog(this, R.style.SplashTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_context_menu);

        // Set dialog window properties
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        // Initialize views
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

        // Set visibility based on context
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

        // Every option starts hidden and each case reveals only its own buttons, so options from
        // one mode never leak into another. Links and images show their own actions, and any other
        // hit type shows only the page actions.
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
                openBackground.setOnClickListener(v -> {
                    if (extra != null) {
                        addBackgroundLink(extra);
                        Toast.makeText(this, "Link added to background tabs", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
                copyLink.setOnClickListener(v -> {
                    if (extra != null) copyToClipboard(extra, "Link copied to clipboard");
                    dialog.dismiss();
                });
                shareLink.setOnClickListener(v -> {
                    if (extra != null) shareUrl(extra);
                    dialog.dismiss();
                });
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
                    if (extra != null) saveImageFromUrl(extra);
                    dialog.dismiss();
                });
                copyImageUrl.setOnClickListener(v -> {
                    if (extra != null) copyToClipboard(extra, "Image URL copied to clipboard");
                    dialog.dismiss();
                });
                copyImageBase64.setOnClickListener(v -> {
                    if (extra != null) copyImageBase64(extra);
                    dialog.dismiss();
                });
                shareImage.setOnClickListener(v -> {
                    if (extra != null) saveImageFromUrl(extra, true);
                    dialog.dismiss();
                });
                break;


            default:
                title.setText("Page Options");
                copyPageUrl.setVisibility(View.VISIBLE);
                openExternal.setVisibility(View.VISIBLE);

                copyPageUrl.setOnClickListener(v -> {
                    if (pageUrl != null) copyToClipboard(pageUrl, "Page URL copied");
                    dialog.dismiss();
                });
                openExternal.setOnClickListener(v -> {
                    if (pageUrl != null) openInExternalBrowser(pageUrl);
                    dialog.dismiss();
                });
                break;
        }

        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The set is copied because the instance returned by getStringSet must not be modified in
     * place. Being a set, adding the same URL twice stores it once.
     */
    private void addBackgroundLink(String url) {
        Set<String> backgroundLinks = new HashSet<>(prefs.getStringSet("background_links", new HashSet<>()));
        backgroundLinks.add(url);
        prefs.edit().putStringSet("background_links", backgroundLinks).apply();
    }

    /**
     * On Android 8.0 and later with pinning support, a pin request is sent to the launcher.
     * Otherwise the legacy install-shortcut broadcast is sent. Labels longer than 30 characters
     * are cut to 30, so a 45-character URL shows only its first 30.
     */
    private void createShortcut(String url, String title) {
        try {
            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setData(Uri.parse(url));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The id is derived from the encoded URL, so pinning the same link again reuses
                // one shortcut id.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "shortcut_" + Uri.encode(url))
                        .setShortLabel(title.length() > 30 ? title.substring(0, 30) : title)
                        .setLongLabel(title)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_lock_secure))
                        .setIntent(shortcutIntent)
                        .build();

                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    shortcutManager.requestPinShortcut(shortcut, null);
                    return;
                }
            }
            // Fall back to the legacy launcher broadcast
            Intent legacyIntent = new Intent();
            // Failures inside the try, including a missing system service, end in a log line and a
            // failure toast.
            legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title.length() > 30 ? title.substring(0, 30) : title);
            legacyIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_lock_secure));
            legacyIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(legacyIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error creating shortcut: ", e);
            Toast.makeText(this, "Failed to create shortcut", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The conversion runs inside the page: the image is loaded with anonymous CORS, drawn onto a
     * canvas of the same size, and exported as a JPEG data URL that goes back through
     * Android.copyBase64Image to the clipboard. A server that refuses anonymous cross-origin
     * loading triggers onerror and a toast instead.
     */
    private void copyImageBase64(String imageUrl) {
        // Use WebView to fetch and convert image to Base64
        String script = "javascript:(function() {" +
                "var img = new Image();" +
                "img.crossOrigin = 'Anonymous';" +
                "img.src = '" + escapeJsString(imageUrl) + "';" +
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
        // The result is delivered through the bridge callback, not through evaluateJavascript, so
        // no value callback is passed.
        webView.evaluateJavascript(script, null);
    }

    /**
     * When no app can open the URL, the WebView goes to the search start page with a toast.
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
     * Replaces the primary clip with a plain-text clip labeled URL and confirms with the given
     * message.
     */
    private void copyToClipboard(String text, String successMessage) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("URL", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
    }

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

    /**
     * Shares the downloaded file as a stream with read access granted, so the receiving app can
     * open the content URI. The type is wildcarded because the real MIME type is not passed in.
     */
    private void shareDownloadedFile(String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Downloaded File");
        try {
            startActivity(Intent.createChooser(shareIntent, "Share download"));
        } catch (Exception e) {
            redirectToGoogle();
        }
    }

    private void saveImageFromUrl(String imageUrl) {
        saveImageFromUrl(imageUrl, false);
    }

    /**
     * Checks permission and the unsafe list, picks a MIME type and extension, and builds a
     * timestamped name such as Image_20240101_120000.jpg. That name goes to downloadFile as a
     * synthetic content-disposition, so extractFileName uses it unchanged.
     */
    private void saveImageFromUrl(String imageUrl, boolean shareToSocial) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        if (isUnsafeUrl(imageUrl)) {
            Toast.makeText(this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
            return;
        }

        // Get MIME type
        String mimeType = URLConnection.guessContentTypeFromName(imageUrl);
        // Anything that does not guess as an image is treated as JPEG, so the MIME type passed on
        // always starts with image/.
        if (mimeType == null || !mimeType.startsWith("image/")) mimeType = "image/jpeg";

        // Determine file extension
        String extension = getExtensionFromMimeType(mimeType);
        // Reached only for image types missing from the extension table, such as image/bmp. The
        // URL is then searched for .png or .gif, and .jpg is the fallback.
        if (extension.isEmpty()) {
            extension = imageUrl.toLowerCase().contains(".png") ? ".png" :
                    imageUrl.toLowerCase().contains(".gif") ? ".gif" : ".jpg";
        }

        // Create descriptive filename with timestamp
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = "Image_" + timeStamp + extension;

        // Pass the filename in content-disposition form
        downloadFile(imageUrl, "filename=\"" + fileName + "\"", mimeType, shareToSocial);
    }

    /**
     * A recording still running when the screen closes is stopped and released. The speech engine
     * is shut down. Unregistering can throw if the receiver is not registered, so that is caught
     * and logged.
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
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver: ", e);
        }
    }

    /**
     * The blocking request runs on its own thread. The result is applied on the UI thread, and
     * originalDescriptionText is set alongside the visible text so later description resets show
     * the same update.
     */
    private void fetchAppUpdates() {
        // Fetch updates in background thread
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://blog-ng.example/app-updates")
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String html = response.body().string();
                    // A successful page without a pre block yields null, which the UI step reports
                    // as no updates found.
                    String updates = extractPreContent(html);
                    // Update UI on the main thread
                    runOnUiThread(() -> {
                        if (updates != null && !updates.isEmpty()) {
                            // Empty text is treated like a missing block, so an empty pre section
                            // also shows the no-updates message.
                            originalDescriptionText = updates;
                            descriptionText.setText(updates);
                        } else {
                            originalDescriptionText = "No updates found.";
                            descriptionText.setText("No updates found.");
                        }
                    });
                } else {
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
     * Returns the trimmed inner text of the first pre block, or null when there is none. The lazy
     * group with DOTALL spans line breaks but stops at the first closing tag, so "<pre>\n v2
     * \n</pre><pre>x</pre>" gives "v2". Tags must be lowercase to match.
     */
    private String extractPreContent(String html) {
        Pattern pattern = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1).trim(); // Get content inside <pre>
        }
        return null; // No <pre> block found
    }

    /**
     * A recursive script collects visible text, skipping buttons, links, scripts, styles and
     * hidden elements, and the result is spoken after the blocked-term check. It is used by
     * auto-read in onPageFinished and by the start button in the speech dialog.
     */
    private void readWebViewContent() {
        // JavaScript to extract visible text content, excluding buttons, links, scripts and styles
        String js = "function getTextNodes(node) {" +
                "  let text = '';" +
                "  if (node.nodeType === Node.ELEMENT_NODE) {" +
                "    if (node.tagName.toLowerCase() === 'button' || node.tagName.toLowerCase() === 'a' || " +
                "        node.tagName.toLowerCase() === 'script' || node.tagName.toLowerCase() === 'style' || " +
                "        window.getComputedStyle(node).display === 'none' || " +
                "        window.getComputedStyle(node).visibility === 'hidden') {" +
                "      return '';" + // Skip these elements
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

        // evaluateJavascript returns the script's value JSON-encoded, so a string arrives wrapped
        // in quotes and a missing result arrives as the text null.
        webView.evaluateJavascript(js, value -> {
            if (value != null && !value.equals("null") && !value.trim().isEmpty()) {
                // Removes only the surrounding quotes. Escape sequences inside the JSON string are
                // left as they are.
                String cleanText = value.replaceAll("^\"|\"$", "").trim(); // Remove quotes
                if (!cleanText.isEmpty()) {
                    // Long text is cut to 4000 characters plus an ellipsis, so a 5000-character
                    // page is spoken as 4003 characters.
                    if (cleanText.length() > 4000) {
                        cleanText = cleanText.substring(0, 4000) + "...";
                    }
                    String lowerText = cleanText.toLowerCase(Locale.getDefault());
                    for (String term : explicitTerms) {
                        if (lowerText.contains(term)) {
                            Toast.makeText(OnlineActivity.this, "Reading blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                            if (prefs.getBoolean("tts_feedback", true)) {
                                textToSpeech.speak("Reading blocked due to inappropriate content", TextToSpeech.QUEUE_FLUSH, null, null);
                            }
                            return;
                        }
                    }
                    if (textToSpeech.isSpeaking()) textToSpeech.stop();
                    applyTtsSettings();
                    textToSpeech.speak(cleanText, TextToSpeech.QUEUE_FLUSH, null, null);
                    Toast.makeText(OnlineActivity.this, "Reading page content", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OnlineActivity.this, "No readable text found on the page", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(OnlineActivity.this, "No readable text found on the page", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Methods called by page scripts through window.Android. Bridge calls arrive on a background
     * thread, so startRecording and stopRecording hop to the UI thread before touching dialogs or
     * the recorder.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(OnlineActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void saveImage(String dataUrl) {
            saveImageToStorage(dataUrl);
        }

        /**
         * Recording never starts straight from a page call. The user must first press Allow in a
         * dialog, which then runs the activity's startRecording with its own permission checks.
         */
        @JavascriptInterface
        public void startRecording() {
            runOnUiThread(() -> new AlertDialog.Builder(OnlineActivity.this)
                    .setMessage("Allow this page to record audio?")
                    .setPositiveButton("Allow", (dialog, which) -> OnlineActivity.this.startRecording())
                    .setNegativeButton("Cancel", null)
                    .show());
        }

        @JavascriptInterface
        public void stopRecording() {
            runOnUiThread(OnlineActivity.this::stopRecording);
        }

        @JavascriptInterface
        public void saveFile(String dataUrl, String fileName) {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }
            saveDataUrlFile(dataUrl, fileName, null);
        }

        /**
         * Routes a page-requested download the same way the download listener does. This is also
         * the callback the blob script uses, whose data URL goes to saveDataUrlFile. A given file
         * name is wrapped as a content-disposition so the activity's paths reuse extractFileName.
         */
        @JavascriptInterface
        public void downloadFile(String downloadUrl, String fileName, String mimeType) {
            if (!checkMediaPermissions()) {
                requestMediaPermissions();
                return;
            }
            if (downloadUrl.startsWith("data:")) {
                saveDataUrlFile(downloadUrl, fileName, mimeType);
            } else if (downloadUrl.startsWith("http") || downloadUrl.startsWith("https")) {
                if (isUnsafeUrl(downloadUrl)) {
                    Toast.makeText(OnlineActivity.this, "Download blocked: Unsafe website", Toast.LENGTH_LONG).show();
                    return;
                }
                // The qualified call reaches the activity's downloadFile. An unqualified call here
                // would resolve to this interface method of the same name.
                OnlineActivity.this.downloadFile(downloadUrl, fileName != null ? "filename=\"" + fileName + "\"" : null, mimeType);
            } else if (downloadUrl.startsWith("file://")) {
                handleFileUrl(downloadUrl, fileName != null ? "filename=\"" + fileName + "\"" : null, mimeType);
            } else {
                Toast.makeText(OnlineActivity.this, "Invalid URL format: " + downloadUrl, Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void copyBase64Image(String dataUrl) {
            copyToClipboard(dataUrl, "Base64 image copied to clipboard");
        }

        @JavascriptInterface
        public String getVoices() {
            return "[{\"name\":\"UK Male\",\"lang\":\"en-GB\"}]";
        }

        @JavascriptInterface
        public String getTtsMp3Voices() {
            return "[{\"value\":\"uk_male\",\"name\":\"UK Male (English)\"}]";
        }

        /**
         * Builds a request to the external text-to-speech MP3 service and downloads the result.
         * Text over 1000 characters only triggers a warning and is still sent. The speed maps to
         * three words: exactly 1.0 gives normal, 0.8 gives slow and 1.5 gives fast.
         */
        @JavascriptInterface
        public void generateMp3(String text, String voice, float speed) {
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(OnlineActivity.this, "No text to generate MP3", Toast.LENGTH_SHORT).show();
                return;
            }
            if (text.length() > 1000) {
                Toast.makeText(OnlineActivity.this, "Text exceeds 1000 characters, may fail with free ttsMP3.com API", Toast.LENGTH_LONG).show();
            }
            try {
                String lowerText = text.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (lowerText.contains(term)) {
                        Toast.makeText(OnlineActivity.this, "MP3 generation blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The lang value is fixed, so the voice argument from the page does not change the
                // request.
                String ttsUrl = "https://ttsmp3.com/makemp3.php?msg=" + Uri.encode(text) +
                        "&lang=" + Uri.encode("uk_male") + // Force en-GB UK Male voice
                        "&speed=" + (speed == 1.0f ? "normal" : speed < 1.0f ? "slow" : "fast");
                // This unqualified call runs this interface's own downloadFile with no file name.
                // The name then comes from the URL's last segment: makemp3.php, with the query
                // removed, plus .mp3 for audio/mpeg, giving makemp3.php.mp3.
                downloadFile(ttsUrl, null, "audio/mpeg");
            } catch (Exception e) {
                Log.e(TAG, "MP3 generation error: ", e);
                Toast.makeText(OnlineActivity.this, "Error generating MP3: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Speaks page-supplied text after the blocked-term check, interrupting any current speech.
         * The locale and the male en-GB voice are forced the same way as in onCreate, so the voice
         * argument is not used.
         */
        @JavascriptInterface
        public void speakText(String text, String voice, float speed) {
            if (text == null || text.trim().isEmpty()) {
                Toast.makeText(OnlineActivity.this, "No text to speak", Toast.LENGTH_SHORT).show();
                return;
            }
            String lowerText = text.toLowerCase(Locale.getDefault());
            for (String term : explicitTerms) {
                if (lowerText.contains(term)) {
                    Toast.makeText(OnlineActivity.this, "Text-to-speech blocked: Inappropriate content detected", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
            // Force en-GB UK Male
            textToSpeech.setLanguage(new Locale("en", "GB"));
            for (Voice v : textToSpeech.getVoices()) {
                if (v.getLocale().toString().equals("en_GB") && v.getName().toLowerCase().replace("female", "").contains("male")) {
                    textToSpeech.setVoice(v);
                    break;
                }
            }
            applyTtsSettings();
            // Runs after applyTtsSettings, so the page's speed replaces the saved rate while the
            // saved pitch stays.
            textToSpeech.setSpeechRate(speed);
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
     * Builds a new dialog on each open. Pitch and speed sliders are stored as percentages, where
     * 100 means 1.0, and each user change is saved and applied at once. The start button reads the
     * page, and stop silences speech.
     */
    private void showTtsSettingsDialog() {
        ttsSettingsDialog = new Dialog(OnlineActivity.this, R.style.SplashTheme);
        ttsSettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ttsSettingsDialog.setContentView(R.layout.dialog_tts_settings);

        Window window = ttsSettingsDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        SeekBar pitchSeekBar = ttsSettingsDialog.findViewById(R.id.pitchSeekBar);
        SeekBar speedSeekBar = ttsSettingsDialog.findViewById(R.id.speedSeekBar);
        Button startTtsButton = ttsSettingsDialog.findViewById(R.id.startTtsButton);
        Button stopTtsButton = ttsSettingsDialog.findViewById(R.id.stopTtsButton);
        Button closeTtsButton = ttsSettingsDialog.findViewById(R.id.closeTtsButton);

        // Load saved values
        int pitch = prefs.getInt("tts_pitch", 100);
        int speed = prefs.getInt("tts_speed", 100);
        // Setting progress while loading reports fromUser as false, so the listeners below do not
        // write the loaded values back.
        pitchSeekBar.setProgress(pitch);
        speedSeekBar.setProgress(speed);

        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

        // Start button: Read web content aloud
        startTtsButton.setOnClickListener(v -> {
            readWebViewContent();
            ttsSettingsDialog.dismiss();
        });

        // Stop button: Stop TTS
        stopTtsButton.setOnClickListener(v -> {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
                Toast.makeText(OnlineActivity.this, "TTS stopped", Toast.LENGTH_SHORT).show();
            }
            ttsSettingsDialog.dismiss();
        });

        closeTtsButton.setOnClickListener(v -> ttsSettingsDialog.dismiss());
        ttsSettingsDialog.show();
    }

    private void redirectToGoogle() {
        webView.loadUrl("https://www.google.com");
        Toast.makeText(this, "Redirected to Google due to intent error", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stored values are percentages converted to multipliers: 150 gives pitch 1.5 and 50 gives
     * rate 0.5. A missing key gives 100, that is normal.
     */
    private void applyTtsSettings() {
        float pitch = prefs.getInt("tts_pitch", 100) / 100f;
        textToSpeech.setPitch(pitch);
        float speed = prefs.getInt("tts_speed", 100) / 100f;
        textToSpeech.setSpeechRate(speed);
    }

    /**
     * Builds a text report from the current URL's scheme and the unsafe list. With no page loaded
     * it only shows a toast.
     */
    private void showWebsiteSafetyDialog() {
        String currentUrl = webView.getUrl();
        if (currentUrl == null) {
            Toast.makeText(this, "No website loaded", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = new Dialog(OnlineActivity.this, R.style.SplashTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_website_safety);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.7f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }

        TextView safetyInfo = dialog.findViewById(R.id.safetyInfo);
        Button closeButton = dialog.findViewById(R.id.closeButton);

        String safetyMessage;
        try {
            Uri uri = Uri.parse(currentUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean isHttps = "https".equalsIgnoreCase(scheme);
            boolean isUnsafe = isUnsafeUrl(currentUrl);

            StringBuilder sb = new StringBuilder();
            sb.append("Connection: ").append(isHttps ? "Secure (HTTPS)" : "Not Secure (HTTP)").append("\n");
            sb.append("Safety: ").append(isUnsafe ? "Potentially Unsafe" : "Appears Safe").append("\n");
            // The listed-domain warning wins over the plain-HTTP caution, so an unsafe HTTPS site
            // still shows the warning.
            if (isUnsafe) {
                sb.append("Warning: This domain is flagged as potentially unsafe.");
            } else if (!isHttps) {
                sb.append("Caution: This site does not use a secure connection.");
            } else {
                sb.append("This site uses a secure connection and is not flagged as unsafe.");
            }

            safetyMessage = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Safety dialog error: ", e);
            safetyMessage = "Error: Unable to parse website information.";
        }

        safetyInfo.setText(safetyMessage);
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Three states: secure icon for HTTPS that is not flagged, warning icon for HTTP or a flagged
     * site, and open icon when there is no URL or parsing fails.
     */
    private void updateLockButtonIcon(String url) {
        if (url == null) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            boolean isHttps = "https".equalsIgnoreCase(scheme);
            boolean isUnsafe = isUnsafeUrl(url);
            if (isHttps && !isUnsafe) {
                lockButton.setImageResource(R.drawable.ic_lock_secure);
            } else {
                lockButton.setImageResource(R.drawable.ic_lock_warning);
            }
        } catch (Exception e) {
            lockButton.setImageResource(R.drawable.ic_lock_open);
            Log.e(TAG, "Error updating lock icon: ", e);
        }
    }

    /**
     * Flags a URL when its lowercased host ends with a listed domain or the lowercased full URL
     * contains a blocked term. Parse errors are logged and count as not unsafe.
     */
    private boolean isUnsafeUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // URLs without a host, such as data: or plain file paths, skip both checks and are
            // never flagged.
            if (host != null) {
                for (String domain : unsafeDomains) {
                    if (host.toLowerCase().endsWith(domain)) return true;
                }
                String lowerUrl = url.toLowerCase(Locale.getDefault());
                for (String term : explicitTerms) {
                    if (lowerUrl.contains(term)) return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing URL: " + url, e);
        }
        return false;
    }

    /**
     * Reapplies the history bundle last saved, if any, when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webViewState != null) webView.restoreState(webViewState);
    }

    /**
     * Saves the WebView history into a bundle that is kept in the field too, so
     * onConfigurationChanged can reuse it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewState = new Bundle();
        webView.saveState(webViewState);
        outState.putBundle("webViewState", webViewState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webViewState = savedInstanceState.getBundle("webViewState");
        if (webViewState != null) webView.restoreState(webViewState);
    }

    /**
     * Asks for everything the screen may use in one request at start-up. From API 33 storage reads
     * are split into image, audio and video media permissions and notifications need their own
     * permission, so the list depends on the version.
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
     * All listed permissions must be granted for true, for example granted images but refused
     * video returns false. The save and download paths gate on this.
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
     * The toast explains the request, but the action that triggered it is not retried after
     * granting.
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
     * Maps permission strings to the short names used in the denial toast. Unknown strings are
     * returned unchanged.
     */
    private String getPermissionName(String permission) {
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                return "Microphone";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.READ_MEDIA_IMAGES:
                return "Storage (Read)";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "Storage (Write)";
            case Manifest.permission.READ_MEDIA_AUDIO:
                return "Audio Files";
            case Manifest.permission.READ_MEDIA_VIDEO:
                return "Video Files";
            case Manifest.permission.CAMERA:
                return "Camera";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "Notifications";
            default:
                return permission;
        }
    }

    /**
     * Checks microphone permission, then storage permission, then that no recording is running, in
     * that order, returning after the first failed check. It then creates a MediaStore audio entry
     * in Music, records 3GP AMR-NB audio into it and tells the page through onRecordingStarted.
     */
    void startRecording() {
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
        // A fresh recorder is created for each recording. On any IOException below, it is released
        // and cleared so no half-set recorder is kept.
        mediaRecorder = new MediaRecorder();
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "Voice2Text_" + timeStamp + ".3gp";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
            // A null URI means the MediaStore entry could not be created. It is turned into an
            // IOException so the common catch cleans up.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create MediaStore entry");
            }
            audioFilePath = uri.toString();

            // MediaRecorder needs this order: source, then output format, then encoder, then
            // output file, then prepare, then start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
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
    }

    /**
     * Stops and releases the recorder, clears the state and passes the stored content URI to the
     * page's onRecordingStopped if the page defines it. Errors from stop are logged and shown, and
     * the state flag is left as it was.
     */
    void stopRecording() {
        if (!isRecording) {
            Toast.makeText(this, "No recording in progress", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
            Toast.makeText(this, "Recording saved to Music", Toast.LENGTH_LONG).show();
            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Recording saved", TextToSpeech.QUEUE_FLUSH, null, null);

            }
            // The URI is inserted between single quotes, which is safe only because a content URI
            // string does not contain a quote.
            webView.evaluateJavascript("if (typeof onRecordingStopped === 'function') { onRecordingStopped('" + audioFilePath + "'); }", null);
        } catch (Exception e) {
            Log.e(TAG, "Stop recording error: ", e);
            Toast.makeText(this, "Error stopping recording: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears all four buttons, then checks at most one. The first matching URL fragment wins, and
     * the settings marker from the chat button checks chat. A URL matching nothing leaves all four
     * unchecked, while null changes nothing.
     */
    private void updateRadioButtonSelection(String url) {
        if (url == null) return;
        homeButton.setChecked(false);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);
        if (url.contains("cor.ng/hm")) {
            homeButton.setChecked(true);
        } else if (url.contains("cor.ng/all")) {
            toolButton.setChecked(true);
        } else if (url.contains("cor.ng/buy")) {
            buyButton.setChecked(true);
        } else if (url.equals("settings")) {
            chatButton.setChecked(true);
        }
    }

    /**
     * Strictly greater, so exactly the required number of free bytes still fails.
     */
    private boolean hasEnoughStorage(long requiredBytes) {
        long availableBytes = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getUsableSpace();
        return availableBytes > requiredBytes;
    }

    private void downloadFile(String url, String contentDisposition, String mimeType) {
        downloadFile(url, contentDisposition, mimeType, false);
    }

    /**
     * Asks for notification permission if missing but carries on, since notifications are
     * optional. Stops if storage permission is missing or less than 1 MB is free. Otherwise it
     * enqueues a DownloadManager request into public Downloads and records the id for
     * downloadReceiver. With shareAfterDownload it polls the status and opens the share sheet on
     * success.
     */
    private void downloadFile(String url, String contentDisposition, String mimeType, boolean shareAfterDownload) {
        // Check notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            Toast.makeText(this, "Notification permission required for download notifications", Toast.LENGTH_LONG).show();
        }

        // Check storage permissions
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }

        try {
            // Check available storage (1MB minimum)
            long requiredSpace = 1024 * 1024; // 1MB
            // The threshold is 1024 * 1024 = 1,048,576 bytes, checked in public Downloads no
            // matter what the file's real size is.
            if (!hasEnoughStorage(requiredSpace)) {
                Toast.makeText(this, "Insufficient storage space for download", Toast.LENGTH_LONG).show();
                return;
            }

            // The name comes from the content-disposition, the URL or a timestamp and also names
            // the file on disk. DownloadManager may rename it if a file with that name already
            // exists.
            String fileName = extractFileName(contentDisposition, url, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
            request.setTitle(fileName);
            request.setDescription("Downloading file...");
            request.setNotificationVisibility(prefs.getBoolean("download_notifications", true) ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED : DownloadManager.Request.VISIBILITY_HIDDEN);
            // Save to the public Downloads directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The id must be added to downloadIds right after enqueue, or the completion receiver
            // would ignore this download.
            lastDownloadId = downloadManager.enqueue(request);
            downloadIds.add(lastDownloadId);
            Toast.makeText(this, "Download started: " + fileName, Toast.LENGTH_SHORT).show();

            if (prefs.getBoolean("tts_feedback", true)) {
                textToSpeech.speak("Download started", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            // Polls every 2 seconds starting 2 seconds after enqueue. Success opens the share
            // sheet, failure stops polling, and pending or running states schedule another check.
            // A download that disappears from the query ends polling, since the cursor is empty.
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
                                // Re-posting this same Runnable keeps one poll chain per download
                                // instead of creating new ones.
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
            // Security errors and bad URLs or paths get specific messages. Every other failure
            // shows the exception text.
            if (e instanceof SecurityException) {
                errorMessage = "Permission denied for download. Please check storage permissions.";
            } else if (e instanceof IllegalArgumentException) {
                errorMessage = "Invalid URL or file path: " + url;
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A blob URL can only be read inside the page that created it, so a script fetches it with
     * XHR, reads it as a data URL and hands that to Android.downloadFile, which passes data URLs
     * to saveDataUrlFile. Values placed in the script are escaped for single-quoted JS strings.
     */
    private void handleBlobUrl(String blobUrl, String contentDisposition, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }
        // Use JavaScript to fetch blob and send it to Android
        String script = "javascript:(function() {" +
                "var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + escapeJsString(blobUrl) + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "    if (xhr.status === 200) {" +
                "        var reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "            Android.downloadFile(reader.result, '" + escapeJsString(extractFileName(contentDisposition, blobUrl, mimeType)) + "', '" + escapeJsString(mimeType) + "');" +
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
        // The outcome arrives later through bridge callbacks or a toast from the script, not
        // through this call.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Escapes backslashes first so the backslashes added for quotes are not doubled again. For
     * example O'Brien becomes O\'Brien. Null becomes an empty string.
     */
    private String escapeJsString(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Copies a local file URL into public Downloads through MediaStore. It refuses missing or
     * unreadable files and anything inside this app's own data directory, then shows a
     * notification for the new entry.
     */
    private void handleFileUrl(String fileUrl, String contentDisposition, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }
        try {
            // Check available storage
            long requiredSpace = 1024 * 1024; // 1MB
            if (!hasEnoughStorage(requiredSpace)) {
                Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
                return;
            }

            Uri uri = Uri.parse(fileUrl);
            File file = new File(uri.getPath());
            // The app-data test uses canonical paths, so a URL that climbs back into the data
            // directory through .. segments or links is refused too.
            if (!file.exists() || !file.canRead() || isInsideAppDataDir(file)) {
                Toast.makeText(this, "File does not exist or is not accessible: " + fileUrl, Toast.LENGTH_LONG).show();
                return;
            }
            String fileName = extractFileName(contentDisposition, fileUrl, mimeType);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            // Written through MediaStore into Downloads rather than a direct file path, so it does
            // not depend on direct write access to shared storage.
            Uri targetUri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            if (targetUri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }

            try (OutputStream outputStream = getContentResolver().openOutputStream(targetUri);
                 InputStream inputStream = new FileInputStream(file)) {
                if (outputStream != null) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1 KB chunks until read returns -1 at end of file. Both streams
                    // close when the try block ends.
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                    Toast.makeText(this, "File saved to Downloads/" + fileName, Toast.LENGTH_LONG).show();

                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("File saved", TextToSpeech.QUEUE_FLUSH, null, null);

                    }
                    // The current time cast to int serves as the notification id, so separate
                    // saves get separate notifications.
                    showDownloadCompletionNotification(targetUri, fileName, mimeType != null ? mimeType : "application/octet-stream", (int)System.currentTimeMillis());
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
     * Compares canonical paths and appends the separator before the prefix test. With base /a/b,
     * /a/b/files/x matches, while /a/bc/x does not even though it shares the text /a/b.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Picks a name in order: the content-disposition filename, then the data URL's media type,
     * then the URL's last path segment, then download_ plus the current time. The MIME type's
     * extension is added when missing, and any parse exception falls back to the timestamp name.
     */
    private String extractFileName(String contentDisposition, String url, String mimeType) {
        String defaultName = "download_" + System.currentTimeMillis();
        String extension = getExtensionFromMimeType(mimeType);

        if (contentDisposition != null) {
            // Matches filename= and filename*= with optional quotes and an optional charset
            // prefix. The captured name stops at the first quote, semicolon or whitespace. For
            // example attachment; filename="report.pdf" gives report.pdf, and
            // filename*=UTF-8''my%20file.pdf gives my%20file.pdf before decoding.
            Pattern pattern = Pattern.compile("filename\\*?=['\"]?(?:UTF-8''|charset'[a-z\\-]+')?([^;'\"\\s]+)['\"]?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                String fileName = matcher.group(1);
                try {
                    // Percent-decoding turns my%20file.pdf into my file.pdf. Taking File.getName
                    // then drops directory parts, so ../../x.txt becomes x.txt.
                    fileName = new File(Uri.decode(fileName)).getName();
                } catch (Exception e) {
                    Log.e(TAG, "Error decoding filename from content-disposition: " + e.getMessage());
                }
                return ensureValidExtension(fileName, extension);
            }
        }

        try {
            String fileName;
            // For data:application/pdf;base64,... the text before ;base64, is
            // data:application/pdf, the subtype is pdf and the name becomes data_file.pdf.
            // Subtypes of 10 or more characters get a timestamp name instead. A data URL without
            // ;base64, makes indexOf return -1, substring throws and the catch returns the default
            // name.
            if (url.startsWith("data:")) {
                String mime = url.substring(0, url.indexOf(";base64,"));
                if (mime.contains("/")) {
                    String type = mime.substring(mime.lastIndexOf("/") + 1);
                    if (!type.isEmpty() && type.length() < 10) {
                        fileName = "data_file." + type;
                    } else {
                        fileName = "data_file_" + System.currentTimeMillis();
                    }
                } else {
                    fileName = "data_file_" + System.currentTimeMillis();
                }
            } else {
                // Takes the last path segment and cuts at the first question mark, so a URL ending
                // in /files/app.zip?x=1 gives app.zip. A URL ending in a slash leaves an empty
                // name, which is replaced just below.
                fileName = url.substring(url.lastIndexOf('/') + 1);
                if (fileName.contains("?")) {
                    fileName = fileName.substring(0, fileName.indexOf("?"));
                }
            }
            // Empty and script-leaked values such as null, undefined or a lone dot are replaced by
            // download_ plus the current time.
            if (fileName.isEmpty() || fileName.equals("null") || fileName.equals("undefined") || fileName.equals(".")) {
                fileName = "download_" + System.currentTimeMillis();
            }
            fileName = new File(Uri.decode(fileName)).getName();
            return ensureValidExtension(fileName, extension);
        } catch (Exception e) {
            Log.e(TAG, "Extract filename error: ", e);
            return ensureValidExtension(defaultName, extension);
        }
    }

    /**
     * Appends the extension only when the name does not already end with it, ignoring case. report
     * plus .pdf gives report.pdf, while A.PDF stays as it is. An empty or null extension leaves
     * the name unchanged.
     */
    private String ensureValidExtension(String fileName, String extension) {
        if (extension == null || extension.isEmpty() || fileName.toLowerCase(Locale.getDefault()).endsWith(extension.toLowerCase(Locale.getDefault()))) {
            return fileName;
        }
        return fileName + extension;
    }

    /**
     * Lowercases before lookup, so IMAGE/PNG also gives .png. Types not in the table give an empty
     * string, which callers treat as no extension known.
     */
    private String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return "";
        switch (mimeType.toLowerCase(Locale.getDefault())) {
            case "image/png": return ".png";
            case "image/jpeg": return ".jpg";
            case "application/pdf": return ".pdf";
            case "application/zip": return ".zip";
            case "text/plain": return ".txt";
            case "application/json": return ".json";
            case "application/msword": return ".doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
            case "application/vnd.ms-excel": return ".xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";
            case "application/vnd.ms-powerpoint": return ".ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return ".pptx";
            case "image/gif": return ".gif";
            case "text/html": return ".html";
            case "text/css": return ".css";
            case "application/javascript": return ".js";
            case "audio/mpeg": return ".mp3";
            case "video/mp4": return ".mp4";
            case "application/x-gzip": return ".gz";
            case "image/webp": return ".webp";
            default: return "";
        }
    }

    /**
     * Decodes a PNG or JPEG data URL into a bitmap, re-encodes it in the same format and inserts
     * it into Pictures through MediaStore under a timestamped Image_ name. Other image types are
     * refused before decoding.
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
            // Strips everything up to the first ;base64, from the start, leaving only the payload.
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below.
            String base64Data = dataUrl.replaceFirst("^data:[^;]+;base64,", "");
            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_LONG).show();
                return;
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "Image_" + timeStamp + extension;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    // Quality 100 is the highest JPEG quality. PNG is lossless and does not use
                    // this value.
                    bitmap.compress(format, 100, outputStream);
                    outputStream.flush();
                    Toast.makeText(this, "Image saved to Pictures/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Image saved", TextToSpeech.QUEUE_FLUSH, null, null);

                    }
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int)System.currentTimeMillis());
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
     * Writes a data URL's decoded bytes unchanged, with no re-encoding. Images go to Pictures
     * through the image collection and everything else goes to Downloads through the files
     * collection. The chosen folder also appears in the toast.
     */
    private void saveDataUrlFile(String dataUrl, String fileName, String mimeType) {
        if (!checkMediaPermissions()) {
            requestMediaPermissions();
            return;
        }
        if (!hasEnoughStorage(1024 * 1024)) {
            Toast.makeText(this, "Insufficient storage space for file", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String actualMimeType = mimeType;
            // A missing or generic MIME type is replaced by the one declared in the data URL, for
            // example data:application/pdf;base64,... gives application/pdf, which then decides
            // the extension and folder.
            if (actualMimeType == null || actualMimeType.isEmpty() || actualMimeType.equals("application/octet-stream")) {
                Pattern pattern = Pattern.compile("^data:([^;]+);base64,");
                Matcher matcher = pattern.matcher(dataUrl);
                actualMimeType = matcher.find() ? matcher.group(1) : "application/octet-stream";
            }
            String base64Data = dataUrl.replaceFirst("^data:[^;]+;base64,", "");
            byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
            String extension = getExtensionFromMimeType(actualMimeType);
            // A caller-supplied name is kept but still gets the extension when it lacks one.
            // Without a name, extractFileName derives one from the data URL itself.
            fileName = ensureValidExtension(fileName != null ? fileName : extractFileName(null, dataUrl, actualMimeType), extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, actualMimeType);
            String relativePath = actualMimeType != null && actualMimeType.startsWith("image") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = getContentResolver().insert(
                    actualMimeType != null && actualMimeType.startsWith("image") ?
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                            MediaStore.Files.getContentUri("external"),
                    values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_LONG).show();
                return;
            }
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    outputStream.write(fileBytes);
                    outputStream.flush();
                    Toast.makeText(this, "File saved to " + (actualMimeType != null && actualMimeType.startsWith("image") ? "Pictures" : "Downloads") + "/" + fileName, Toast.LENGTH_LONG).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("File saved", TextToSpeech.QUEUE_FLUSH, null, null);

                    }
                    showDownloadCompletionNotification(uri, fileName, actualMimeType, (int)System.currentTimeMillis());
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
     * Checks the blogs in list order on a background thread and stops at the first one whose
     * newest post id is greater than the stored id. A failing site is logged and the next one is
     * tried. The badge is shown or hidden on the UI thread afterwards.
     */
    private void checkForNewPost() {
        new Thread(() -> {
            boolean hasNew = false;
            for (BlogSite site : blogSites) {
                // A stored id of -1 means never marked read, so on first run any existing post
                // counts as new.
                int savedId = prefs.getInt(site.prefKey, -1);
                try {
                    Request request = new Request.Builder().url(site.apiUrl).build();
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        JSONArray posts = new JSONArray(responseBody);
                        if (posts.length() > 0) {
                            int latestPostId = posts.getJSONObject(0).getInt("id");
                            // For example, with a stored 120 and a latest id of 125 the badge
                            // shows. Once markAsReadAndHideBadge stores 125, it stays hidden until
                            // a post above 125 appears.
                            if (latestPostId > savedId) {
                                hasNew = true;
                                break;
                            }
                        }
                    }
                    response.close();
                } catch (IOException | JSONException e) {
                    Log.e("BlogNotif", "Error checking site: " + site.apiUrl + " - " + e.getMessage());
                }
            }
            // The lambda below needs an effectively final copy of the flag.
            boolean finalHasNew = hasNew;
            runOnUiThread(() -> {
                if (notificationBadge != null) {
                    notificationBadge.setVisibility(finalHasNew ? View.VISIBLE : View.GONE);
                }
            });
        }).start();
    }

    /**
     * Marks every blog as read before opening GoogleActivity, then checks only the home radio
     * button.
     */
    private void handleHomeButtonClick() {
        markAsReadAndHideBadge();
        Intent intent = new Intent(OnlineActivity.this, GoogleActivity.class);
        startActivity(intent);
        homeButton.setChecked(true);
        toolButton.setChecked(false);
        buyButton.setChecked(false);
        chatButton.setChecked(false);
    }

    /**
     * Hides the badge at once, then fetches each blog's newest post on a background thread and
     * stores its id as the last seen. A site that fails keeps its old id, so it can raise the
     * badge again on the next check.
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
                        String responseBody = response.body().string();
                        JSONArray posts = new JSONArray(responseBody);
                        if (posts.length() > 0) {
                            int latestPostId = posts.getJSONObject(0).getInt("id");
                            // apply writes asynchronously, which is why storing from this
                            // background thread does not block.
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
     * Hides or shows the bottom navigation container and re-anchors both the swipe container and
     * the toggle button. Hidden means anchored to the parent bottom, and shown means anchored to
     * the top of the container. The button icon changes to match.
     */
    private void toggleNavigationVisibility() {
        boolean isNavVisible = welcomeIntroContainer.getVisibility() == View.VISIBLE;
        ConstraintLayout.LayoutParams swipeParams = (ConstraintLayout.LayoutParams) swipeRefresh.getLayoutParams();
        ConstraintLayout.LayoutParams toggleParams = (ConstraintLayout.LayoutParams) toggleNavButton.getLayoutParams();
        if (isNavVisible) {
            welcomeIntroContainer.setVisibility(View.GONE);
            toggleNavButton.setImageResource(android.R.drawable.ic_menu_view);
            swipeParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            swipeParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            toggleParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            toggleParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            Toast.makeText(this, "Full-Screen View Enabled", Toast.LENGTH_SHORT).show();
        } else {
            welcomeIntroContainer.setVisibility(View.VISIBLE);
            toggleNavButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            swipeParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            swipeParams.bottomToTop = R.id.welcomeIntroContainer;
            toggleParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            toggleParams.bottomToTop = R.id.welcomeIntroContainer;
            Toast.makeText(this, "Navigation View Restored", Toast.LENGTH_SHORT).show();
        }
        // The changed constraints take effect only once the params are set back on the views.
        swipeRefresh.setLayoutParams(swipeParams);
        toggleNavButton.setLayoutParams(toggleParams);
    }

    /**
     * Saves a page-supplied flier image into Pictures as a PNG, whichever of the PNG or JPEG data
     * URL prefixes it arrived with, so the stored format and .png name always agree.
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
            // Removes either prefix wherever it appears. A data URL of another type keeps its
            // prefix, so the decode fails and that case is reported as invalid image data.
            String base64Data = dataUrl.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode image", Toast.LENGTH_SHORT).show();
                return;
            }
            // The timestamp has second precision, so two saves in the same second produce the same
            // display name. MediaStore may then adjust the stored name.
            String fileName = "Flier_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Toast.makeText(this, "Failed to create media store entry", Toast.LENGTH_SHORT).show();
                return;
            }
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                if (outputStream != null) {
                    bitmap.compress(format, 100, outputStream);
                    outputStream.flush();
                    Toast.makeText(this, "Flier saved to Pictures/" + fileName, Toast.LENGTH_SHORT).show();
                    if (prefs.getBoolean("tts_feedback", true)) {
                        textToSpeech.speak("Flier saved", TextToSpeech.QUEUE_FLUSH, null, null);

                    }
                    showDownloadCompletionNotification(uri, fileName, mimeType, (int)System.currentTimeMillis());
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
     * Back walks the WebView history first and leaves the screen only when there is no page to go
     * back to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
