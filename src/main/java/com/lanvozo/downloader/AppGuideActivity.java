/*
 * Shows the guide page bundled in the app's assets in a WebView, after applying the saved light or
 * dark choice.
 */
package com.lanvozo.downloader;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.lanvozo.downloader.databinding.ActivityWebviewBinding;

/**
 * Settings › About › About App: the app's guide page, shipped in its assets.
 */
public class AppGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved flag defaults to dark when it is absent. Setting the night mode before
        // super.onCreate means this screen's views are created in that mode.
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        ActivityWebviewBinding binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.webView.loadUrl("file:///android_asset/app_guide.html");
    }
}
