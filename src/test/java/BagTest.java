import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BagTest {
    @Test
    public void useEquipSwapRefuseUnequipDropAndSort() throws Exception {
        GameCanvas2 game = Emulator.play();
        Unit player = GameCanvas2.player;
        for (String item : new String[] {"O7,false", "O0,false", "O8,false", "O10,false"}) {
            game.executeCommand(item);
        }
        player.curHp = 10;
        Emulator.press(GameCanvas.keySoftLeft);
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(24, GameCanvas2.screenState);

        // slot 1: the potion is used up
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(60, player.curHp);
        assertEquals(-1, GameCanvas2.bagItems[1]);

        // slot 0: armour 7 goes on; slot 2: armour 8 of the same kind takes its place
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(7, GameCanvas2.equipItems[1]);
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(8, GameCanvas2.equipItems[1]);
        assertEquals(7, GameCanvas2.bagItems[2]);

        // slot 3, first of the second row: armour 10 needs level 2
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(14, GameCanvas2.screenState);
        assertEquals("等级未达到", game.messageBox.labels[0]);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(24, GameCanvas2.screenState);
        assertEquals(10, GameCanvas2.bagItems[3]);

        // sort: 7 and 10 move to the front
        Emulator.press(GameCanvas.keyPound);
        assertEquals(7, GameCanvas2.bagItems[0]);
        assertEquals(10, GameCanvas2.bagItems[1]);
        assertEquals(-1, GameCanvas2.bagItems[2]);

        // drop slot 0
        Emulator.press(GameCanvas.keyUp);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(-1, GameCanvas2.bagItems[0]);

        // unequip armour 8 from the equipment grid, left of the bag
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(-1, GameCanvas2.equipItems[1]);
        assertEquals(8, GameCanvas2.bagItems[0]);

        // armour 8 on again, then dropped from the equipment grid: its attack goes with it
        int attack = player.attack;
        // into the bag, which takes the key a step further, and back to slot 0
        Emulator.press(GameCanvas.keyRight);
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(8, GameCanvas2.equipItems[1]);
        assertEquals(attack + 2, player.attack);
        // the equipment grid keeps its selection on slot 1
        Emulator.press(GameCanvas.keyLeft);
        Emulator.press(GameCanvas.keyFire);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(-1, GameCanvas2.equipItems[1]);
        assertEquals(-1, GameCanvas2.bagItems[0]);
        assertEquals(attack, player.attack);
    }
}
