package com.lanvozo.downloader;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application. WorkManager, which GoogleActivity uses to schedule BlogCheckWorker, is
 * initialized on demand with this configuration.
 */
public class DownloaderApp extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
