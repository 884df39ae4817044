package dk.solmevia.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * System toasts keyed by an {@link Id}; showing a toast replaces any toast under the same id.
 */
public final class Toasts {
    private Toasts() {}

    /** Toast identity with a display duration in milliseconds. */
    public static final class Id {
        final SystemToast.SystemToastId vanilla;

        public Id(long displayMs) {
            // Keep one Id instance and reuse it across show, hide and shown calls for the same
            // toast.
            this.vanilla = new SystemToast.SystemToastId(displayMs);
        }
    }

    /** Shows {@code title}/{@code body}, replacing any active toast under the same id. */
    public static void show(Minecraft mc, Id id, Component title, Component body) {
        // Hiding first makes a second show() replace the toast under this id instead of stacking a
        // new one.
        hide(mc, id);
        mc.gui.toastManager().addToast(new SystemToast(id.vanilla, title, body));
    }

    /** Removes the toast under {@code id}, if currently shown. */
    public static void hide(Minecraft mc, Id id) {
        SystemToast.forceHide(mc.gui.toastManager(), id.vanilla);
    }

    /** Whether a toast under {@code id} is currently shown. */
    public static boolean shown(Minecraft mc, Id id) {
        // The lookup matches both class and id, so only SystemToast instances under this id count.
        return mc.gui.toastManager().getToast(SystemToast.class, id.vanilla) != null;
    }
}
