// Stand-in for Minecraft's CharacterEvent (stubs/): only what Architect calls.
package net.minecraft.client.input;

/** A typed character (a Unicode code point) with the modifier mask held while typing it. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    @Override
    public int input() {
        return codepoint;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Printable text: not a control character, not the section sign used for formatting codes. */
    public boolean isAllowedChatCharacter() {
        return codepoint != '\u00a7' && codepoint >= ' ' && codepoint != 127;
    }
}
