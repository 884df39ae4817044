package dk.solmevia.net;

import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;
import dk.solmevia.settings.Settings;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Messages the relay/backend pushes to the terminal. */
public sealed interface ServerMessage {

    /**
     * @param protocol server protocol version.
     * @param errorReports whether error reports are enabled.
     * @param engineer whether the player is flagged as an engineer.
     * @param latestModVersion newest published mod release, or null when unknown.
     * @param latestModFile the newest release's JAR file name.
     * @param minModVersion minimum mod version this backend supports.
     */
    record Welcome(String sessionId, int protocol, boolean errorReports, boolean engineer,
                   @Nullable String latestModVersion, @Nullable String latestModFile,
                   @Nullable String minModVersion) implements ServerMessage {
        /** Compatibility constructors: update info is appended last and stays optional. */
        public Welcome(final String sessionId, final int protocol, final boolean errorReports,
                       final boolean engineer) {
            // Update info left null, meaning unknown: no latest release, file or minimum version
            // was sent.
            this(sessionId, protocol, errorReports, engineer, null, null, null);
        }

        /**
         * Chains through the four-argument constructor, so the player is not flagged as an
         * engineer.
         */
        public Welcome(final String sessionId, final int protocol, final boolean errorReports) {
            this(sessionId, protocol, errorReports, false);
        }

        /**
         * Error reports and engineer flag both default to false.
         */
        public Welcome(final String sessionId, final int protocol) {
            this(sessionId, protocol, false, false);
        }
    }

    /** @param mode the reply's mode, when one was set. */
    record ReplyStart(String messageId, @Nullable String mode) implements ServerMessage {
        /**
         * A reply started without a mode carries a null mode.
         */
        public ReplyStart(final String messageId) {
            this(messageId, null);
        }
    }

    record ReplyDelta(String messageId, String text) implements ServerMessage {}

    /** @param usage token/cost usage report, or null. */
    record ReplyEnd(String messageId, @Nullable JsonObject usage) implements ServerMessage {}

    /** A reply withdrawn after it started. */
    record ReplyRetracted(String messageId, Tr text) implements ServerMessage {}

    record ToolCall(String callId, String name, JsonObject args) implements ServerMessage {}

    /**
     * @param text structured description; {@code message} is the flat rendering.
     */
    record Error(String code, String message, @Nullable String messageId, @Nullable Tr text) implements ServerMessage {
        /**
         * Without a structured text, the flat message is the only rendering.
         */
        public Error(final String code, final String message, @Nullable final String messageId) {
            this(code, message, messageId, null);
        }
    }

    /**
     * @param planUsedPct percent of the plan allowance used (0–100), or null.
     * @param planState managed-plan state, or null.
     * @param style    the style this reply ran at, or null.
     * @param tier     optional model tier.
     * @param tierCostRatio optional per-request cost multiplier of the tier.
     * @param planResetsAt when the plan allowance resets, or null.
     * @param contextUsedPct how much of the model's context window the conversation used, in percent.
     */
    record Status(String provider, String model, boolean screenshots, @Nullable Integer planUsedPct,
                  @Nullable String planState, @Nullable String style, @Nullable String tier,
                  @Nullable Double tierCostRatio, @Nullable Long planResetsAt,
                  @Nullable Integer contextUsedPct) implements ServerMessage {
        /** Compatibility constructor without the plan fields. */
        public Status(final String provider, final String model, final boolean screenshots) {
            // Chains through the six-argument constructor and on down, so every plan, style, tier,
            // reset and context field ends up null.
            this(provider, model, screenshots, null, null, null);
        }

        /** Compatibility constructor without style/tier/resetsAt/context. */
        public Status(final String provider, final String model, final boolean screenshots,
                      @Nullable final Integer planUsedPct, @Nullable final String planState) {
            // Style is null here; the chain continues to the eight-argument constructor.
            this(provider, model, screenshots, planUsedPct, planState, null);
        }

        /** Compatibility constructor without tier/resetsAt/context. */
        public Status(final String provider, final String model, final boolean screenshots,
                      @Nullable final Integer planUsedPct, @Nullable final String planState,
                      @Nullable final String style) {
            // Tier and its cost ratio are null.
            this(provider, model, screenshots, planUsedPct, planState, style, null, null);
        }

        /** Compatibility constructor without resetsAt/context. */
        public Status(final String provider, final String model, final boolean screenshots,
                      @Nullable final Integer planUsedPct, @Nullable final String planState,
                      @Nullable final String style, @Nullable final String tier,
                      @Nullable final Double tierCostRatio) {
            // The last step before the canonical constructor: plan reset time and context use are
            // null.
            this(provider, model, screenshots, planUsedPct, planState, style, tier, tierCostRatio,
                    null, null);
        }

        /** The normalized tier when present, else the normalized model. */
        public @Nullable String effectiveTier() {
            // A tier that normalizes to null falls back to the model, so the result is null only
            // when both normalize to null.
            final String t = Settings.normalizeModel(this.tier);
            return t != null ? t : Settings.normalizeModel(this.model);
        }
    }

