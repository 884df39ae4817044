package dk.solmevia.account;

import dk.solmevia.i18n.Tr;
import dk.solmevia.net.AccessProvider;
import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.sharing.ProofGate;
import dk.solmevia.sharing.SessionJoiner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account client: sign-in (device code, a one-click loopback listener, or an email link),
 * refresh, sign-out, and the revocation hook.
 *
 * <p>State changes happen on the client thread, so state is plain fields here; all network
 * work runs on a worker. Observers subscribe with {@link #addListener}.
 *
 * <p>In dev mode, and whenever not signed in, {@link #accessToken()} answers {@code null}.
 *
 * <p>Tokens live in an access token (memory) and a refresh token ({@link AccountFile}).
 * Only an HTTP 401 from a refresh signs us out; other failures keep the account. A
 * {@code generation} counter lets sign-out discard a refresh that is still in flight.
 */
public final class AccountManager implements AccessProvider {
	public enum State {
		SIGNED_OUT, SIGNING_IN, SIGNED_IN
	}

	/** Where the email box stands, see {@link #sendEmail}. */
	public enum EmailState {
		FORM, SENDING, SENT
	}

	private static final Logger LOG = LoggerFactory.getLogger("architect");

	/** Reuse an access token only with margin to spare. */
	static final long ACCESS_MARGIN_MS = 60_000;

	private final String origin;
	private final AccountFile file;
	private final DeviceApi api;
	private final SessionJoiner joiner;
	/** Proof gate armed for the link phase of each sign-in. */
	private final ProofGate gate = new ProofGate(System::currentTimeMillis);
	private final String modVersion;
	private final String mcVersion;
	private final Executor worker;
	private final Executor clientThread;
	private final LongSupplier clock;
	private final LoginFlow.Pause pause;
	private final boolean devMode;

	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private State state = State.SIGNED_OUT;
	private @Nullable Account account;
	private @Nullable String accessToken;
	/** A deadline on {@code clock}. */
	private long accessExpiresAt;
	private LoginFlow.@Nullable Code code;
	private @Nullable Tr failure;
	private @Nullable AtomicBoolean attempt;
	/** Set once the loopback listener has claimed the in-flight sign-in: the device flow then
	 * stops and delivers nothing. {@code attempt} is what actually discards. */
	private @Nullable AtomicBoolean claimed;
	/** The running one-click listener, or {@code null}. */
	private @Nullable LoopbackListener loopback;
	private Consumer<String> browser = url -> AccountScreen.open(url, origin());
	private LoopbackStarter loopbackStarter = LoopbackListener::start;
	private @Nullable CompletableFuture<AccessProvider.Refresh> inFlight;

	private EmailState emailState = EmailState.FORM;
	private @Nullable String emailMasked;
	/** A {@code clock} deadline, {@code 0} if we may resend right now. */
	private long resendAt;
	/** Why the last send was refused, if it was. */
	private @Nullable Tr emailError;
	/** The email as typed. */
	private @Nullable String typedEmail;
	/** Bumped by everything that means "the box changed under you": a reply to a send
	 * you already replaced, or to one from before a cancel, applies to nothing. */
	private int emailGen;
	/** Bumped by {@link #forget}: discards an in-flight refresh and any token it would bring back. */
	private int generation;

	public AccountManager(String origin, AccountFile file, DeviceApi api, SessionJoiner joiner, String modVersion,
			String mcVersion, boolean devMode, Executor worker, Executor clientThread, LongSupplier clockMillis,
			LoginFlow.Pause pause) {
		this.origin = origin;
		this.file = file;
		this.api = api;
		this.joiner = joiner;
		this.modVersion = modVersion;
		this.mcVersion = mcVersion;
		this.devMode = devMode;
		this.worker = worker;
		this.clientThread = clientThread;
		this.clock = clockMillis;
		this.pause = pause;

		// In dev mode the stored account is not loaded.
		if (!devMode) {
			// Only the refresh token is restored. accessToken stays null, so the first prepare()
			// refreshes.
			var a = file.load(origin);
			if (a != null) {
				account = a;
				state = State.SIGNED_IN;
			}
		}
	}

	public State state() {
		return state;
	}

	public boolean devMode() {
		return devMode;
	}

	public String origin() {
		return origin;
	}

	public @Nullable Account account() {
		return account;
	}

	public LoginFlow.@Nullable Code code() {
		return code;
	}

	public @Nullable Tr failure() {
		return failure;
	}

	public EmailState emailState() {
		return emailState;
	}

	public @Nullable String emailMasked() {
		return emailMasked;
	}

	public @Nullable Tr emailError() {
		return emailError;
	}

	/** The last address a link was requested for, used for resending. */
	public @Nullable String typedEmail() {
		return typedEmail;
	}

	/** Whole seconds left before another link may be requested; {@code 0} means "resend now". */
	public int resendSeconds() {
		// Rounds up, so the display never shows 0 while a wait remains. For example, 1500 ms left
		// gives (1500 + 999) / 1000 = 2, and 1 ms gives 1. A deadline already passed can give a
		// negative value, which is clamped to 0.
		return (int) Math.max(0, (resendAt - clock.getAsLong() + 999) / 1000);
	}

	/** Returns a handle that removes the listener again. */
	public Runnable addListener(Runnable l) {
		listeners.add(l);
		return () -> listeners.remove(l);
	}

	/**
	 * One failing listener is logged and the rest still run.
	 */
	private void changed() {
		for (var l : listeners) {
			try {
				l.run();
			} catch (RuntimeException e) {
				LOG.warn("Architect: account listener failed", e);
			}
		}
	}

	@Override
	public boolean needsLogin() {
		return !devMode && state != State.SIGNED_IN;
	}

	@Override
	public @Nullable String accessToken() {
		return !devMode && state == State.SIGNED_IN ? accessToken : null;
	}

	private boolean accessFresh() {
		// A token counts as fresh only while more than ACCESS_MARGIN_MS of its life is left. With
		// 90 s left it is reused. With 50 s left, prepare() refreshes instead.
		return accessToken != null && clock.getAsLong() + ACCESS_MARGIN_MS < accessExpiresAt;
	}

	@Override
	public CompletableFuture<Boolean> prepare() {
		if (devMode) return CompletableFuture.completedFuture(true);
		if (state != State.SIGNED_IN) return CompletableFuture.completedFuture(false);
		if (accessFresh()) return CompletableFuture.completedFuture(true);
		return refresh().thenApply(r -> r == Refresh.OK);
	}

	@Override
	public synchronized CompletableFuture<Refresh> refresh() {
		// Concurrent callers share one refresh. Without this, two refreshes could race, and each
		// would rotate the refresh token.
		if (inFlight != null) return inFlight;
		var a = account;
		if (devMode || a == null || state != State.SIGNED_IN) return CompletableFuture.completedFuture(Refresh.FAILED);

		var result = new CompletableFuture<Refresh>();
		inFlight = result;
		var gen = generation;

		worker.execute(() -> {
			Refresh outcome;
			Tokens t = null;
			try {
				t = api.refresh(a.refreshToken());
				boolean saved = false;
				boolean stale;
				// Under the lock that sign-out also takes: a stored result must be the one it deletes.
				synchronized (this) {
					// Checked under the same lock in which forget() bumps generation and deletes
					// the file. So either this save happens before that delete, or it is skipped.
					stale = gen != generation;
					if (!stale) saved = file.save(a.withTokens(t));
				}
				if (stale) {
					// Superseded by a sign-out: revoke the fresh tokens.
					logoutQuietly(t.refreshToken());
					t = null;
					outcome = Refresh.FAILED;
				} else {
					if (!saved) {
						LOG.warn(
							"Architect: could not save the refreshed account file; signing in again may be needed after a restart");
					}
					outcome = Refresh.OK;
				}
			} catch (ApiException e) {
				// Only a 401 ends the session. Any other status, such as a timeout or 5xx, keeps
				// the account for a later retry.
				outcome = e.status() == 401 ? Refresh.SIGNED_OUT : Refresh.FAILED;
				LOG.info("Architect: account refresh failed ({})", e.code());
			} catch (RuntimeException e) { // class name only
				LOG.warn("Architect: account refresh failed unexpectedly: {}", e.getClass().getSimpleName());
				outcome = Refresh.FAILED;
			}
			var got = t;
			var done = outcome;

			clientThread.execute(() -> {
				synchronized (this) {
					// Cleared before the future completes, so a caller that reacts to the result
					// by calling refresh() again starts a new request. Otherwise it would be
					// handed this finished one.
					inFlight = null;
				}
				// Apply only if our login still exists and signing out has not superseded us.
				if (done == Refresh.OK && got != null && account != null && state == State.SIGNED_IN
						&& gen == generation) {
					account = account.withTokens(got);
					setAccess(got);
				} else if (done == Refresh.SIGNED_OUT && gen == generation) {
					forget(Tr.of("architect.account.signed_out_by_backend"));
				}
				// FAILED changes nothing: keep the account, retry at the next prepare().
				result.complete(done);
			});
		});
		return result;
	}

	/** The backend has dropped this device, so we are signed out. */
	@Override
	public void revoked() {
		if (!devMode && state != State.SIGNED_OUT) forget(Tr.of("architect.account.revoked"));
	}

	private void setAccess(Tokens t) {
		accessToken = t.accessToken();
		// accessExpiresIn is in seconds. For example, 3600 gives a deadline of clock + 3,600,000
		// ms. A negative value is clamped to 0, so such a token is never fresh.
		accessExpiresAt = clock.getAsLong() + Math.max(0, t.accessExpiresIn()) * 1000L;
	}

	/** Drops the account and any sign-in in progress without logging out at the backend;
	 * {@code why} becomes the failure shown, if any. */
	private void forget(@Nullable Tr why) {
		synchronized (this) {
			// Bumped under the lock before the delete, pairing with the stale check in refresh().
			generation++;
			file.delete();
		}
		account = null;
		accessToken = null;
		code = null;
		attempt = null;
		claimed = null;
		closeLoopback();
		clearEmail();
		failure = why;
		state = State.SIGNED_OUT;
		changed();
	}

	/** Sign in with the plain device code. */
	public void signIn() {
		signIn(false);
	}

	/**
	 * Starts a sign-in and flips to {@code SIGNING_IN} before the first HTTP call went
	 * anywhere, so a second click cannot start a second attempt. Does nothing unless signed out.
	 * Arms the {@code link} gate.
	 */
	public void signIn(boolean autoOpen) {
		if (devMode || state != State.SIGNED_OUT) return;
		// The flags belong to this attempt, not to whatever fields it finds when it lands:
		// a newer attempt may own the fields by then.
		var mine = new AtomicBoolean();
		var took = new AtomicBoolean();
		attempt = mine;
		claimed = took;
		closeLoopback();
		code = null;
		clearEmail();
		failure = null;
		state = State.SIGNING_IN;
		// Armed once per attempt, before the flow that consumes it starts.
		gate.arm("link");
		changed();
		var flow = new LoginFlow(api, joiner, gate, origin, modVersion, mcVersion, pause, clock);

		worker.execute(() -> {
			Tokens tokens = null;
			LoginFlow.Failure fail = null;
			try {
				tokens = flow.run(
					c -> clientThread.execute(() -> {
						// Ignores a code from an attempt that was cancelled or replaced after the
						// flow started.
						if (attempt == mine && !mine.get()) {
							code = c;
							changed();
						}
					}),
					() -> mine.get() || took.get()
				);
			} catch (LoginFlow.LoginException e) {
				fail = e.failure();
			} catch (RuntimeException e) {
				// Class name only: a message could carry a device code.
				LOG.warn("Architect: sign-in failed unexpectedly: {}", e.getClass().getSimpleName());
				fail = LoginFlow.Failure.FAILED;
			}
			// The loopback exchange claimed this sign-in and delivers it instead.
			if (tokens == null && took.get()) return;
			deliver(mine, tokens, fail);
		});
	}

	/**
	 * Saves the account file here, on the worker, then settles the sign-in on the client thread.
	 */
	private void deliver(AtomicBoolean mine, @Nullable Tokens got, LoginFlow.@Nullable Failure why) {
		if (got != null) {
			// Written on the worker so disk I/O never runs on the client thread.
			var saved = file.save(new Account(origin, got.deviceId(), got.refreshToken(), got.emailMasked(), got.mcName()));
			// Signed in, but not surviving a restart.
			if (!saved) LOG.warn("Architect: could not save the account file; you will have to sign in again after a restart");
		}
		clientThread.execute(() -> finishSignIn(mine, got, why));
	}

	/**
	 * The fast path: stand up a localhost listener and open the backend's
	 * {@code /link/authorize} page for the current code, so the approval comes straight back
	 * to this machine. Falls back to the code page when the listener or the authorize call fails.
	 */
	public void openBrowser(String pageTitle, String pageBody) {
		var c = code;
		var mine = attempt;
		var took = claimed;
		// Once a listener has claimed the attempt, a second listener could not deliver anything.
		if (state != State.SIGNING_IN || c == null || mine == null || took == null || took.get()) return;
		closeLoopback();
		var verifier = LoopbackListener.newVerifier();
		var st = LoopbackListener.newState();
		// Bound the listener by the code's own expiry, at most LOOPBACK_TIMEOUT_MS.
		long timeout = Math.min(LOOPBACK_TIMEOUT_MS, Math.max(1, c.expiresIn()) * 1000L);
		LoopbackListener l;
		try {
			// The callback captures this attempt's flags and verifier, not the fields, which a
			// later attempt may overwrite.
			l = loopbackStarter.start(st, timeout, pageTitle, pageBody, got -> onLoopbackCode(mine, took, c, verifier, got));
		} catch (IOException | RuntimeException e) { // class name only
			LOG.warn("Architect: could not open the local sign-in listener ({}); opening the code page", e.getClass().getSimpleName());
			browser.accept(c.verificationUri());
			return;
		}
		loopback = l;
		var port = l.port();
		worker.execute(() -> {
			String page = null;
			try {
				page = AccountManager.authorizeUri(origin, api.authorize(c.deviceCode(), LoopbackListener.challengeOf(verifier), port, st).requestId());
			} catch (ApiException e) {
				// Refused: fall back to the code page below.
			} catch (RuntimeException e) { // name only, as everywhere else here: a cause may echo a URL
				LOG.warn("Architect: one-click sign-in setup failed: {}", e.getClass().getSimpleName());
			}
			var open = page;
			clientThread.execute(() -> {
				// Act only while this attempt and its listener are still live.
				if (attempt != mine || mine.get() || loopback != l || !l.isOpen()) return;
				// No authorize page: close the listener and open the code page instead.
				if (open == null) closeLoopback();
				browser.accept(open != null ? open : c.verificationUri());
			});
		});
	}

	/**
	 * The authorize page, built from {@link IdentityProof#originOf}.
	 * {@code requestId} is base64url, nothing to escape.
	 */
	static String authorizeUri(String origin, String requestId) {
		var base = IdentityProof.originOf(origin);
		// When originOf gives null, only the path is returned.
		return (base == null ? "" : base) + "/link/authorize?r=" + requestId;
	}

	/** The page sent us a code: trade it here, then settle exactly as the device flow would. */
	private void onLoopbackCode(AtomicBoolean mine, AtomicBoolean took, LoginFlow.Code c, String verifier, String authCode) {
		// Claim synchronously; the exchange runs on a worker so the listener's thread is not held.
		if (mine.get() || !took.compareAndSet(false, true)) return;
		worker.execute(() -> {
			Tokens tokens = null;
			LoginFlow.Failure fail = null;
			try {
				tokens = api.exchange(c.deviceCode(), authCode, verifier);
			} catch (ApiException e) {
				fail = LoginFlow.map(e); // the same mapping as the device flow
			} catch (RuntimeException e) { // class name only
				LOG.warn("Architect: one-click sign-in failed unexpectedly: {}", e.getClass().getSimpleName());
				fail = LoginFlow.Failure.FAILED;
			}
			deliver(mine, tokens, fail);
		});
	}

	/** Stops the listener, if any. Called at every sign-in exit so it never outlives the flow. */
	public void closeLoopback() {
		var l = loopback;
		// The field is cleared before close(), so the liveness check in openBrowser already fails
		// for this listener.
		loopback = null;
		if (l != null) l.close();
	}

	/** The running listener's port, or {@code -1}. */
	public int loopbackPort() {
		var l = loopback;
		return l != null && l.isOpen() ? l.port() : -1;
	}

	/** Test hook: replaces the browser sink. */
	void browserForTest(Consumer<String> sink) {
		browser = sink;
	}

	/** Starts a loopback listener; replaceable in tests. */
	interface LoopbackStarter {
		LoopbackListener start(
			String state,
			long timeoutMillis,
			String pageTitle,
			String pageBody,
			Consumer<String> onCode
		) throws IOException;
	}

	void loopbackStarterForTest(LoopbackStarter starter) {
		loopbackStarter = starter;
	}

	/** Settles a sign-in that still owns {@code state} and {@code attempt}, or discards the result if it no longer does. */
	private void finishSignIn(AtomicBoolean mine, @Nullable Tokens tokens, LoginFlow.@Nullable Failure why) {
		// Superseded or cancelled: a session that arrives now must not stay, on disk or at the backend.
		if (attempt != mine || mine.get()) {
			if (tokens != null) {
				file.delete();
				logoutQuietly(tokens.refreshToken());
			}
			return;
		}
		attempt = null;
		claimed = null;
		closeLoopback();
		code = null;
		clearEmail();

		if (tokens != null) {
			account = new Account(origin, tokens.deviceId(), tokens.refreshToken(), tokens.emailMasked(),
				tokens.mcName());
			setAccess(tokens);
			failure = null;
			state = State.SIGNED_IN;
		} else {
			// A null failure without tokens is reported as a generic failure.
			failure = why == null ? LoginFlow.Failure.FAILED.text() : why.text();
			state = State.SIGNED_OUT;
		}

		changed();
	}

	public void cancel() {
		var a = attempt;
		if (state != State.SIGNING_IN || a == null) return;

		// Setting the flag stops the flow's polling and makes any result still on its way discard
		// itself.
		a.set(true);
		attempt = null;
		claimed = null;
		closeLoopback();
		code = null;
		clearEmail();
		failure = null;
		state = State.SIGNED_OUT;
		changed();
	}

	/** Resets the email box. */
	private void clearEmail() {
		// Any email reply still in flight is now stale.
		emailGen++;
		emailState = EmailState.FORM;
		emailMasked = null;
		emailError = null;
		typedEmail = null;
		resendAt = 0;
	}

	/** Forgets the typed address only. */
	public void forgetEmail() {
		typedEmail = null;
	}

	/**
	 * Send the box's contents as an email link. {@link EmailState#SENDING} swallows every
	 * repeat, so the button can be hammered.
	 *
	 * <p>Validated twice on purpose: here, because a mail round-trip to tell someone
	 * {@code ash} is not an address is the slowest possible way to say it, and again at
	 * {@code /email} by the backend, which cannot trust the client. The server decides;
	 * this filter only saves both of us a request.
	 */
	public void sendEmail(String typed) {
		var c = code;
		var mine = attempt;
		if (state != State.SIGNING_IN || c == null || mine == null || emailState == EmailState.SENDING) {
			return;
		}
		// Refused here too, for the races: a second click can slip in after the state changed.
		if (emailState == EmailState.SENT && resendSeconds() > 0) {
			return;
		}

		var email = typed.trim();
		// Cheap and dirty: the mail round-trip is the judge of anything real.
		if (email.indexOf('@') < 1 || email.length() > 254) {
			emailError = Tr.of("architect.login.email.invalid");
			changed();
			return;
		}

		// Restored on failure, so a failed resend goes back to SENT rather than FORM.
		var before = emailState;
		emailState = EmailState.SENDING;
		emailError = null;
		typedEmail = email;
		// This send's number. Only the reply that still matches emailGen is applied.
		var gen = ++emailGen;
		changed();

		worker.execute(() -> {
			DeviceApi.EmailSent sent = null;
			ApiException err = null;
			try {
				sent = api.email(c.deviceCode(), email);
			} catch (ApiException e) {
				err = e;
			} catch (RuntimeException e) {
				// Reported as a network failure.
				err = new ApiException(0, "network", null);
			}
			var ok = sent;
			var bad = err;
			clientThread.execute(() -> emailDone(mine, gen, before, ok, bad));
		});
	}

	/** @param before the state to fall back TO on failure, it is still {@link EmailState#SENDING} here. */
	private void emailDone(AtomicBoolean mine, int gen, EmailState before, DeviceApi.@Nullable EmailSent ok,
		@Nullable ApiException err) {
		// A cancelled attempt or a newer send makes this reply stale.
		if (attempt != mine || mine.get() || gen != emailGen) {
			return;
		}

		if (ok != null) {
			emailState = EmailState.SENT;
			emailMasked = ok.emailMasked();
			resendAt = clock.getAsLong() + RESEND_COOLDOWN_MS;
			emailError = null;
			LOG.info("Architect: sign-in link requested ({})", ok.emailMasked());
			changed();
			return;
		}

		LOG.info("Architect: sign-in link request failed ({})", err == null ? "?" : err.code());

		// The backend already threw the code away: a box that kept promising it works
		// would send every retry into "expired" forever. Start over on a fresh one.
		if (err != null && err.status() == 410) {
			mine.set(true);
			attempt = null;
			claimed = null;
			closeLoopback();
			code = null;
			clearEmail();
			failure = Tr.of("architect.login.email.expired");
			state = State.SIGNED_OUT;
			changed();
			return;
		}

		// The typed address survives the trip.
		emailState = before;
		emailError = err == null ? LoginFlow.Failure.FAILED.text() : switch (err.status()) {
			case 422 -> Tr.of("architect.login.email.invalid");
			// Falls back to 60 s when the server gave no positive Retry-After.
			case 429 -> Tr.of("architect.login.email.rate_limited", err.retryAfter() > 0 ? err.retryAfter() : 60);
			case 503 -> Tr.of("architect.login.email.busy");
			default -> "network".equals(err.code()) ? LoginFlow.Failure.NETWORK.text() : LoginFlow.Failure.FAILED.text();
		};
		changed();
	}

	/** Resend the link to the typed address; {@link #sendEmail} enforces the cooldown. */
	public void resendEmail() {
		var e = typedEmail;
		if (emailState == EmailState.SENT && e != null) {
			sendEmail(e);
		}
	}

	public void changeEmail() {
		if (state != State.SIGNING_IN || emailState != EmailState.SENT) {
			return;
		}
		emailState = EmailState.FORM;
		emailError = null;
		// A reply still in flight is to an address nobody is looking at any more.
		emailGen++;
		changed();
	}

	/** Forgets the account and revokes its tokens at the backend. */
	public void signOut() {
		var a = account;
		// This returns only when not signed in and no account is held. A stored account is always
		// signed out, whatever the state.
		if (devMode || state != State.SIGNED_IN && a == null) {
			return;
		}

		// Forgotten first, so an in-flight refresh is discarded and its tokens revoked. The logout
		// below never blocks this.
		forget(null);

		// Best effort, and sign-out never waits on it: a failure leaves the device listed until it is revoked.
		if (a != null) {
			logoutQuietly(a.refreshToken());
		}
	}

	/** Revoke one token pair server-side. No retry. */
	private void logoutQuietly(String refreshToken) {
		worker.execute(() -> {
			try {
				api.logout(refreshToken);
			} catch (ApiException e) {
				LOG.info(
					"Architect: could not tell the backend about the sign-out ({}); the device stays listed in the account until revoked",
					e.code());
			}
		});
	}

	/** Off: nothing opens a browser unprompted. */
	public static final boolean AUTO_OPEN_BROWSER = false;

	/** Longest the one-click listener stays open. */
	static final long LOOPBACK_TIMEOUT_MS = 10 * 60_000;

	/** Wait before another sign-in link may be requested. */
	static final long RESEND_COOLDOWN_MS = 60_000;
}
