/*
 * Plays a game through to a save, returns to the title, and checks that the role list now names
 * the saved role and that entering it brings back the position, gold, first bag slot and "gs"
 * entry set up before saving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void savedRoleIsRelabelledAndEnteringItRestoresTheGame() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("08,7");
        game.executeCommand("O9,false");
        game.executeCommand("8gs,6");
        Emulator.settle();
        // The gold is written directly so that 123 can be told apart from any starting amount
        // after the reload.
        player.gold = 123;
        GameMenuTest.choose(4);
        assertEquals(14, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keySoftLeft);
        GameMenuTest.choose(5);
        Emulator.waitFor("the title", () -> GameCanvas2.screenState == 101);

        Emulator.press(GameCanvas.key5);
        Emulator.press(GameCanvas.keyFire);
        // Key 5 then fire reach the role list, where the saved role is the second row, after the
        // fixed first label.
        assertArrayEquals(new String[] {"新建角色", "hero 0级"}, game.roleMenu.labels);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        Emulator.waitFor("the saved scene", () -> GameCanvas2.screenState == 11 && !GameCanvas2.busy);
        player = GameCanvas2.player;
        assertEquals(8 * 16, player.mapX);
        assertEquals(7 * 16, player.mapY);
        assertEquals(123, player.gold);
        assertEquals(9, GameCanvas2.bagItems[0]);
        assertEquals(6, game.findEntryValue("gs"));
    }
}