    /** Context items for the next turn. */
    record ContextInfo(List<Tr> items) implements ServerMessage {}

    /** Settings the server changed. */
    record SettingsChanged(@Nullable Boolean planFirst) implements ServerMessage {}

    /** A notice shown in the conversation, optionally tied to a reply. */
    record Notice(Tr text, @Nullable String messageId) implements ServerMessage {}

    /**
     * @param buildName name of the build, or null.
     * @param version   the build version the materials are listed for, or null.
     */
    record MaterialsInfo(@Nullable String buildName, @Nullable Integer version, List<MaterialItem> items)
            implements ServerMessage {}

    /**
     * Not a ServerMessage itself; it only appears inside MaterialsInfo.items.
     */
    record MaterialItem(String item, int count) {}

    /** The remembered notes, with an optional notice. */
    record MemoryInfo(List<MemoryItem> items, @Nullable Tr notice) implements ServerMessage {}

    /**
     * @param enforced  whether the note is enforced.
     * @param auto      whether the note was written automatically.
     */
    record MemoryItem(int n, String scope, @Nullable String baseName, String text, boolean enforced,
                      boolean auto) {
        /** Compatibility constructor: {@code auto} defaults to false. */
        public MemoryItem(final int n, final String scope, @Nullable final String baseName,
                          final String text, final boolean enforced) {
            // Notes from senders without the flag count as written by hand.
            this(n, scope, baseName, text, enforced, false);
        }
    }

    /**
     * @param builds the builds carried by the resumed conversation.
     * @param conversationId the resumed conversation's id.
     * @param readOnly whether the resumed conversation is read-only.
     * @param worldLabel label of the world.
     */
    record SessionResumed(boolean resumed, @Nullable String worldId, @Nullable String dimension,
                          List<Tr> items, List<HistoryItem> history, int pending,
                          @Nullable String conversationId, boolean readOnly,
                          @Nullable String worldLabel, List<BuildRef> builds) implements ServerMessage {
        /** Compatibility constructors: the read-only fields are optional on the wire. */
        public SessionResumed(final boolean resumed, @Nullable final String worldId,
                              @Nullable final String dimension, final List<Tr> items,
                              final List<HistoryItem> history, final int pending) {
            // No conversation id, not read-only, no world label, and an empty immutable builds
            // list.
            this(resumed, worldId, dimension, items, history, pending, null, false, null, List.of());
        }
    }

    /** A build name plus version. */
    record BuildRef(String name, int version, @Nullable String build) {
        /**
         * A reference without a build value carries null.
         */
        public BuildRef(final String name, final int version) {
            this(name, version, null);
        }
    }

    /**
     * One page of past conversations.
     * @param worlds worlds the conversations belong to.
     */
    record HistoryInfo(List<HistoryEntry> items, int page, int pages,
                       int total, List<WorldRef> worlds) implements ServerMessage {}

    /**
     * @param updated last update time.
     * @param current whether this conversation is the one currently open.
     */
    record HistoryEntry(String conversationId, String worldId, String worldLabel,
                        @Nullable String dimension, long started, long updated,
                        String summary, List<BuildRef> builds, boolean current) {}

    /** A world the player has conversations in, for {@link HistoryInfo#worlds()}. */
    record WorldRef(String worldId, String worldLabel) {}

