/*
 * Lists the successful downloads that DownloadManager reports, newest first, and lets each row
 * open, share or delete its file. loadDownloads copies the cursor into DownloadEntry objects,
 * sorts them and installs a fresh DownloadAdapter over that list. Each row's menu button calls
 * showFileOptions. Deleting calls loadDownloads again, so the list and the empty-state text are
 * rebuilt from DownloadManager rather than edited in place. iconFor picks each row's icon from its
 * MIME type.
 */
package com.lanvozo.downloader;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvozo.downloader.databinding.ItemDownloadBinding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings › Downloads › View Downloads: the files this app downloaded through DownloadManager,
 * newest first; each row opens, shares or deletes its file.
 */
public class DownloadActivity extends AppCompatActivity {
    /**
     * All three fields are set in onCreate before loadDownloads runs, and loadDownloads needs
     * every one of them.
     */
    private DownloadManager downloadManager;
    private RecyclerView downloadsList;
    private TextView emptyText;

    /**
     * Holds one row's values copied out of the cursor, so the adapter keeps working after the
     * cursor is closed at the end of loading.
     */
    private static class DownloadEntry {
        long id;
        String title, mimeType;
        long size, modified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("AppSettings", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme", true);
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadsList = findViewById(R.id.downloadsList);
        emptyText = findViewById(R.id.emptyText);
        downloadsList.setLayoutManager(new LinearLayoutManager(this));
        loadDownloads();
    }

    private void loadDownloads() {
        List<DownloadEntry> downloads = new ArrayList<>();
        DownloadManager.Query query = new DownloadManager.Query();
        // Only finished downloads are listed; pending, running, paused and failed ones are left
        // out.
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        // try-with-resources closes the cursor even if reading a column throws.
        try (Cursor cursor = downloadManager.query(query)) {
            while (cursor.moveToNext()) {
                DownloadEntry entry = new DownloadEntry();
                entry.id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                entry.title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                int mimeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                entry.mimeType = mimeIndex != -1 ? cursor.getString(mimeIndex) : null;
                entry.size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int modifiedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
                entry.modified = modifiedIndex != -1 ? cursor.getLong(modifiedIndex) : 0;
                downloads.add(entry);
            }
        }
        // Download ids grow with each request, so the highest is the newest.
        downloads.sort((a, b) -> Long.compare(b.id, a.id));
        downloadsList.setAdapter(new DownloadAdapter(downloads));
        // When there are no rows, an empty adapter is still installed and the explanatory text
        // shows in place of the list.
        emptyText.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order and the first match wins. Null is treated as an empty type and falls
     * through to the generic icon. For example, a word-processing type ending in "document" or
     * "application/vnd.ms-excel" gets the document icon, while "application/zip" gets the generic
     * one.
     */
    private int iconFor(String mimeType) {
        String type = mimeType != null ? mimeType : "";
        if (type.startsWith("image/")) return R.drawable.ic_file_image;
        if (type.startsWith("audio/")) return R.drawable.ic_file_audio;
        if (type.startsWith("video/")) return R.drawable.ic_file_video;
        if (type.startsWith("text/") || type.equals("application/pdf") || type.contains("document")
                || type.contains("msword") || type.contains("ms-excel") || type.contains("ms-powerpoint")) {
            return R.drawable.ic_file_document;
        }
        return R.drawable.ic_file_other;
    }

    private void showFileOptions(DownloadEntry entry) {
        // The dialog reports the position that was picked, so this order fixes what which means
        // below: 0 is open, 1 is share and 2 is delete.
        String[] options = {"Open", "Share", "Delete"};
        new AlertDialog.Builder(this)
                .setTitle(entry.title)
                .setItems(options, (dialog, which) -> {
                    if (which == 2) {
                        // DownloadManager.remove drops the record and deletes the downloaded file.
                        // The list is then reloaded so the row disappears.
                        downloadManager.remove(entry.id);
                        Toast.makeText(this, "Deleted " + entry.title, Toast.LENGTH_SHORT).show();
                        loadDownloads();
                        return;
                    }
                    // Open and share both need a content URI. Null means DownloadManager no longer
                    // has a file for this id.
                    Uri uri = downloadManager.getUriForDownloadedFile(entry.id);
                    if (uri == null) {
                        Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String mimeType = entry.mimeType != null ? entry.mimeType : "*/*";
                    if (which == 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mimeType);
                        // The read grant lets the receiving app read a content URI it could not
                        // otherwise access.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Share file"));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.Holder> {
        /**
         * Uses the list that was passed in. A reload installs a new adapter rather than changing
         * this one.
         */
        private final List<DownloadEntry> downloads;

        DownloadAdapter(List<DownloadEntry> downloads) {
            this.downloads = downloads;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(ItemDownloadBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            DownloadEntry entry = downloads.get(position);
            String date = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(new Date(entry.modified));
            holder.binding.fileIcon.setImageResource(iconFor(entry.mimeType));
            holder.binding.fileName.setText(entry.title);
            holder.binding.fileInfo.setText(Formatter.formatShortFileSize(DownloadActivity.this, entry.size) + " · " + date);
            // The listener captures the entry for this position, so a recycled row always acts on
            // the entry it now shows.
            holder.binding.menuButton.setOnClickListener(v -> showFileOptions(entry));
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ItemDownloadBinding binding;

            Holder(ItemDownloadBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
