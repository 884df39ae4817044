package dk.solmevia.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The shared Gson instances; each is thread-safe and honours {@code @JsonAdapter}. */
public final class Gsons {

    /** Compact, nulls omitted: wire frames and small files. */
    public static final Gson PLAIN = new Gson();
    /** Compact, nulls written: frames where {@code null} is a real value. */
    public static final Gson NULLS = new GsonBuilder().serializeNulls().create();
    /** Pretty printed: files a player may open. */
    public static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    /** Compact, without HTML escaping, so stored text stays as written. */
    public static final Gson NO_HTML = new GsonBuilder().disableHtmlEscaping().create();

    private Gsons() {
    }
}
