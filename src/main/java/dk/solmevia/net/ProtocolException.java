package dk.solmevia.net;

/**
 * A frame that breaks the wire protocol: not JSON, not an object, or missing a required field.
 * Checked, and deliberately neither a {@code JsonParseException} nor an
 * {@code IllegalArgumentException}, so callers catch it apart from both.
 */
public final class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
