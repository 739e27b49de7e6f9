// Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no registry serves:
// only the members the game calls. It goes on the emulator's class path, not into the MIDlet jar.
// The emulator has no "sms" connection, so Connector.open("sms://...") fails before any of it runs.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
