// Stand-in for Minecraft's InputConstants (stubs/): only what Architect calls.
package com.mojang.blaze3d.platform;

/** Physical keys. Keyboard codes are USB HID usage ids; mouse buttons count from 1. */
public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    private InputConstants() {}

    /** Kind of input a key code belongs to. */
    public enum Type {
        KEYBOARD, SCANCODE, MOUSE;

        /**
         * Minecraft caches one Key per type and code and hands back that same instance, but this
         * stub builds a new record on each call, so keys are equal by value but not identical.
         */
        public Key getOrCreate(int code) {
            return new Key(this, code);
        }
    }

    /** A key of a type with its code. */
    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** A readable key name: "B", "5", "Enter", "Mouse 2", ... */
        public String getDisplayName() {
            // This stub returns a String, where Minecraft's getDisplayName returns a Component.
            if (type == Type.MOUSE) return "Mouse " + value;
            if (value >= 4 && value <= 29) return String.valueOf((char) ('A' + value - 4));
            if (value >= 30 && value <= 38) return String.valueOf((char) ('1' + value - 30));
            if (value >= 58 && value <= 69) return "F" + (value - 57);
            return switch (value) {
                case 39 -> "0";
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                case 45 -> "-";
                case 46 -> "=";
                case 47 -> "[";
                case 48 -> "]";
                case 49 -> "\\";
                case 51 -> ";";
                case 52 -> "'";
                case 53 -> "`";
                case 54 -> ",";
                case 55 -> ".";
                case 56 -> "/";
                case 73 -> "Insert";
                case 74 -> "Home";
                case 75 -> "Page Up";
                case 76 -> "Delete";
                case 77 -> "End";
                case 78 -> "Page Down";
                case 79 -> "Right";
                case 80 -> "Left";
                case 81 -> "Down";
                case 82 -> "Up";
                case 88 -> "Keypad Enter";
                case 224 -> "Left Control";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                case 228 -> "Right Control";
                case 229 -> "Right Shift";
                case 230 -> "Right Alt";
                default -> value < 0 ? "Not bound" : "Key " + value;
            };
        }
    }
}
