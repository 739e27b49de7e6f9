/*
 * Opens the skill grid from the soft-left menu and selects skill 2. It checks the panel's text,
 * that fire without a point leaves the level at 1, and that after the command fire spends the
 * point and raises the level to 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest {
    @Test
    public void skillPointGoesToTheSelectedSkillShownInItsPanel() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        Emulator.press(GameCanvas.keySoftLeft);
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(28, GameCanvas2.screenState);
        // left goes to the first skill in display order, skill 2
        Emulator.press(GameCanvas.keyLeft);
        assertEquals(2, game.skillGrid.getSelectedIndex());
        Emulator.press(GameCanvas.keyFire);
        assertEquals("火球\n技能等级:1\n消耗法力:10\n攻击伤害:30", join(game.skillPanel.lines));
        assertEquals("可以升级", game.skillPanel.labels[0]);
        // The player has no skill point yet, so the level is still 1 after this fire.
        Emulator.press(GameCanvas.keyFire);
        assertEquals(1, GameCanvas2.spellLevels[2]);

        game.executeCommand("]");
        Emulator.press(GameCanvas.keyFire);
        assertEquals(0, player.skillPoints);
        assertEquals(2, GameCanvas2.spellLevels[2]);
        Emulator.press(GameCanvas.keySoftLeft);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(16, GameCanvas2.screenState);
    }

    /**
     * Joins the lines with newlines between them and none at the end, so the panel compares as one
     * string; an empty array gives "".
     */
    static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return b.toString();
    }
}
