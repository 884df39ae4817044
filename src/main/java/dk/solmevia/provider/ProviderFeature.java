package dk.solmevia.provider;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.Protocol;
import dk.solmevia.provider.ApiKeyFile.Vendor;
import dk.solmevia.settings.SettingsService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * {@code /provider}: whether the backend runs the AI on the player's account or on the player's
 * own Anthropic or OpenAI key. Keys live in owner-only files ({@link ApiKeyFile}); the choice is
 * saved as {@code config.aiProvider} and told to the backend in a {@code provider} frame on every
 * welcome and on each change. A pasted key never reaches the chat: the session hands it here.
 */
public final class ProviderFeature {

    public static final String COMMAND = "provider";
    public static final String ACCOUNT = "account";

    private static final List<String> VALUES = List.of(ACCOUNT, Vendor.ANTHROPIC.provider,
            Vendor.OPENAI.provider, "paste", "clear anthropic", "clear openai");
    private static final String SYNTAX =
            "account|own-key|own-openai|paste|clear anthropic|openai|key <key>|openai-key <key>";

    private static volatile @Nullable ProviderFeature installed;

    private final ArchitectSession session;
    private final ArchitectConfig config;
    private final Path configFile;
    private final Supplier<String> clipboard;
    private final Map<Vendor, ApiKeyFile> files = new EnumMap<>(Vendor.class);
    /** The stored keys, read once; absent when none. */
    private final Map<Vendor, String> keys = new EnumMap<>(Vendor.class);

    private ProviderFeature(ArchitectSession session, ArchitectConfig config, Path configFile,
                            Supplier<String> clipboard) {
        this.session = session;
        this.config = config;
        this.configFile = configFile;
        this.clipboard = clipboard;
        for (Vendor v : Vendor.values()) {
            files.put(v, new ApiKeyFile(configFile, v));
            String k = files.get(v).read();
            if (k != null) keys.put(v, k);
        }
    }

    /** Registers {@code /provider}, its settings rows, the pasted-key route and the welcome frame. */
    public static void install(ArchitectSession session, ArchitectConfig config, Path configFile,
                               Supplier<String> clipboard) {
        ProviderFeature f = new ProviderFeature(session, config, configFile, clipboard);
        installed = f;
        session.commands().register(COMMAND, f::command,
                new SlashCommands.ArgSpec(SYNTAX, () -> VALUES));
        SettingsService s = session.settingsService();
        s.bind(SettingsService.Option.PROVIDER, f::provider);
        s.bind(SettingsService.Option.API_KEY, () -> f.maskedKey(Vendor.ANTHROPIC));
        s.bind(SettingsService.Option.OPENAI_KEY, () -> f.maskedKey(Vendor.OPENAI));
        // Cycling offers only the providers that can run now.
        s.bindChoices(SettingsService.Option.PROVIDER, f::choices);
        session.setKeyInput(f::keyLine);
        session.addWelcomeListener(() -> f.send(false));
    }

    /** The installed feature, or null before {@link #install}. */
    public static @Nullable ProviderFeature installed() {
        return installed;
    }

    /** The provider in use: "account", "own-key" or "own-openai" (an own choice needs its key). */
    public String provider() {
        for (Vendor v : Vendor.values()) {
            if (v.provider.equals(config.aiProvider) && key(v) != null) return v.provider;
        }
        return ACCOUNT;
    }

    /** The vendor's stored key, masked; null when none is stored. */
    public @Nullable String maskedKey(Vendor vendor) {
        String k = key(vendor);
        return k == null ? null : ApiKeyFile.mask(k);
    }

    private @Nullable String key(Vendor vendor) {
        return keys.get(vendor);
    }

    private List<String> choices() {
        List<String> out = new ArrayList<>(List.of(ACCOUNT));
        for (Vendor v : Vendor.values()) {
            if (key(v) != null) out.add(v.provider);
        }
        return out;
    }

