package dk.solmevia.provider;

import dk.solmevia.io.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes one of Architect's secret files: it keeps them owner-only and replaces them
 * through a temp file. Which path to use is the caller's decision; this only knows how to store
 * and fetch it safely.
 */
public final class SecretFile {

    /**
     * Owner read and write only. restrict() compares a file's POSIX mode to this exact set and
     * skips the change when they are equal.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private final Path file;

    public SecretFile(Path file) {
        this.file = file;
    }

    public Path path() {
        return file;
    }

    /**
     * The secret, or {@code null} if none has been saved. Kept owner-only as it is read.
     */
    public @Nullable String read() {
        // NOFOLLOW_LINKS makes a symbolic link fail this test, so its target is never read. A
        // missing file returns null without a warning.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(file)) LOG.warn("Architect: ignoring {}: it is a symbolic link", file);
            return null;
        }
        try {
            // Permissions are narrowed before the content is read. Any failure, including one from
            // restrict(), makes read() return null instead of throwing.
            restrict(file);
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: could not read {}: {}", file, e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Saves the secret, owner-only, written to a sibling `.tmp` and then moved into place so a
     * failed write can't leave a half-written credential. Returns whether it succeeded.
     */
    public boolean write(String content) {
        Path tmp = null;
        try {
            // The parent must exist before createOwnerOnly() can create the sibling temp file.
            Files.createDirectories(file.getParent());
            // This is checked before staging, so nothing is written when the target is a link.
            if (Files.isSymbolicLink(file)) {
                LOG.warn("Architect: not writing {}: it is a symbolic link", file);
                return false;
            }
            tmp = createOwnerOnly(tempFile());
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            AtomicFiles.replaceOrFallback(tmp, file);
            // The final file is restricted again after the move, so its mode does not depend on
            // how replaceOrFallback put it in place.
            restrict(file);
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: could not write {}: {}", file, e.getClass().getSimpleName());
            // tmp is non-null only once the temp file was created. Deleting it is best effort, and
            // the original failure still yields false.
            if (tmp != null) try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            return false;
        }
    }

    /** Writes owner-only via the staged temp+move path; throws if anything goes wrong. */
    public static void writeOwnerOnly(Path target, byte[] data) throws IOException {
        // This uses the same ".tmp" naming as tempFile(), so it shares the temp path with an
        // instance that writes the same target.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            createOwnerOnly(tmp);
            Files.write(tmp, data);
            AtomicFiles.replaceOrFallback(tmp, target);
            restrict(target);
        } catch (IOException | RuntimeException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) { /* best effort */ }
            // The original exception is rethrown after cleanup. Unlike write(), the caller sees
            // the failure.
            throw e;
        }
    }

    public boolean exists() {
        // A leftover ".tmp" from an interrupted write counts as existing, even though read() would
        // return null.
        return Files.exists(file, LinkOption.NOFOLLOW_LINKS) || Files.exists(tempFile(), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean delete() {
        try {
            Files.deleteIfExists(file);
            // The temp file is removed too, so exists() can become false. If deleting the main
            // file throws, this deletion is skipped.
            Files.deleteIfExists(tempFile());
            return true;
        } catch (IOException e) {
            LOG.warn("Architect: could not delete {}: {}", file, e.getClass().getSimpleName());
            return false;
        }
    }

    private Path tempFile() {
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    /** Creates the file already owner-only so secret bytes never exist under a broader default mode. */
    private static Path createOwnerOnly(Path p) throws IOException {
        // createFile() fails when the file already exists, so a stale ".tmp" from an earlier
        // failed write would otherwise block every later write.
        Files.deleteIfExists(p);
        // Where the file system supports POSIX modes, create with the owner-only mode directly;
        // otherwise create first and restrict afterwards.
        if (Files.getFileAttributeView(p.getParent(), PosixFileAttributeView.class) != null)
            return Files.createFile(p, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
        // Without POSIX support, the file is created under default permissions and narrowed by
        // restrict() before any bytes are written to it.
        Files.createFile(p);
        restrict(p);
        return p;
    }

    /**
     * Caps an existing file at the current user: POSIX owner-only where supported, otherwise an
     * owner-only ACL entry. Warns only when others could actually read it before.
     */
    public static void restrict(Path p) throws IOException {
        // NOFOLLOW_LINKS reads and changes the attributes of the path itself, not of a link's
        // target.
        PosixFileAttributeView posix = Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (posix != null) {
            Set<PosixFilePermission> now = posix.readAttributes().permissions();
            if (now.equals(OWNER_ONLY)) return;
            // This warns only when the mode includes a permission beyond owner read/write. For
            // example, rw-r--r-- warns, while r-------- is tightened to rw------- without a
            // warning.
            if (!now.isEmpty() && !OWNER_ONLY.containsAll(now))
                LOG.warn("Architect: {} was readable by others; restricting it to your account", p);
            posix.setPermissions(OWNER_ONLY);
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(p, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        // With neither view supported, the file is left as it is and no error is raised.
        if (acl == null) return;
        UserPrincipal owner = acl.getOwner();
        AclEntry only = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(owner)
                .setPermissions(EnumSet.of(
                        AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA, AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.READ_ACL, AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE,
                        AclEntryPermission.SYNCHRONIZE))
                .build();
        List<AclEntry> current = acl.getAcl();
        // The ACL is rewritten only if it is not exactly this single entry. Any other ACL is
        // replaced wholesale, which drops every other principal.
        if (current.size() == 1 && current.get(0).equals(only)) return;
        acl.setAcl(List.of(only));
    }
}
