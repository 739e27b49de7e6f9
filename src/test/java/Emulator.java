import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, the way the phone starts it, and
 * presses its keys. Each test class runs in a JVM of its own (see the pom), with RMS in memory.
 */
public class Emulator {
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet and waits for the player-code form, which a phone with no code stored
     * shows over the title.
     */
    static GameCanvas2 launch() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "App"});
        waitFor("the player-code form", () -> App.game != null && App.game.passwordField != null && current() instanceof Form);
        return App.game;
    }

    /** Starts the MIDlet, gives a player code and leaves the main menu up. */
    static GameCanvas2 start() throws Exception {
        GameCanvas2 game = launch();
        game.passwordField.setString("TEST");
        game.commandAction(game.confirmCommand, current());
        // Hiding the title behind the form paused it; the left soft key resumes.
        waitFor("the pause screen", () -> current() == game && GameCanvas2.screenState == 52);
        press(GameCanvas.keySoftLeft);
        press(GameCanvas.key5);
        return game;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen state " + GameCanvas2.screenState + ")");
            }
            Thread.sleep(20);
        }
    }

    /**
     * From the main menu: makes a new role of that name in the role list, enters it, and waits
     * until the first scene is playable.
     */
    static void newGame(String name) throws Exception {
        final GameCanvas2 game = App.game;
        press(GameCanvas.keyFire);
        press(GameCanvas.keyFire);
        game.inputField.setString(name);
        game.commandAction(game.okCommand, current());
        press(GameCanvas.keyDown);
        press(GameCanvas.keyFire);
        press(GameCanvas.keyFire);
        // 'I', which ends every map script, gives the keys back
        waitFor("the first scene", () -> GameCanvas2.screenState == 11 && !GameCanvas2.busy);
        settle();
    }

    /** Starts, makes the role "hero" and plays its first scene with the monsters taken out. */
    static GameCanvas2 play() throws Exception {
        GameCanvas2 game = start();
        newGame("hero");
        clearMonsters();
        return game;
    }

    /** Removes every monster from the scene, leaving the player and the NPC. */
    static void clearMonsters() {
        for (int i = GameCanvas2.actorList.size() - 1; i > 0; i--) {
            Unit unit = (Unit) GameCanvas2.actorList.elementAt(i);
            if (unit.classId != 2) {
                App.game.removeUnit(unit.id);
            }
        }
    }

    static void press(int keyCode) {
        App.game.keyPressed(keyCode);
        App.game.keyReleased(keyCode);
    }

    /** Holds the key down for that long while the game loop runs. */
    static void hold(int keyCode, long millis) throws Exception {
        App.game.keyPressed(keyCode);
        Thread.sleep(millis);
        App.game.keyReleased(keyCode);
    }

    /**
     * Gives the game loop a few frames to run what is queued. (A monster that touches the player
     * puts the script state back for a frame at a time, so the state alone does not tell.)
     */
    static void settle() throws Exception {
        waitFor("the script to run", () -> GameCanvas2.gameState != 4);
        Thread.sleep(250);
    }

    static Displayable current() {
        return App.display.getCurrent();
    }
}
