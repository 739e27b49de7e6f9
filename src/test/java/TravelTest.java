import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TravelTest {
    @Test
    public void toTheCaveAndBackThroughTheSceneList() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.newGame("hero");
        game.executeCommand("016,9");
        Emulator.settle();
        Emulator.hold(-5, 400);
        Emulator.waitFor("the cave", () -> "/3.pak".equals(game.currentMap) && GameCanvas2.gameState == 5 && GameCanvas2.screenState == 11);
        game.executeCommand("03,9");
        Emulator.settle();
        Emulator.hold(-2, 400);
        Emulator.waitFor("the scene list", () -> GameCanvas2.screenState == 43);
        assertEquals("皇极村", game.aboutPanel.labels[0]);
        assertEquals("炙炎窟", game.aboutPanel.labels[2]);
        Emulator.press(-20);
        Emulator.waitFor("the village", () -> "/1.pak".equals(game.currentMap) && GameCanvas2.gameState == 5 && GameCanvas2.screenState == 11);
    }
}
