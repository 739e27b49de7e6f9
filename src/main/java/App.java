import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas once and shows it. The canvas and the
 * display are static so the game's classes can reach them.
 */
public class App extends MIDlet {
    static App midlet;
    static Display display;
    static GameCanvas2 game;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is created only the first time.
        if (game != null) {
            if (display.getCurrent() == game) {
                game.showNotify();
            }
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        // The JAD's Forum-URL points both forum servers (wap and net) at one this phone can reach.
        String forum = getAppProperty("Forum-URL");
        if (forum != null) {
            GameCanvas2.serverUrl = forum;
            GameCanvas2.backupServerUrl = forum;
        }
        game = new GameCanvas2();
        // The canvas repaints from showNotify. MicroEmulator calls showNotify before it makes the
        // canvas current and repaints the current screen's area, so an empty screen goes first.
        display.setCurrent(new Form(""));
        display.setCurrent(game);
    }

    /**
     * The phone pauses the MIDlet for a call: the canvas is hidden, which pauses the game.
     */
    protected void pauseApp() {
        if (display.getCurrent() == game) {
            game.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Shows the alert over the current screen, which comes back when the alert is dismissed.
     */
    static void showAlert(String title, String text, Image image, AlertType type) {
        display.setCurrent(new Alert(title, text, image, type), display.getCurrent());
    }
}
