/*
 * Right after start, the main menu highlight is row 0. Down moves it to 1, and it wraps both ways
 * over four rows, so up from 0 gives 3 and down from 3 gives 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleThenMainMenuWhoseHighlightWraps() throws Exception {
        GameCanvas2 game = Emulator.start();
        assertEquals(104, GameCanvas2.screenState);
        assertEquals(0, game.mainMenuIndex);
        Emulator.press(GameCanvas.keyDown);
        assertEquals(1, game.mainMenuIndex);
        Emulator.press(GameCanvas.keyUp);
        Emulator.press(GameCanvas.keyUp);
        assertEquals(3, game.mainMenuIndex);
        Emulator.press(GameCanvas.keyDown);
        assertEquals(0, game.mainMenuIndex);
    }
}
