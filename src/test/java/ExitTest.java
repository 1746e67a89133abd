/*
 * Picks EXIT, entry 5 of the title menu, and waits until MicroEmulator's current MIDlet is gone or
 * is no longer AppControl. It then checks that the canvas stack is empty.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: EXIT ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startToMenu(false);
        Phone.pick(5);
        Phone.await("the MIDlet ends", new Phone.Check() {
            public boolean holds() {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet == null || !midlet.getClass().getName().equals("AppControl");
            }
        }, 10000);
        // every screen has closed
        assertEquals(0, Phone.num("GameCanvas", "stackSize"));
    }
}
