package dk.solmevia.ui.share;

import dk.solmevia.compat.gui.Checkboxes;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.sharing.SharingProtocol;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Name, options, upload, then the code.
///
/// The code never appears optimistically, only once the server answers the
/// create. The location checkbox is enabled only when the client reported a
/// location channel, and it starts unchecked. A live share needs both a saved
/// build and the game build id; otherwise the create goes out as a snapshot.
public final class ShareCreateScreen extends ShareScreen {

    /// Where the create came from: the build and the version it was read at,
    /// its name, size and origin, and the game build id a live share needs.
    /// A null [buildId] can only be shared as a snapshot.
    public record Source(@Nullable String buildId, @Nullable Integer version, String name,
            Vec3i size, BlockPos origin, @Nullable String gameBuildId) {
        /// Without a game build id: such a create goes out as a snapshot.
        public Source(@Nullable String buildId, @Nullable Integer version, String name,
                Vec3i size, BlockPos origin) {
            this(buildId, version, name, size, origin, null);
        }
    }

    private enum Mode { FORM, WAITING, RESULT }

    private final Source source;
    /**
     * FORM goes to WAITING on a sent create, then to RESULT on the answer. An error while waiting
     * goes back to FORM.
     */
    private Mode mode = Mode.FORM;
    private String titleValue;
    private boolean includeLocation;
    private boolean liveShare;
    private SharingProtocol.@Nullable Created created;
    private @Nullable EditBox titleBox;
    private @Nullable Button shareButton;

    ShareCreateScreen(@Nullable Screen parent, Source source) {
        super(c("architect.share.ui.create.title"), parent);
        this.source = source;
        // The starting title is cleaned and capped like any later one.
        this.titleValue = ShareCards.title(source.name());
    }

    @Override
    protected void build() {
        // RESULT without a created record falls back to the form.
        if (mode == Mode.RESULT && created != null) {
            buildResult(created);
        } else {
            buildForm();
        }
    }

    private void buildForm() {
        SharingClient client = SharingFeature.client();
        boolean canLocate = client != null && client.locationAvailable();

        line(c("architect.share.ui.create.title_label"), MUTED);
        EditBox box = new EditBox(font, px + 10, y, pw - 20, 18,
                c("architect.share.ui.create.title_label"));
        // Matches the cap that share() applies, so typing cannot exceed it.
        box.setMaxLength(ShareCards.TITLE_MAX);
        box.setValue(titleValue);
        // Kept in the field so the text survives rebuildWidgets.
        box.setResponder(s -> titleValue = s);
        // While waiting, the form is shown but inert.
        box.setEditable(mode == Mode.FORM);
        titleBox = addRenderableWidget(box);
        y += 24;

        // Location can only be checked when the client has a location channel.
        Checkbox loc = Checkboxes.create(c("architect.share.ui.create.location"), font, px + 10, y, pw - 20,
                includeLocation && canLocate, on -> {
                    includeLocation = on;
                    // Rebuild so the warning line appears or goes away.
                    rebuildWidgets();
                });
        loc.active = canLocate && mode == Mode.FORM;
        addRenderableWidget(loc);
        y += 22;

        if (!canLocate) {
            line(c("architect.share.ui.create.location_unavailable"), MUTED);
        } else if (includeLocation) {
            line(c("architect.share.ui.create.location_warning"), WARN);
        }

        // A live share needs a build saved under an id and the game build id.
        boolean canLive = source.gameBuildId() != null && source.buildId() != null;
        Checkbox live = Checkboxes.create(c("architect.share.ui.create.live"), font, px + 10, y, pw - 20,
                liveShare && canLive, on -> {
                    liveShare = on;
                    // Rebuild to switch between the live and snapshot lines.
                    rebuildWidgets();
                });
        live.active = canLive && mode == Mode.FORM;
        addRenderableWidget(live);
        y += 22;
        line(c(liveShare && canLive ? "architect.share.ui.create.live_on"
                : "architect.share.ui.create.snapshot"), MUTED);

        gap(4);
        reserveStatus();
        Button[] b = row(
                new Component[]{c("architect.share.ui.create.share"), c("architect.share.ui.cancel")},
                new Button.OnPress[]{x -> share(), x -> onClose()});
        shareButton = b[0];
        // Disabled while waiting, so one screen never sends two creates.
        shareButton.active = mode == Mode.FORM;
    }

