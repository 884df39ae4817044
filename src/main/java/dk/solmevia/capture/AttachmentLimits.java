package dk.solmevia.capture;

/** Shared limits for per-message attachments. */
public final class AttachmentLimits {
	/**
	 * Character budget for one request frame.
	 */
	public static final long MAX_FRAME_CHARS = 12L * 1024 * 1024;
	/**
	 * Pending attachments may use most of the frame.
	 */
	public static final long MAX_PENDING_CHARS = MAX_FRAME_CHARS * 11 / 12;

	/** Most attachments that may wait at once. */
	public static final int MAX_PENDING = 5;

	/** Before base64 overhead. */
	public static final long MAX_LITEMATIC_BYTES = 8L * 1024 * 1024;
	/**
	 * Largest image file accepted.
	 */
	public static final long MAX_IMAGE_FILE_BYTES = 20L * 1024 * 1024;

	/**
	 * Largest encoded WebP image.
	 */
	public static final long MAX_WEBP_BYTES = 3840L * 1024;

	/** Default long side for captured images. */
	public static final int DEFAULT_LONG_SIDE = 1024;

	/** Largest long side allowed. */
	public static final int MAX_LONG_SIDE = 1568;
	/**
	 * Shortest side allowed for captured images.
	 */
	public static final int MIN_SIDE = 64;

	/** Quality used for JPEG encoding. */
	public static final float JPEG_QUALITY = 0.85f;

	/**
	 * Holds constants only; never instantiated.
	 */
	private AttachmentLimits() {
	}
}
