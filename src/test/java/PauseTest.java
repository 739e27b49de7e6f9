/*
 * Pauses and restarts the MIDlet through MicroEmulator. On the title, pausing shows the pause
 * screen (52) and left soft resumes to 104. During play, pausing opens the game menu (18), and
 * resuming leaves the player where it was.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausingTheMidletPausesPlayAndTheMenuLeftSoftResumes() throws Exception {
        Emulator.start();
        org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess(App.midlet);
        midlet.pauseApp();
        assertEquals(52, GameCanvas2.screenState);
        midlet.startApp();
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(104, GameCanvas2.screenState);

        Emulator.newGame("hero");
        midlet.pauseApp();
        assertEquals(18, GameCanvas2.screenState);
        int x = GameCanvas2.player.mapX;
        midlet.startApp();
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(11, GameCanvas2.screenState);
        assertEquals(x, GameCanvas2.player.mapX);
    }
}
