package dk.solmevia.creative;

import dk.solmevia.i18n.Tr;

/**
 * Why a creative placement or undo was refused: a lang key plus its format arguments. It travels
 * inside {@link CreativeException}, whose message is this refusal's English text.
 */
public final class Refusal {

    /** The two refusals a player may override by confirming ({@code Confirmations.EMPTY_CONTAINERS}). */
    static final String CONTAINERS_UNKNOWN = "architect.creative.refused.containers_unknown";
    static final String CONTAINERS_WITH_ITEMS = "architect.creative.refused.containers_with_items";

    private final String key;
    private final Object[] args;

    private Refusal(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** A refusal under {@code key}; the arguments fill the key's pattern. */
    public static Refusal of(String key, Object... args) {
        return new Refusal(key, args.clone());
    }

    public String key() {
        return key;
    }

    /** The player-facing text. */
    public Tr tr() {
        return Tr.of(key, args);
    }

    /** True for the container refusals, which the player can confirm to place or undo anyway. */
    public boolean confirmable() {
        return CONTAINERS_UNKNOWN.equals(key) || CONTAINERS_WITH_ITEMS.equals(key);
    }

    /** The container count of a container refusal (its first argument); 0 for any other refusal. */
    public int containerCount() {
        return confirmable() && args.length > 0 && args[0] instanceof Number n ? n.intValue() : 0;
    }

    /** The English text; it becomes the exception message and the tool error the model reads. */
    @Override
    public String toString() {
        return tr().english();
    }
}
