/**
 * One script variable: scripts define it with '7', set it with '8' and test it with '9'.
 */
public class NamedValue {
    String name;
    int value;
}
