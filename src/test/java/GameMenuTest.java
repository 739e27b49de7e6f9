/*
 * Walks the in-game menu (screen 18). Back returns to play (11). The forum (36) and help (39) both
 * return to the menu on the left soft key. Exit clears the actors and label lines and goes to the
 * title (101), where key 5 gives screen 104.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameMenuTest {
    /**
     * Opens the menu with the right soft key and fires the entry reached by that many down
     * presses.
     */
    static void choose(int entry) {
        Emulator.press(GameCanvas.keySoftRight);
        assertEquals(18, GameCanvas2.screenState);
        for (int i = 0; i < entry; i++) {
            Emulator.press(GameCanvas.keyDown);
        }
        Emulator.press(GameCanvas.keyFire);
    }

    @Test
    public void backForumAndHelpReturnAndExitClearsTheSceneToTheTitle() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.newGame("hero");
        choose(0);
        assertEquals(11, GameCanvas2.screenState);
        choose(1);
        assertEquals(36, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(18, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keySoftLeft);
        choose(2);
        assertEquals(39, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(18, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keySoftLeft);

        choose(5);
        Emulator.waitFor("the title", () -> GameCanvas2.screenState == 101);
        assertEquals(0, GameCanvas2.actorList.size());
        assertNull(game.labelLines);
        Emulator.press(GameCanvas.key5);
        assertEquals(104, GameCanvas2.screenState);
    }
}
