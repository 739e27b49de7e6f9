/*
 * From the main menu, up then fire picks the exit entry. The test passes once MicroEmulator's
 * current MIDlet is no longer App.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEntryOfTheMainMenuEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.press(GameCanvas.keyUp);
        Emulator.press(GameCanvas.keyFire);
        Emulator.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App));
    }
}
