package dk.solmevia.net;

/**
 * A backend link that reconnects internally until stop(). Only simulateDrop has a default body.
 */
public interface Connection {

        /** Begin connecting (no-op if already started). Reconnects happen internally. */
        void start();

        /**
         * Send a raw client frame. Returns false when it was NOT sent because no live
         * handshaken connection exists (disconnected or connecting).
         */
        boolean send(String frame);

        /** Stop connecting for good and close the socket. */
        void stop();

        /** Dev/test hook: abort the socket as if the link broke. Does nothing by default. */
        default void simulateDrop() {}
    }
