/*
 * Renders the account sign-in card and redraws it to match the phase reported by AccountManager:
 * dev mode, signed out, signing in (with or without a login code, and before or after an email is
 * sent) or signed in. The card rebuilds whenever the manager notifies its listener, and from tick
 * while a resend countdown is running. The email text lives in a field that outlives each rebuild
 * and is cleared when the screen is removed. URLs go through open(), which refuses anything off
 * the backend's origin and can be redirected to a sink. The signed-in view adds the session's AI
 * status unless the card was made for sharing.
 */
package dk.solmevia.account;

import com.mojang.blaze3d.Blaze3D;

import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.gui.Input;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.ui.BrandButton;
import dk.solmevia.ui.CardScreen;
import dk.solmevia.ui.Clipboard;
import dk.solmevia.ui.render.BrandButtonStyle;

import java.net.URI;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/** The sign-in card for the current phase. */
public final class AccountScreen extends CardScreen {

    /**
     * Static, so one sink applies to every instance; when set, open() hands URLs to it instead of
     * Blaze3D.openUri.
     */
    private static @Nullable Consumer<String> browser;

    private final ArchitectSession session;
    private final AccountManager manager;
    /**
     * Detach handle returned by addListener; it is nulled after running so a second unsubscribe
     * does nothing.
     */
    private @Nullable Runnable unsubscribe;
    /**
     * These widget references are reset on each build and stay null when the current phase does
     * not create them, which keyPressed, typeEmail, afterBuild and browserIsDefault rely on.
     */
    private @Nullable Button signIn;
    private @Nullable EditBox emailBox;
    private @Nullable Button browserButton;

    /**
     * Holds the email text across rebuilds, since each build creates a new EditBox; the box's
     * responder keeps it in step with typing.
     */
    private String typed = "";
    /**
     * Countdown value last drawn, or -1 before the sent view has been built; tick compares it with
     * the manager to decide whether to rebuild.
     */
    private int shownSeconds = -1;
    /** True when only the sign-in matters, not AI access through the server. */
    private boolean sharingOnly;

    public AccountScreen(@Nullable Screen parent, ArchitectSession session, AccountManager manager) {
        super(c("architect.account.card.title"), parent);
        this.session = session;
        this.manager = manager;
    }

    /** The same card, without the server's AI status, since the question is sign-in. */
    public static AccountScreen forSharing(
            @Nullable Screen parent, ArchitectSession session, AccountManager manager) {
        AccountScreen screen = new AccountScreen(parent, session, manager);
        screen.sharingOnly = true;
        return screen;
    }

    /**
     * Overrides what "open this URL" does: the consumer is invoked with the exact URL
     * that would have been opened, instead of a real browser. Pass {@code null} to
     * restore the real path.
     */
    public static void devBrowser(@Nullable Consumer<String> sink) {
        browser = sink;
    }

    /** Opens a URL only if it is on the backend's origin. */
    static void open(String uri, String origin) {
        // The origin check comes first, so a rejected link reaches neither the sink nor the real
        // browser.
        if (!LoginLinks.isOwnPage(uri, origin)) {
            LoggerFactory.getLogger("architect")
                    .warn("Architect: not opening a sign-in link that isn't on the backend's origin");
            return;
        }
        // Read once into a local so the null check and the call see the same sink.
        Consumer<String> b = browser;
        if (b != null) b.accept(uri);
        else Blaze3D.openUri(URI.create(uri));
    }

    @Override
    protected void subscribe() {
        // Every manager change triggers a full rebuild of the card for the new state.
        unsubscribe = manager.addListener(this::rebuildWidgets);
    }

    @Override
    protected void unsubscribe() {
        if (unsubscribe != null) {
            unsubscribe.run();
            unsubscribe = null;
        }
    }

    @Override
    protected void build() {
        // Cleared before building so references from an earlier phase cannot outlive it.
        signIn = null;
        emailBox = null;
        browserButton = null;
        if (manager.devMode()) {
            line(c("architect.account.card.dev"), 0xFFA9B0B8);
            gap(8);
            button(c("architect.account.card.close"), b -> onClose());
            return;
        }
        switch (manager.state()) {
            case SIGNED_OUT -> buildSignedOut();
            case SIGNING_IN -> buildSigningIn();
            case SIGNED_IN -> buildSignedIn();
            // Any other state adds no widgets.
            default -> { }
        }
    }

    private void buildSignedOut() {
        line(c("architect.account.card.intro"), 0xFFFFFFFF);
        gap(4);
        line(c("architect.account.card.offline"), 0xFFA9B0B8);
        gap(4);
        line(c("architect.account.card.disclosure"), 0xFFA9B0B8);
        // The manager's failure, when present, is shown in red under the intro.
        Tr why = manager.failure();
        if (why != null) {
            gap(6);
            line(c(why), 0xFFFF6B5E);
        }
        gap(8);
        Button[] b = row(
                new Component[] {c("architect.account.sign_in"), c("architect.account.card.close")},
                new Button.OnPress[] {b0 -> signIn(), b0 -> onClose()});
        // row returns the buttons in label order, so index 0 is the sign-in button.
        signIn = b[0];
    }

