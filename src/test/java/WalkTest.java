/*
 * Walks the player against the left and top walls and then far to the right, checking where
 * movement stops and that the camera scrolls along.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void wallsStopThePlayerAndTheCameraFollows() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("01,5");
        Emulator.settle();
        Emulator.hold(GameCanvas.keyLeft, 300);
        // Against the left wall, x stops at 16.
        assertEquals(16, player.mapX);
        Emulator.hold(GameCanvas.keyUp, 1500);
        // the feet, where the hit box is, stop below the top wall
        assertTrue(player.mapY > 0 && player.mapY < 16);
        int y = player.mapY;
        Emulator.hold(GameCanvas.keyDown, 300);
        assertTrue(player.mapY > y);

        Emulator.hold(GameCanvas.keyRight, 2000);
        assertTrue(player.mapX > 150);
        assertTrue(game.cameraX < 0);
        // Walking right makes the camera offset negative, and lastColumn is that offset in
        // 16-pixel columns; for example, -160 gives 10.
        assertEquals(Math.abs(game.cameraX) / 16, game.lastColumn);
        assertEquals("皇极村", game.bannerText);
    }
}