    private void buildResult(SharingProtocol.Created c) {
        line(c("architect.share.ui.result.code"), MUTED);
        big(c.display(), -1, 2.0F);
        line(c("architect.share.ui.result.expires", ShareCards.date(c.expiresAt())),
                MUTED);
        if (c.live()) {
            line(c("architect.share.ui.result.live"), MUTED);
        }
        gap(2);
        reserveStatus();
        row(
                new Component[]{c("architect.share.ui.result.copy"), c("architect.share.ui.result.post")},
                new Button.OnPress[]{x -> copyCode(), x -> postInChat()});
        button(c("architect.share.ui.done"), x -> onClose());
    }

    /// Send the create. A live create (checkbox on, build saved, game build
    /// id known) goes out without a version.
    public SharingClient.Result share() {
        SharingClient client = SharingFeature.client();
        if (client == null) {
            setStatus(c("architect.share.disabled"), true);
            return SharingClient.Result.DISABLED;
        }
        SharingProtocol.Location loc = null;
        String dim = client.dimension();
        if (includeLocation && client.locationAvailable() && dim != null) {
            loc = new SharingProtocol.Location(dim, source.origin(), "none", "none");
        }
        // Recomputed from the source, so setLive alone cannot force a live create.
        boolean live = liveShare && source.gameBuildId() != null && source.buildId() != null;
        // A live create sends no version. A snapshot sends the version it was read at.
        SharingClient.Result r = client.create(source.buildId(), live ? null : source.version(),
                ShareCards.title(titleValue), loc, live, source.gameBuildId());
        if (r == SharingClient.Result.SENT) {
            mode = Mode.WAITING;
            setStatus(c("architect.share.ui.create.sharing"), false);
            rebuildWidgets();
        } else {
            // Not sent: stay in FORM and show why.
            setStatus(c(notSent(r)), true);
        }
        return r;
    }

    @Override
    public void onCreated(SharingProtocol.Created c) {
        // Only an answer to this screen's own create is taken, since no other create from this
        // screen can be in flight.
        if (mode != Mode.WAITING) {
            // Only an answer to this screen's own create is taken.
            return;
        }
        // The title echoed by the server is capped again before it is shown.
        created = new SharingProtocol.Created(c.code(), c.display(), c.url(), c.expiresAt(),
                ShareCards.shown(c.title(), ShareCards.TITLE_MAX), c.live());
        mode = Mode.RESULT;
        setStatus(null, false);
        rebuildWidgets();
    }

    @Override
    public void onError(Tr text) {
        // Back to an editable form so the user can retry. Outside a create, the base handler deals
        // with it.
        if (mode == Mode.WAITING) {
            mode = Mode.FORM;
            setStatus(c(text), true);
            rebuildWidgets();
        } else {
            super.onError(text);
        }
    }

    /// Copy the code to the clipboard.
    public void copyCode() {
        if (created != null && minecraft != null) {
            // The clipboard gets the display form, while the post screen gets the raw code.
            minecraft.keyboardHandler.setClipboard(created.display());
            setStatus(c("architect.share.ui.result.copied"), false);
        }
    }

    /// Open the post-in-chat composer with the code, title and size filled in.
    public void postInChat() {
        if (created != null && minecraft != null) {
            minecraft.gui.setScreen(new SharePostScreen(this, created.code(),
                    created.title(), source.size()));
        }
    }

    public SharingProtocol.@Nullable Created created() {
        return created;
    }

    public void setTitle(String s) {
        titleValue = s;
        if (titleBox != null) {
            titleBox.setValue(s);
        }
    }

    public String titleValue() {
        return titleValue;
    }

    public boolean includeLocation() {
        return includeLocation;
    }

    public void setLive(boolean on) {
        liveShare = on;
        rebuildWidgets();
    }

}
