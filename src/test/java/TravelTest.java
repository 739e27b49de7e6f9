/*
 * Walks into the cave and answers its prompt, checking that the answer is stored. It then walks
 * back out to the scene list and travels to the village from its first row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TravelTest {
    /**
     * Waits until the named archive is the current map, the scene screen (11) is up and nothing is
     * busy. It then lets the scene settle and clears the monsters so that none get in the way of
     * the later steps.
     */
    static void waitForScene(String what, GameCanvas2 game, String archive) throws Exception {
        Emulator.waitFor(what, () -> archive.equals(game.currentMap) && GameCanvas2.screenState == 11 && !GameCanvas2.busy);
        Emulator.settle();
        Emulator.clearMonsters();
    }

    @Test
    public void toTheCaveAndBackThroughTheSceneList() throws Exception {
        GameCanvas2 game = Emulator.play();
        game.executeCommand("016,9");
        Emulator.settle();
        Emulator.hold(GameCanvas.keyRight, 400);
        waitForScene("the cave", game, "/3.pak");
        // yes to the cave's prompt is kept in the role's store, and the scene list stays as it was
        game.executeCommand("K");
        Emulator.press(GameCanvas.keyFire);
        assertEquals(5, game.findEntryValue("gs"));
        // The store name is SCENE followed by the role name, hero; byte 0 of record 2 must be 5,
        // the same as the "gs" entry.
        RecordStore scenes = RecordStore.openRecordStore("SCENEhero", false);
        assertEquals(5, scenes.getRecord(2)[0]);
        scenes.closeRecordStore();
        game.executeCommand("03,9");
        Emulator.settle();
        Emulator.hold(GameCanvas.keyLeft, 400);
        Emulator.waitFor("the scene list", () -> GameCanvas2.screenState == 43);
        // Only the second row reads as not reached, so fire on the first row goes to /1.pak.
        assertEquals("皇极村", game.travelMenu.labels[0]);
        assertEquals("未到达", game.travelMenu.labels[1]);
        assertEquals("炙炎窟", game.travelMenu.labels[2]);
        Emulator.press(GameCanvas.keyFire);
        waitForScene("the village", game, "/1.pak");
    }
}
