/*
 * Checks that a level's tune starts and loops, that finishing the level closes it and starts a new
 * tune for the next level, and that with music off the next level gets no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15: each level loops its tune while music is on, and stops it at its end. */
public class MusicTest {
    @Test
    public void eachLevelLoopsItsTuneWhileMusicIsOn() {
        Phone.startLevel(1);
        Player first = GameScreen.music;
        assertEquals(Player.STARTED, first.getState());
        // In the media API a loop count of -1 means looping without end.
        assertEquals("loops", -1, Phone.read(first, "iLoopCount"));

        Phone.finishLevel();
        assertEquals("stopped at the level's end, and released with the next", Player.CLOSED, first.getState());
        assertNotSame(first, GameScreen.music);
        assertEquals(Player.STARTED, GameScreen.music.getState());

        // Turning music off takes effect at the next level load, so level 3 starts with no player.
        Phone.set("musicOn", false);
        Phone.finishLevel();
        assertEquals(3, Phone.intField("levelNumber"));
        assertNull("no tune with music off", GameScreen.music);
    }
}
