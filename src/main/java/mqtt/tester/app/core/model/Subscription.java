package mqtt.tester.app.core.model;

/**
 * A topic in the subscription list with the QoS it is subscribed at.
 */
public class Subscription {
    public String topic;
    /**
     * Stored as given; the row shows it as "QoS n".
     */
    public int qos;

    public Subscription(String topic, int qos) {
        this.topic = topic;
        this.qos = qos;
    }
}
