package dk.solmevia.net;

import dk.solmevia.i18n.Tr;

/** State of the backend connection, with a translatable label. */
public enum ConnectionStatus {
    DISCONNECTED("architect.status.disconnected"),
    CONNECTING("architect.status.connecting"),
    CONNECTED("architect.status.connected"),
    /** The backend rejected us. Stays down — no auto-reconnect. */
    REJECTED("architect.status.rejected"),
    SIGNED_OUT("architect.status.signed_out");

    /**
     * Each constant's translation key, which label() wraps in a new Tr on every call.
     */
    private final String key;

    ConnectionStatus(String key) {
        this.key = key;
    }

    public Tr label() {
        return Tr.of(key);
    }
}
