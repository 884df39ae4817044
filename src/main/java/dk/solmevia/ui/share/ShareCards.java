package dk.solmevia.ui.share;

import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.SharingProtocol;
import dk.solmevia.tools.SafeText;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/// Copy and state derivation for the share screens, kept in one place so the
/// screens agree word for word.
final class ShareCards {

    static final int TITLE_MAX = 40;
    static final int REASON_MAX = 200;

    private ShareCards() {
    }

    /// A title cleaned for display and capped at [TITLE_MAX].
    static String title(@Nullable String s) {
        // The same result as shown(s, TITLE_MAX).
        return SafeText.clean(s, TITLE_MAX);
    }

    /// Server text shown back to the player: cleaned and capped at [max].
    static String shown(@Nullable String s, int max) {
        return SafeText.clean(s, max);
    }

    /// A wait in whole seconds for display, rounded up.
    static long cooldownSeconds(long ms) {
        // Rounds up: 1 ms and 1000 ms give 1, 1001 ms gives 2. Zero or negative gives 0.
        return ms <= 0 ? 0 : (ms + 999) / 1000;
    }

    static Tr author(SharingProtocol.PreviewInfo p) {
        Object name = p.authorName() == null
                ? Tr.of("architect.share.ui.author_unknown")
                : Tr.literal(shown(p.authorName(), 32));
        return Tr.of(p.authorVerified()
                ? "architect.share.ui.shared_by" : "architect.share.ui.shared_by_unverified", name);
    }

    /// The author as a spliceable part.
    static Object authorName(SharingProtocol.PreviewInfo p) {
        return p.authorName() == null
                ? Tr.of("architect.share.ui.author_unknown")
                : Tr.literal(shown(p.authorName(), 32));
    }

    static String size(SharingProtocol.PreviewInfo p) {
        return p.sizeX() + "×" + p.sizeY() + "×" + p.sizeZ();
    }

    /// The version line when the share was made on a version other than
    /// [current]; null when there is nothing worth saying.
    static @Nullable Tr versionNote(SharingProtocol.@Nullable VersionNote n, String current) {
        // Only an exact string match counts as the same version.
        if (n == null || n.madeOn().equals(current)) {
            return null;
        }
        // Only the server's version string is cleaned. [current] is used as given.
        String made = shown(n.madeOn(), 16);
        // One replaced type uses the singular text, more than one passes the count, and zero or
        // less says only where it was made.
        if (n.replacedTypes() == 1) {
            return Tr.of("architect.share.ui.preview.converted_one", made, current);
        }
        if (n.replacedTypes() > 1) {
            return Tr.of("architect.share.ui.preview.converted", made, n.replacedTypes(), current);
        }
        return Tr.of("architect.share.ui.preview.made_on", made);
    }

    /// The flag warnings as one Tr, or null when the build has none.
    static @Nullable Tr flags(SharingProtocol.PreviewInfo p) {
        List<String> parts = new ArrayList<>();
        // Each flag appears only with a positive count, always in the order tnt, lava, fire. Parts
        // are resolved now, in the current language.
        if (p.tnt() > 0) {
            parts.add(Tr.of("architect.share.ui.flag.tnt", p.tnt()).resolve());
        }
        if (p.lava() > 0) {
            parts.add(Tr.of("architect.share.ui.flag.lava", p.lava()).resolve());
        }
        if (p.fire() > 0) {
            parts.add(Tr.of("architect.share.ui.flag.fire", p.fire()).resolve());
        }
        return parts.isEmpty() ? null
                : Tr.of("architect.share.ui.flags", Tr.literal(String.join(", ", parts)));
    }

    /// A local date for a server instant.
    static String date(Instant t) {
        // Uses the JVM's default locale and zone, not the server's.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(t);
    }

    /// Where the build was captured, for the opt-in warning.
    static String where(SharingProtocol.Location l) {
        // Only the dimension is cleaned and capped. The coordinates are plain integers.
        return shown(l.dimension(), 64) + " @ " + l.origin().getX() + ", "
                + l.origin().getY() + ", " + l.origin().getZ();
    }
}
