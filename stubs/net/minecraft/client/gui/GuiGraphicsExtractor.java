// Stand-in for Minecraft's GuiGraphicsExtractor (stubs/): only what Architect calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects one GUI frame. Nothing is rasterised: texts are recorded with their position (after the
 * pose transform, dropped when outside the scissor or fully transparent); fills, blits and items
 * leave no trace, so the frame can be printed as text with {@link #screenText()}.
 */
public class GuiGraphicsExtractor {
    /** A recorded text at its GUI position. */
    public record DrawnText(String text, int x, int y, int color) {}

    private final int guiWidth;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<List<FormattedCharSequence>> tooltips = new ArrayList<>();
    private final List<int[]> tooltipAt = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
    }

    public int guiWidth() {
        return guiWidth;
    }

    /** The 2D transform applied to what is drawn next. */
    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer: what follows draws over everything before it (texts keep no layer here). */
    public void nextStratum() {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[]{Math.max(r[0], outer[0]), Math.max(r[1], outer[1]),
                    Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("scissor stack underflow");
        scissors.pop();
    }

    /** Whether a point lies inside the active scissor (or no scissor is active). */
    public boolean containsPointInScissor(int x, int y) {
        int[] r = scissors.peek();
        return r == null || x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y, color, font.lineHeight);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record(text.getString(), x, y, color, font.lineHeight);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(FormattedCharSequence.plainText(text), x, y, color, font.lineHeight);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /** Text centred on {@code x}. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    private void record(String text, int x, int y, int color, int lineHeight) {
        if ((color >>> 24) == 0 || text.isEmpty()) return;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int px = Math.round(p.x);
        int py = Math.round(p.y);
        int[] r = scissors.peek();
        if (r != null && (py + lineHeight <= r[1] || py >= r[3] || px >= r[2])) return;
        texts.add(new DrawnText(text, px, py, color));
    }

    /** An item icon without count or bar. */
    public void fakeItem(ItemStack stack, int x, int y) {}

    /** A region of a texture drawn scaled into {@code width x height}. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    /** Queues a hover tooltip, drawn over the rest once the frame is done. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, font.split(text, 170), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltips.add(List.copyOf(lines));
        tooltipAt.add(new int[]{x, y});
    }

    /** Draws the queued tooltips, beside and above the point they were queued at. */
    public void extractDeferredElements() {
        pose.clear();
        scissors.clear();
        for (int i = 0; i < tooltips.size(); i++) {
            int[] at = tooltipAt.get(i);
            List<FormattedCharSequence> lines = tooltips.get(i);
            int y = Math.max(4, at[1] - 12);
            for (FormattedCharSequence line : lines) {
                record(FormattedCharSequence.plainText(line), at[0] + 12, y, 0xFFFFFFFF, 10);
                y += 10;
            }
        }
        tooltips.clear();
        tooltipAt.clear();
    }

    /** Asks for a cursor shape for this frame: no cursor is shown. */
    public void requestCursor(CursorType type) {}

    /** The texts drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    /**
     * The frame's texts in reading order, one output line per band of GUI rows a text line tall;
     * each text starts at the column its x position gives ({@link Font#ADVANCE} px per column),
     * at least one space after the text before it.
     */
    public String screenText() {
        List<DrawnText> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingInt(DrawnText::y).thenComparingInt(DrawnText::x));
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < sorted.size()) {
            int top = sorted.get(i).y();
            List<DrawnText> row = new ArrayList<>();
            while (i < sorted.size() && sorted.get(i).y() < top + 5) row.add(sorted.get(i++));
            row.sort(Comparator.comparingInt(DrawnText::x));
            StringBuilder line = new StringBuilder();
            for (DrawnText t : row) {
                int col = Math.max(0, t.x()) / Font.ADVANCE;
                int len = line.codePointCount(0, line.length());
                if (len > 0 && col <= len) line.append(' ');
                else line.append(" ".repeat(col - len));
                line.append(t.text());
            }
            out.append(line.toString().stripTrailing()).append('\n');
        }
        return out.toString();
    }
}
