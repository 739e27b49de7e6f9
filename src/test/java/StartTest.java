import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleThenMainMenuWhoseHighlightWraps() throws Exception {
        GameCanvas2 game = Emulator.start();
        assertEquals(104, GameCanvas2.screenState);
        assertEquals(0, game.mainMenuIndex);
        Emulator.press(-6);
        assertEquals(1, game.mainMenuIndex);
        Emulator.press(-1);
        Emulator.press(-1);
        assertEquals(3, game.mainMenuIndex);
        Emulator.press(-6);
        assertEquals(0, game.mainMenuIndex);
    }
}
