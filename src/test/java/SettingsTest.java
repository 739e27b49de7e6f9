/*
 * Turns the music switch from the settings menu reached from the title and again from the in-game
 * menu, checking each time that the label flips and that the stored flag follows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    /**
     * The store is opened without being created, so this throws if nothing has been saved yet; it
     * returns byte 0 of record 1.
     */
    static byte storedMusicFlag() throws Exception {
        RecordStore stst = RecordStore.openRecordStore("STST", false);
        byte flag = stst.getRecord(1)[0];
        stst.closeRecordStore();
        return flag;
    }

    @Test
    public void musicSwitchShowsAndKeepsItsSettingFromBothMenus() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(48, GameCanvas2.screenState);
        assertEquals("音乐音效开", game.menu.labels[0]);
        Emulator.press(GameCanvas.keyFire);
        assertEquals("音乐音效关", game.menu.labels[0]);
        // The first toggle from the title's settings must already be written to the store, as 0.
        assertEquals(0, storedMusicFlag());
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(104, GameCanvas2.screenState);

        Emulator.press(GameCanvas.keyUp);
        Emulator.press(GameCanvas.keyUp);
        Emulator.newGame("hero");
        Emulator.press(GameCanvas.keySoftRight);
        for (int i = 0; i < 3; i++) {
            Emulator.press(GameCanvas.keyDown);
        }
        Emulator.press(GameCanvas.keyFire);
        assertEquals(49, GameCanvas2.screenState);
        // The in-game menu starts from the setting stored in the first half, so the label shows it
        // before any toggle here.
        assertEquals("音乐音效关", game.menu.labels[0]);
        Emulator.press(GameCanvas.keyFire);
        assertEquals("音乐音效开", game.menu.labels[0]);
        // The second toggle stores 1.
        assertEquals(1, storedMusicFlag());
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(18, GameCanvas2.screenState);
    }
}
