import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buySellRefuseWhenShortAndTheNineKeyAsksForAnUnpaidSms() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("G");
        assertEquals(24, GameCanvas2.screenState);

        Emulator.press(-20);
        Emulator.press(-20);
        assertEquals(280, player.sightRange);
        assertEquals(0, GameCanvas2.bagItems[0]);

        player.sightRange = 10;
        Emulator.press(-20);
        Emulator.press(-20);
        assertEquals(14, GameCanvas2.screenState);
        assertEquals("金钱不足！", game.messageBox.labels[0]);
        assertEquals(-1, GameCanvas2.bagItems[1]);
        Emulator.press(-20);

        // right of the shop list's last column is the bag (the same key moves on to its slot 1);
        // selling gives half the price
        for (int i = 0; i < 3; i++) {
            Emulator.press(-5);
        }
        Emulator.press(-2);
        Emulator.press(-20);
        Emulator.press(-20);
        assertEquals(20, player.sightRange);
        assertEquals(-1, GameCanvas2.bagItems[0]);

        Emulator.press(-21);
        assertEquals(11, GameCanvas2.screenState);
        Emulator.press(GameCanvas.key9);
        assertEquals(24, GameCanvas2.screenState);
        Emulator.press(-20);
        Emulator.press(-20);
        assertEquals(60, GameCanvas2.screenState);
        Emulator.press(GameCanvas.KEY_STAR);
        assertEquals(60, GameCanvas2.screenState);
        assertEquals(-1, GameCanvas2.bagItems[0]);
        Emulator.press(GameCanvas.keyPound);
        assertEquals(11, GameCanvas2.screenState);
    }
}
