package com.lanvozo.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.BlogServer;

/** The blog stand-in (stubs/) as the tests use it: one server per JVM, data per test. */
final class BlogStub {
    private BlogStub() {
    }

    /** Starts the stand-in if needed and empties its data: every blog answers 404. */
    static Path reset() throws Exception {
        Path dir = BlogServer.start(Files.createTempDirectory("blogs"));
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
        return dir;
    }

    /** Gives a blog its updates text (null for none) and posts ("id\tdate\tlink\ttitle"). */
    static void site(Path dir, String host, String updates, String... posts) throws IOException {
        Path site = Files.createDirectories(dir.resolve(host));
        if (updates != null) {
            Files.writeString(site.resolve("updates.txt"), updates);
        }
        Files.write(site.resolve("posts.tsv"), java.util.List.of(posts));
    }

    /** Runs the main looper until the screen's background requests have shown their result. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
