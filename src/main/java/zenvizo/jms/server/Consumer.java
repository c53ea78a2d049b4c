package zenvizo.jms.server;

/**
 * A receiver of a queue or a subscriber of a topic, as the broker knows it.
 */
class Consumer {

    final String id;
    final String connection;
    final DestinationHandler handler;
    final Selector selector;
    final boolean noLocal;
    /** Slot id in topic messages: D-&lt;hash&gt; for a durable subscriber, T-&lt;id&gt; otherwise. */
    final String slotId;
    /** Full name of a durable subscription, or null. */
    final String durable;
    volatile boolean closed;

    Consumer(String id, String connection, DestinationHandler handler, Selector selector, boolean noLocal,
             String slotId, String durable) {
        this.id = id;
        this.connection = connection;
        this.handler = handler;
        this.selector = selector;
        this.noLocal = noLocal;
        this.slotId = slotId;
        this.durable = durable;
    }
}
