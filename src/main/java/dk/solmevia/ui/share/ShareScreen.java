package dk.solmevia.ui.share;

import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.ui.CardScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Shared base for the sharing screens: route server errors to the status line
 * and make sure nothing is still listening once the screen is gone.
 */
abstract class ShareScreen extends CardScreen implements SharingClient.Listener {

  private @Nullable Runnable unsubscribe;

  ShareScreen(final Component title, final @Nullable Screen parent) {
    super(title, parent);
  }

  @Override
  protected void subscribe() {
    final SharingClient client = SharingFeature.client();
    if (client != null) {
      unsubscribe = client.addListener(this);
    }
  }

  @Override
  protected void unsubscribe() {
    if (unsubscribe != null) {
      unsubscribe.run();
      unsubscribe = null;
    }
  }

  @Override
  public void onError(final Tr text) {
    setStatus(c(text), true);
  }

  @Override
  public void onNotice(final Tr text) {
    setStatus(c(text), false);
  }

  /** Human reason a request did not leave. */
  static Tr notSent(final SharingClient.Result r) {
    return switch (r) {
      case SENT -> Tr.of("architect.share.error.invalid"); // never shown when SENT
      case DISABLED -> Tr.of("architect.share.disabled");
      case NO_LOCATION -> Tr.of("architect.share.ui.no_location");
      case NOT_CONNECTED -> Tr.of("architect.error.not_connected");
      case INVALID -> Tr.of("architect.share.error.invalid");
      case SIGNED_OUT -> Tr.of("architect.share.error.signed_out");
    };
  }
}
