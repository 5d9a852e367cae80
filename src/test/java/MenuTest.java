import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: the main menu. */
public class MenuTest {
    /** True when item f of the menu is drawn in red, the colour of the chosen item. */
    static boolean chosen(int f) {
        return Phone.lineHas(f, 0xff0000);
    }

    @Test
    public void keysMoveAndPickTheItems() {
        Phone.start();
        Phone.skipTitle();
        Phone.sleep(200);
        assertTrue(chosen(0));
        Phone.action(Phone.DOWN);
        Phone.sleep(100);
        assertTrue(chosen(1));
        assertFalse(chosen(0));
        Phone.press(Canvas.KEY_NUM8);
        Phone.sleep(100);
        assertTrue("8 moves down too", chosen(2));
        Phone.action(Phone.UP);
        Phone.action(Phone.UP);
        Phone.action(Phone.UP);
        Phone.sleep(100);
        assertTrue("up from NEW wraps to QUIT", chosen(4));

        // The high score line sits one empty line below the items.
        assertTrue("the high score shows", Phone.lineHas(6, 0x000000));

        // 7 has no item: nothing happens.
        Phone.press(Canvas.KEY_NUM7);
        Phone.sleep(200);
        assertTrue(Phone.menuShows());
        assertTrue(chosen(4));

        // 3 opens CREDITS at once, and fire brings the menu back.
        Phone.press(Canvas.KEY_NUM3);
        Phone.waitUntil("the credits show", 2000, () -> Phone.pixel(88, 10) == 0xffffff);
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the menu shows", 2000, Phone::menuShows);

        // Up to OPTIONS, and fire picks it; down from its first choice, difficulty, reaches OK.
        Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the options show", 2000, () -> Phone.pixel(88, 10) == 0xffffff);
        Phone.action(Phone.DOWN);
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the menu shows", 2000, Phone::menuShows);

        // 0 starts a new game at once.
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitForLevel(1);
    }
}
