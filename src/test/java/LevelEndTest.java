/*
 * Plays from level 1 by finishing each level in turn, checking the level number, the unlocked
 * maximum and the saved slots after each goal. It then checks that level 5's goal shows the end
 * picture with a working menu over it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: each goal loads the next level, unlocks it and saves; level 5 ends in the end picture and the menu. */
public class LevelEndTest {
    @Test
    public void goalsLeadThroughAllLevelsToTheEnd() {
        Phone.startLevel(1);
        for (int level = 1; level < 5; level++) {
            // A distinct score per level, 10 times its number, shows which goal wrote each save.
            GameScreen.score = 10 * level;
            Phone.finishLevel();
            assertEquals(level + 1, Phone.intField("levelNumber"));
            assertEquals(level + 1, Phone.intField("maxLevel"));
            // Save slot 5 holds the unlocked level and slot 7 the score; after level 5 the score
            // goes to slot 6 instead.
            assertEquals("saved unlocked", level + 1, Phone.saved()[5]);
            assertEquals("score saved", 10 * level, Phone.saved()[7]);
        }
        GameScreen.score = 90;
        Phone.finishLevel();
        assertTrue("back in the menu", !Phone.flag("inGame"));
        assertEquals(Phone.colour("/end.png"), Phone.pixel(5, 170));
        assertEquals(90, Phone.saved()[6]);
        Phone.sleep(200);
        assertTrue("the menu's items are drawn over it", MenuTest.chosen(0));
        Phone.action(Phone.DOWN);
        Phone.sleep(100);
        assertTrue("and the menu takes keys", MenuTest.chosen(1));
    }
}
