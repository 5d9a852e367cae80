/*
 * Measures the hero's movement on level 2 by holding keys for set times and reading its position
 * and flags. The helpers walked, rise and fall each return a distance in pixels, and the tests
 * compare those distances against each other. Each test places the hero itself, and the final test
 * leaves level 2 for level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4, on level 2 and, last, the ceiling of level 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovingTest {
    /**
     * Set once for the class; the tests run in name order on one shared level, so the z test runs
     * last because it moves on to level 4.
     */
    static AngelPlayer hero;
    /**
     * Row of the ground's top tile: a hero standing on it has posY 3 * 32 + 31 = 127, and y grows
     * upward.
     */
    static final int GROUND = 3;

    @BeforeClass
    public static void level2() {
        hero = Phone.startLevel(2);
    }

    /**
     * Every measure starts in column 3 with all keys pressed together, so a walk, a run with * and
     * a run with down cover comparable ground; the distance is read 100 ms after release.
     */
    static int walked(long ms, int... keys) {
        Phone.standOn(3, GROUND);
        int x = GameScreen.hero.posX;
        for (int key : keys) {
            Phone.down(key);
        }
        Phone.sleep(ms);
        for (int key : keys) {
            Phone.up(key);
        }
        Phone.sleep(100);
        return GameScreen.hero.posX - x;
    }

    /** The highest the hero gets within ms of pressing up, holding it for hold ms. */
    static int rise(long hold, long ms) {
        // top starts at start, so a rise never comes out negative.
        int start = hero.posY, top = start;
        Phone.down(Phone.code(Phone.UP));
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // end - ms is the start time, so up is released once hold ms have passed. With hold
            // 1000 and ms 1500, up is held for the first second only.
            if (System.currentTimeMillis() > end - ms + hold) {
                Phone.up(Phone.code(Phone.UP));
            }
            top = Math.max(top, hero.posY);
            Phone.sleep(10);
        }
        // Releases up again in case hold is not below ms.
        Phone.up(Phone.code(Phone.UP));
        return top - start;
    }

    /** How far the hero falls in 300 ms once it is past the top of a jump, with a key held. */
    static int fall(int key) {
        Phone.standOn(6, GROUND);
        Phone.sleep(200);
        Phone.action(Phone.UP);
        // Waits until the jump timer has run out and the on-ground bit 0x10 is clear, so only the
        // fall is measured.
        Phone.waitUntil("the fall", 3000, () -> hero.jumpTimer == 0 && (hero.stateFlags & 0x10) == 0);
        Phone.down(key);
        // The first height is read 60 ms after the key goes down, so the whole 300 ms measure has
        // the key held.
        Phone.sleep(60);
        int y = hero.posY;
        Phone.sleep(300);
        // Positive while falling, since posY shrinks downward.
        int fallen = y - hero.posY;
        Phone.up(key);
        // Landing before returning leaves the hero on the ground for the next measure.
        Phone.waitUntil("landing", 4000, () -> (hero.stateFlags & 0x10) != 0);
        return fallen;
    }

    @Test
    public void dropThroughAPlatformWithDownAndStar() {
        // findTile returns the platform tile's column and row, and the hero stands one column to
        // its right.
        int[] platform = Phone.findTile(0x8100);
        Phone.standOn(platform[0] + 1, platform[1]);
        Phone.sleep(300);
        Phone.press(Canvas.KEY_STAR);
        Phone.sleep(300);
        // On row r the hero stands at posY r * 32 + 31, so pressing * alone must leave it at the
        // platform's height.
        assertEquals("* alone keeps it on the platform", platform[1] * 32 + 31, hero.posY);
        Phone.down(Phone.code(Phone.DOWN));
        Phone.press(Canvas.KEY_STAR);
        Phone.up(Phone.code(Phone.DOWN));
        Phone.waitUntil("the ground below", 3000, () -> hero.posY == GROUND * 32 + 31 && (hero.stateFlags & 0x10) != 0);
    }

    @Test
    public void hudShowsHeartsAndScore() {
        int icon = Phone.colour("/healthicon.png");
        for (int n = 0; n < 3; n++) {
            // Hearts are 10 px apart from x 3; sampling 2 px in gives x 5, 15 and 25, and a fourth
            // heart would be at 35.
            assertEquals("heart " + n, icon, Phone.pixel(3 + n * 10 + 2, 5));
        }
        assertNotEquals("no fourth heart", icon, Phone.pixel(3 + 3 * 10 + 2, 5));
        boolean white = false;
        // The screen is 176 px wide, so this scans the top-right 26 by 12 px for any white.
        for (int x = 150; x < 176; x++) {
            for (int y = 0; y < 12; y++) {
                white |= Phone.pixel(x, y) == 0xffffff;
            }
        }
        assertTrue("the score at the top right", white);
    }

    @Test
    public void jumpsDoubleJumpsGlidesAndFallsFaster() {
        Phone.standOn(6, GROUND);
        int full = rise(80, 1500);
        assertTrue("a tap jumps fully while hold-up is off: " + full, full >= 60 && full <= 75);
        // Sets the field to false for the tapped and held rises and for the tapped second jump,
        // then restores it to true at the end.
        GameScreen.holdUpToJump = false;
        Phone.sleep(500);
        int tapped = rise(40, 1500);
        int held = rise(1000, 1500);
        // A tap for the second jump, once the first rise has been cut, rises as long as a first tap.
        Phone.sleep(500);
        Phone.action(Phone.UP);
        // The second jump starts only once jumpTimer reaches 0, so this tap measures the second
        // rise alone.
        Phone.waitUntil("the first rise is cut", 2000, () -> hero.jumpTimer == 0);
        int tappedAgain = rise(40, 1500);
        GameScreen.holdUpToJump = true;
        assertTrue("with the option on, a tap jumps less (" + tapped + ") than holding up (" + held + ")", tapped < held - 10);
        // The second tap must rise more than half as high as the first: for example, more than 30
        // with tapped at 60.
        assertTrue("a tapped second jump: " + tappedAgain + " of " + tapped, tappedAgain > tapped / 2);

        // Up again in the air: the second jump, once.
        Phone.sleep(500);
        Phone.action(Phone.UP);
        // The second rise is measured from the top of the first jump, not from the ground.
        Phone.waitUntil("the top of the first jump", 2000, () -> hero.jumpTimer == 0);
        int second = rise(80, 1500);
        assertTrue("the double jump climbs again: " + second, second > 40);

        // Key 0 is the baseline to compare the down fall against.
        int plain = fall(Canvas.KEY_NUM0);
        int fast = fall(Phone.code(Phone.DOWN));
        assertTrue("down falls faster: " + fast + " > " + plain, fast > plain + 5);
        Phone.sleep(300);
        Phone.action(Phone.UP);
        Phone.waitUntil("the fall", 3000, () -> hero.jumpTimer == 0 && (hero.stateFlags & 0x10) == 0);
        // Holding up during the fall starts the second jump; the glide is measured after that rise
        // ends, with up still held.
        Phone.down(Phone.code(Phone.UP));
        Phone.waitUntil("the second rise ends", 3000, () -> hero.jumpTimer == 0 && (hero.stateFlags & 0x800) != 0);
        int y = hero.posY;
        Phone.sleep(300);
        int glided = y - hero.posY;
        Phone.up(Phone.code(Phone.UP));
        // The glide must still descend, but at least 5 px less than a plain fall in the same 300
        // ms.
        assertTrue("holding up glides: " + glided + " < " + plain, glided < plain - 5 && glided > 0);
    }

    @Test
    public void slopesLiftTheHeroAndWallsStopIt() {
        // The hill "/EEEE\" stands on the ground at column 13.
        Phone.standOn(12, GROUND);
        int top = 0;
        Phone.down(Phone.code(Phone.RIGHT));
        // Stops after 300 samples of 20 ms (6 s) or once past column 20, at x 640.
        for (int i = 0; i < 300 && hero.posX < 20 * 32; i++) {
            top = Math.max(top, hero.posY);
            // The on-ground bit must stay set for the whole climb and descent.
            assertTrue("no jump on a slope", (hero.stateFlags & 0x10) != 0);
            Phone.sleep(20);
        }
        Phone.up(Phone.code(Phone.RIGHT));
        // The hill's top is one row above the ground: (3 + 1) * 32 + 31 = 159.
        assertEquals("over the top of the hill", (GROUND + 1) * 32 + 31, top);
        Phone.waitUntil("down the far side", 1000, () -> hero.posY == GROUND * 32 + 31);

        // The wall, two tiles high, in column 34.
        Phone.standOn(31, GROUND);
        Phone.hold(Phone.code(Phone.RIGHT), 1500);
        // Column 34 spans x 1088 to 1119; the hero's right side, posX + 10, must stay at or below
        // 1120, and posX must be past 1024.
        assertTrue("stopped at the wall: " + hero.posX, hero.posX + 10 <= 35 * 32 && hero.posX > 32 * 32);
    }

    @Test
    public void walkRunAndAutoRun() {
        // The walk's frames turn over while walking.
        Phone.standOn(3, GROUND);
        Phone.down(Phone.code(Phone.RIGHT));
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        for (int i = 0; i < 40; i++) {
            // Samples the walk sprite's frame 40 times over about 800 ms.
            frames.add(hero.sprites[1].getFrame());
            Phone.sleep(20);
        }
        Phone.up(Phone.code(Phone.RIGHT));
        assertTrue("walk frames " + frames, frames.size() >= 5);

        int walk = walked(500, Phone.code(Phone.RIGHT));
        int run = walked(500, Phone.code(Phone.RIGHT), Canvas.KEY_STAR);
        int downRun = walked(500, Phone.code(Phone.RIGHT), Phone.code(Phone.DOWN));
        assertTrue("walks: " + walk, walk > 20);
        // For example, a walk of 40 px needs a run over 60 px.
        assertTrue("* runs: " + run + " vs " + walk, run > walk * 3 / 2);
        assertTrue("down runs: " + downRun, downRun > walk * 3 / 2);
        GameScreen.autoRun = true;
        int autoRun = walked(500, Phone.code(Phone.RIGHT));
        int autoWalk = walked(500, Phone.code(Phone.RIGHT), Canvas.KEY_STAR);
        GameScreen.autoRun = false;
        assertTrue("autorun runs without the key: " + autoRun, autoRun > walk * 3 / 2);
        // With autoRun on, * must slow the hero to under two thirds of a normal run.
        assertTrue("and walks with it: " + autoWalk, autoWalk < run * 2 / 3);
        // Bits 0xc of stateFlags hold the facing: 0x8 right, 0x4 left.
        assertEquals("facing right", 0x8, hero.stateFlags & 0xc);

        // After a run the hero stops, out of breath, and waits again after 3.5 s.
        walked(300, Phone.code(Phone.RIGHT), Canvas.KEY_STAR);
        // The animation set after a run must still hold at 3 s and change to the waiting one
        // before 4.5 s.
        assertEquals(15728646, hero.animId);
        Phone.sleep(3000);
        assertEquals(15728646, hero.animId);
        Phone.waitUntil("waiting", 1500, () -> hero.animId == 10485760);
        Phone.hold(Phone.code(Phone.LEFT), 200);
        assertEquals("turned left", 0x4, hero.stateFlags & 0xc);
    }

    @Test
    public void zCeilingsEndAJumpOnTheSpaceIsland() {
        // Two goals take the game from level 2 to level 4.
        Phone.finishLevel();
        Phone.finishLevel();
        assertEquals(4, Phone.intField("levelNumber"));
        // Under the ceiling "MMMMM", three tiles above the ground in columns 14-18.
        Phone.standOn(16, GROUND);
        Phone.sleep(200);
        int under = rise(80, 1500);
        // Only the hitbox's right edge under the ceiling's first column.
        Phone.place(14 * 32 - 3, GROUND * 32 + 31);
        Phone.sleep(200);
        int edge = rise(80, 1500);
        Phone.standOn(22, GROUND);
        Phone.sleep(200);
        int open = rise(80, 1500);
        // Each ceiling-limited rise must fall at least 20 px short of the open rise.
        assertTrue("the ceiling stops the jump: " + under + " < " + open, under < open - 20);
        assertTrue("under its edge too: " + edge + " < " + open, edge < open - 20);
    }
}
