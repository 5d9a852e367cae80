/*
 * Overwrites record 1 of the store "saved" with known values, four booleans then four ints in the
 * order Phone.saved reads them. It then builds a new GameScreen as a start would and checks that
 * it took each value.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: the record store "saved" is read back when the game starts again. */
public class SavingTest {
    @Test
    public void aNewStartReadsTheSavedRecord() throws Exception {
        Phone.start();
        Phone.skipTitle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeInt(1);
        out.writeInt(4);
        out.writeInt(1230);
        out.writeInt(70);
        // With false the store is not created, so this throws unless the first start made it.
        RecordStore store = RecordStore.openRecordStore("saved", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        // What a start does: the MIDlet makes its canvas, which reads the record.
        new GameScreen(Phone.midlet);
        // Phone reads fields through the first canvas, so these checks see the new canvas's values
        // only where the fields are static.
        assertEquals(false, Phone.flag("musicOn"));
        assertEquals(true, Phone.flag("soundOn"));
        assertEquals(true, GameScreen.autoRun);
        assertEquals(false, GameScreen.holdUpToJump);
        assertEquals(1, GameScreen.difficulty);
        assertEquals(4, Phone.intField("maxLevel"));
        assertEquals("the highest unlocked level is the one to continue", 4, Phone.intField("levelNumber"));
        assertEquals(1230, Phone.intField("highScore"));
        assertEquals(70, Phone.intField("lastScore"));
    }
}
