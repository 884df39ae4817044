package dk.solmevia.ui.render;

import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.Client;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.gui.FontStyles;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.settings.SettingsService;
import dk.solmevia.telemetry.ErrorReporter;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Architect's chat text fonts. The bundled fonts are used unless the selected language is one of
/// [#NON_LATIN_LANGUAGES] or the fonts fail to load, in which case the Minecraft font is used.
///
/// `install(...)` restores the saved size and wires the `!font` command and the Settings row.
///
/// [TextMetrics] measures with the font's `StringSplitter`, using the same styles the text is
/// drawn with.
public final class ChatFonts implements TextMetrics {
  private static final Logger LOG = LoggerFactory.getLogger("architect");
  private static final ChatFonts INSTANCE = new ChatFonts();

  /// The highest GUI scale a font file exists for; larger scales use this one.
  public static final int MAX_SCALE = 6;
  /// The smallest font size a file exists for.
  public static final int MIN_SIZE = 6;

  /// Minecraft's own line height, and so the chat log's.
  private static final int MC_LINE = 10;

  private FontSize size = FontSize.DEFAULT;
  /**
   * -1 never equals a clamped scale, so the first refresh always clears the styles and checks the
   * fonts.
   */
  private int scale = -1;
  /// Whether the bundled fonts are in use; `null` means not checked yet.
  private @Nullable Boolean available;
  /**
   * Stays set for the life of the instance, so the chat notice appears at most once even when
   * later checks fail again.
   */
  private boolean fallbackAnnounced;
  private int generation;
  /**
   * Keyed by font id, which embeds the scale, so the map is cleared whenever the scale changes.
   */
  private final Map<String, Style> styles = new HashMap<>();

  /// Language codes whose text the bundled fonts cannot render: Chinese, Japanese, Korean and
  /// languages written in Cyrillic.
  private static final Set<String> NON_LATIN_LANGUAGES =
    Set.of("zh", "ja", "ko", // Chinese, Japanese, Korean
      "lzh",                 // classical Chinese
      "ru", "uk", "be", "bg", "mk",                                    // Cyrillic
      "sr", "kk", "ba", "tt", "mn", "sah");                            // Cyrillic

  private ChatFonts() {
  }

  /// Whether a language code names one of the languages in [#NON_LATIN_LANGUAGES] (so a regional
  /// `zh_cn` counts).
  public static boolean usesMinecraftFont(@Nullable String langCode) {
    if (langCode == null) {
      return false;
    }
    var code = langCode.toLowerCase(Locale.ROOT);
    int sep = code.indexOf('_');
    // Only the part before the first underscore is compared: "zh_cn" becomes "zh". A null code
    // keeps the bundled fonts.
    return NON_LATIN_LANGUAGES.contains(sep < 0 ? code : code.substring(0, sep));
  }

  public static ChatFonts get() {
    return INSTANCE;
  }

  /// Restores the saved size and wires the `!font` command and the Settings row. A saved value
  /// this build cannot read resets to the default—never an error.
  public static void install(ArchitectSession session, ArchitectConfig config, Path configFile) {
    FontSize saved = FontSize.parse(config.fontSize);
    // A null from parse means an unreadable saved value, so the default is used.
    INSTANCE.size = saved != null ? saved : FontSize.DEFAULT;
    FontCommands.register(session.commands(), new FontCommands.Host() {
      public FontSize fontSize() {
        return INSTANCE.size;
      }

      public void changeFontSize(FontSize s) {
        INSTANCE.setSize(s);
        config.fontSize = s.id();
        config.save(configFile);
      }
    });
    session.settingsService().bind(SettingsService.Option.FONT, () -> INSTANCE.size.id());
  }

  /// The largest size a font file exists for: 11 for semibold, 9 for the other faces.
  public static int maxSize(Face face) {
    return face == Face.SEMIBOLD ? MC_LINE + 1 : MC_LINE - 1;
  }

  public static Identifier fontId(Face face, int size, int scale) {
    // Out-of-range values are clamped to files that exist. For example, regular size 12 becomes 9,
    // semibold 12 becomes 11, size 4 becomes 6, and scale 8 becomes 6.
    int s = Math.max(MIN_SIZE, Math.min(maxSize(face), size));
    int x = Math.max(1, Math.min(MAX_SCALE, scale));
    return Keys.of("architect", face.id + "_" + s + "_x" + x);
  }

  public FontSize size() {
    return size;
  }

  public void setSize(FontSize s) {
    if (s != size) {
      size = s;
      // Re-selecting the current size does not bump the generation, so caches survive.
      generation++;
    }
  }

