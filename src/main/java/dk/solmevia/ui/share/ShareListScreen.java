/*
 * Lists the player's own active shares and lets them revoke one in two clicks. The first build
 * asks the sharing client for the list, and the reply arrives through onList, which stores it and
 * rebuilds. Each rebuild lays out up to MAX_ROWS rows starting at offset, and scrolling moves that
 * window. A revoke notice triggers a fresh list request, so the revoked row drops out.
 */
package dk.solmevia.ui.share;

import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.ShareCodes;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.sharing.SharingProtocol;
import dk.solmevia.ui.BrandButton;
import dk.solmevia.ui.render.BrandButtonStyle;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The player's own active shares, paged on screen. Revoking is two clicks: the
 * first turns the row's button into a confirm, the second sends.
 */
public final class ShareListScreen extends ShareScreen {

  private static final int MAX_ROWS = 6;

  /**
   * Null until the server replies; build shows a loading line until then.
   */
  private SharingProtocol.@Nullable ListInfo list;
  /**
   * build runs again on every rebuildWidgets, so this flag keeps the list request to one per
   * screen.
   */
  private boolean requested;

  /** Code whose revoke button currently reads "are you sure". */
  private @Nullable String confirming;

  /**
   * Index of the first shown row; mouseScrolled may push it out of range and build clamps it back.
   */
  private int offset;

  ShareListScreen(final @Nullable Screen parent) {
    super(c("architect.share.ui.list.title"), parent);
  }

  @Override
  protected void build() {
    if (!requested) {
      requested = true;
      request();
    }
    final SharingProtocol.@Nullable ListInfo l = list;
    if (l == null) {
      // An error from request() has already filled the status line, so the loading text is skipped
      // and does not hide it.
      if (status == null) {
        line(c("architect.share.ui.list.loading"), MUTED);
      }
    } else if (l.items().isEmpty()) {
      line(c("architect.share.ui.list.empty"), MUTED);
    } else {
      // Clamps offset into 0..size-6; with 10 items it lands in 0..4, and with 3 items size-6 is
      // -3, so it becomes 0.
      offset = Math.max(0, Math.min(offset, l.items().size() - MAX_ROWS));
      final int end = Math.min(l.items().size(), offset + MAX_ROWS);
      for (int i = offset; i < end; i++) {
        final SharingProtocol.ListItem it = l.items().get(i);
        final boolean ask = it.code().equals(confirming);
        line(Component.literal(ShareCards.shown(it.title(), 40)), -1);
        // Taken after the title line, so the button below lands level with the title.
        final int rowY = y;
        line(c("architect.share.ui.list.row", it.display(), ShareCards.date(it.expiresAt()),
            it.opens()), MUTED);
        final int w = 70;
        final String code = it.code();
        addRenderableWidget(BrandButton.of(
            c(ask ? "architect.share.ui.list.revoke_sure" : "architect.share.ui.list.revoke"),
            x -> revoke(code)).variant(BrandButtonStyle.Variant.DANGER)
            .bounds(px + pw - 10 - w, rowY - font.lineHeight - 3, w, 18).build());
        gap(4);
      }
      if (l.items().size() > MAX_ROWS) {
        // Shows the visible range, one-based; offset 4 with 10 items reads 5, 10, 10.
        line(c("architect.share.ui.list.more", offset + 1, end, l.items().size()), MUTED);
      }
    }
    gap(2);
    reserveStatus();
    button(c("architect.share.ui.close"), x -> onClose());
  }

  private void request() {
    final SharingClient client = SharingFeature.client();
    // A missing client counts as disabled, so the screen shows a reason instead of waiting
    // forever.
    final SharingClient.Result r =
        client == null ? SharingClient.Result.DISABLED : client.list();
    if (r != SharingClient.Result.SENT) {
      setStatus(c(notSent(r)), true);
    }
  }

  /** First call asks for confirmation; a second call on the same code sends the revoke. */
  public void revoke(final String code) {
    // Clicking a different row moves the confirmation there without sending anything.
    if (!code.equals(confirming)) {
      confirming = code;
      rebuildWidgets();
      return;
    }
    // Cleared before sending, so a failed send also drops back to the plain revoke label.
    confirming = null;
    final SharingClient client = SharingFeature.client();
    final SharingClient.Result r =
        client == null ? SharingClient.Result.DISABLED : client.revoke(code);
    if (r != SharingClient.Result.SENT) {
      setStatus(c(notSent(r)), true);
    }
    rebuildWidgets();
  }

  @Override
  public void onList(final SharingProtocol.ListInfo l) {
    list = l;
    rebuildWidgets();
  }

  @Override
  public void onNotice(final Tr text) {
    super.onNotice(text);
    // A revoke succeeded: pull the list again so it leaves the screen.
    if (text.key().equals("architect.share.revoked")) {
      request();
    }
  }

  @Override
  public boolean mouseScrolled(final double mx, final double my, final double dx,
                               final double dy) {
    if (list != null && list.items().size() > MAX_ROWS) {
      // Scrolling up (dy > 0) moves the window toward the top; build clamps the result.
      offset -= (int) Math.signum(dy);
      rebuildWidgets();
      return true;
    }
    return super.mouseScrolled(mx, my, dx, dy);
  }

  public List<SharingProtocol.ListItem> items() {
    return list == null ? List.of() : list.items();
  }

  public boolean hasCode(final String code) {
    // A code only matches when it also normalizes to a valid code and is exactly equal.
    return items().stream().anyMatch(i -> ShareCodes.normalize(i.code()) != null
        && i.code().equals(code));
  }
}
