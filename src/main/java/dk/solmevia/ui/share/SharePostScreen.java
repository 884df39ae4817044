/*
 * Previews the exact chat line for a share code and posts it on Send. The line comes from
 * ShareChat.text, and send hands the same code, title and size to the chat poster. The result
 * becomes a status message. The posted flag, together with the poster's cooldown, drives the
 * button states, which refreshButtons recomputes after each send and on every tick so the cooldown
 * countdown stays current.
 */
package dk.solmevia.ui.share;

import dk.solmevia.sharing.ShareChat;
import dk.solmevia.sharing.SharingFeature;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The confirmation for putting a share code in the global chat: you see the
 * exact line that will go out, then you send it.
 */
public final class SharePostScreen extends ShareScreen {

  private final String code;
  private final String title;
  private final Vec3i size;
  private @Nullable Button send;
  private @Nullable Button cancel;
  /**
   * Once true, the screen never posts again and Cancel turns into Close.
   */
  private boolean posted;

  SharePostScreen(final @Nullable Screen parent, final String code, final String title,
                  final Vec3i size) {
    super(c("architect.share.ui.post.title"), parent);
    this.code = code;
    this.title = title;
    this.size = size;
  }

  /** The line that would be sent (test seam). */
  public @Nullable String text() {
    return ShareChat.text(code, title, size);
  }

  @Override
  protected void build() {
    final String text = text();
    line(c("architect.share.ui.post.intro"), MUTED);
    gap(4);
    if (text == null) {
      line(c("architect.share.error.invalid"), ERROR);
    } else {
      line(Component.literal(text), -1);
    }
    gap(6);
    reserveStatus();
    final Button[] b = row(
        new Component[]{c("architect.share.ui.post.send"), c("architect.share.ui.cancel")},
        new Button.OnPress[]{x -> send(), x -> onClose()});
    send = b[0];
    cancel = b[1];
    refreshButtons();
  }

  /** Send the message (test seam). Returns what the chat poster said. */
  public ShareChat.@Nullable Result send() {
    final ShareChat chat = SharingFeature.chatPoster();
    // A second send after a successful one returns null without posting.
    if (chat == null || posted) {
      return null;
    }
    final ShareChat.Result r = chat.post(code, title, size);
    switch (r) {
      case SENT -> {
        posted = true;
        setStatus(c("architect.share.ui.post.done"), false);
      }
      case COOLDOWN -> setStatus(c("architect.share.ui.post.cooldown",
          ShareCards.cooldownSeconds(chat.cooldownLeftMs())), true);
      case DISABLED -> setStatus(c("architect.share.disabled"), true);
      case NO_CONNECTION -> setStatus(c("architect.share.ui.post.no_connection"), true);
      case INVALID -> setStatus(c("architect.share.error.invalid"), true);
    }
    // Applies posted or the new cooldown to the buttons right away, before the next tick.
    refreshButtons();
    return r;
  }

  /** Did the last send go out (test seam). */
  public boolean posted() {
    return posted;
  }

  @Override
  public void tick() {
    refreshButtons();
  }

  private void refreshButtons() {
    // Returns early until build has created the buttons, since tick can run before then.
    if (send == null || cancel == null) {
      return;
    }
    final ShareChat chat = SharingFeature.chatPoster();
    // No poster means no cooldown, so the seconds left count as zero.
    final long left = chat == null ? 0 : ShareCards.cooldownSeconds(chat.cooldownLeftMs());
    // Send stays off after posting, when there is no line to send, or while any cooldown second
    // remains.
    send.active = !posted && text() != null && left == 0;
    send.setMessage(left > 0 && !posted
        ? c("architect.share.ui.post.send_wait", left)
        : c("architect.share.ui.post.send"));
    cancel.setMessage(posted ? c("architect.share.ui.close") : c("architect.share.ui.cancel"));
  }
}
