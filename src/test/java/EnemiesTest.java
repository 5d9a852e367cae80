import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5, on level 5, which holds one enemy of each digit 1-6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static AngelPlayer hero;

    @BeforeClass
    public static void level5() {
        hero = Phone.startLevel(5);
    }

    /** Each test starts with a whole hero, unhurt, near the start. */
    @Before
    public void respawn() {
        Phone.screen.pauseGame();
        hero.spawn(3 * 32 + 16, 127);
        Phone.call("resumeGame");
        Phone.sleep(100);
    }

    static Npc npc(int type) {
        for (int i = 0; i < Npc.count; i++) {
            if ((Integer) Phone.read(Npc.pool[i], "type") == type) {
                return Npc.pool[i];
            }
        }
        throw new AssertionError("no npc of type " + type);
    }

    static int mode(Npc npc) {
        return (Integer) Phone.read(npc, "mode");
    }

    /** 4 left, 8 right. */
    static int facing(Npc npc) {
        return (Character) Phone.read(npc, "facing");
    }

    /** Waits out the hero's protection after a hit, far from everyone. */
    static void recover() {
        Phone.standOn(3, 3);
        Phone.waitUntil("the hurt ends", 4000, () -> hero.hurtTimer <= 0);
    }

    @Test
    public void zAttacksKillAnEnemyWhichExplodesAndDrops() {
        Npc guard = npc(0);
        int drops = Phone.objects(0).size() + Phone.objects(1).size();
        // One attack after standing still for several seconds, and one begun while walking.
        Phone.standOn(3, 3);
        Phone.hold(Phone.code(Phone.RIGHT), 100);
        Phone.sleep(4000);
        // The hit lands from 240 to 500 ms into an attack, while the guard walks on at 33 px/s.
        Phone.place(guard.posX - (facing(guard) == 8 ? 30 : 50), 127);
        Phone.action(Phone.FIRE);
        Phone.waitUntil("the first hit", 1000, () -> (Integer) Phone.read(guard, "hitsLeft") == 1);
        Phone.waitUntil("the attack ends", 2000, () -> (hero.stateFlags & 0x70000) == 0);
        Phone.place(guard.posX - 60, 127);
        Phone.down(Phone.code(Phone.RIGHT));
        int reach = facing(guard) == 8 ? 36 : 48;
        Phone.waitUntil("walking up to the guard", 3000, () -> guard.posX - hero.posX <= reach);
        Phone.action(Phone.FIRE);
        Phone.up(Phone.code(Phone.RIGHT));
        boolean exploded = false;
        for (int i = 0; i < 200 && (mode(guard) & 0x800000) == 0 || i < 100 && !exploded; i++) {
            exploded |= !Phone.objects(11).isEmpty();
            Phone.sleep(5);
        }
        assertTrue("the guard dies", (mode(guard) & 0x800000) != 0);
        assertTrue("and explodes", exploded);
        assertEquals("a gem or a heart drops", drops + 1, Phone.objects(0).size() + Phone.objects(1).size());
        // The last npc, the sage, moves into the dead guard's slot, which faced the other way.
        // The old slot keeps what was copied from it.
        Npc sage = npc(5);
        Phone.screen.pauseGame();
        Phone.sleep(100);
        Phone.write(guard, "facing", (char) (12 - facing(sage)));
        Phone.call("resumeGame");
        Phone.waitUntil("the guard is gone", 2000, () -> Npc.count == 5);
        assertEquals("the sage keeps its facing", facing(sage), facing(npc(5)));
    }

    @Test
    public void everyKindMovesByItsOwnRules() {
        Phone.standOn(3, 3);
        int[] before = new int[6];
        for (int type = 0; type < 6; type++) {
            before[type] = npc(type).posX;
        }
        Phone.sleep(1000);
        for (int type = 0; type < 6; type++) {
            assertNotEquals("type " + type + " moves", before[type], npc(type).posX);
        }
        assertEquals("the mustik starts creeping", 1, mode(npc(3)));

        // The minion charges at a hero just ahead of it, on its level.
        Npc minion = npc(1);
        int ahead = facing(minion) == 8 ? 50 : -50;
        Phone.place(minion.posX + ahead, 127);
        Phone.waitUntil("the charge", 1000, () -> mode(minion) == 100);
        recover();

        // The sage stops and faces a hero close by.
        Npc sage = npc(5);
        Phone.place(sage.posX + 40, 127);
        Phone.waitUntil("the sage stops", 1000, () -> mode(sage) / 100 == 1);
        int x = sage.posX;
        Phone.sleep(300);
        assertEquals(x, sage.posX);
        assertEquals("facing the hero", 8, facing(sage));
        assertEquals("it had walked left", 104, mode(sage));
        Phone.waitUntil("the sage walks on", 6000, () -> mode(sage) == 200);
        assertEquals("the way it went", 4, facing(sage));
    }

    @Test
    public void touchingAnEnemyOrItsAttackHurtsAndTheHeroBlinks() {
        Npc guard = npc(0);
        int lives = hero.lives;
        Phone.place(guard.posX - 10, 127);
        Phone.waitUntil("the touch hurts", 1000, () -> hero.lives == lives - 1);
        assertTrue("knocked back to the left", (hero.stateFlags & 0x40) != 0);

        // While hurt the hero shows only every other 100 ms.
        int shown = 0, hidden = 0;
        Phone.standOn(3, 3);
        for (int i = 0; i < 50; i++) {
            int colour = Phone.atHero();
            if (colour == Phone.colour("/Angel/wait.png") || colour == Phone.colour("/Angel/tired.png")) {
                shown++;
            } else {
                hidden++;
            }
            Phone.sleep(20);
        }
        assertTrue("blinks: " + shown + " shown, " + hidden + " hidden", shown > 5 && hidden > 5);
        recover();

        // The seralph attacks a hero 40 px ahead of it: its attack box hurts, not its body.
        Npc seralph = npc(2);
        int facing = facing(seralph);
        Phone.place(seralph.posX + (facing == 8 ? 40 : -40), 127);
        Phone.waitUntil("the attack hurts", 1500, () -> hero.lives == lives - 2);
        assertTrue(seralph.attackBox.boxWidth > 0 || mode(seralph) != 0);
    }
}
