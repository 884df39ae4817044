// Stand-in for Minecraft's KeyMapping (stubs/): only what Architect calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding with a category, a default key and a count of presses not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final Category category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
    }

    public KeyMapping(String name, int keyCode, Category category) { this(name, InputConstants.Type.KEYBOARD, keyCode, category); }

    public String getName() { return name; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }

    /** The host presses or releases the key; a press counts one click. */
    public void setDown(boolean d) {
        if (d && !down) clickCount++;
        down = d;
    }

    /** True once per unconsumed press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's display name. */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getDisplayName()); }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.id().toString().compareTo(o.category.id().toString());
        return c != 0 ? c : name.compareTo(o.name);
    }

    /** A key binding category, shown as a heading in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> ALL = new ArrayList<>();

        public static synchronized Category register(Identifier id) {
            for (Category c : ALL) if (c.id.equals(id)) return c;
            Category c = new Category(id);
            ALL.add(c);
            return c;
        }

        public Component label() { return Component.translatable(id.toLanguageKey("key.category")); }
    }
}
