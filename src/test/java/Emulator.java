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
        waitFor("the player-code form", () -> App.game != null && current() instanceof Form);
        return App.game;
    }

    /** Starts the MIDlet, gives a player code and leaves the main menu up. */
    static GameCanvas2 start() throws Exception {
        GameCanvas2 game = launch();
        game.passwordField.setString("TEST");
        game.commandAction(game.confirmCommand, current());
        // Hiding the title behind the form paused it; the left soft key resumes.
        waitFor("the pause screen", () -> current() == game && GameCanvas2.screenState == 52);
        press(-21);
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
        press(-20);
        press(-20);
        game.inputField.setString(name);
        game.commandAction(game.okCommand, current());
        press(-6);
        press(-20);
        press(-20);
        waitFor("the first scene", new Condition() {
            public boolean holds() {
                return GameCanvas2.screenState == 11 && GameCanvas2.gameState == 5;
            }
        });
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

    /** Waits until the script queue has run out and the player has control again. */
    static void settle() throws Exception {
        waitFor("the player's turn", new Condition() {
            public boolean holds() {
                return GameCanvas2.gameState == 5;
            }
        });
    }

    static Displayable current() {
        return App.display.getCurrent();
    }
}
