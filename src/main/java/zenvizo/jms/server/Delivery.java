package zenvizo.jms.server;

/**
 * One delivery of a message to a consumer, known by its tag until acknowledged or released.
 */
class Delivery {

    final long tag;
    final DestinationHandler handler;
    final String entry;
    final int slot;
    final Consumer consumer;

    Delivery(long tag, DestinationHandler handler, String entry, int slot, Consumer consumer) {
        this.tag = tag;
        this.handler = handler;
        this.entry = entry;
        this.slot = slot;
        this.consumer = consumer;
    }
}
