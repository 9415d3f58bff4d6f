package tech.solnelin.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsOnTheHomePage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(a.web).getLastLoadedUrl());
    }
}
