/*
 * From the menu, sets autorun and a score of 40, presses UP then FIRE, and checks that the MIDlet
 * ends with both values in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 14: the QUIT item saves and ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitItemSavesAndEnds() {
        Phone.start();
        Phone.skipTitle();
        GameScreen.autoRun = true;
        GameScreen.score = 40;
        Phone.action(Phone.UP);
        // UP alone must not end it.
        assertFalse(Phone.ended());
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the MIDlet ends", 3000, Phone::ended);
        assertEquals("autorun saved", 1, Phone.saved()[2]);
        assertEquals("high score saved", 40, Phone.saved()[6]);
    }
}
