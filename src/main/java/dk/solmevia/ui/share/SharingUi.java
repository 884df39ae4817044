package dk.solmevia.ui.share;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.LiveShares;
import dk.solmevia.sharing.ShareCodes;
import dk.solmevia.sharing.ShareInput;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Wires the sharing feature into the running client: slash commands, paste
 * detection, and the chat-link preview hook.
 */
public final class SharingUi {

  private static @Nullable ArchitectSession session;

  private SharingUi() {
  }

  /** Wire the sharing feature into the session. */
  public static void install(final ArchitectSession s) {
    session = s;
    final SharingClient client = SharingFeature.client();
    if (client == null) {
      return;
    }
    // Local errors and notices surface in chat.
    client.addListener(new SharingClient.Listener() {
      @Override
      public void onError(final Tr text, final boolean local) {
        if (local) {
          s.showSystemMessage(text);
        }
      }

      @Override
      public void onNotice(final Tr text, final boolean local) {
        if (local) {
          s.showSystemMessage(text);
        }
      }

      @Override
      public void onPreviewRequested(final String code, final boolean fromChat) {
        SharingUi.openPreview(code, fromChat);
      }

      @Override
      public void onLiveUpdate(final LiveShares.Followed share, final boolean applied) {
        LiveShareToast.show(share, applied);
      }
    });
    // Typed share codes are caught before they go out as chat.
    s.setInputInterceptor(SharingUi::interceptInput);
    if (SharingFeature.enabled()) {
      ensureCommands(s);
    }
  }

  /** Register the chat commands, once. */
  public static void ensureCommands(final ArchitectSession s) {
    final SlashCommands c = s.commands();
    if (c.has("share")) {
      return;
    }
    c.register("share", SharingUi::share,
        new SlashCommands.ArgSpec("[n|name]", SharingUi::buildNames));
    c.register("open", SharingUi::open, SlashCommands.ArgSpec.free("<code>"));
    c.register("shares", (ctx, args) -> shares(ctx), SlashCommands.ArgSpec.NONE);
    c.register("live", LiveShareStrip::command,
        new SlashCommands.ArgSpec("[update|keep|follow|unfollow|stop]",
            () -> List.of("update", "keep", "follow", "unfollow", "stop")));
  }

  /** Build names for tab completion (empty when no build is bound). */
  private static List<String> buildNames() {
    final GhostManager g = Ghosts.manager();
    return g == null ? List.of()
        : g.builds().stream().map(GhostManager.BuildInfo::name).toList();
  }

  // -- Commands -------------------------------------------------------------

  /**
   * {@code /share [name]} — share the named build, or the current one without
   * an argument.
   */
  static void share(final CommandContext ctx, final String args) {
    final GhostManager g = Ghosts.manager();
    final Minecraft mc = Minecraft.getInstance();
    if (g == null) {
      ctx.showSystemMessage(Tr.of("architect.share.ui.no_build"));
      return;
    }
    final String which = args == null ? "" : args.strip();
    final ShareCreateScreen.Source src;
    try {
      final String id = which.isEmpty() ? null : g.resolve(which);
      if (!which.isEmpty() && id == null) {
        ctx.showSystemMessage(Tr.of("architect.share.ui.unknown_build", which));
        return;
      }
      final GhostManager.BuildSummary s = id == null ? g.buildSummary() : g.buildSummary(id);
      final Optional<GhostManager.Version> v =
          s == null ? Optional.empty() : g.currentVersion(s.buildId());
      if (s == null || v.isEmpty()) {
        ctx.showSystemMessage(Tr.of("architect.share.ui.no_build"));
        return;
      }
      final String key = lineageKey(g.buildKey(s.buildId()));
      // Without a key the pack names no build and the server packs the current one, so only
      // the current build may be named then.
      if (key == null && !s.buildId().equals(g.buildId())) {
        ctx.showSystemMessage(Tr.of("architect.share.ui.no_build"));
        return;
      }
      src = new ShareCreateScreen.Source(key, v.get().number(), s.name(), v.get().size(),
          v.get().origin(), s.buildId());
    } catch (final RuntimeException e) {
      ctx.showSystemMessage(Tr.of("architect.share.ui.no_build"));
      return;
    }
    mc.gui.setScreen(new ShareCreateScreen(mc.gui.screen(), src));
  }

  /** The lineage a build's saved {@code buildKey} stands for, if it ever shared (test seam). */
  static @Nullable String lineageKey(final @Nullable String buildKey) {
    return LiveShares.lineageKey(buildKey);
  }

  /** {@code /open <code>} — request the preview for a share code. */
  static void open(final CommandContext ctx, final String args) {
    final String a = args == null ? "" : args.strip();
    if (a.isEmpty()) {
      ctx.showSystemMessage(Tr.of("architect.share.ui.open_usage"));
      return;
    }
    String code = ShareInput.exactCode(a);
    final SharingClient client = SharingFeature.client();
    if (code == null && client != null) {
      code = ShareCodes.normalize(a);
    }
    if (code == null || client == null) {
      ctx.showSystemMessage(Tr.of("architect.share.bad_code"));
      return;
    }
    final SharingClient.Result r = client.requestPreview(code, false);
    if (r == SharingClient.Result.DISABLED) {
      ctx.showSystemMessage(Tr.of("architect.share.disabled"));
    }
  }

  /** {@code /shares} — the player's own active shares. */
  static void shares(final CommandContext ctx) {
    final Minecraft mc = Minecraft.getInstance();
    mc.gui.setScreen(new ShareListScreen(mc.gui.screen()));
  }

  // -- Chat, two ways in ----------------------------------------------------

  /** The input interceptor: a typed share code is eaten and its preview requested. */
  static boolean interceptInput(final String text) {
    if (!SharingFeature.enabled()) {
      return false;
    }
    final String code = ShareInput.exactCode(text);
    final SharingClient client = SharingFeature.client();
    if (code == null || client == null) {
      return false;
    }
    // Eat the input only when the request actually left.
    return client.requestPreview(code, false) == SharingClient.Result.SENT;
  }

  /**
   * Open the preview for a share code.
   *
   * @param fromChat whether the request came from chat
   */
  static void openPreview(final String code, final boolean fromChat) {
    final Minecraft mc = Minecraft.getInstance();
    Screen back = mc.gui.screen();
    // Re-pasting a code over an open preview should not nest previews.
    if (back instanceof ChatScreen
        || back instanceof SharePreviewScreen) {
      back = back instanceof SharePreviewScreen p ? p.parentScreen() : null;
    }
    mc.gui.setScreen(new SharePreviewScreen(back, code, fromChat));
  }
}
