package dk.solmevia.ui.render;

/**
 * One styled span of paragraph text. {@code background} rides along for
 * highlighted runs; 0 draws no box.
 */
public record Run(String text, Face face, int size, int color, int background) {

    public Run(String text, Face face, int size, int color) {
        this(text, face, size, color, 0);
    }

    /**
     * This keeps the run's style and swaps only its text, as when a run is split into pieces.
     */
    public Run withText(String t) {
        return new Run(t, face, size, color, background);
    }
}
