package dk.solmevia.ui.share;

import dk.solmevia.ArchitectClient;
import dk.solmevia.compat.McVersion;
import dk.solmevia.compat.gui.Checkboxes;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.ShareCodes;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.sharing.SharingProtocol;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Card for one share code: who made it, how big, and whether it has a location
 * that can be used. Opening it spawns the 3D ghost.
 */
public final class SharePreviewScreen extends ShareScreen {

  /** How far in front of the player a locationless build lands. */
  private static final int OPEN_DISTANCE = 3;

  private final String code;
  private SharingProtocol.@Nullable PreviewInfo info;
  private boolean requested;
  private boolean useLocation;
  private boolean reporting;
  private String reason = "";

  /** Set once Show has been sent; keeps a second click from sending again. */
  private boolean opening;

  /** Follow live, once the server says the code is a live link. */
  private boolean follow;

  /**
   * Whether the preview was requested from chat; Show then closes to the game
   * instead of opening the terminal.
   */
  private final boolean fromChat;

  SharePreviewScreen(final @Nullable Screen parent, final String code,
                     final boolean fromChat) {
    super(c("architect.share.ui.preview.title"), parent);
    this.code = code;
    this.fromChat = fromChat;
  }

  @Override
  protected void build() {
    if (!requested) {
      requested = true;
      final SharingClient client = SharingFeature.client();
      final SharingClient.Result r =
          client == null ? SharingClient.Result.DISABLED : client.preview(code);
      if (r != SharingClient.Result.SENT) {
        setStatus(c(notSent(r)), true);
      }
    }

    line(Component.literal(ShareCodes.display(code)), MUTED);
    final SharingProtocol.@Nullable PreviewInfo p = info;
    if (p == null) {
      gap(4);
      // An error sets the status line; the spinner must not hide it.
      if (status == null) {
        line(c("architect.share.ui.preview.loading"), MUTED);
      }
      gap(4);
      reserveStatus();
      button(c("architect.share.ui.cancel"), x -> onClose());
      return;
    }

    if (reporting) {
      buildReport();
      return;
    }

    gap(2);
    line(Component.literal(ShareCards.shown(p.title(), 40)), -1);
    line(c(ShareCards.author(p)), p.authorVerified() ? MUTED : WARN);
    line(c("architect.share.ui.preview.size", ShareCards.size(p), p.blocks()), MUTED);
    final Tr flags = ShareCards.flags(p);
    if (flags != null) {
      line(c(flags), WARN);
    }
    // What opening this on the running Minecraft will do to it: a quiet note
    // when every type is known, a warning the moment any block will be replaced.
    final SharingProtocol.VersionNote version = versionNote();
    final Tr made = ShareCards.versionNote(version, McVersion.current());
    if (made != null) {
      line(c(made),
          version != null && version.replacedTypes() > 0 ? WARN : MUTED);
    }
    final SharingProtocol.LiveMeta live = liveMeta();
    if (live != null) {
      gap(2);
      line(c("architect.share.ui.preview.live", live.revision(),
              ShareCards.authorName(p)), -1);
      addRenderableWidget(Checkboxes.create(
          c("architect.share.ui.preview.follow"), font, px + 10, y, pw - 20, follow,
          v -> follow = v));
      y += 22;
    }
    gap(4);

    // The recorded location only makes sense re-placed unchanged.
    final SharingProtocol.Location loc = p.location();
    if (loc != null && usable(loc)) {
      addRenderableWidget(Checkboxes.create(c("architect.share.ui.preview.use_location"), font,
          px + 10, y, pw - 20, useLocation, v -> {
            useLocation = v;
            rebuildWidgets();
          }));
      y += 22;
      line(useLocation ? c("architect.share.ui.preview.at", ShareCards.where(loc))
          : c("architect.share.ui.preview.in_front"), MUTED);
    } else {
      line(c("architect.share.ui.preview.in_front"), MUTED);
      if (loc != null) {
        line(c("architect.share.ui.preview.location_rotated"), MUTED);
      } else if (p.hasLocation()) {
        line(c("architect.share.ui.preview.location_elsewhere"), MUTED);
      }
    }

    gap(4);
    reserveStatus();
    final Button[] b = row(
        new Component[]{c("architect.share.ui.preview.show"),
            c("architect.share.ui.cancel"),
            c("architect.share.ui.preview.report")},
        new Button.OnPress[]{x -> showGhost(),
            x -> onClose(),
            x -> startReport()});
    b[0].active = !opening;
  }