    private void buildSigningIn() {
        LoginFlow.Code code = manager.code();
        // Without a code yet, only a verifying line and Cancel are shown.
        if (code == null) {
            line(c("architect.account.card.verifying"), 0xFFFFFFFF);
            gap(8);
            button(c("architect.account.card.cancel"), b -> manager.cancel());
            return;
        }
        AccountManager.EmailState es = manager.emailState();
        browserButton = button(c("architect.account.card.open_browser"), b -> openBrowser());
        line(c("architect.account.card.browser_hint"), 0xFFA9B0B8);
        gap(4);
        line(c("architect.account.card.check_name", code.mcName()), 0xFFF2C744);
        gap(6);
        line(c("architect.login.other_ways"), 0xFFA9B0B8);
        gap(2);
        if (es == AccountManager.EmailState.SENT) {
            line(c("architect.login.email.sent",
                    manager.emailMasked() == null ? "" : manager.emailMasked()), 0xFF5FAE3E);
            gap(4);
            int wait = manager.resendSeconds();
            // Recorded so tick notices a change: if resendSeconds moves from 30 to 29, the values
            // differ, the card rebuilds and the label shows 29.
            shownSeconds = wait;
            Component resend = wait > 0
                    ? c("architect.login.email.resend_wait", wait)
                    : c("architect.login.email.resend");
            // Resend is offered only while the manager still holds the typed address; otherwise
            // only Change appears.
            boolean canResend = manager.typedEmail() != null;
            BrandButtonStyle.Variant[] sec = {
                    BrandButtonStyle.Variant.SECONDARY, BrandButtonStyle.Variant.SECONDARY};
            if (canResend) {
                Button[] b = row(
                        new Component[] {resend, c("architect.login.email.change")},
                        new Button.OnPress[] {b0 -> manager.resendEmail(), b0 -> manager.changeEmail()},
                        sec);
                // The resend button becomes active only when the wait has reached exactly zero.
                b[0].active = wait == 0;
            } else {
                row(new Component[] {c("architect.login.email.change")},
                        new Button.OnPress[] {b0 -> manager.changeEmail()},
                        new BrandButtonStyle.Variant[] {BrandButtonStyle.Variant.SECONDARY});
            }
        } else {
            // Refills from the manager only when the local text is empty, so the user's own edits
            // win.
            if (typed.isEmpty() && manager.typedEmail() != null) typed = manager.typedEmail();
            boolean sending = es == AccountManager.EmailState.SENDING;
            // Send is at least 80 wide, or its text plus 16; the box takes the rest of the panel
            // less 10 on each side and a 4 gap, so with pw 300 and sendW 80 the box is 196 wide.
            int sendW = Math.max(80, font.width(c("architect.login.email.send")) + 16);
            EditBox box = new EditBox(font, px + 10, y, pw - 20 - sendW - 4, 20,
                    c("architect.login.email.label"));
            box.setMaxLength(254);
            box.setHint(c("architect.login.email.label"));
            box.setValue(typed);
            box.setResponder(v -> typed = v);
            // While an email is sending, both the box and Send are disabled.
            box.setEditable(!sending);
            emailBox = addRenderableWidget(box);
            Button send = addRenderableWidget(
                    BrandButton.of(c("architect.login.email.send"), b -> sendEmail())
                            .variant(BrandButtonStyle.Variant.SECONDARY)
                            .bounds(px + pw - 10 - sendW, y, sendW, 20)
                            .build());
            send.active = !sending;
            // The box and Send were added directly rather than through line or button, so y is
            // moved past the 20-high row plus a 4 gap by hand.
            y += 24;
            Tr err = manager.emailError();
            if (err != null) {
                line(c(err), 0xFFFF6B5E);
                gap(2);
            }
            line(c("architect.login.email.hint"), 0xFFA9B0B8);
        }
        gap(4);
        line(c("architect.login.email.or_code", code.userCode(), code.verificationUri()), 0xFFA9B0B8);
        int copyW = font.width(c("architect.account.card.copy_link")) + 16;
        addRenderableWidget(
                BrandButton.of(c("architect.account.card.copy_link"), b -> copyLink())
                        .variant(BrandButtonStyle.Variant.SECONDARY)
                        .bounds(px + 10, y + 1, copyW, 16)
                        .build());
        // Skips the 16-high copy button drawn at y + 1, plus spacing.
        y += 22;
        String privacy = privacyUrl();
        // The privacy button appears only when an origin can be derived from the manager.
        if (privacy != null) {
            row(new Component[] {c("architect.login.email.privacy"), c("architect.account.card.cancel")},
                    new Button.OnPress[] {b -> open(privacy, manager.origin()), b -> manager.cancel()},
                    new BrandButtonStyle.Variant[] {BrandButtonStyle.Variant.SECONDARY,
                            BrandButtonStyle.Variant.SECONDARY});
        } else {
            row(new Component[] {c("architect.account.card.cancel")},
                    new Button.OnPress[] {b -> manager.cancel()},
                    new BrandButtonStyle.Variant[] {BrandButtonStyle.Variant.SECONDARY});
        }
    }

