import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEntryOfTheMainMenuEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.press(-1);
        Emulator.press(-20);
        Emulator.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App));
    }
}
