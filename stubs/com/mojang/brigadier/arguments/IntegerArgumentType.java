// Stand-in for brigadier's IntegerArgumentType (stubs/): only what Architect calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An integer argument within bounds. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        // This stub has one combined message, where brigadier gives separate errors for a value
        // that is too low and one that is too high.
        if (v < min || v > max) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Integer must be between " + min + " and " + max + ", found " + v, reader);
        }
        return v;
    }
}
