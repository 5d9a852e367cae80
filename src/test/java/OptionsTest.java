import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: the options screen, which OK saves. */
public class OptionsTest {
    @Test
    public void choicesToggleAndOkSaves() {
        Phone.start();
        Phone.skipTitle();
        Phone.press(Phone.code(Phone.DOWN), Phone.code(Phone.DOWN), Phone.code(Phone.FIRE));
        Phone.waitUntil("the options show", 2000, () -> Phone.pixel(88, 10) == 0xffffff);

        // The choice starts on difficulty: left lowers it, right and fire raise it, and it wraps.
        Phone.action(Phone.LEFT);
        Phone.sleep(100);
        assertEquals(-1, GameScreen.difficulty);
        Phone.action(Phone.LEFT);
        Phone.sleep(100);
        assertEquals("easy wraps to hard", 1, GameScreen.difficulty);
        Phone.action(Phone.FIRE);
        Phone.sleep(100);
        assertEquals(-1, GameScreen.difficulty);

        // Keys 0, 1 and 3 pick and toggle in one press; autorun is reached with up.
        Phone.press(Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM3);
        Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.sleep(100);
        assertEquals(false, Phone.flag("musicOn"));
        assertEquals(false, Phone.flag("soundOn"));
        assertEquals(true, GameScreen.autoRun);
        assertEquals(false, GameScreen.holdUpToJump);

        // Nothing is saved before OK: the first run wrote the defaults.
        assertArrayEquals(new int[] {1, 1, 0, 1, 0, 1, 0, 0}, Phone.saved());
        Phone.press(Phone.code(Phone.DOWN), Phone.code(Phone.DOWN), Phone.code(Phone.DOWN), Phone.code(Phone.FIRE));
        Phone.waitUntil("the menu shows", 2000, Phone::menuShows);
        assertArrayEquals(new int[] {0, 0, 1, 0, -1, 1, 0, 0}, Phone.saved());
    }
}
