package dk.solmevia.ui;

import dk.solmevia.compat.gui.Gfx;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/// The `!usage` readout glyphs: a usage bar and an isometric cube. Both are drawn in whole
/// screen pixels, by scaling the pose down by the GUI scale for the duration of the draw.
final class UsageGlyphs {
  static final int BAR_W = 22;

  private static final int TRACK = 0x40FFFFFF;

  private UsageGlyphs() {}

  /**
   * Bar height in screen pixels is 42% of size times the GUI scale, at least 3. For example, size
   * 9 at scale 2 gives round(7.56) = 8.
   */
  static int barHeight(int size, int guiScale) {
    return Math.max(3, Math.round(size * Math.max(1, guiScale) * 0.42f));
  }

  static int fillPixels(int total, int pct) {
    if (pct <= 0) {
      return 0;
    }
    if (pct >= 100) {
      return total;
    }
    // For 1–99 the fill is clamped to [1, total-1], so any usage shows a pixel and anything short
    // of full leaves a gap. For example, total 44 at 1% rounds 0.44 to 0 and is raised to 1.
    return Math.max(1, Math.min(total - 1, Math.round(total * pct / 100f)));
  }

  static int cubeSize(int size, int guiScale) {
    return Math.max(8, Math.round(size * Math.max(1, guiScale) * 0.85f));
  }

  static int cubeWidth(int size, int guiScale) {
    int s = Math.max(1, guiScale);
    // Ceiling division turns the screen-pixel cube back into GUI pixels. For example, size 9 at
    // scale 3 gives a cube of 23 px, which is (23+2)/3 = 8 GUI pixels wide.
    return (cubeSize(size, s) + s - 1) / s;
  }

  /// 0 = outside, 1 = top, 2 = left, 3 = right — `(u,v)` is a pixel centre in `[-1,1]²` of the
  /// top-on-top isometric cube silhouette.
  static int face(int px, int py, int dim) {
    float u = ((px + 0.5f) / dim) * 2f - 1f;
    float v = ((py + 0.5f) / dim) * 2f - 1f;
    float au = Math.abs(u);
    if (au > 0.87f || Math.abs(v) > 1f - au * 0.577f) {
      return 0;
    }
    if (v <= -0.577f * au) {
      return 1;
    }
    return u < 0 ? 2 : 3;
  }

  /// A track with the fill drawn over it from the left, vertically centred on `centerY`:
  /// `pct > 0` always leaves a visible fill and `pct < 100` a visible gap.
  static void bar(GuiGraphicsExtractor g, int x, float centerY, int size, int guiScale, int pct, int color) {
    int s = Math.max(1, guiScale);
    int w = BAR_W * s;
    int h = barHeight(size, s);
    // The top edge is rounded in screen pixels, so a fractional centerY still lands on a whole
    // pixel after scaling.
    int oy = Math.round(centerY * s - h / 2f);
    Gfx.push(g);
    Gfx.scale(g, 1f / s);
    int ox = x * s;
    g.fill(ox, oy, ox + w, oy + h, TRACK);
    int f = fillPixels(w, pct);
    if (f > 0) {
      g.fill(ox, oy, ox + f, oy + h, color);
    }
    Gfx.pop(g);
  }

  /// The three-face isometric cube in flat gold shades, filled row by row in runs of the same face.
  static void cube(GuiGraphicsExtractor g, int x, float centerY, int size, int guiScale) {
    int s = Math.max(1, guiScale);
    int dim = cubeSize(size, s);
    int ox = x * s;
    int oy = Math.round(centerY * s - dim / 2f);
    Gfx.push(g);
    Gfx.scale(g, 1f / s);
    for (int row = 0; row < dim; row++) {
      int col = 0;
      while (col < dim) {
        int f = face(col, row, dim);
        int end = col + 1;
        // Adjacent pixels of the same face merge into one fill, so each row takes only a few fill
        // calls.
        while (end < dim && face(end, row, dim) == f) {
          end++;
        }
        if (f != 0) {
          int c = f == 1 ? 0xFFFFE27A : f == 2 ? 0xFFD9A52A : 0xFFA97C14;
          g.fill(ox + col, oy + row, ox + end, oy + row + 1, c);
        }
        col = end;
      }
    }
    Gfx.pop(g);
  }
}