    /**
     * Each compatibility constructor fills the components it lacks with empty or zero values,
     * ending at the canonical one.
     */
    record HistoryItem(boolean player, String text, @Nullable String messageId, List<ProgressStep> progress,
                       long progressMs, int images, boolean retracted, int marks) {
        /** Compatibility constructors: progress, image count, retraction and marks are optional on the wire. */
        public HistoryItem(final boolean player, final String text, @Nullable final String messageId) {
            // Empty progress, 0 ms and no images; the six-argument constructor then sets retracted
            // false and marks 0.
            this(player, text, messageId, List.of(), 0L, 0);
        }

        public HistoryItem(final boolean player, final String text, @Nullable final String messageId,
                           final List<ProgressStep> progress, final long progressMs) {
            // Image count 0.
            this(player, text, messageId, progress, progressMs, 0);
        }

        public HistoryItem(final boolean player, final String text, @Nullable final String messageId,
                           final List<ProgressStep> progress, final long progressMs, final int images) {
            // Not retracted, marks 0.
            this(player, text, messageId, progress, progressMs, images, false, 0);
        }

        public HistoryItem(final boolean player, final String text, @Nullable final String messageId,
                           final List<ProgressStep> progress, final long progressMs, final int images,
                           final boolean retracted) {
            // Marks 0.
            this(player, text, messageId, progress, progressMs, images, retracted, 0);
        }
    }

    /**
     * The same ProgressStep type is stored per reply in HistoryItem.progress.
     */
    record Progress(String messageId, ProgressStep step) implements ServerMessage {}

    /** One progress step of a reply. */
    record ProgressStep(String stepId, Tr text, String state, @Nullable Tr reason) {}

    /** A shared payload of the given type. */
    record Share(String type, JsonObject body) implements ServerMessage {}

    /**
     * Account-page data.
     * @param shareConversations the share-conversations setting, or null.
     * @param askShareConversations whether the player should be asked to share conversations.
     */
    record AccountInfo(String emailMasked, @Nullable String mcName, boolean ai, @Nullable String reasonKey,
                       @Nullable Boolean improvementData, @Nullable Integer usagePct,
                       @Nullable Long usageResetsAt, @Nullable Integer extraCredits,
                       @Nullable Boolean shareConversations,
                       boolean askShareConversations) implements ServerMessage {
        /** Compatibility constructors: conversation-sharing fields are optional on the wire. */
        public AccountInfo(final String emailMasked, @Nullable final String mcName, final boolean ai,
                           @Nullable final String reasonKey, @Nullable final Boolean improvementData,
                           @Nullable final Integer usagePct, @Nullable final Long usageResetsAt,
                           @Nullable final Integer extraCredits) {
            // Sharing setting unknown (null) and the player is not asked about it.
            this(emailMasked, mcName, ai, reasonKey, improvementData, usagePct, usageResetsAt,
                    extraCredits, null, false);
        }

        /** Compatibility constructor: the usage and credit fields are optional on the wire. */
        public AccountInfo(final String emailMasked, @Nullable final String mcName, final boolean ai,
                           @Nullable final String reasonKey, @Nullable final Boolean improvementData) {
            // Usage, reset time and extra credits are null; chains through the eight-argument
            // constructor.
            this(emailMasked, mcName, ai, reasonKey, improvementData, null, null, null);
        }

        /** Compatibility constructor: limits/opt-in are optional on the wire. */
        public AccountInfo(final String emailMasked, @Nullable final String mcName, final boolean ai,
                           @Nullable final String reasonKey) {
            // Improvement-data setting unknown (null).
            this(emailMasked, mcName, ai, reasonKey, null);
        }

        /** Returns a copy with the given improvement-data setting. */
        public AccountInfo withImprovementData(@Nullable final Boolean value) {
            // Only improvementData changes; every other component is copied in canonical order.
            // usagePct and extraCredits are both Integer, so swapping them here would still
            // compile; keep the order in step when components are added.
            return new AccountInfo(this.emailMasked, this.mcName, this.ai, this.reasonKey,
                    value, this.usagePct, this.usageResetsAt, this.extraCredits,
                    this.shareConversations, this.askShareConversations);
        }

        /**
         * Returns a copy with the given share-conversations setting and every other component
         * unchanged, including askShareConversations.
         */
        public AccountInfo withShareConversations(@Nullable final Boolean value) {
            return new AccountInfo(this.emailMasked, this.mcName, this.ai, this.reasonKey,
                    this.improvementData, this.usagePct, this.usageResetsAt, this.extraCredits,
                    value, this.askShareConversations);
        }
    }

    /** Studio drafts the backend holds for this player. */
    record StudioListInfo(List<StudioItem> items) implements ServerMessage {}

    /** One held draft. */
    record StudioItem(String sendId, String name, int version, int sizeX, int sizeY, int sizeZ,
                      int blocks, String sentAt) {}

    /** The number of held Studio drafts changed. */
    record StudioChanged(int count) implements ServerMessage {}

    /** A credit change with a message to show. */
    record AccountNotice(int credits, String text) implements ServerMessage {}

    /** Fallback for message types this client doesn't know. */
    record Unknown(String type) implements ServerMessage {}
}
