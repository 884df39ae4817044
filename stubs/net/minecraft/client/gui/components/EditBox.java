// Stand-in for Minecraft's EditBox (stubs/): only what Architect calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A one-line text field. While focused, visible and editable it takes typed characters at the
 * cursor (up to the max length) and Backspace, Delete, Left, Right, Home and End; every change is
 * reported to the responder. The hint shows while the value is empty and the box unfocused.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private boolean editable = true;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the value, cut to the max length, with the cursor at its end. */
    public void setValue(String text) {
        value = cut(text, maxLength);
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = cut(value, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setCursorPosition(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
    }

    /** Inserts text at the cursor, dropping control characters and what exceeds the max length. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(cp -> new CharacterEvent(cp).isAllowedChatCharacter()).forEach(clean::appendCodePoint);
        String add = cut(clean.toString(), maxLength - value.length());
        if (add.isEmpty()) return;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    private static String cut(String s, int max) {
        if (max <= 0) return "";
        if (s.length() <= max) return s;
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
        return s.substring(0, end);
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || !event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /**
     * Modifiers are ignored here, so Shift or Ctrl with these keys acts as the bare key, and
     * clipboard shortcuts fall to the default branch and return false. The game's field also
     * selects text with Shift, moves by word with Ctrl, and handles Ctrl+A, C, V and X.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case KeyEvent.BACKSPACE -> {
                if (cursor > 0) {
                    int from = value.offsetByCodePoints(cursor, -1);
                    value = value.substring(0, from) + value.substring(cursor);
                    cursor = from;
                    changed();
                }
            }
            case KeyEvent.DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1));
                    changed();
                }
            }
            case KeyEvent.LEFT -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case KeyEvent.RIGHT -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case KeyEvent.HOME -> cursor = 0;
            case KeyEvent.END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the cursor at the clicked column. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Treats every character as Font.ADVANCE wide, while the game measures the shown text with
        // the font. For example, a click at x 40 on a box at x 0, with an advance of 6, gives (40
        // - 0 - 4) / 6 = column 6.
        int col = (int) (event.x() - getX() - 4) / Font.ADVANCE;
        setCursorPosition(displayPos + Math.max(0, col));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) {
            g.text(font, hint, x + 4, textY, 0xFF707070, false);
            return;
        }
        int room = Math.max(1, (width - 8) / Font.ADVANCE);
        displayPos = Math.min(displayPos, cursor);
        if (cursor - displayPos > room) displayPos = cursor - room;
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), width - 8);
        // The cursor is "_" after the text when at its end, a bar inside it otherwise.
        boolean atEnd = isFocused() && cursor == value.length();
        g.text(font, atEnd ? shown + "_" : shown, x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070, false);
        // The bar is drawn on every frame, so it never blinks as the game's cursor does.
        if (isFocused() && !atEnd) {
            int cx = x + 4 + font.width(value.substring(displayPos, cursor));
            g.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
