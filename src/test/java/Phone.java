import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, as the phone would, and drives its
 * canvas with key events. Each test class runs in a JVM of its own (see the pom), since the game's
 * state is static and its thread never ends.
 */
final class Phone {
    static MIDletEntry midlet;
    static GameScreen screen;

    private Phone() {
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDletEntry"});
        waitUntil("the MIDlet shows its canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof MIDletEntry
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        midlet = (MIDletEntry) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** True once notifyDestroyed has handed the phone back to the emulator's launcher. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static int code(int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    static void down(int keyCode) {
        screen.keyPressed(keyCode);
    }

    static void up(int keyCode) {
        screen.keyReleased(keyCode);
    }

    static void hold(int keyCode, long ms) {
        down(keyCode);
        sleep(ms);
        up(keyCode);
        sleep(80);
    }

    static void press(int keyCode) {
        hold(keyCode, 80);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    /** Presses a game action's key (UP, FIRE, ...). */
    static void action(int gameAction) {
        press(code(gameAction));
    }

    /** The colour that the canvas last drew at x, y, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        try {
            Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
            field.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) field.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The flat colour of a placeholder picture. */
    static int colour(String resource) {
        try {
            int[] rgb = new int[1];
            Image.createImage(resource).getRGB(rgb, 0, 1, 0, 0, 1, 1);
            return rgb[0] & 0xffffff;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static boolean menuShows() {
        return pixel(88, 10) == colour("/menu.png");
    }

    static void skipTitle() {
        waitUntil("the title shows", 5000, () -> pixel(88, 88) == colour("/titlescreen.png"));
        action(FIRE);
        waitUntil("the menu shows", 5000, Phone::menuShows);
    }

    /** True when text line n of the menus (the first at y 60) holds the colour. */
    static boolean lineHas(int n, int colour) {
        int fontHeight = intField("fontHeight");
        for (int y = 60 + n * fontHeight; y < 60 + (n + 1) * fontHeight; y++) {
            for (int x = 0; x < 176; x++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The canvas colour in the middle of the hero. */
    static int atHero() {
        AngelPlayer hero = GameScreen.hero;
        return pixel(88 + hero.posX - GameScreen.cameraX, 88 - hero.posY + GameScreen.cameraY - 20);
    }

    /** Starts the MIDlet and plays level n from the menu. */
    static AngelPlayer startLevel(int n) {
        start();
        skipTitle();
        enterLevel(n);
        return GameScreen.hero;
    }

    /** From the menu: NEW for level 1, else CONTINUE with the levels up to n unlocked. */
    static void enterLevel(int n) {
        if (n == 1) {
            press(Canvas.KEY_NUM0);
        } else {
            set("maxLevel", n);
            press(Canvas.KEY_NUM1);
            action(FIRE);
        }
        waitForLevel(n);
    }

    /** Waits until loadLevel has laid out level n: its last step spawns the hero. */
    static void waitForLevel(int n) {
        waitUntil("level " + n + " runs", 5000, () -> flag("inGame") && intField("levelNumber") == n
                && GameScreen.hero.stateFlags != 0 && (GameScreen.hero.stateFlags & 0x1000000) == 0);
        sleep(200);
    }

    /** Puts the hero at x, y, at rest and facing as it was, while the game is paused, so no update runs meanwhile. */
    static void place(int x, int y) {
        screen.pauseGame();
        sleep(100);
        GameScreen.hero.jumpTimer = 0;
        GameScreen.hero.stateFlags = GameScreen.hero.stateFlags & 0xc | 0x10;
        GameScreen.hero.posX = x;
        GameScreen.hero.posY = y;
        GameScreen.hero.hitbox.setPosition(x, y);
        call("resumeGame");
        sleep(100);
    }

    /** Stands the hero in the given column on the ground whose top tile is in the given row. */
    static void standOn(int column, int groundRow) {
        place(column * 32 + 16, groundRow * 32 + 31);
    }

    /** Column and row of the first tile, from the left, that has all the given bits. */
    static int[] findTile(int bits) {
        for (int column = 0; column < GameScreen.levelColumns; column++) {
            for (int row = 0; row < GameScreen.levelRows; row++) {
                if ((GameScreen.tileMap[column][row] & bits) == bits) {
                    return new int[] {column, row};
                }
            }
        }
        throw new AssertionError("no tile with bits " + Integer.toHexString(bits));
    }

    /** x, y of each live world object of the type, in pool order. */
    static java.util.List<int[]> objects(int type) {
        java.util.List<int[]> found = new java.util.ArrayList<>();
        for (int i = 0; i < WorldObject.count; i++) {
            if (WorldObject.pool[i].type == type) {
                found.add(new int[] {(Integer) read(WorldObject.pool[i], "x"), (Integer) read(WorldObject.pool[i], "y")});
            }
        }
        return found;
    }

    static Object read(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void write(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        write(screen, name, value);
    }

    static void call(String method) {
        try {
            java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The record "saved" as the game wrote it: music, sound, autorun, hold up (1 or 0), difficulty, maxLevel, high score, last score. */
    static int[] saved() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("saved", false);
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            int[] values = new int[8];
            for (int i = 0; i < 8; i++) {
                values[i] = i < 4 ? (in.readBoolean() ? 1 : 0) : in.readInt();
            }
            return values;
        } catch (javax.microedition.rms.RecordStoreException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Walks the hero from the cell before the goal through it, and waits for what follows. */
    static void finishLevel() {
        int level = intField("levelNumber");
        int[] goal = findTile(0x200000);
        // Still blinking from a hit, so that an enemy by the goal can't knock the hero over it.
        GameScreen.hero.hurtTimer = 2500;
        standOn(goal[0] - 1, goal[1] - 1);
        down(code(RIGHT));
        waitUntil("level " + level + " ends", 5000, () -> intField("levelNumber") != level || !flag("inGame"));
        up(code(RIGHT));
        if (level < 5) {
            waitForLevel(level + 1);
        } else {
            sleep(300);
        }
    }

    /** A static or instance field of GameScreen, private ones too. */
    static Object get(String name) {
        return read(screen, name);
    }

    static int intField(String name) {
        return (Integer) get(name);
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static void waitUntil(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
