package mqtt.tester.app.core;

/**
 * Values used when nothing is saved yet.
 */
public final class Defaults {
    /** Index of the default protocol in Protocols, TCP. */
    public static final int protocol = 0;
}
