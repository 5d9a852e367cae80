import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: the objects of levels 2, 3 and 4, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
    static AngelPlayer hero;

    @BeforeClass
    public static void level2() {
        hero = Phone.startLevel(2);
    }

    static void walkRight(int toColumn) {
        Phone.down(Phone.code(Phone.RIGHT));
        Phone.waitUntil("column " + toColumn, 5000, () -> hero.posX >= toColumn * 32 + 16);
        Phone.up(Phone.code(Phone.RIGHT));
    }

    /** The highest the hero gets within 3.5 s of a tap on up. */
    static int jump() {
        int start = hero.posY, top = start;
        Phone.action(Phone.UP);
        for (int i = 0; i < 175; i++) {
            top = Math.max(top, hero.posY);
            Phone.sleep(20);
        }
        return top - start;
    }

    @Test
    public void level2GemsHeartsAndDrawingLayers() {
        Phone.standOn(3, 3);
        GameScreen.score = 0;
        walkRight(5);
        assertEquals("a gem gives 10", 10, GameScreen.score);

        hero.lives = 2;
        Phone.standOn(19, 3);
        walkRight(21);
        assertEquals("a heart gives a heart below three", 3, hero.lives);
        assertEquals(10, GameScreen.score);

        // Once they have flown off, the pool closes up: the last gem, column 38's, moves into a
        // freed slot and can still be taken where it lies.
        Phone.waitUntil("the taken gem and heart leave the pool", 3000, () -> WorldObject.count == 6);
        Phone.standOn(38, 3);
        Phone.sleep(200);
        assertEquals(20, GameScreen.score);

        // A tree (column 6) is drawn between the tiles and the hero, a lamp (column 11) before it.
        Phone.standOn(6, 3);
        Phone.sleep(300);
        assertEquals(Phone.colour("/Angel/wait.png"), Phone.atHero());
        Phone.standOn(11, 3);
        Phone.sleep(300);
        assertEquals(Phone.colour("/items/lamppost.png"), Phone.atHero());
    }

    @Test
    public void level3SpringerSpikesCrateAndHeartAtThree() {
        Phone.finishLevel();
        assertEquals(3, Phone.intField("levelNumber"));
        int lives = hero.lives;
        GameScreen.score = 0;
        Phone.standOn(8, 3);
        walkRight(10);
        assertEquals("a heart at three hearts gives 25", 25, GameScreen.score);
        assertEquals(lives, hero.lives);

        Phone.standOn(6, 3);
        Phone.sleep(200);
        int plain = jump();
        Phone.standOn(10, 3);
        Phone.sleep(200);
        int sprung = jump();
        assertTrue("the springer bounces: " + sprung + " > " + plain, sprung > plain + 20);

        // The crate in column 20 stands on the ground: falling onto it stops on its top.
        Phone.place(20 * 32 + 16, 200);
        Phone.waitUntil("landing on the crate", 3000, () -> (hero.stateFlags & 0x10) != 0);
        assertEquals(4 * 32 + 31, hero.posY);

        // Floor spikes in column 22: walking over them is safe, running over them hurts.
        Phone.standOn(21, 3);
        walkRight(23);
        assertEquals(3, hero.lives);
        Phone.standOn(21, 3);
        Phone.down(javax.microedition.lcdui.Canvas.KEY_STAR);
        walkRight(23);
        Phone.up(javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals("running over the spikes hurts", 2, hero.lives);

        // Ceiling spikes hang from the overhang in column 17: jumping into them hurts.
        Phone.waitUntil("the hurt ends", 4000, () -> hero.hurtTimer <= 0);
        Phone.standOn(17, 3);
        Phone.sleep(200);
        jump();
        assertEquals("jumping into the ceiling spikes hurts", 1, hero.lives);
    }

    @Test
    public void level4ColumnsReachTheirAnchorsAndWaterfallsStayBehindTiles() {
        Phone.finishLevel();
        assertEquals(4, Phone.intField("levelNumber"));
        // Markers ';' two lines above the ground, under their anchors '|' ':' '{' three lines higher.
        assertEquals(pieces(4, 18, 17), column(4));
        assertEquals(pieces(10, 16, 15), column(10));
        assertEquals(pieces(21, 7, 7), column(21));

        // The top of the waterfall column hides behind the tile above it.
        Phone.standOn(21, 3);
        Phone.sleep(300);
        int top = 88 - 8 * 32 + GameScreen.cameraY - 4;
        assertEquals(Phone.colour("/tileset2.png"), Phone.pixel(88 + 21 * 32 + 16 - GameScreen.cameraX, top));
        assertTrue(Phone.pixel(88 + 21 * 32 + 16 - GameScreen.cameraX, top + 40) == Phone.colour("/items/waterfall1.png")
                || Phone.pixel(88 + 21 * 32 + 16 - GameScreen.cameraX, top + 40) == Phone.colour("/items/waterfall2.png"));
    }

    /** "type@y" of every column piece in column c, sorted. */
    static List<String> column(int c) {
        List<String> found = new ArrayList<>();
        for (int type : new int[] {6, 7, 15, 16, 17, 18}) {
            for (int[] at : Phone.objects(type)) {
                if (at[0] == c * 32 + 16) {
                    found.add(type + "@" + at[1]);
                }
            }
        }
        found.sort(null);
        return found;
    }

    /** The anchor at y 256, the first piece at 128 and fillers up to 256. */
    static List<String> pieces(int c, int first, int filler) {
        int anchor = filler == 7 ? 6 : filler == 16 ? 17 : filler;
        List<String> expected = new ArrayList<>();
        expected.add(first + "@128");
        for (int y = 160; y <= 256; y += 32) {
            expected.add(filler + "@" + y);
        }
        expected.add(anchor + "@256");
        expected.sort(null);
        return expected;
    }
}
