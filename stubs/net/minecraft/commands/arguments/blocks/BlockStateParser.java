// Stand-in for Minecraft's BlockStateParser (stubs/): only what Architect calls.
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Reads and writes block state strings: {@code namespace:id[prop=value,...]}. Properties not
 * named keep their default values; an unknown block, property or value is an error.
 */
public final class BlockStateParser {
    private BlockStateParser() {}

    /** The parsed state and the properties the text named. */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, @Nullable CompoundTag nbt) {}

    public static BlockResult parseForBlock(Registry<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(input), allowNbt, true);
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, reader, allowNbt, false);
    }

    private static BlockResult parseForBlock(Registry<Block> blocks, StringReader reader, boolean allowNbt, boolean whole)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(idText);
        if (id == null || idText.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Invalid ID", reader);
        }
        if (!blocks.containsKey(id)) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Unknown block type '" + id + "'", reader);
        }
        Block block = blocks.getValue(id);
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> named = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int keyAt = reader.getCursor();
                String key = reader.readString();
                Property<?> p = block.getStateDefinition().getProperty(key);
                if (p == null) {
                    reader.setCursor(keyAt);
                    throw CommandSyntaxException.error("Block " + id + " does not have property '" + key + "'", reader);
                }
                if (named.containsKey(p)) {
                    reader.setCursor(keyAt);
                    throw CommandSyntaxException.error("Property '" + key + "' can only be set once for block " + id, reader);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String value = reader.readString();
                state = withValue(state, p, value, id, reader, valueAt);
                named.put(p, state.getValues().get(p));
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    continue;
                }
                if (!reader.canRead() || reader.peek() != ']') throw CommandSyntaxException.error("Expected closing ] for block state properties", reader);
            }
            if (!reader.canRead()) throw CommandSyntaxException.error("Expected closing ] for block state properties", reader);
            reader.skip();
        }
        // Minecraft's parser reads a {...} block entity tag when NBT is allowed and returns it in
        // BlockResult. This stub throws whether or not allowNbt is set, so every BlockResult it
        // builds has a null nbt.
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw CommandSyntaxException.error("NBT is not allowed here", reader);
            throw CommandSyntaxException.error("Block NBT is not supported", reader);
        }
        if (whole && reader.canRead()) throw CommandSyntaxException.error("Unexpected trailing data", reader);
        return new BlockResult(state, named, null);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value, Identifier id,
                                                                  StringReader reader, int at) throws CommandSyntaxException {
        var v = p.getValue(value);
        if (v.isEmpty()) {
            reader.setCursor(at);
            throw CommandSyntaxException.error("Block " + id + " does not accept '" + value + "' for " + p.getName() + " property", reader);
        }
        return state.setValue(p, v.get());
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** The state as text: the block id, then every property in name order. */
    public static String serialize(BlockState state) {
        StringBuilder b = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(e.getKey().getNameUnchecked(e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }
}
