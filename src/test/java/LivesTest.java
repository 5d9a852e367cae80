import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7, on level 5: hearts, the checkpoint, restarts and GAME OVER. */
public class LivesTest {
    static AngelPlayer hero;

    /**
     * Walks the hero into the gap in columns 24-25 with right held until it has fallen two rows
     * below the ground's top, then waits for the restart or the end.
     */
    static void fall() {
        int lives = Phone.intField("lives");
        Phone.standOn(22, 3);
        Phone.down(Phone.code(Phone.RIGHT));
        Phone.waitUntil("the fall through the gap", 3000, () -> hero.posY < 63);
        Phone.up(Phone.code(Phone.RIGHT));
        Phone.waitUntil("the loss", 5000, () -> Phone.intField("lives") < lives);
        Phone.sleep(200);
    }

    static void restartedAtCheckpoint(int checkpointX) {
        assertEquals(checkpointX, hero.posX);
        assertEquals("the score starts again", 0, GameScreen.score);
    }

    @Test
    public void heartsCheckpointRestartsAndGameOver() {
        Phone.start();
        Phone.skipTitle();
        GameScreen.difficulty = 1;
        Phone.enterLevel(5);
        hero = GameScreen.hero;
        assertEquals("hard gives two hearts", 2, hero.lives);

        // The checkpoint '<' in column 12 becomes the restart point.
        Phone.standOn(11, 3);
        Phone.hold(Phone.code(Phone.RIGHT), 400);
        int checkpointX = GameScreen.startX;
        assertTrue("restart point in the checkpoint's column: " + checkpointX, checkpointX / 32 == 12);
        assertEquals(1048700, GameScreen.tileMap[12][4]);

        // Losing both hearts to the guard restarts there, with easy's five hearts now.
        GameScreen.difficulty = -1;
        GameScreen.score = 50;
        Npc guard = EnemiesTest.npc(0);
        for (int i = 0; i < 100 && Phone.intField("lives") == 3; i++) {
            if (hero.hurtTimer <= 0) {
                Phone.place(guard.posX - 10, 127);
            }
            Phone.sleep(100);
        }
        assertEquals("the restart", 2, Phone.intField("lives"));
        Phone.sleep(100);
        restartedAtCheckpoint(checkpointX);
        assertEquals(5, hero.lives);

        GameScreen.score = 50;
        fall();
        assertEquals(1, Phone.intField("lives"));
        restartedAtCheckpoint(checkpointX);

        // The third loss: GAME OVER, and any key quits.
        fall();
        Phone.waitUntil("GAME OVER", 2000, () -> Phone.pixel(5, 5) == 0x000000);
        boolean text = false;
        for (int x = 0; x < 176; x++) {
            for (int y = 70; y < 106; y++) {
                text |= Phone.pixel(x, y) != 0x000000;
            }
        }
        assertTrue("its text", text);
        assertTrue(!Phone.ended());
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM7);
        Phone.waitUntil("the MIDlet ends", 2000, Phone::ended);
    }
}
