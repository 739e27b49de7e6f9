import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    static byte storedMusicFlag() throws Exception {
        RecordStore stst = RecordStore.openRecordStore("STST", false);
        byte flag = stst.getRecord(1)[0];
        stst.closeRecordStore();
        return flag;
    }

    @Test
    public void musicSwitchShowsAndKeepsItsSettingFromBothMenus() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.press(-6);
        Emulator.press(-6);
        Emulator.press(-20);
        assertEquals(48, GameCanvas2.screenState);
        assertEquals("音乐音效开", game.menu.labels[0]);
        Emulator.press(-20);
        assertEquals("音乐音效关", game.menu.labels[0]);
        assertEquals(0, storedMusicFlag());
        Emulator.press(-21);
        assertEquals(104, GameCanvas2.screenState);

        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.newGame("hero");
        Emulator.press(-22);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-6);
        }
        Emulator.press(-20);
        assertEquals(49, GameCanvas2.screenState);
        assertEquals("音乐音效关", game.menu.labels[0]);
        Emulator.press(-20);
        assertEquals("音乐音效开", game.menu.labels[0]);
        assertEquals(1, storedMusicFlag());
        Emulator.press(-21);
        assertEquals(18, GameCanvas2.screenState);
    }
}
