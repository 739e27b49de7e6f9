/*
 * After the command, opens the status list from the soft-left menu, which shows 5 points left. It
 * then spends three points from the side panel reached with soft-right, checking the stats, the
 * remaining points and the per-attribute counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest {
    @Test
    public void statusPanelSpendsAttributePoints() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("]");
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(16, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(17, GameCanvas2.screenState);
        assertEquals("等级:1", game.statList.labels[0]);
        assertEquals("剩余点数:5", game.statList.labels[9]);

        Emulator.press(GameCanvas.keySoftRight);
        assertEquals(7, game.statList.firstRow);
        int attack = player.attack;
        Emulator.press(GameCanvas.keyFire);
        // Each point in the first row raises attack by 3% with integer division; for example, 50
        // becomes 50 * 103 / 100 = 51.
        assertEquals(attack * 103 / 100, player.attack);
        assertEquals(4, player.attrPoints);
        assertEquals("力量 - 1", game.menuPanel.labels[0]);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(3, player.attrPoints);
        assertEquals("敏捷 - 1", game.menuPanel.labels[1]);
        Emulator.press(GameCanvas.keyDown);
        int maxHp = player.maxHp;
        Emulator.press(GameCanvas.keyFire);
        // The third row raises max health; current health must stay at or below the new maximum.
        assertTrue(player.maxHp > maxHp && player.curHp <= player.maxHp);

        // Each soft-left backs out one screen: first to the menu (16), then to the scene (11).
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(16, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(11, GameCanvas2.screenState);
    }
}
