package dk.solmevia.ui;

import dk.solmevia.compat.gui.CompatScreen;
import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.BrandButtonStyle;
import dk.solmevia.ui.render.ChatTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A small centred card over a dimmed background, without vanilla's full-screen look.
 *
 * <p>Subclasses supply the content in {@link #build()}: wrapped lines, scaled headlines, an
 * optional status line and button rows. The status is drawn red when {@link #statusError} is set,
 * otherwise green, and wraps to the card width so a long message never widens the card.</p>
 */
public abstract class CardScreen extends CompatScreen {

    /** Width ceiling; on narrow windows the card shrinks to keep a margin. */
    protected static final int W_MAX = 290;
    /** Inner padding between the card edge and its content. */
    protected static final int PAD = 10;

    /** Body text and title: white. */
    protected static final int TEXT = 0xFFFFFFFF;
    /** Secondary metadata and hints. */
    protected static final int MUTED = 0xFFA9B0B8;
    protected static final int WARN = 0xFFF2C744;
    protected static final int ERROR = 0xFFFF6B5E;
    protected static final int OK = 0xFF5FAE3E;
    // The scrim is shared with the chat panel.
    private static final int BG = ChatTheme.SCRIM;
    private static final int PANEL = 0xFF1F2328;
    private static final int BORDER = 0xFF4A515A;
    /** The screen returned to on close. */
    protected final @Nullable Screen parent;

    /** A laid-out text line; a scale other than 1 is drawn scaled about its top-left corner. */
    private record Item(FormattedCharSequence text, int x, int y, int color, float scale) {}

    private final List<Item> items = new ArrayList<>();
    protected @Nullable Component status;
    /** True when {@link #status} is a failure (drawn red). */
    protected boolean statusError;
    protected int px;
    protected int pw;
    /**
     * The layout cursor: line, big, gap, reserveStatus and row each advance it by what they place.
     */
    protected int y;
    private int top;
    private int bottom;
    /**
     * -1 means no status was reserved in this layout; the status is then never drawn.
     */
    private int statusY = -1;

    /** Creates a card returning to {@code parent} on close. */
    protected CardScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Translatable content; card strings come through here so they localise. */
    protected static Component c(String key, Object... args) {
        // Resolved to plain text now; the card shows that text until it is built again.
        return Component.literal(Tr.of(key, args).resolve());
    }

    protected static Component c(Tr t) {
        return Component.literal(t.resolve());
    }

    /** The current status text, or {@code ""} when there is none. */
    public String statusText() {
        return status == null ? "" : status.getString();
    }

    /** The screen returned to on close. */
    public @Nullable Screen parentScreen() {
        return parent;
    }

    /**
     * Builds the content for the current geometry: append lines with {@link #line}/{@link #big},
     * reserve the status, then place the row with {@link #row}. Coordinates are absolute, so a
     * resize simply calls this again and recentres.
     */
    protected abstract void build();

    protected final void init() {
        // Unsubscribing first means a repeated init, such as on resize, never holds two
        // subscriptions.
        unsubscribe();
        subscribe();
        // width - 20 keeps at least 10 px each side on narrow windows: a width of 250 gives pw 230
        // and px 10.
        pw = Math.min(W_MAX, width - 20);
        px = (width - pw) / 2;
        // Start a sixth of the way down, at least 10 px from the top.
        int wanted = Math.max(10, height / 6);
        layout(wanted);
        // If the card runs off the bottom, move it up and lay it out again.
        int over = bottom + 3 + 4 - height;
        // Moved only when the top has room to rise. The second layout is not checked again, so a
        // card taller than the window still overflows.
        if (over > 0 && top > 4) {
            // build() adds its buttons again through row(), so the first layout's widgets must go.
            clearWidgets();
            layout(Math.max(4, top - over));
        }
        afterBuild();
    }

    /**
     * Items and statusY are reset so a second layout starts from nothing.
     */
    private void layout(int topY) {
        items.clear();
        statusY = -1;
        top = topY;
        y = top + PAD;
        line(title, TEXT);
        y += 4;
        build();
        // The last block's trailing spacing counts toward the padding: bottom is PAD - 4 below the
        // cursor, offsetting row()'s 4 px gap.
        bottom = y + PAD - 4;
    }

    /** Hook called once the layout is done. */
    protected void afterBuild() {}

    /** Called on every {@link #init()}, right after {@link #unsubscribe}. */
    protected void subscribe() {}

    /** Drops whatever {@link #subscribe} claimed; must be safe without having subscribed. */
    protected void unsubscribe() {}

    /** Appends a wrapped text line. */
    protected void line(Component text, int color) {
        // One Item per wrapped line, each lineHeight + 1 below the last.
        for (FormattedCharSequence s : font.split(text, pw - PAD * 2)) {
            items.add(new Item(s, px + PAD, y, color, 1f));
            y += font.lineHeight + 1;
        }
    }

    /** Appends a centred, scaled single line. */
    protected void big(String text, int color, float scale) {
        FormattedCharSequence s = Component.literal(text).getVisualOrderText();
        // Centring uses the scaled width: text 40 px wide at scale 2 takes 80 px.
        int w = Math.round(font.width(s) * scale);
        items.add(new Item(s, px + (pw - w) / 2, y, color, scale));
        y += Math.round((font.lineHeight + 1) * scale) + 2;
    }

    /** Vertical breathing room between blocks. */
    protected void gap(int h) {
        y += h;
    }

    /** Reserves two lines for the status text. */
    protected void reserveStatus() {
        statusY = y;
        // Room for two wrapped status lines plus 2 px.
        y += (font.lineHeight + 1) * 2 + 2;
    }

    /** Places a row of equal-width buttons; the first is PRIMARY, the rest SECONDARY. */
    protected Button[] row(Component[] labels, Button.OnPress[] actions) {
        return row(labels, actions, null);
    }

    /**
     * Places a row of equal-width buttons with the given variants. A {@code null} {@code var}
     * makes the first button PRIMARY and every following one SECONDARY.
     */
    protected Button[] row(Component[] labels, Button.OnPress[] actions, BrandButtonStyle.Variant @Nullable [] var) {
        int n = labels.length, gap = 4;
        // Example: pw 290 and three buttons give (290 - 20 - 8) / 3 = 87 px each; the integer
        // remainder stays empty at the right.
        int w = (pw - PAD * 2 - gap * (n - 1)) / n;
        Button[] out = new Button[n];
        for (int i = 0; i < n; i++) {
            // When given, var and actions need at least as many entries as labels.
            var v = var != null ? var[i]
                    : (i == 0 ? BrandButtonStyle.Variant.PRIMARY : BrandButtonStyle.Variant.SECONDARY);
            out[i] = addRenderableWidget(BrandButton.of(labels[i], actions[i]).variant(v)
                    .bounds(px + PAD + i * (w + gap), y, w, 20).build());
        }
        y += 20 + 4;
        return out;
    }

    /** A row holding a single PRIMARY button. */
    protected Button button(Component label, Button.OnPress onPress) {
        return row(new Component[]{label}, new Button.OnPress[]{onPress})[0];
    }

    /** Sets the status line; {@code error} draws it red, otherwise green. */
    protected void setStatus(final @Nullable Component text, final boolean error) {
        status = text;
        statusError = error;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, super.width, super.height, BG);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);

        // The border sits 1 px outside the panel on every side.
        graphics.fill(px - 1, top - 1, px + pw + 1, bottom + 1, BORDER);
        graphics.fill(px - 1, bottom + 1, px + pw + 1, bottom + 3, 0xFF0A0B0D); // drop shadow
        graphics.fill(px, top, px + pw, bottom, PANEL);

        for (Item it : items) {
            if (it.scale() == 1f) {
                graphics.text(font, it.text(), it.x(), it.y(), it.color());
            } else {
                Gfx.push(graphics);
                // Translating first and then scaling keeps the item's top-left fixed, so only its
                // size changes.
                Gfx.translate(graphics, it.x(), it.y());
                Gfx.scale(graphics, it.scale());
                graphics.text(font, it.text(), 0, 0, it.color());
                Gfx.pop(graphics);
            }
        }

        // The status line, wrapped to the card width so a long message never widens the card.
        if (status != null && statusY >= 0) {
            int ly = statusY;
            for (FormattedCharSequence s2 : font.split(status, pw - PAD * 2)) {
                graphics.text(font, s2, px + PAD, ly, statusError ? ERROR : OK);
                ly += font.lineHeight + 1;
            }
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The card never pauses the game. */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        super.removed();
        // Subscriptions are dropped on removal; init() claims them again if the screen is shown
        // again.
        unsubscribe();
    }
}
