package com.lanvozo.downloader;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogJobsTest {
    @Test
    public void marqueeShowsTheUpdatesPageText() throws Exception {
        Path blogs = BlogStub.reset();
        BlogStub.site(blogs, "blog-ng.example", "Version 2 & more <fast>");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView marquee = activity.findViewById(R.id.descriptionText);
        BlogStub.await(() -> marquee.getText().toString().startsWith("Version"));
        assertEquals("Version 2 &amp; more &lt;fast&gt;", marquee.getText().toString());
    }
}
