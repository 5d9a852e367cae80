/*
 * Checks that the title picture shows after start and is still there at 2.5 s, and that the menu
 * follows no sooner than about 3 s.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the title picture, then the menu after 3 s. */
public class StartTest {
    @Test
    public void titleThenMenuAfterThreeSeconds() {
        Phone.start();
        long shown = System.currentTimeMillis();
        int title = Phone.colour("/titlescreen.png");
        assertEquals(title, Phone.pixel(88, 88));
        Phone.sleep(2500);
        assertEquals("still the title", title, Phone.pixel(88, 10));
        Phone.waitUntil("the menu shows", 3000, Phone::menuShows);
        long waited = System.currentTimeMillis() - shown;
        // shown is taken only after start saw the canvas, hence the 100 ms slack.
        org.junit.Assert.assertTrue("menu after " + waited + " ms", waited >= 2900);
    }
}
