/*
 * Lays out a report card with a row of category buttons, a reason box, and send and cancel
 * buttons. Picking a category stores it and rebuilds the widgets, so build runs again: the chosen
 * button turns primary and send becomes active. The reason text survives rebuilds because the box
 * is refilled from the reason field, and its responder writes every edit back. send refuses until
 * a category is set; otherwise it hands the category and reason to the callback and closes.
 */
package dk.solmevia.ui;

import dk.solmevia.account.ReportCategory;
import dk.solmevia.tools.SafeText;
import dk.solmevia.ui.render.BrandButtonStyle;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A card for filing a report: pick what kind of report, say what was wrong, send.
 */
public final class ReportReplyScreen extends CardScreen {

    private final BiConsumer<ReportCategory, String> onSend;

    private @Nullable ReportCategory category;
    private String reason = "";
    private @Nullable Button send;

    public ReportReplyScreen(@Nullable Screen parent, BiConsumer<ReportCategory, String> onSend) {
        super(c("architect.report.card.title"), parent);
        this.onSend = onSend;
    }

    @Override
    protected void build() {
        ReportCategory[] all = ReportCategory.values();
        Component[] labels = new Component[all.length];
        Button.OnPress[] actions = new Button.OnPress[all.length];
        BrandButtonStyle.Variant[] variants = new BrandButtonStyle.Variant[all.length];
        for (int i = 0; i < all.length; i++) {
            ReportCategory cat = all[i];
            labels[i] = c(cat.langKey());
            // Each lambda captures its own loop variable, so every button picks its own category.
            actions[i] = b -> choose(cat);
            variants[i] = cat == category
                    ? BrandButtonStyle.Variant.PRIMARY
                    : BrandButtonStyle.Variant.SECONDARY;
        }
        row(labels, actions, variants);

        EditBox box = new EditBox(font, px + 10, y, pw - 20, 18, c("architect.report.card.reason"));
        box.setMaxLength(200);
        box.setHint(c("architect.report.card.reason"));
        // Without this refill, text typed before a category click would vanish when choose
        // rebuilds the widgets.
        box.setValue(reason);
        box.setResponder(s -> reason = s);
        addRenderableWidget(box);
        // Moves down by the box's 18 units plus a 6-unit gap before the next row.
        y += 24;

        reserveStatus();
        Button[] b = row(
                new Component[]{c("architect.report.card.send"), c("architect.report.card.cancel")},
                new Button.OnPress[]{btn -> send(), btn -> onClose()});
        send = b[0];
        // Re-checked on every rebuild, so the first category click is what enables send.
        send.active = category != null;
    }

    /** Pick a category and re-lay the screen so the selection repaints. */
    public void choose(ReportCategory c) {
        category = c;
        rebuildWidgets();
    }

    public @Nullable ReportCategory category() {
        return category;
    }

    public void setReason(String r) {
        reason = r;
    }

    /**
     * Hand the report to whoever owns the command. Refuses with a status message while no
     * category is picked.
     */
    public boolean send() {
        if (category == null) {
            setStatus(c("architect.report.card.pick"), true);
            return false;
        }
        // A reason set through setReason never passes the box's 200-character limit, so the same
        // 200 is given here.
        onSend.accept(category, SafeText.clean(reason, 200));
        onClose();
        return true;
    }
}
