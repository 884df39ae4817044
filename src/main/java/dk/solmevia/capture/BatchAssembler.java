package dk.solmevia.capture;

import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The pure decision of which attachments make it onto a turn's content array.
 *  The turn's shared frame budget goes in this order:
 *
 *  <ol>
 *    <li>every prescribed file (always kept);</li>
 *    <li>the edit's fresh shot;</li>
 *    <li>the current ghost shot.</li>
 *  </ol>
 *
 *  Each shot that does not fit drops alone. */
public final class BatchAssembler {

    /** {@code freshIncluded}/{@code ghostIncluded} say whether those slots made
     *  it, independently. {@code indicator} describes only what was kept, or is
     *  null when nothing was. */
    public record Result(List<Attachment> attachments, @Nullable Tr indicator,
                         boolean freshIncluded, boolean ghostIncluded,
                         List<Attachment> filesIncluded) {
    }

    private BatchAssembler() {
    }

    /** The budget is the frame ceiling minus an estimate for the text
     *  ({@code textChars}, six frame characters each) and a fixed headroom. */
    public static Result assemble(@Nullable Attachment fresh, @Nullable Attachment ghost,
                                  int ghostVersion, List<Attachment> files,
                                  int textChars, long maxFrameChars) {
        // Example: a 100000-character ceiling with 1000 text characters leaves 100000 - 6000 -
        // 1024 = 92976. The budget can go negative, and then no shot fits.
        long budget = maxFrameChars - 6L * textChars - 1024;
        long used = 0;
        List<Attachment> keptFiles = new ArrayList<>();
        // Files are always kept and spend the budget first.
        for (Attachment f : files) {
            used += f.frameChars();
            keptFiles.add(f);
        }
        // The fresh shot is charged before the ghost is tested, which gives it priority over the
        // ghost.
        boolean freshOk = fresh != null && used + fresh.frameChars() <= budget;
        if (freshOk) used += fresh.frameChars();
        boolean ghostOk = ghost != null && used + ghost.frameChars() <= budget;
        // The output order is ghost, fresh, then files, whatever order they were budgeted in.
        List<Attachment> out = new ArrayList<>();
        if (ghostOk) out.add(ghost);
        if (freshOk) out.add(fresh);
        out.addAll(keptFiles);
        return new Result(out, indicator(freshOk, ghostOk, ghostVersion, keptFiles),
                freshOk, ghostOk, keptFiles);
    }

    static @Nullable Tr indicator(boolean fresh, boolean ghost, int ghostVersion,
                                  List<Attachment> files) {
        List<Tr> parts = new ArrayList<>();
        // This is a plain "v3" string for a known version, or a translatable label when the
        // version is 0 or negative.
        Object v = ghostVersion > 0 ? "v" + ghostVersion : Tr.of("architect.attach.new_version");
        if (fresh && ghost) {
            parts.add(Tr.of("architect.attach.shot_now_and_after", v));
        } else if (fresh) {
            parts.add(Tr.of("architect.attach.shot"));
        } else if (ghost) {
            parts.add(Tr.of("architect.attach.shot_after", v));
        }
        // Named files are listed by name; unnamed images are only counted, and
        // any other unnamed file falls back to its kind.
        List<String> names = new ArrayList<>();
        // At most three parts can exist: one shot line, the names, and the image count.
        int unnamedImages = 0;
        for (Attachment f : files) {
            if (f.name() != null) names.add(f.name());
            else if (PlayerImages.counts(f)) unnamedImages++;
            else names.add(f.kind());
        }
        if (!names.isEmpty()) {
            parts.add(Tr.of("architect.attach.files", String.join(", ", names)));
        }
        if (unnamedImages > 0) {
            parts.add(unnamedImages == 1 ? Tr.of("architect.attach.images_one")
                    : Tr.of("architect.attach.images_many", unnamedImages));
        }
        // Up to two parts are joined directly; a third is folded into the second.
        return switch (parts.size()) {
            case 0 -> null;
            case 1 -> Tr.of("architect.attach.indicator", parts.get(0));
            case 2 -> Tr.of("architect.attach.indicator2", parts.get(0), parts.get(1));
            // This branch only ever sees exactly three parts.
            default -> Tr.of("architect.attach.indicator2", parts.get(0),
                    Tr.of("architect.attach.plus", parts.get(1), parts.get(2)));
        };
    }
}
