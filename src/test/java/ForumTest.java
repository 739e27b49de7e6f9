/*
 * Drives the forum through the game menu against a local ForumServer on port 8765. The notice
 * shows in the message box. A post with a blank name is refused with an alert, while a named one
 * reaches the server's post list. The message list pages forward and back, and after switching the
 * network choice to the second server the digest still loads. openForum opens the forum list at a
 * given entry, and page joins the texts of the forum form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ForumTest {
    /**
     * Game menu entry 1 opens the forum list (screen 36). entry counts down presses from the top.
     */
    static void openForum(int entry) {
        GameMenuTest.choose(1);
        assertEquals(36, GameCanvas2.screenState);
        for (int i = 0; i < entry; i++) {
            Emulator.press(GameCanvas.keyDown);
        }
        Emulator.press(GameCanvas.keyFire);
    }

    /**
     * Waits for the form with the forum title, then joins every item's text. Each item is cast to
     * StringItem.
     */
    static String page(GameCanvas2 game, String what) throws Exception {
        Emulator.waitFor(what, () -> Emulator.current() instanceof Form && ((Form) Emulator.current()).getTitle().equals("游戏论坛"));
        Form form = (Form) Emulator.current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void noticePostPagesAndDigestAgainstTheStandIn() throws Exception {
        // The server runs on its own thread and is stopped in finally, so a failed assertion still
        // frees the port.
        ForumServer server = new ForumServer(8765, new File("stubs/forum"));
        new Thread(server).start();
        try {
            GameCanvas2 game = Emulator.play();

            openForum(0);
            Emulator.waitFor("the notice", () -> GameCanvas2.screenState == 14 && game.messageBox.labels[0].startsWith("江湖论坛开放了"));
            Emulator.waitFor("play", () -> GameCanvas2.screenState == 11);

            openForum(2);
            Emulator.waitFor("the post form", () -> Emulator.current() instanceof Form);
            // A name of a single space is refused: an alert shows and nothing reaches the server.
            game.nameField.setString(" ");
            game.contentField.setString("你好 everyone & 1+1=2");
            game.commandAction(game.sendCommand, Emulator.current());
            Emulator.waitFor("the alert", () -> Emulator.current() instanceof Alert);
            assertEquals(0, server.posts.size());
            game.nameField.setString("小明");
            game.commandAction(game.sendCommand, Emulator.current());
            Emulator.waitFor("the post to arrive", () -> server.posts.size() == 1);
            // Content with spaces, an ampersand, a plus and an equals sign arrives unchanged, so
            // the post's encoding keeps those characters.
            assertEquals("你好 everyone & 1+1=2", server.posts.get(0)[1]);
            Emulator.waitFor("the sent message", () -> GameCanvas2.screenState == 14 && "消息发送成功！".equals(game.messageBox.labels[0]));
            Emulator.waitFor("play", () -> GameCanvas2.screenState == 11);
            // no game menu is left over play
            assertNull(game.gameMenu);

            // Adding five posts at the front fills page 1, so page 1 starts with p4 and page 2
            // starts with the earlier post. That means a page holds 5 posts.
            for (int i = 0; i < 5; i++) {
                server.posts.add(0, new String[] {"p" + i, "t" + i});
            }
            openForum(1);
            // Each post shows as the name, a newline, the text, a newline, then a separator.
            assertTrue(page(game, "page 1").startsWith("p4\nt4\n---"));
            Form first = (Form) Emulator.current();
            // Each page arrives as a new Form, so a change of the current form shows that the next
            // page has loaded.
            game.commandAction(game.nextPageCommand, first);
            Emulator.waitFor("page 2", () -> Emulator.current() != first && Emulator.current() instanceof Form);
            assertTrue(page(game, "page 2").startsWith("小明\n你好 everyone & 1+1=2\n"));
            Form second = (Form) Emulator.current();
            game.commandAction(game.prevPageCommand, second);
            Emulator.waitFor("page 1 again", () -> Emulator.current() != second && Emulator.current() instanceof Form);
            assertTrue(page(game, "page 1 again").startsWith("p4"));
            game.commandAction(game.backCommand, Emulator.current());
            Emulator.waitFor("play", () -> Emulator.current() == game && GameCanvas2.screenState == 11);

            // the net server, the other network choice, is the stand-in too
            openForum(4);
            // Entry 4 opens the network choice (screen 37). Down then fire picks the second
            // server, index 1.
            assertEquals(37, GameCanvas2.screenState);
            Emulator.press(GameCanvas.keyDown);
            Emulator.press(GameCanvas.keyFire);
            assertEquals(1, game.serverIndex);
            // from the network entry down past the top to the digest
            for (int i = 0; i < 4; i++) {
                Emulator.press(GameCanvas.keyDown);
            }
            Emulator.press(GameCanvas.keyFire);
            assertTrue(page(game, "the digest").startsWith("老玩家\n"));
        } finally {
            server.stop();
        }
    }
}
