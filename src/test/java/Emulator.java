import javax.microedition.lcdui.Displayable;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, the way the phone starts it, and
 * presses its keys. Each test class runs in a JVM of its own (see the pom), with RMS in memory.
 */
public class Emulator {
    public interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas2 start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "App"});
        waitFor("the title screen", new Condition() {
            public boolean holds() {
                return App.game != null && GameCanvas2.screenState == 101;
            }
        });
        return App.game;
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

    static void press(int keyCode) {
        App.game.keyPressed(keyCode);
        App.game.keyReleased(keyCode);
    }

    static Displayable current() {
        return App.display.getCurrent();
    }
}
