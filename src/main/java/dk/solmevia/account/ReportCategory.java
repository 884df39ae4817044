package dk.solmevia.account;

/**
 * The fixed reason categories offered when sending a feedback report.
 *
 * <pre>
 *   inappropriate  — objectionable or unsafe content / output
 *   broken_build   — a build that went wrong
 *   other          — anything else
 * </pre>
 */
public enum ReportCategory {

    /**
     * The first string is what the server receives, so renaming a constant is safe but changing
     * the string is not. The label key is independent.
     */
    INAPPROPRIATE("inappropriate", "architect.report.card.cat.inappropriate"),
    BROKEN_BUILD("broken_build", "architect.report.card.cat.broken_build"),
    OTHER("other", "architect.report.card.cat.other");

    private final String wire;
    private final String langKey;

    ReportCategory(final String wire, final String langKey) {
        this.wire = wire;
        this.langKey = langKey;
    }

    /** The exact string sent over the wire. */
    public String wire() {
        return this.wire;
    }

    /** The translation key for this category's label, shown to the user. */
    public String langKey() {
        return this.langKey;
    }
}
