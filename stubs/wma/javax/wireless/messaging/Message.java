// Stand-in for the phone's SMS API (JSR 120, javax.wireless.messaging), which no registry serves:
// only the members the game calls. It goes on the emulator's class path, not into the MIDlet jar.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
