/*
 * Checks the forum's failure paths. With nothing listening, the first forum entry shows the
 * connection-failure message (screen 14) and then returns to play. A local server that answers
 * each request with an empty 200 response turns the message list into an empty page.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ForumDownTest {
    @Test
    public void failedConnectionSaysSoAndReturnsToPlay() throws Exception {
        GameCanvas2 game = Emulator.play();
        ForumTest.openForum(0);
        Emulator.waitFor("the failure", () -> GameCanvas2.screenState == 14 && "连接失败，请重试！".equals(game.messageBox.labels[0]));
        Emulator.waitFor("play", () -> GameCanvas2.screenState == 11);

        // a server that answers OK with no body at all: the message list is an empty page
        ServerSocket socket = new ServerSocket(8765, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    // Reads the request headers up to the blank line before writing the reply.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                } catch (Exception e) {
                    // the socket was closed
                }
            }
        }).start();
        try {
            ForumTest.openForum(1);
            // An empty body gives a form whose item texts join to a single newline.
            assertEquals("\n", ForumTest.page(game, "the empty page"));
        } finally {
            // Closing the server socket makes accept throw, which ends the thread's loop.
            socket.close();
        }
    }
}
