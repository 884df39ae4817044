package dk.solmevia.ui.render;

/// Player-facing button styling resolved to plain ARGB ints. `shadow == 0` means no shadow;
/// `drop` is the press drop in GUI pixels (`0` resting, [#SHADOW_PX] pressed).
public record BrandButtonStyle(int face, int border, int shadow, int text, int drop) {
  public static final int SHADOW_PX = 2;

  /// The player-facing button variants: accent primary, neutral secondary, red destructive.
  public enum Variant { PRIMARY, SECONDARY, DANGER }

  /// Resolves a variant + state to a fully-resolved style — the brand rule for player UI:
  /// states are live only on enabled buttons (a disabled one carries neither hover nor
  /// focus), and focus strokes the border in gold, ringing over hover.
  public static BrandButtonStyle of(Variant variant, boolean enabled, boolean hover, boolean focus,
      boolean pressed) {
    // This returns before the variant is read, so a disabled button ignores hover, focus and
    // pressed. Its shadow is BORDER, which is non-zero, so it still has a shadow.
    if (!enabled) {
      return new BrandButtonStyle(
          BrandPalette.SURFACE, BrandPalette.BORDER, BrandPalette.BORDER, BrandPalette.FAINT, 0);
    }
    int face;
    int border;
    int shadow;
    int text;
    switch (variant) {
      case PRIMARY -> {
        face = hover ? BrandPalette.ACCENT_LIGHT : BrandPalette.ACCENT;
        border = BrandPalette.ACCENT_DARK;
        shadow = BrandPalette.ACCENT_DARK;
        text = BrandPalette.ACCENT_INK;
      }
      case DANGER -> {
        face = hover ? BrandPalette.REDSTONE : BrandPalette.SURFACE_2;
        border = BrandPalette.REDSTONE;
        shadow = BrandPalette.REDSTONE_DARK;
        text = hover ? BrandPalette.BG : BrandPalette.REDSTONE;
      }
      default -> {
        face = hover ? BrandPalette.SURFACE_3 : BrandPalette.SURFACE_2;
        border = BrandPalette.STONE;
        shadow = BrandPalette.STONE_DARK;
        text = BrandPalette.TEXT;
      }
    }
    // Applied after the variant switch, so the gold focus border overrides every variant's border,
    // hovered or not.
    if (focus) {
      border = BrandPalette.GOLD;
    }
    // Pressed sets shadow to 0, so hasShadow() is false, and drops the face by SHADOW_PX.
    return pressed
        ? new BrandButtonStyle(face, border, 0, text, SHADOW_PX)
        : new BrandButtonStyle(face, border, shadow, text, 0);
  }

  /**
   * Zero works as "none" only because every palette colour has alpha 0xFF and so is never 0.
   */
  public boolean hasShadow() {
    return shadow != 0;
  }
}
