/*
 * After the setup commands and a walk right, the last actor is taken as the target. Key 2 is
 * refused for lack of mana, and key 3 casts spell kind 2 for 10 mana, adding a wave effect of kind
 * 2. Up to six casts in all must hurt the monster.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpellTest {
    @Test
    public void learnedSpellCostsManaAndItsEffectHurtsAMonsterUnlearnedOneIsRefused() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("<1,l,8,6");
        game.executeCommand("03,6");
        Emulator.settle();
        Emulator.hold(GameCanvas.keyRight, 100);
        Unit monster = (Unit) GameCanvas2.actorList.lastElement();

        Emulator.press(GameCanvas.key2);
        assertEquals("魔法不足", player.messageLines[0]);

        int mana = player.mana;
        Emulator.press(GameCanvas.key3);
        assertEquals(2, player.spellKind);
        assertEquals(mana - 10, player.mana);
        EnemyWave wave = (EnemyWave) GameCanvas2.effectList.lastElement();
        assertEquals(2, wave.kind);
        // the effect flies on and hits, at the player's hit rate; a few casts make it sure
        for (int cast = 0; cast < 5 && monster.curHp == monster.maxHp; cast++) {
            Emulator.waitFor("the cast to end", () -> player.currentAction == 0);
            Thread.sleep(1500);
            Emulator.press(GameCanvas.key3);
        }
        Thread.sleep(1500);
        assertTrue(monster.curHp < monster.maxHp);
    }
}