  private void buildReport() {
    line(c("architect.share.ui.report.intro"), MUTED);
    final EditBox box = new EditBox(font, px + 10, y, pw - 20, 18,
        c("architect.share.ui.report.reason"));
    box.setMaxLength(200);
    box.setHint(c("architect.share.ui.report.reason"));
    box.setValue(reason);
    box.setResponder(s -> reason = s);
    addRenderableWidget(box);
    y += 24;
    reserveStatus();
    row(new Component[]{c("architect.share.ui.report.send"), c("architect.share.ui.back")},
        new Button.OnPress[]{x -> sendReport(),
            x -> {
              reporting = false;
              rebuildWidgets();
            }});
  }

  // -- Shared-client listener -----------------------------------------------

  @Override
  public void onPreview(final SharingProtocol.PreviewInfo p) {
    if (!code.equals(ShareCodes.normalize(p.code()))) {
      return;
    }
    info = p;
    setStatus(null, false);
    rebuildWidgets();
  }

  @Override
  public void onNotice(final Tr text) {
    super.onNotice(text);
    if (reporting && text.key().equals("architect.share.reported")) {
      reporting = false;
      rebuildWidgets();
    }
  }

  // -- Testable state -------------------------------------------------------

  public SharingProtocol.@Nullable PreviewInfo info() {
    return info;
  }

  /** What opening this version on the running game will do (test seam). */
  public SharingProtocol.@Nullable VersionNote versionNote() {
    final SharingClient client = SharingFeature.client();
    return client == null ? null : client.versionNote(code);
  }

  /** The server's live block for this code, if it is a live link (test seam). */
  public SharingProtocol.@Nullable LiveMeta liveMeta() {
    final SharingClient client = SharingFeature.client();
    return client == null ? null : client.live().fetchedMeta(code);
  }

  public void setFollow(final boolean on) {
    follow = on;
    rebuildWidgets();
  }

  /**
   * A recorded location is only offered when it can be used verbatim: no
   * rotation and no mirror.
   */
  static boolean usable(final SharingProtocol.Location l) {
    return "none".equals(l.rotation()) && "none".equals(l.mirror());
  }

  public void useLocation(final boolean on) {
    useLocation = on;
    rebuildWidgets();
  }

  public boolean usesLocation() {
    return useLocation && info != null && info.location() != null
        && usable(info.location());
  }

  /** Where Show will put the ghost (test seam). */
  @Nullable BlockPos origin() {
    final SharingProtocol.PreviewInfo p = info;
    if (usesLocation() && p != null && p.location() != null) {
      return p.location().origin();
    }
    final net.minecraft.client.Minecraft mc = minecraft;
    if (mc == null || mc.player == null) {
      return null;
    }
    return mc.player.blockPosition().relative(mc.player.getDirection(), OPEN_DISTANCE);
  }

  /** Ask the server to play the code as a ghost at its origin. */
  public SharingClient.Result showGhost() {
    final SharingClient client = SharingFeature.client();
    final BlockPos at = origin();
    if (client == null || info == null || at == null) {
      setStatus(c("architect.share.disabled"), true);
      return SharingClient.Result.DISABLED;
    }
    final SharingClient.Result r =
        client.open(code, at, usesLocation(), follow && liveMeta() != null);
    if (r == SharingClient.Result.SENT) {
      opening = true;
      // Opened from chat: close to the game. Otherwise go to the terminal.
      if (minecraft != null && fromChat) {
        minecraft.gui.setScreen(null);
      } else if (minecraft != null) {
        ArchitectClient.openTerminal(minecraft);
      }
    } else {
      setStatus(c(notSent(r)), true);
    }
    return r;
  }

  public void startReport() {
    reporting = true;
    rebuildWidgets();
  }

  public SharingClient.Result sendReport() {
    final SharingClient client = SharingFeature.client();
    final String r = ShareCards.shown(reason, 200);
    final SharingClient.Result res =
        client == null ? SharingClient.Result.DISABLED : client.report(code, r.isEmpty() ? null : r);
    if (res != SharingClient.Result.SENT) {
      setStatus(c(notSent(res)), true);
    }
    return res;
  }

  public void setReason(final String s) {
    reason = s;
  }
}
