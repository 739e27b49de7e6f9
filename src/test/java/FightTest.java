/*
 * Fights monsters with the fire key and checks the combat numbers. spawnRightOfPlayer places a
 * monster beside the player and turns the player to face it, and killWithTheFireKey attacks until
 * the monster leaves the actor list. The test then checks combo stages, experience and the values
 * a level-up gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    static Unit spawnRightOfPlayer(GameCanvas2 game) throws Exception {
        // '<' places a monster, as in the first scene's script. After settle, the last element of
        // the actor list is taken as that monster.
        game.executeCommand("<1,l,5,3");
        game.executeCommand("03,3");
        Emulator.settle();
        // turn to it
        Emulator.hold(GameCanvas.keyRight, 100);
        return (Unit) GameCanvas2.actorList.lastElement();
    }

    static void killWithTheFireKey(Unit monster) throws Exception {
        // Presses fire every 600 ms for at most 20 seconds, then asserts that the monster is gone
        // rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas2.actorList.contains(monster) && System.currentTimeMillis() < end) {
            Emulator.press(GameCanvas.keyFire);
            Thread.sleep(600);
        }
        assertTrue(!GameCanvas2.actorList.contains(monster));
    }

    @Test
    public void comboKillsGiveExperienceAndTheSecondKillLevelsUp() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        Unit monster = spawnRightOfPlayer(game);
        Emulator.waitFor("the monster to hit back", () -> player.curHp < player.maxHp);

        // The first blow is stage 1 and leaves the monster at 50 hit points with its bar timer
        // running. A second press after the blow ends is stage 2, which kills it for 50
        // experience.
        Emulator.press(GameCanvas.keyFire);
        assertEquals(1, player.tier);
        assertTrue(monster.curHp == 50 && monster.hpBarTimer < 1000);
        Emulator.waitFor("the first blow to end", () -> player.currentAction == 0);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(2, player.tier);
        assertTrue(!GameCanvas2.actorList.contains(monster));
        assertEquals(50, player.exp);

        Thread.sleep(1050);
        monster = spawnRightOfPlayer(game);
        int gold = player.gold;
        killWithTheFireKey(monster);
        // The second kill brings level 1, with 110 max hit points, 5 attribute points and 1 skill
        // point. Gold is only checked not to have fallen.
        assertEquals(1, player.level);
        assertEquals(110, player.maxHp);
        assertEquals(5, player.attrPoints);
        assertEquals(1, player.skillPoints);
        assertTrue(player.gold >= gold);

        // quick presses give stages 1, 2 and 3, and a fourth starts again at stage 1
        Emulator.waitFor("the last blow to end", () -> player.currentAction == 0);
        Thread.sleep(600);
        for (int stage : new int[] {1, 2, 3, 1}) {
            // Each press waits for both the action and the busy counter to clear. After stage 3
            // the combo starts again at 1.
            Emulator.waitFor("the blow to end", () -> player.currentAction == 0 && player.busy == 0);
            Emulator.press(GameCanvas.keyFire);
            assertEquals(1, player.currentAction);
            assertEquals(stage, player.tier);
        }
    }
}
