import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForumDownTest {
    @Test
    public void failedConnectionSaysSoAndReturnsToPlay() throws Exception {
        GameCanvas2 game = Emulator.play();
        ForumTest.openForum(0);
        Emulator.waitFor("the failure", () -> GameCanvas2.screenState == 14 && "连接失败，请重试！".equals(game.messageBox.labels[0]));
        Emulator.waitFor("play", () -> GameCanvas2.screenState == 11);
    }
}
