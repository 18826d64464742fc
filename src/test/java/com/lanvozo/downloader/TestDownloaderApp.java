package com.lanvozo.downloader;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

/**
 * The application of every test (Robolectric takes "Test" + the manifest's application).
 * WorkManager keeps its instance in a static field, which outlives a test: each test gets one
 * of its own, made as the app's initialization makes it, with the app's configuration.
 */
public class TestDownloaderApp extends DownloaderApp {
    @Override
    public void onCreate() {
        super.onCreate();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(this, getWorkManagerConfiguration()));
    }
}
