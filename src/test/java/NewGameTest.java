/*
 * Checks what a new role's first scene holds: map /1.pak, and the player first in the actor list
 * at tile (3,3), which is 48 pixels on each axis with 16-pixel tiles. It also checks for six
 * actors and a built map buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newRoleOpensTheFirstSceneWithThePlayerAndMonstersInIt() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.newGame("hero");
        assertEquals("/1.pak", game.currentMap);
        assertEquals(GameCanvas2.player, GameCanvas2.actorList.elementAt(0));
        assertEquals(3 * 16, GameCanvas2.player.mapX);
        assertEquals(3 * 16, GameCanvas2.player.mapY);
        // the NPC, the monster placed by '<' and the three spread by 'd'
        assertEquals(6, GameCanvas2.actorList.size());
        assertEquals(3, ((Unit) GameCanvas2.actorList.elementAt(2)).classId);
        assertNotNull(GameCanvas2.mapBuffer);
    }
}
