import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 14: the Quit command ends the MIDlet at any time, in a level too. */
public class QuitCommandTest {
    @Test
    public void quitCommandEndsTheMidletInALevel() {
        Phone.startLevel(1);
        Phone.screen.commandAction((Command) Phone.get("quitCommand"), Phone.screen);
        Phone.waitUntil("the MIDlet ends", 3000, Phone::ended);
    }
}