    @org.jspecify.annotations.Nullable
    private String privacyUrl() {
        String base = IdentityProof.originOf(manager.origin());
        // Null when no origin can be derived; the resulting link still passes through open's
        // origin check.
        return base == null ? null : base + "/privacy.html";
    }

    public void sendEmail() {
        // Sends the kept text, not a fresh read of the box; the responder keeps them the same.
        manager.sendEmail(typed);
    }

    public void typeEmail(String email) {
        typed = email;
        // The box exists only in the unsent email view; elsewhere only the field changes.
        if (emailBox != null) emailBox.setValue(email);
    }

    @Override
    protected void afterBuild() {
        // While signing in, the browser button takes initial focus, which browserIsDefault
        // reports.
        if (browserButton != null && manager.state() == AccountManager.State.SIGNING_IN) {
            setInitialFocus(browserButton);
        }
    }

    @Override
    public boolean keyPressed(Input.Key e) {
        // Enter or keypad Enter in the email box sends.
        if (emailBox != null && emailBox.isFocused()
                && (e.key() == 40 || e.key() == 88)) {
            sendEmail();
            // Returning true consumes the key so the superclass does not also handle it.
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild so the resend countdown stays current.
        if (manager.state() == AccountManager.State.SIGNING_IN
                && manager.emailState() == AccountManager.EmailState.SENT
                && manager.resendSeconds() != shownSeconds) this.rebuildWidgets();
    }

    @Override
    public void removed() {
        // Clears the local copy and asks the manager to forget its own, so a later card does not
        // start with the address.
        typed = "";
        manager.forgetEmail();
        super.removed();
    }

    private void buildSignedIn() {
        var a = manager.account();
        // With no account record the name line is left out, but the rest of the view still builds.
        if (a != null) {
            line(c("architect.account.card.signed_in", a.mcName(), a.emailMasked()), 0xFFFFFFFF);
        }
        // The sharing card stops here with Sign out and Close, never reading the session's AI
        // status.
        if (sharingOnly) {
            gap(4);
            line(c("architect.account.card.sharing_only"), 0xFFA9B0B8);
            gap(8);
            row(new Component[] {c("architect.account.sign_out"), c("architect.account.card.close")},
                    new Button.OnPress[] {b -> manager.signOut(), b -> onClose()});
            return;
        }
        ServerMessage.AccountInfo info = session.accountInfo();
        gap(4);
        // A replaced session outranks the account info and is the only case that adds a Reconnect
        // button.
        if (session.replaced()) {
            line(c("architect.account.reconnect_hint"), 0xFFF2C744);
        } else if (info == null) {
            line(c("architect.account.card.checking"), 0xFFA9B0B8);
        } else if (info.ai()) {
            line(c("architect.account.card.ai_ready"), 0xFF5FAE3E);
        } else {
            // Unknown or null reason keys fall back to the not-allowed text through
            // AccountTexts.reason.
            line(c(AccountTexts.reason(info.reasonKey())), 0xFFF2C744);
        }
        gap(4);
        line(c("architect.account.card.disclosure"), 0xFFA9B0B8);
        gap(8);
        if (session.replaced()) {
            row(new Component[] {c("architect.account.reconnect"),
                            c("architect.account.sign_out"), c("architect.account.card.close")},
                    new Button.OnPress[] {b -> session.reconnect(), b -> manager.signOut(), b -> onClose()});
        } else {
            row(new Component[] {c("architect.account.sign_out"), c("architect.account.card.close")},
                    new Button.OnPress[] {b -> manager.signOut(), b -> onClose()});
        }
    }

    public void openBrowser() {
        // The loopback page texts are resolved to plain strings here, in the current language,
        // before reaching the manager.
        manager.openBrowser(c("architect.login.loopback.page_title").getString(),
                c("architect.login.loopback.page_body").getString());
    }

    public void copyLink() {
        LoginFlow.Code c = manager.code();
        // Does nothing while there is no login code.
        if (c != null) Clipboard.set(c.verificationUri());
    }

    public void signIn() {
        manager.signIn();
    }

    public void refresh() {
        this.rebuildWidgets();
    }

    public boolean browserIsDefault() {
        // True only while the browser button exists and holds focus.
        return browserButton != null && this.getFocused() == browserButton;
    }

    public @Nullable String shownCode() {
        LoginFlow.Code c = manager.code();
        // Null whenever the manager has no login code.
        return c == null ? null : c.userCode();
    }
}
