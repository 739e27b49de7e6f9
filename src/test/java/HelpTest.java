import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpListOpensScrollingTextsAndTheKeysPicture() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.press(-6);
        Emulator.press(-20);
        assertEquals(41, GameCanvas2.screenState);

        Emulator.press(-20);
        assertEquals(102, GameCanvas2.screenState);
        assertTrue(game.alertPanel.lines == null && game.alertPanel.labels.length > 12);
        Emulator.press(-6);
        int top = game.alertPanel.firstRow;
        Emulator.press(-6);
        assertEquals(top + 3, game.alertPanel.firstRow);
        Emulator.press(-1);
        assertEquals(top, game.alertPanel.firstRow);
        Emulator.press(-21);
        assertEquals(41, GameCanvas2.screenState);

        Emulator.press(-6);
        Emulator.press(-20);
        assertEquals(39, GameCanvas2.screenState);
        assertNotNull(game.helpImage);
        Emulator.press(-21);
        assertEquals(41, GameCanvas2.screenState);

        Emulator.press(-6);
        Emulator.press(-20);
        assertEquals(102, GameCanvas2.screenState);
        assertTrue(game.alertPanel.labels[4].startsWith("版本号"));
        Emulator.press(-21);
        Emulator.press(-21);
        assertEquals(104, GameCanvas2.screenState);
    }
}
