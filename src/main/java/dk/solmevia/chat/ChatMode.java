package dk.solmevia.chat;

/**
 * Whether the agent builds what it is asked (builder) or works as an engineer (engineer).
 */
public enum ChatMode {

    BUILDER("builder"),
    ENGINEER("engineer");

    private final String wire;

    ChatMode(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /**
     * With exactly two modes this is a toggle: applying it twice gives back the starting mode.
     */
    public ChatMode other() {
        return this == BUILDER ? ENGINEER : BUILDER;
    }
}
