/*
 * Kills the player with a monster placed beside it at one hit point and checks the revive prompt
 * (screen 60, confirm action 2). The prompt must stay up when nothing is paid, and declining must
 * end the run with 200 gold and return to the title (screen 101).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void unpaidReviveKeepsThePromptAndDecliningEndsTheRunWithTwoThirdsOfTheGold() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        player.curHp = 1;
        game.executeCommand("<1,l,5,3");
        game.executeCommand("03,3");
        Emulator.settle();
        Emulator.waitFor("the revive prompt", () -> GameCanvas2.screenState == 60);
        assertEquals(2, game.confirmAction);

        // Star asks to revive. With nothing paid, the prompt stays and the hit points stay below
        // zero.
        Emulator.press(GameCanvas.keyStar);
        assertEquals(60, GameCanvas2.screenState);
        assertEquals(true, player.curHp < 0);

        Emulator.press(GameCanvas.keyPound);
        assertEquals(200, player.gold);
        Emulator.waitFor("the title", () -> GameCanvas2.screenState == 101);
        // /end.s healed the player before saving
        assertEquals(true, player.curHp > 0);
    }
}
