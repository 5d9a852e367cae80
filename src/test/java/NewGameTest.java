import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 3: NEW starts level 1 as its map lays it out. */
public class NewGameTest {
    @Test
    public void newStartsLevelOne() {
        // Before the phone is up no picture loads: that load fails, and the game's own load retries.
        assertFalse(Npc.loadAssets());
        Phone.start();
        Phone.skipTitle();
        Phone.action(Phone.FIRE);
        Phone.waitForLevel(1);
        // '~' in column 3, two lines above the ground, whose top row is row 3.
        assertEquals(3 * 32 + 16, GameScreen.hero.posX);
        assertEquals(3 * 32 + 31, GameScreen.hero.posY);
        assertEquals("one guard", 1, Npc.count);
        assertEquals("three gems", 3, Phone.objects(0).size());
        assertEquals(26, Phone.findTile(0x200000)[0]);
        assertEquals("the ground shows at the bottom", Phone.colour("/tileset1.png"), Phone.pixel(88, 170));
        assertEquals("the hero stands in the middle", Phone.colour("/Angel/wait.png"), Phone.pixel(88, 130));
    }
}
