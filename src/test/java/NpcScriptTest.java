/*
 * Sets script variable gs to 5 and checks that it goes into record 2 of the role's scene store,
 * with record 1 still 1. After '04,3' and walking right, the dialogue (screen 55) comes with item
 * 1 in the first bag slot, and firing through it opens the shop (24).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NpcScriptTest {
    @Test
    public void agreedVariableBringsTheGiftThenDialogueThenShop() throws Exception {
        GameCanvas2 game = Emulator.play();
        game.executeCommand("8gs,5");
        // the variables are kept beside the scene flags, not over them
        RecordStore scenes = RecordStore.openRecordStore("SCENEhero", false);
        assertEquals(1, scenes.getRecord(1)[0]);
        assertEquals(5, scenes.getRecord(2)[0]);
        scenes.closeRecordStore();
        game.executeCommand("04,3");
        Emulator.settle();
        Emulator.hold(GameCanvas.keyRight, 300);
        Emulator.waitFor("the dialogue", () -> GameCanvas2.screenState == 55);
        assertEquals(1, GameCanvas2.bagItems[0]);
        while (GameCanvas2.screenState == 55) {
            Emulator.press(GameCanvas.keyFire);
        }
        Emulator.waitFor("the shop", () -> GameCanvas2.screenState == 24);
        assertNotNull(game.itemMenu);
    }
}