  /// Bumped on every change that can alter how text is drawn—the size, the GUI scale, the
  /// language, or the fallback to the Minecraft font. Anything that caches output derived from
  /// the fonts compares this to the generation it built at.
  public int generation() {
    return generation;
  }

  /// Makes the next [#refresh()] check the fonts again.
  public void invalidate() {
    available = null;
  }

  /// Follows the GUI scale and the language, and checks whether the bundled fonts load. Call once
  /// per frame.
  ///
  /// Returns a chat line to print the first time the fonts fail to load, or null.
  public @Nullable Tr refresh() {
    var mc = Minecraft.getInstance();
    int s = Math.max(1, Client.guiScale(mc));
    // A new scale needs new font ids, so cached styles are dropped and the fonts are checked
    // again.
    if (s != scale) {
      scale = s;
      styles.clear();
      available = null;
      generation++;
    }
    // Languages the bundled fonts cannot render always use the Minecraft font.
    if (available == null && usesMinecraftFont(mc.getLanguageManager().getSelected())) {
      available = false;
      generation++;
    }
    if (available == null) {
      boolean ok = detect(mc.font);
      available = ok;
      // Bumped after every check, whether it passed or failed, because ttf() can change either way
      // from "not checked".
      generation++;
      if (!ok) {
        LOG.warn("Architect: the chat fonts didn't load; using the Minecraft font");
        if (!fallbackAnnounced) {
          fallbackAnnounced = true;
          return Tr.of("architect.font.unavailable");
        }
      }
    }
    return null;
  }

  /// Whether chat is currently drawn and measured in the bundled fonts (false = Minecraft font).
  /// Not checked yet counts as true.
  public boolean ttf() {
    return available == null || available;
  }

  /// Measures a sample in the bundled font and in the Minecraft font: the bundled font counts as
  /// loaded when the widths differ and narrow letters measure narrower than wide ones. Any error
  /// counts as not loaded.
  private boolean detect(Font font) {
    try {
      var inter = ttfStyle(Face.REGULAR, size.body());
      // Mixes wide and narrow letters, non-ASCII letters and digits so the two fonts are unlikely
      // to measure the same.
      String sample = "Hamburgefonstiv ÆØÅ 0123";
      float ttf = font.getSplitter().stringWidth(FormattedText.of(sample, inter));
      float mc = font.getSplitter().stringWidth(FormattedText.of(sample, Style.EMPTY));
      float narrow = font.getSplitter().stringWidth(FormattedText.of("iiiiiiii", inter));
      float wide = font.getSplitter().stringWidth(FormattedText.of("WWWWWWWW", inter));
      // The bundled font must differ from the Minecraft font by more than half a pixel. It must
      // also give narrow letters less width than wide ones, so a font measuring every glyph
      // equally fails.
      return Math.abs(ttf - mc) > 0.5f && narrow < wide;
    } catch (RuntimeException e) {
      LOG.warn("Architect: could not check the chat fonts", e);
      ErrorReporter.reportError("render", e);
      return false;
    }
  }

  private Style ttfStyle(Face face, int sz) {
    // Before the first refresh the scale is still -1, so scale 2 is used.
    Identifier id = fontId(face, sz, scale < 1 ? 2 : scale);
    return styles.computeIfAbsent(id.toString(), k -> FontStyles.of(id));
  }

  /// On the fallback, Minecraft's own cuts are the rule: bold, italic, default.
  public Style style(Face face, int sz) {
    if (!ttf()) {
      return switch (face) {
        case SEMIBOLD -> Style.EMPTY.withBold(true);
        case ITALIC -> Style.EMPTY.withItalic(true);
        default -> Style.EMPTY;
      };
    }
    return ttfStyle(face, sz);
  }

  public Component component(List<Run> runs) {
    MutableComponent c = Component.empty();
    for (var r : runs) {
      c.append(
        Component.literal(r.text()).withStyle(style(r.face(), r.size()).withColor(r.color() & 0xFFFFFF)));
    }
    return c;
  }

  public float width(String text, Face face, int sz) {
    return Minecraft.getInstance().font.getSplitter().stringWidth(FormattedText.of(text, style(face, sz)));
  }

  @Override
  public int lineHeight(int sz) {
    // Bundled fonts use 1.4 times the size, so size 9 gives 13. The fallback uses Minecraft's line
    // height of 10.
    return ttf() ? Math.round(sz * 1.4f) : MC_LINE;
  }

  @Override
  public int baseline(int sz) {
    return ttf() ? sz : 8;
  }
}
