/*
 * Checks the CONTINUE list with two levels unlocked: line colours show each level's state, the
 * choice moves only among unlocked levels, and fire starts the chosen level.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: CONTINUE lists the levels; the locked ones are grey and can't be chosen. */
public class ContinueTest {
    static boolean drawnIn(int level, int colour) {
        return Phone.lineHas(level - 1, colour);
    }

    @Test
    public void onlyUnlockedLevelsCanBeChosen() {
        Phone.start();
        Phone.skipTitle();
        Phone.set("maxLevel", 2);
        Phone.press(Canvas.KEY_NUM1);
        Phone.sleep(200);
        assertTrue("level 1 black", drawnIn(1, 0x000000));
        assertTrue("level 2, the highest unlocked, chosen", drawnIn(2, 0xff0000));
        for (int level = 3; level <= 5; level++) {
            assertTrue("level " + level + " grey", drawnIn(level, 0xcccccc));
        }
        // Key 3 names a locked level, so the choice stays on 2, and down then wraps to 1.
        Phone.press(Canvas.KEY_NUM3);
        Phone.action(Phone.DOWN);
        Phone.sleep(200);
        assertTrue("3 is locked, and down wraps to level 1", drawnIn(1, 0xff0000));
        Phone.action(Phone.UP);
        Phone.action(Phone.FIRE);
        Phone.waitForLevel(2);
    }
}