    private void command(CommandContext ctx, String args) {
        String[] w = args.strip().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].strip() : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "" -> ctx.showSystemMessage(Tr.of("architect.provider.current", label(provider())));
            case ACCOUNT -> choose(ctx, ACCOUNT);
            case "own-key" -> choose(ctx, Vendor.ANTHROPIC.provider);
            case "own-openai" -> choose(ctx, Vendor.OPENAI.provider);
            case "paste" -> paste(ctx);
            case "clear" -> clear(ctx, rest);
            case "key" -> store(ctx, Vendor.ANTHROPIC, rest);
            case "openai-key" -> store(ctx, Vendor.OPENAI, rest);
            default -> ctx.showSystemMessage(Tr.of("architect.provider.usage"));
        }
    }

    /**
     * The session's route for a line holding a key: a bare key or a {@code /provider} line is
     * taken; a key inside other text is not (the session then points to {@code /provider paste}).
     */
    private boolean keyLine(String text) {
        String key = ApiKeyFile.wholeKey(text);
        if (key != null) {
            store(session, ApiKeyFile.vendorOf(key), key);
            return true;
        }
        SlashCommands.Parsed p = SlashCommands.parse(text);
        if (p == null || !p.name().equals(COMMAND)) return false;
        command(session, p.args());
        return true;
    }

    private void choose(CommandContext ctx, String provider) {
        for (Vendor v : Vendor.values()) {
            if (v.provider.equals(provider) && key(v) == null) {
                ctx.suggestCommand(Tr.of("architect.provider.no_key", v.id, "/provider paste"),
                        "/provider paste", false);
                return;
            }
        }
        if (provider.equals(provider())) {
            ctx.showSystemMessage(Tr.of("architect.provider.current", label(provider)));
            return;
        }
        use(provider);
        ctx.showSystemMessage(Tr.of("architect.provider.switched", label(provider)));
    }

    private void paste(CommandContext ctx) {
        String key = ApiKeyFile.wholeKey(clipboard.get());
        if (key == null) {
            ctx.showSystemMessage(Tr.of("architect.provider.paste_none"));
            return;
        }
        store(ctx, ApiKeyFile.vendorOf(key), key);
    }

    /** Saves the vendor's key and switches to it. */
    private void store(CommandContext ctx, Vendor vendor, String text) {
        String key = ApiKeyFile.wholeKey(text);
        if (key == null) {
            ctx.showSystemMessage(Tr.of("architect.provider.key_invalid"));
            return;
        }
        if (!files.get(vendor).write(key)) {
            ctx.showSystemMessage(Tr.of("architect.provider.key_failed"));
            return;
        }
        keys.put(vendor, key);
        use(vendor.provider);
        ctx.showSystemMessage(Tr.of("architect.provider.key_saved", vendor.id, ApiKeyFile.mask(key)));
    }

    /** Deletes a vendor's key; its own-key choice falls back to the account. */
    private void clear(CommandContext ctx, String vendorId) {
        Vendor v = Vendor.of(vendorId.toLowerCase(Locale.ROOT));
        if (v == null) {
            ctx.showSystemMessage(Tr.of("architect.provider.usage"));
            return;
        }
        if (key(v) == null) {
            ctx.showSystemMessage(Tr.of("architect.provider.key_none", v.id));
            return;
        }
        boolean inUse = v.provider.equals(provider());
        if (!files.get(v).delete()) {
            ctx.showSystemMessage(Tr.of("architect.provider.key_failed"));
            return;
        }
        keys.remove(v);
        if (inUse) use(ACCOUNT);
        ctx.showSystemMessage(Tr.of("architect.provider.key_cleared", v.id));
    }

    /** Saves the choice and tells the backend. */
    private void use(String provider) {
        config.aiProvider = provider;
        config.save(configFile);
        send(true);
    }

    /**
     * Sends the provider frame; own-key choices carry the vendor and key. Nothing goes out on a
     * welcome while the player never chose, which leaves the backend's default.
     */
    private void send(boolean switched) {
        if (config.aiProvider == null && !switched) return;
        String p = provider();
        String frame = Protocol.provider(Protocol.PROVIDER_ACCOUNT, null, switched);
        for (Vendor v : Vendor.values()) {
            if (v.provider.equals(p)) frame = Protocol.provider(Protocol.PROVIDER_OWN_KEY, v.id, key(v), switched);
        }
        session.sendFrame(frame);
    }

    private static Tr label(String provider) {
        return Tr.of(switch (provider) {
            case "own-key" -> "architect.settings.provider.own_key";
            case "own-openai" -> "architect.settings.provider.own_openai_key";
            default -> "architect.settings.provider.account";
        });
    }
}
