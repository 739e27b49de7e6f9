/*
 * Works the role list (screen 38). A blank name or a duplicate name leaves the new-role form up.
 * New roles are listed after the new-role entry, newest first. Deleting bob removes it from the
 * list and from the record stores. name fills the input field and fires OK, and indexOf returns a
 * name's position in a store list, or -1 when the name is absent or the list is null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RolesTest {
    static void name(GameCanvas2 game, String name) {
        game.inputField.setString(name);
        game.commandAction(game.okCommand, Emulator.current());
    }

    @Test
    public void newRolesAreListedNewestFirstAndDeletingOneRemovesItsStores() throws Exception {
        GameCanvas2 game = Emulator.start();
        Emulator.press(GameCanvas.keyFire);
        assertEquals(38, GameCanvas2.screenState);
        Emulator.press(GameCanvas.keyFire);
        Emulator.waitFor("the new-role form", () -> Emulator.current() instanceof Form);
        name(game, "  ");
        assertTrue(Emulator.current() instanceof Form);
        name(game, "ann");
        Emulator.waitFor("the role list", () -> Emulator.current() == game);
        Emulator.press(GameCanvas.keyFire);
        Emulator.waitFor("the new-role form", () -> Emulator.current() instanceof Form);
        name(game, "ann");
        assertTrue(Emulator.current() instanceof Form);
        name(game, "bob");
        assertArrayEquals(new String[] {"新建角色", "bob", "ann"}, game.roleMenu.labels);

        // Down then fire selects bob and opens its role screen (50). Down and fire there delete it
        // and return to the list.
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(50, GameCanvas2.screenState);
        assertEquals("bob", game.roleId);
        Emulator.press(GameCanvas.keyDown);
        Emulator.press(GameCanvas.keyFire);
        assertEquals(38, GameCanvas2.screenState);
        assertArrayEquals(new String[] {"新建角色", "ann"}, game.roleMenu.labels);
        assertEquals(-1, indexOf(RecordStore.listRecordStores(), "ROLEbob"));
    }

    static int indexOf(String[] names, String name) {
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
