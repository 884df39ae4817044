package dk.solmevia.ui.render;

/// The Architect brand palette — plain ARGB ints, no game types, so every UI surface shares one
/// source of truth.
public final class BrandPalette {
  private BrandPalette() {
  }

  // Surfaces: a dark ramp, lighter per elevation.
  public static final int BG = 0xFF14161A;
  /**
   * Every value is opaque ARGB with alpha 0xFF. BrandButtonStyle relies on this when it reads a
   * shadow of 0 as no shadow.
   */
  public static final int BG_DEEP = 0xFF0F1114;
  public static final int SURFACE = 0xFF1F2328;
  public static final int SURFACE_2 = 0xFF2A2F36;
  public static final int SURFACE_3 = 0xFF353B43;
  /**
   * Also the shadow colour of disabled buttons.
   */
  public static final int BORDER = 0xFF343A42;
  public static final int BORDER_STRONG = 0xFF4A515A;
  public static final int SHADOW = 0xFF0A0B0D;

  // Ink ramp.
  public static final int TEXT = 0xFFE8EBE6;
  public static final int TEXT_STRONG = 0xFFFFFFFF;
  public static final int MUTED = 0xFFA9B0B8;
  public static final int FAINT = 0xFF6F767E;

  // Block-world hues: grass, earthy neutrals, wood.
  public static final int GRASS = 0xFF5FAE3E;
  public static final int GRASS_DARK = 0xFF3F7F27;
  public static final int DIRT = 0xFF8A5A36;
  public static final int STONE = 0xFF8B9097;
  public static final int STONE_DARK = 0xFF55595F;
  public static final int OAK = 0xFFC9A15E;

  // Accent — orange; dark ink on it for contrast.
  public static final int ACCENT = 0xFFE07A3F;
  public static final int ACCENT_DARK = 0xFFA8501F;
  public static final int ACCENT_LIGHT = 0xFFF0975F;
  /**
   * Text colour on PRIMARY button faces, in resting and hover state.
   */
  public static final int ACCENT_INK = 0xFF1C0C03;

  // Ender; INK is near-black on it.
  public static final int ENDER = 0xFF34D399;
  public static final int ENDER_DARK = 0xFF1F9E72;
  public static final int ENDER_LIGHT = 0xFF6FE8B8;
  public static final int ENDER_GLOW = 0xFF9BFFD6;
  public static final int ENDER_INK = 0xFF07201A;

  // Gold (focus), redstone (destructive), amethyst, obsidian.
  public static final int GOLD = 0xFFF2C744;
  /**
   * These three shades equal the literal colours UsageGlyphs.cube uses for its top, left and right
   * faces. Editing them here does not change the cube.
   */
  public static final int GOLD_LIGHT = 0xFFFFE27A;
  public static final int GOLD_DARK = 0xFFD9A52A;
  public static final int GOLD_DEEP = 0xFFA97C14;
  public static final int REDSTONE = 0xFFFF6B5E;
  public static final int REDSTONE_DARK = 0xFFB8443A;
  public static final int AMETHYST = 0xFFB98BE0;
  public static final int AMETHYST_MID = 0xFF8F5BB8;
  public static final int AMETHYST_DARK = 0xFF6C4291;
  public static final int OBSIDIAN = 0xFF3D3260;
  public static final int OBSIDIAN_MID = 0xFF261E3B;
  public static final int OBSIDIAN_DARK = 0xFF171124;
}
