package dk.solmevia.ui.render;

/// Pixel metrics for a styled run: how wide [text] is at [size], how tall a
/// line is, and how far below the line's top the text's baseline sits.
public interface TextMetrics {

    /**
     * Fractional. Callers round it where they place text.
     */
    float width(String text, Face face, int size);

    int lineHeight(int size);

    int baseline(int size);
}
