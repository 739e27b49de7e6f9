/*
 * Opens the main menu's help list (screen 41) and goes through its entries. The text pages open in
 * the alert panel (screen 102) and the keys picture opens on screen 39. The test checks the scroll
 * bounds, and that the left soft key returns to the list each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpListOpensScrollingTextsAndTheKeysPicture() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(41, GameCanvas2.screenState);

        Emulator.press(GameCanvas.keyFire);
        assertEquals(102, GameCanvas2.screenState);
        IconGrid text = game.alertPanel;
        // lines is still null while the text slides in.
        assertTrue(text.lines == null);
        // The first key stops the slide. Down then scrolls by three while firstRow <= maxScroll;
        // how far that goes depends on the font's widths, which wrap the text.
        Emulator.press(GameCanvas.keyDown);
        assertTrue(text.firstRow > 0);
        // The loop ends once firstRow exceeds maxScroll. One more press must then leave it
        // unchanged.
        while (text.firstRow <= text.maxScroll) {
            int top = text.firstRow;
            Emulator.press(GameCanvas.keyDown);
            assertEquals(top + 3, text.firstRow);
        }
        int bottom = text.firstRow;
        Emulator.press(GameCanvas.keyDown);
        assertEquals(bottom, text.firstRow);
        // Up scrolls by three while firstRow >= 3, so it stops at the top.
        while (text.firstRow >= 3) {
            int top = text.firstRow;
            Emulator.press(GameCanvas.keyUp);
            assertEquals(top - 3, text.firstRow);
        }
        // From 0, 1 or 2, the next up lands on 0, never below.
        Emulator.press(GameCanvas.keyUp);
        assertEquals(0, text.firstRow);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(41, GameCanvas2.screenState);

        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(39, GameCanvas2.screenState);
        assertNotNull(game.helpImage);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(41, GameCanvas2.screenState);

        // The third entry's page has a fifth label that starts with the version caption.
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(102, GameCanvas2.screenState);
        assertTrue(game.alertPanel.labels[4].startsWith("版本号"));
        // Two left soft presses leave the page and then the help list, back to the main menu
        // (104).
        Emulator.press(GameCanvas.keySoftLeft);
        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(104, GameCanvas2.screenState);
    }
}
