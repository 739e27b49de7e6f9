/*
 * A three-letter code is refused and leaves keySuffix empty. Four letters are stored in the TJR
 * record store and the canvas comes up. Star from the main menu reopens the form, and exit there
 * returns to the canvas with App still running, because a code is already stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayerCodeTest {
    @Test
    public void codeOfFourCharactersIsKeptAndStarReopensTheForm() throws Exception {
        GameCanvas2 game = Emulator.launch();
        game.passwordField.setString("abc");
        game.commandAction(game.confirmCommand, Emulator.current());
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Form);
        assertEquals("", game.keySuffix);

        game.passwordField.setString("abcd");
        game.commandAction(game.confirmCommand, Emulator.current());
        Emulator.waitFor("the canvas", () -> Emulator.current() == game);
        RecordStore tjr = RecordStore.openRecordStore("TJR", false);
        byte[] stored = tjr.getRecord(1);
        tjr.closeRecordStore();
        // The first stored byte is 'a' minus 'A', which is 32, and the fifth byte, after the four
        // characters, is -1.
        assertEquals('a' - 'A', stored[0]);
        assertEquals(-1, stored[4]);

        Emulator.waitFor("the pause screen", () -> GameCanvas2.screenState == 52);
        Emulator.press(GameCanvas.keySoftLeft);
        Emulator.press(GameCanvas.key5);
        Emulator.press(GameCanvas.keyStar);
        Emulator.waitFor("the code form again", () -> Emulator.current() instanceof javax.microedition.lcdui.Form);
        game.commandAction(game.exitCommand, Emulator.current());
        Emulator.waitFor("the canvas", () -> Emulator.current() == game);
        assertSame(App.class, org.microemu.MIDletBridge.getCurrentMIDlet().getClass());
    }
}
