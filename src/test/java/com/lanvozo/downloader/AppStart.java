/*
 * Starts the app under Robolectric and reports what appears, with no assertions. It serves blog
 * data from the directory named by stub.data, then launches either the launcher activity or the
 * activity named by the screen property. After letting background work finish, it prints what the
 * key views show and writes a PNG of the whole window.
 */
package com.lanvozo.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.BlogServer;

/**
 * Starts the app under Robolectric as Android does, from the launcher intent, with the blog
 * stand-in serving stubs/data; lets it settle, prints what the screen shows and draws it to
 * target/start-(Activity).png. -Dscreen=GoogleActivity (or another activity's name) starts that
 * screen instead. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloaderApp.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BlogServer.start(Path.of(System.getProperty("stub.data")));
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen");
        // A missing or empty screen property falls back to the launcher intent. Otherwise the name
        // is resolved in this test's package, so screen=GoogleActivity gives
        // com.lanvozo.downloader.GoogleActivity.
        Intent intent = screen == null || screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, getClass().getPackage().getName() + "." + screen);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and becoming visible, as a real
        // launch would.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        String name = type.getSimpleName();

        // Let the background requests (updates, new posts) come back.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        System.out.println("Started: " + name);
        WebView webView = activity.findViewById(R.id.webView);
        if (webView != null) {
            System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        }
        TextView updates = activity.findViewById(R.id.descriptionText);
        if (updates != null) {
            System.out.println("Updates: " + updates.getText());
        }
        String checked = "none";
        // If more than one button reports checked, the last one in this order is printed.
        for (int id : new int[]{R.id.home, R.id.tool, R.id.buy, R.id.chat}) {
            RadioButton button = activity.findViewById(id);
            if (button != null && button.isChecked()) {
                checked = button.getText().toString();
            }
        }
        if (activity.findViewById(R.id.home) != null) {
            System.out.println("Checked button: " + checked);
        }
        View badge = activity.findViewById(R.id.notification_badge);
        if (badge != null) {
            System.out.println("New-post badge: " + (badge.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, set by the qualifiers. Native graphics mode
        // is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must already exist,
        // or FileOutputStream throws.
        String file = "target/start-" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file);
    }
}
