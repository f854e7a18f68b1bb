package mqtt.tester.app.core;

/**
 * The URI scheme and default port of each protocol, index for index with the protocol spinner's
 * entries (R.array.protocols).
 */
public final class Protocols {
    /**
     * Index 0 is TCP, as Defaults.protocol says; add to both arrays together.
     */
    public static final String[] prefixes = {"tcp://", "ssl://"};
    public static final String[] ports = {"1883", "8883"};
}
