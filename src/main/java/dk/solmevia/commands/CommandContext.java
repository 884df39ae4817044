package dk.solmevia.commands;

import dk.solmevia.i18n.Tr;

/**
 * What a command can reach of the chat screen without knowing its internals; tests can supply fakes.
 */
public interface CommandContext {
    /** Clears the conversation. */
    void clearConversation();

    /** Shows a system message in the transcript. */
    void showSystemMessage(Tr message);

    /**
     * Offers {@code command} to the player along with {@code text}. The default only shows the text
     * as a system message.
     */
    default void suggestCommand(Tr text, String command, boolean enterRuns) {
        // The default ignores command and enterRuns.
        showSystemMessage(text);
    }
}
