/*
 * With no code stored, the exit command on the player-code form ends the MIDlet.
 */
import org.junit.Test;

public class PlayerCodeExitTest {
    @Test
    public void exitWithNoCodeStoredQuits() throws Exception {
        GameCanvas2 game = Emulator.launch();
        game.commandAction(game.exitCommand, Emulator.current());
        Emulator.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App));
    }
}
