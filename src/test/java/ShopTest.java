/*
 * Opens a shop and buys an item, is refused when short of gold, and sells the item back. From the
 * scene, the 9 key reopens the shop and leads to a screen where star leaves the bag empty and
 * pound returns to the scene.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buySellRefuseWhenShortAndTheNineKeyAsksForAnUnpaidSms() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        game.executeCommand("G");
        assertEquals(24, GameCanvas2.screenState);

        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        // Selling later adds 10, half the price, so the item costs 20 and the player began with
        // 300, leaving 280 after two fires buy it into slot 0.
        assertEquals(280, player.gold);
        assertEquals(0, GameCanvas2.bagItems[0]);

        // With 10 gold the same 20-gold item is refused, and slot 1 stays empty (-1).
        player.gold = 10;
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(14, GameCanvas2.screenState);
        assertEquals("金钱不足！", game.messageBox.labels[0]);
        assertEquals(-1, GameCanvas2.bagItems[1]);
        Emulator.press(GameCanvas.keyFire);

        // right of the shop list's last column is the bag (the same key moves on to its slot 1);
        // selling gives half the price
        for (int i = 0; i < 3; i++) {
            Emulator.press(GameCanvas.keyRight);
        }
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(20, player.gold);
        assertEquals(-1, GameCanvas2.bagItems[0]);

        Emulator.press(GameCanvas.keySoftLeft);
        assertEquals(11, GameCanvas2.screenState);
        Emulator.press(GameCanvas.key9);
        assertEquals(24, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(60, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keyStar);
        // Star keeps this screen up and brings no item into the bag.
        assertEquals(60, GameCanvas2.screenState);
        assertEquals(-1, GameCanvas2.bagItems[0]);
        Emulator.press(GameCanvas.keyPound);
        assertEquals(11, GameCanvas2.screenState);
    }
}
