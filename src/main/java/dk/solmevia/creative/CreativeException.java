package dk.solmevia.creative;

/** Thrown when a creative paste is refused; carries the refusal. */
public final class CreativeException extends RuntimeException {

    private final Refusal refusal;

    public CreativeException(Refusal refusal) {
        // The exception message is the refusal's string form.
        super(refusal.toString());
        this.refusal = refusal;
    }

    public CreativeException(Refusal refusal, Throwable cause) {
        super(refusal.toString(), cause);
        this.refusal = refusal;
    }

    public Refusal refusal() {
        return refusal;
    }
}
