/*
 * Opens the credits with key 3, then checks that holding down and holding 2 move the scroll offset
 * in opposite directions, and that fire returns to the menu.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: the credits scroll with up and down, and fire returns. */
public class CreditsTest {
    @Test
    public void upAndDownScrollAndFireReturns() {
        Phone.start();
        Phone.skipTitle();
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitUntil("the credits show", 2000, () -> Phone.pixel(88, 10) == 0xffffff);
        Phone.hold(Phone.code(Phone.DOWN), 300);
        int scrolled = Phone.intField("creditsScroll");
        assertTrue("down scrolls the text up: " + scrolled, scrolled < -20);
        // Held twice as long as down, so the offset must climb more than 40 above its scrolled
        // value.
        Phone.hold(Canvas.KEY_NUM2, 600);
        assertTrue("2 scrolls it back down", Phone.intField("creditsScroll") > scrolled + 40);
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the menu shows", 2000, Phone::menuShows);
    }
}
