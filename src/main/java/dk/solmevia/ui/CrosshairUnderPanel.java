package dk.solmevia.ui;

import dk.solmevia.capture.ScreenCapture;
import dk.solmevia.compat.Hud;

import net.minecraft.client.Minecraft;

/**
 * Hides the world's crosshair while the terminal panel covers it.
 */
public final class CrosshairUnderPanel {

	private CrosshairUnderPanel() {
	}

	/** Wire {@link #hidden} into {@link Hud}'s crosshair channel: the crosshair is drawn only while it is false. */
	public static void install() {
		// Hud draws the crosshair while this supplier is true, hence the negation. It is asked on
		// each check, not once.
		Hud.crosshairWhen(() -> !CrosshairUnderPanel.hidden());
	}

	/**
	 * True while the terminal screen is up, is not hidden for a capture, and its panel covers the crosshair. The panel edge comes from what the screen reports ({@code ArchitectScreen.panelX}/{@code sidebarW}).
	 */
	public static boolean hidden() {
		// All three must hold. The panel's left edge is taken as panelX minus sidebarW.
		return Minecraft.getInstance().gui.screen() instanceof ArchitectScreen s
			&& !ScreenCapture.hidingTerminal()
			&& PanelResize.coversCrosshair(s.width, s.panelX() - s.sidebarW());
	}
}
