/*
 * Drives level 1 through two pauses, one from the Pause command and one from pauseApp as the phone
 * sends it, after checking that the command does nothing in the menu. After each pause,
 * pausedAndFrozen checks the drawn PAUSED pixels, the stopped music and a hero that ignores keys;
 * 5 ends the first pause and FIRE the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: the Pause command, or the phone pausing the MIDlet, shows PAUSED; 5 or fire resumes, music too. */
public class PauseTest {
    static void pausedAndFrozen() {
        Phone.waitUntil("PAUSED shows", 1000, () -> Phone.pixel(5, 88 - 19) == 0xff0000 && Phone.pixel(5, 88) == 0xffffff);
        // A stopped Player falls back to PREFETCHED, so the music is halted but not closed.
        assertEquals(Player.PREFETCHED, GameScreen.music.getState());
        int x = GameScreen.hero.posX;
        Phone.hold(Phone.code(Phone.RIGHT), 300);
        assertEquals("nothing moves", x, GameScreen.hero.posX);
    }

    @Test
    public void pauseShowsPausedAndFiveOrFireResumes() {
        Phone.start();
        Phone.skipTitle();
        Command pause = (Command) Phone.get("pauseCommand");
        Phone.screen.commandAction(pause, Phone.screen);
        Phone.sleep(200);
        // Sent from the menu, the command must leave paused false.
        assertFalse("no pause in the menu", Phone.flag("paused"));

        Phone.enterLevel(1);
        assertEquals(Player.STARTED, GameScreen.music.getState());
        Phone.screen.commandAction(pause, Phone.screen);
        pausedAndFrozen();
        Phone.press(Canvas.KEY_NUM5);
        Phone.sleep(100);
        assertFalse(Phone.flag("paused"));
        assertEquals("the music resumes", Player.STARTED, GameScreen.music.getState());

        Phone.midlet.pauseApp();
        pausedAndFrozen();
        int time = GameScreen.levelTime;
        Phone.sleep(1000);
        Phone.action(Phone.FIRE);
        Phone.sleep(100);
        assertFalse(Phone.flag("paused"));
        // About 1260 ms pass between the two reads (1000 asleep, 160 pressing FIRE, 100 after), so
        // a gain under 700 means the paused second was not counted.
        assertTrue("the paused time is not played: " + (GameScreen.levelTime - time), GameScreen.levelTime - time < 700);
        assertEquals(Player.STARTED, GameScreen.music.getState());
        int x = GameScreen.hero.posX;
        Phone.hold(Phone.code(Phone.RIGHT), 300);
        assertTrue("moving again", GameScreen.hero.posX > x);
    }
}
