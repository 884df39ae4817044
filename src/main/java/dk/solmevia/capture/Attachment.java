package dk.solmevia.capture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.i18n.Tr;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One attachment sent along with a message.
 *
 * @param kind      {@code screenshot}, {@code image} or {@code litematic}
 * @param mediaType the media type of {@code data};
 *                  {@link AttachmentLimits#LITEMATIC_MEDIA_TYPE} for schematics
 * @param width     {@code 0} when there are no dimensions to report
 * @param extra     kind-specific additions copied into the JSON part; may be null
 */
public record Attachment(String kind, String mediaType, String data, @Nullable String name, int width, int height, long bytes, @Nullable JsonObject extra) {
	public static final String SCREENSHOT = "screenshot";
	public static final String IMAGE = "image";
	public static final String LITEMATIC = "litematic";

	/** Media type sent for litematic schematics. */
	public static final String LITEMATIC_MEDIA_TYPE = "application/x-litematic";

	/** Approximate characters of request body this contributes, for {@link AttachmentLimits#MAX_FRAME_CHARS}. */
	public long frameChars() {
		// Estimate only, not exact JSON length: each name character counts as six. Example: 1000
		// data chars and name "a.png" give 1000 + 256 + 30 = 1286, plus the extra's JSON length.
		return this.data.length() + 256 + (this.name == null ? 0 : this.name.length() * 6L) + (this.extra == null ? 0 : this.extra.toString().length());
	}

	/**
	 * The part object itself, {@code kind} included.
	 *
	 * <p>{@code name} is omitted rather than null when there is none.
	 */
	public JsonObject toJson() {
		final JsonObject o = new JsonObject();
		o.addProperty("kind", this.kind);
		o.addProperty("media_type", this.mediaType);
		if (this.name != null)
		o.addProperty("name", this.name);

		// Dimensions go out only when both are positive; a width of 0 means none to report.
		if (this.width > 0 && this.height > 0) {
		o.addProperty("width", this.width);
		o.addProperty("height", this.height);
	}

		o.addProperty("bytes", this.bytes);
		if (this.extra != null) {
		// Extra keys come after the fixed ones, so a same-named key replaces kind, media_type,
		// name or bytes.
		for (final Map.Entry<String, JsonElement> e : this.extra.entrySet())
		o.add(e.getKey(), e.getValue());
	}

		// Added last, so no extra entry can replace the data.
		o.addProperty("data", this.data);

		return o;
	}

	/** Short label for the prompt panel: name, dimensions when known, and size. */
	public Tr label() {
		// An explicit name wins. Screenshots fall back to a translated label; other kinds use
		// their source, then their kind.
		final Object n = this.name != null ? this.name : this.kind.equals(SCREENSHOT) ? Tr.of("architect.attach.screenshot") : this.imageName();

		/* Images also show their dimensions. */
		if (this.width > 0 && this.height > 0)
		return Tr.of("architect.attach.label_image", n, this.width + "×" + this.height, Attachment.humanBytes(this.bytes));

		return Tr.of("architect.attach.label", n, Attachment.humanBytes(this.bytes));
	}

	/**
	 * Name for an unnamed attachment, chosen by its {@code source} extra; the kind otherwise.
	 */
	private Object imageName() {
		// A missing or non-primitive source reads as "", which falls through to the kind.
		final String source = this.extra != null && this.extra.has("source") && this.extra.get("source").isJsonPrimitive()
			? this.extra.get("source").getAsString() : "";

		return switch (source) {
			case "view" -> Tr.of("architect.attach.view");
			case "clipboard" -> Tr.of("architect.attach.pasted");
			default -> this.kind;
		};
	}

	/**
	 * Examples: 1023 gives "1023 B", 1536 rounds to "2 KB", 1572864 gives "1.5 MB". Locale.ROOT
	 * keeps the decimal point a dot.
	 */
	public static String humanBytes(final long b) {
		if (b < 1024) {
		return b + " B";
	}
		if (b < 1024 * 1024) {
		return Math.round(b / 1024.0) + " KB";
	}
		return String.format(java.util.Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0));
	}
}
