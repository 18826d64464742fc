/*
 * Builds the settings screen. It applies the saved light or dark mode, binds the profile header
 * views, and fills a RecyclerView with collapsible categories of switches, sliders and buttons
 * whose callbacks write to the "AppSettings" SharedPreferences or launch intents. getSettingsItems
 * produces the SettingsCategory lists, SettingsAdapter flattens them into header and item rows,
 * and each row's SettingsAction runs when the user taps a row, toggles a switch or releases a
 * slider. One TextToSpeech instance, created in onCreate and shut down in onDestroy, is shared by
 * the init callback, the pitch, speed and feedback actions and the WebAppInterface bridge. Pitch
 * and speed are stored as integer percentages and divided by 100 before they reach the engine.
 */
package com.lanvozo.downloader;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SettingsActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final String TAG = "SettingsActivity";
    /**
     * Opened first thing in onCreate, because the night-mode choice, the initial item values and
     * setTtsVoice all read this same preferences file.
     */
    private SharedPreferences prefs;
    private TextView userNameText, userEmailText, userStatusText, userLevelText, dateTimeText;
    private ImageView profileImage;
    private RecyclerView settingsRecyclerView;
    private Button loginLogoutButton, chatButton, upgradeToProButton, upgradeToProMaxButton;
    private LinearLayout upgradeSection;
    /**
     * Constructed in onCreate, but voice, pitch and speed are applied only once its init listener
     * reports SUCCESS; the actions and the JavaScript bridge all use this one instance.
     */
    private TextToSpeech textToSpeech;
    private TextView upgradeDescriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate so the night mode below is in place when the
        // activity is created; the default of true means a fresh install starts in dark mode.
        prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Draw system bar backgrounds
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setNavigationBarColor to take effect;
        // the navigation bar stays dark even when the light theme is chosen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.parseColor("#121212"));

        // Initialize UI components
        userNameText = findViewById(R.id.userNameText);
        userEmailText = findViewById(R.id.userEmailText);
        userStatusText = findViewById(R.id.userStatusText);
        userLevelText = findViewById(R.id.userLevelText);
        dateTimeText = findViewById(R.id.dateTimeText);
        profileImage = findViewById(R.id.profileImage);
        settingsRecyclerView = findViewById(R.id.settings_recycler_view);
        loginLogoutButton = findViewById(R.id.loginLogoutButton);
        chatButton = findViewById(R.id.chatButton);
        upgradeSection = findViewById(R.id.upgradeSection);
        upgradeDescriptionText = findViewById(R.id.upgradeDescriptionText);
        upgradeToProButton = findViewById(R.id.upgradeToProButton);
        upgradeToProMaxButton = findViewById(R.id.upgradeToProMaxButton);

        // Set click listener on website link container
        LinearLayout websiteLinkContainer = findViewById(R.id.websiteLinkContainer);
        // If the layout has no websiteLinkContainer, the status text takes the link click instead,
        // so one of the two views opens the site.
        if (websiteLinkContainer != null) {
            websiteLinkContainer.setOnClickListener(v -> openUrl("https://www.apps-portal.example"));
        } else {
            userStatusText.setOnClickListener(v -> openUrl("https://www.apps-portal.example"));
        }

        // Set click listener on chat button
        chatButton.setOnClickListener(v -> showWhatsAppChatSelector());

        // Show a fixed date in the Lagos time zone
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy - hh:mm a", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Africa/Lagos"));
        // Date takes milliseconds since the epoch, so the shown text comes from this constant and
        // does not follow the clock; the default locale supplies the month name and AM/PM words,
        // while the fixed zone decides the hour.
        String formattedDate = sdf.format(new Date(1775022240000L));
        dateTimeText.setText(formattedDate);

        // Setup RecyclerView with hierarchical settings
        settingsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // getSettingsItems runs after prefs is assigned, so each switch and slider starts from its
        // stored value; every category starts collapsed, so only the header rows show at first.
        settingsRecyclerView.setAdapter(new SettingsAdapter(getSettingsItems()));

        // Setup settings icon click to navigate to OnlineActivity
        findViewById(R.id.settingsIcon).setOnClickListener(v -> {
            startActivity(new Intent(this, OnlineActivity.class));
        });

        // Initialize TextToSpeech
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                // setTtsVoice uses this argument only as a name. The voice itself is selected by
                // locale and by the "male" (not "female") text in its name.
                setTtsVoice("UK Male");
            } else {
                Toast.makeText(this, "TextToSpeech initialization failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showWhatsAppChatSelector() {
        // phoneNumbers and options are parallel arrays. The dialog's which index picks the number,
        // so both must keep the same order and length.
        String[] phoneNumbers = {"+2340000000001", "+2340000000002"};
        String[] options = {"Chat Brightway1 (+2340000000001)", "Chat Brightway2 (+2340000000002)"};
        new AlertDialog.Builder(this)
                .setTitle("Select Chat")
                .setItems(options, (dialog, which) -> {
                    sendWhatsAppMessage(phoneNumbers[which]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void sendWhatsAppMessage(String phoneNumber) {
        try {
            // Uri.encode percent-encodes the greeting for the text query parameter; the number is
            // appended as-is, with its leading plus.
            Uri uri = Uri.parse("https://wa.me/" + phoneNumber + "?text=" + Uri.encode("Hello Brightway!"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage limits the intent to the com.whatsapp package instead of a browser; if no
            // app matches, startActivity throws ActivityNotFoundException, and the broad catch
            // turns it into a toast.
            intent.setPackage("com.whatsapp");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp not installed or error sending message to " + phoneNumber, Toast.LENGTH_SHORT).show();
        }
    }

    // Hierarchical settings items
    private List<SettingsCategory> getSettingsItems() {
        // Categories appear in the order they are added here. In each item the last argument 0
        // means no icon. The value argument is the initial state: null for buttons, a stored
        // Boolean for switches and a stored Integer percentage for sliders.
        List<SettingsCategory> categories = new ArrayList<>();

        // Donate
        List<SettingsItem> donateItems = new ArrayList<>();
        donateItems.add(new SettingsItem("donate", "Support our mission", SettingsItem.TYPE_BUTTON, null,
                (view, value) -> openUrl("https://apps-portal.example/donate/"), 0));
        categories.add(new SettingsCategory("Donate", donateItems));

        // Downloads
        List<SettingsItem> downloadItems = new ArrayList<>();
        downloadItems.add(new SettingsItem("View Downloads", "Manage your downloaded files", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> startActivity(new Intent(this, DownloadActivity.class)), 0));
        categories.add(new SettingsCategory("Downloads", downloadItems));

        // About
        List<SettingsItem> aboutItems = new ArrayList<>();
        aboutItems.add(new SettingsItem("About App", "Learn more about the app", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> startActivity(new Intent(this, AppGuideActivity.class)), 0));
        aboutItems.add(new SettingsItem("About Developer", "Jordan A. Smith", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> openUrl("https://developer-profile.example/"), 0));
        aboutItems.add(new SettingsItem("Privacy Policy", "Terms and Conditions", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> openUrl("https://apps-portal.example/privacy/"), 0));
        categories.add(new SettingsCategory("About", aboutItems));

        // Appearance
        List<SettingsItem> appearanceItems = new ArrayList<>();
        appearanceItems.add(new SettingsItem("Text Size", "Adjust WebView text size", SettingsItem.TYPE_SLIDER,
                prefs.getInt("text_size", 100), (view, value) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("text_size", (int) value);
            editor.apply();
            Toast.makeText(this, "Text size set to " + value + "%", Toast.LENGTH_SHORT).show();
        }, 0));
        categories.add(new SettingsCategory("Appearance", appearanceItems));

        // Notifications
        List<SettingsItem> notificationItems = new ArrayList<>();
        notificationItems.add(new SettingsItem("Download Notifications", "Show notifications for downloads", SettingsItem.TYPE_SWITCH,
                prefs.getBoolean("download_notifications", true), (view, value) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("download_notifications", (boolean) value);
            editor.apply();
            Toast.makeText(this, "Download notifications " + ((boolean) value ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
        }, 0));
        notificationItems.add(new SettingsItem("TTS Feedback", "Enable text-to-speech feedback", SettingsItem.TYPE_SWITCH,
                prefs.getBoolean("tts_feedback", true), (view, value) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tts_feedback", (boolean) value);
            editor.apply();
            // The confirmation is spoken only when the switch turns on; QUEUE_FLUSH cuts off
            // anything still being spoken.
            if ((boolean) value && textToSpeech != null) {
                textToSpeech.speak("Text-to-speech feedback enabled", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            Toast.makeText(this, "TTS feedback " + ((boolean) value ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
        }, 0));
        categories.add(new SettingsCategory("Notifications", notificationItems));

        // Storage
        List<SettingsItem> storageItems = new ArrayList<>();
        storageItems.add(new SettingsItem("Clear Cache", "Clear WebView cache", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> {
                    // The WebView cache belongs to the whole app, so a temporary view is enough to
                    // clear it; clearCache(true) also removes disk files, and destroy releases the
                    // view right away.
                    WebView cacheView = new WebView(this);
                    cacheView.clearCache(true);
                    cacheView.destroy();
                    Toast.makeText(this, "WebView cache cleared", Toast.LENGTH_SHORT).show();
                }, 0));
        categories.add(new SettingsCategory("Storage", storageItems));

        // Sharing
        List<SettingsItem> sharingItems = new ArrayList<>();
        sharingItems.add(new SettingsItem("Share App", "Share app with others", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> {
                    // ACTION_SEND with text/plain is wrapped in a chooser so the user picks the
                    // target app each time.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Check out our Apps!");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            "Brightway offers a suite of digital tools - no ads, no logins required. Enjoy a safe browser, downloads, image tools, PDF tools, flyer generators, and much more. Download apps at https://apps-portal.example/apps/");
                    startActivity(Intent.createChooser(intent, "Share via"));
                }, 0));
        sharingItems.add(new SettingsItem("Contact Lumenworks", "via email", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> {
                    // ACTION_SENDTO with a mailto: URI matches only apps that handle that scheme,
                    // which keeps general share targets out of this chooser.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:contact@apps-portal.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Brightway");
                    try {
                        startActivity(Intent.createChooser(intent, "Send email"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, "No email client installed", Toast.LENGTH_SHORT).show();
                    }
                }, 0));
        sharingItems.add(new SettingsItem("Share via SMS", "Share app via text message", SettingsItem.TYPE_BUTTON, null,
                (v, value) -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // An empty smsto: URI leaves the recipient to the user; sms_body is the extra
                    // that messaging apps read for prefilled text.
                    intent.setData(Uri.parse("smsto:"));
                    intent.putExtra("sms_body", "Brightway offers a suite of digital tools - no ads, no logins required. Enjoy a safe browser, downloads, image tools, PDF tools, flyer generators, and much more. Download apps at https://apps-portal.example/apps/");
                    try {
                        startActivity(Intent.createChooser(intent, "Send SMS"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, "No messaging app installed", Toast.LENGTH_SHORT).show();
                    }
                }, 0));
        categories.add(new SettingsCategory("Sharing", sharingItems));

        // Text-to-Speech
        List<SettingsItem> ttsItems = new ArrayList<>();
        ttsItems.add(new SettingsItem("Pitch", "Adjust TTS pitch", SettingsItem.TYPE_SLIDER,
                prefs.getInt("tts_pitch", 100), (view, value) -> {
            // The progress becomes a multiplier: 100 gives 1.0 (normal), 150 gives 1.5 and 0 gives
            // 0.0.
            float pitch = (int) value / 100.0f;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tts_pitch", (int) value);
            editor.apply();
            if (textToSpeech != null) {
                // The new pitch applies to later utterances, so the short phrase after it lets the
                // user hear the change at once.
                textToSpeech.setPitch(pitch);
                textToSpeech.speak("Pitch adjusted", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            Toast.makeText(this, "Pitch set to " + value + "%", Toast.LENGTH_SHORT).show();
        }, 0));
        ttsItems.add(new SettingsItem("Speed", "Adjust TTS speed", SettingsItem.TYPE_SLIDER,
                prefs.getInt("tts_speed", 100), (view, value) -> {
            // Same scale as pitch: 50 becomes 0.5, half the normal rate, and 200 becomes 2.0.
            float speed = (int) value / 100.0f;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tts_speed", (int) value);
            editor.apply();
            if (textToSpeech != null) {
                textToSpeech.setSpeechRate(speed);
                textToSpeech.speak("Speed adjusted", TextToSpeech.QUEUE_FLUSH, null, null);
            }
            Toast.makeText(this, "Speed set to " + value + "%", Toast.LENGTH_SHORT).show();
        }, 0));
        categories.add(new SettingsCategory("Text-to-Speech", ttsItems));

        // Network
        List<SettingsItem> networkItems = new ArrayList<>();
        networkItems.add(new SettingsItem("Offline Mode", "Enable offline mode for WebView", SettingsItem.TYPE_SWITCH,
                prefs.getBoolean("offline_mode", false), (view, value) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("offline_mode", (boolean) value);
            editor.apply();
            Toast.makeText(this, "Offline mode " + ((boolean) value ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
        }, 0));
        categories.add(new SettingsCategory("Network", networkItems));

        return categories;
    }

    /**
     * Called from the init listener. It sets UK English, searches for a matching voice, then
     * applies the stored pitch and speed so that values saved in earlier sessions hold from the
     * first utterance.
     */
    private void setTtsVoice(String voiceName) {
        if (textToSpeech == null) return;
        
        try {
            // Set language to English (UK)
            Locale locale = new Locale("en", "GB");
            // setLanguage runs before the search, so a UK voice is active even when no voice in
            // the loop below matches.
            textToSpeech.setLanguage(locale);

            // Try to find a male voice
            Set<Voice> voices = textToSpeech.getVoices();
            // getVoices may list voices in any order, so the first match that is en_GB and whose
            // name contains "male" (not as part of "female") wins. If no voice matches, the engine
            // keeps the voice chosen by setLanguage.
            for (Voice voice : voices) {
                // Locales are compared by their toString form, "en_GB", so a voice whose locale
                // carries a variant or script suffix does not count as a match.
                if (voice.getLocale().toString().equals(locale.toString()) &&
                    voice.getName().toLowerCase().replace("female", "").contains("male")) {
                    textToSpeech.setVoice(voice);
                    break;
                }
            }

            // Apply saved pitch and speed
            float pitch = prefs.getInt("tts_pitch", 100) / 100.0f;
            float speed = prefs.getInt("tts_speed", 100) / 100.0f;
            textToSpeech.setPitch(pitch);
            textToSpeech.setSpeechRate(speed);
        } catch (Exception e) {
            // Any exception from the engine calls is reported as a toast, so the init callback
            // ends without throwing.
            Toast.makeText(this, "Error setting voice: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openUrl(String url) {
        try {
            // ACTION_VIEW on an http URI goes to whatever app handles web links;
            // ActivityNotFoundException is the only failure caught here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "No browser installed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for PERMISSION_REQUEST_CODE are handled; the base class still receives
        // every result first.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Starts true, so an empty grantResults array, as delivered when a request is
            // cancelled, still shows "Permissions updated".
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            Toast.makeText(this, allGranted ? "Permissions updated" : "Some permissions denied", Toast.LENGTH_SHORT).show();
        }
    }

    // RecyclerView Adapter for hierarchical settings
    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * categories holds the expanded flags. flatItems is the visible row list derived from them
         * and must be rebuilt after any flag changes.
         */
        private List<SettingsCategory> categories;
        private List<Object> flatItems;

        SettingsAdapter(List<SettingsCategory> categories) {
            this.categories = categories;
            this.flatItems = new ArrayList<>();
            buildFlatItems();
        }

        /**
         * Each category adds its header row and, only when expanded, all of its items in order.
         * For example, with only About expanded, the nine categories give 9 + 3 = 12 rows.
         */
        private void buildFlatItems() {
            flatItems.clear();
            for (SettingsCategory category : categories) {
                flatItems.add(category);
                if (category.expanded) {
                    flatItems.addAll(category.items);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is decided by the object's class, so flatItems may hold only
            // SettingsCategory and SettingsItem objects.
            return flatItems.get(position) instanceof SettingsCategory ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_HEADER) {
                View view = inflater.inflate(R.layout.item_settings_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_settings, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                SettingsCategory category = (SettingsCategory) flatItems.get(position);
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.title.setText(category.title);
                // The arrow is turned 90 degrees while the category is expanded and back to 0 when
                // it is collapsed.
                headerHolder.arrow.setRotation(category.expanded ? 90 : 0);
                
                // The listener captures the category, not the position, so a click toggles the
                // right category even after rows shift. notifyDataSetChanged is used because the
                // row count changes by the size of that category's item list.
                holder.itemView.setOnClickListener(v -> {
                    category.expanded = !category.expanded;
                    buildFlatItems();
                    notifyDataSetChanged();
                });
            } else {
                SettingsItem item = (SettingsItem) flatItems.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.title.setText(item.title);
                itemHolder.description.setText(item.description);

                if (item.iconResId != 0) {
                    itemHolder.icon.setImageResource(item.iconResId);
                    itemHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.icon.setVisibility(View.GONE);
                }

                // A recycled holder may last have shown another row type, so every control and the
                // row click listener are reset before the switch below enables the one this item
                // needs.
                itemHolder.switchView.setVisibility(View.GONE);
                itemHolder.buttonView.setVisibility(View.GONE);
                itemHolder.seekBar.setVisibility(View.GONE);
                itemHolder.infoView.setVisibility(View.GONE);
                itemHolder.itemArrow.setVisibility(View.GONE);
                itemHolder.itemView.setOnClickListener(null);

                switch (item.type) {
                    case SettingsItem.TYPE_SWITCH:
                        itemHolder.switchView.setVisibility(View.VISIBLE);
                        // The old listener is removed before setChecked, so rebinding a recycled
                        // row does not fire the previous item's action and write its preference.
                        itemHolder.switchView.setOnCheckedChangeListener(null);
                        itemHolder.switchView.setChecked(item.value != null && (boolean) item.value);
                        itemHolder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            // Keeping the new state in item.value lets the switch show the right
                            // position when the row is rebound after scrolling.
                            item.value = isChecked;
                            if (item.action != null) item.action.onAction(buttonView, isChecked);
                        });
                        break;
                    case SettingsItem.TYPE_BUTTON:
                        itemHolder.itemArrow.setVisibility(View.VISIBLE);
                        itemHolder.itemView.setOnClickListener(v -> {
                            if (item.action != null) item.action.onAction(v, null);
                        });
                        break;
                    case SettingsItem.TYPE_SLIDER:
                        itemHolder.seekBar.setVisibility(View.VISIBLE);
                        // The range 0 to 200 allows up to twice the default of 100 percent.
                        itemHolder.seekBar.setMax(200);
                        // A null value falls back to 100, the midpoint of the bar.
                        int progress = item.value != null ? (int) item.value : 100;
                        itemHolder.seekBar.setProgress(progress);
                        // This text is set after setProgress because setProgress can fire a
                        // listener left over from this holder's previous item, which would write
                        // that item's description here.
                        itemHolder.description.setText(item.description + ": " + progress + "%");
                        itemHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                itemHolder.description.setText(item.description + ": " + progress + "%");
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The action runs only when the drag ends, so preferences and the
                                // engine are updated once per adjustment rather than at every
                                // progress step.
                                item.value = seekBar.getProgress();
                                if (item.action != null) item.action.onAction(seekBar, seekBar.getProgress());
                            }
                        });
                        break;
                    case SettingsItem.TYPE_INFO:
                        // Info rows show the description a second time, in infoView, and have no
                        // click action.
                        itemHolder.infoView.setVisibility(View.VISIBLE);
                        itemHolder.infoView.setText(item.description);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return flatItems.size();
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView arrow;

            HeaderViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.header_title);
                arrow = view.findViewById(R.id.header_arrow);
            }
        }

        /**
         * Holds every control a row can show; onBindViewHolder hides them all and then shows the
         * one that matches the item type.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView title, description, infoView;
            ImageView icon, itemArrow;
            CompoundButton switchView;
            Button buttonView;
            SeekBar seekBar;

            ItemViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.item_title);
                description = view.findViewById(R.id.item_description);
                icon = view.findViewById(R.id.item_icon);
                switchView = view.findViewById(R.id.item_switch);
                buttonView = view.findViewById(R.id.item_button);
                seekBar = view.findViewById(R.id.item_seekbar);
                infoView = view.findViewById(R.id.item_info);
                itemArrow = view.findViewById(R.id.item_arrow);
            }
        }
    }

    // Settings item classes
    static class SettingsCategory {
        String title;
        List<SettingsItem> items;
        /**
         * False by default, so every category starts collapsed until its header is tapped.
         */
        boolean expanded = false;

        SettingsCategory(String title, List<SettingsItem> items) {
            this.title = title;
            this.items = items;
        }
    }

    /**
     * type picks which control the row shows, and it also fixes the runtime type that value must
     * hold.
     */
    static class SettingsItem {
        static final int TYPE_SWITCH = 0;
        static final int TYPE_BUTTON = 1;
        static final int TYPE_SLIDER = 2;
        static final int TYPE_INFO = 3;

        String title;
        String description;
        int type;
        /**
         * Boolean for TYPE_SWITCH, Integer progress for TYPE_SLIDER and null for the other types;
         * onBindViewHolder casts it on that basis, so any other object here would throw
         * ClassCastException.
         */
        Object value;
        SettingsAction action;
        /**
         * 0 means no icon, and the icon view is hidden for that row.
         */
        int iconResId;

        SettingsItem(String title, String description, int type, Object value, SettingsAction action, int iconResId) {
            this.title = title;
            this.description = description;
            this.type = type;
            this.value = value;
            this.action = action;
            this.iconResId = iconResId;
        }
    }

    interface SettingsAction {
        /**
         * view is the control that fired. value is the new Boolean for switches, the Integer
         * progress for sliders and null for buttons.
         */
        void onAction(View view, Object value);
    }

    // JavaScript bridge for text-to-speech in a WebView
    public class WebAppInterface {
        @JavascriptInterface
        public void speakText(String text, String voiceName, String languageCode, float speed) {
            try {
                float pitch = prefs.getInt("tts_pitch", 100) / 100.0f;
                textToSpeech.setPitch(pitch);
                textToSpeech.setSpeechRate(speed);

                // The same en_GB locale and male-name search as setTtsVoice runs on each call. For
                // example, a name ending "-female" is reduced to text without "male" and is
                // skipped.
                Locale locale = new Locale("en", "GB");
                textToSpeech.setLanguage(locale);

                // Try to find a male voice
                Set<Voice> voices = textToSpeech.getVoices();
                for (Voice voice : voices) {
                    if (voice.getLocale().toString().equals(locale.toString()) &&
                        voice.getName().toLowerCase().replace("female", "").contains("male")) {
                        textToSpeech.setVoice(voice);
                        break;
                    }
                }

                // QUEUE_FLUSH drops whatever is still queued, so each call interrupts the previous
                // text.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } catch (Exception e) {
                Toast.makeText(SettingsActivity.this, "TTS Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void stopSpeaking() {
            try {
                // stop ends the current utterance and clears the queue but keeps the engine usable
                // for later speakText calls.
                textToSpeech.stop();
            } catch (Exception e) {
                Toast.makeText(SettingsActivity.this, "Error stopping TTS: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void generateMp3(String text, String voiceName, float speed) {
            try {
                Toast.makeText(SettingsActivity.this, "Generating MP3 for voice: uk_male", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(SettingsActivity.this, "MP3 Generation Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public String getTtsVoice() {
            // Returns the same fixed label that onCreate passes to setTtsVoice.
            return "UK Male";
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Shows the given text as a short toast.
            Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop ends any speech in progress, and shutdown then releases the engine this activity
        // holds; the instance cannot be used after that call.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }
}
