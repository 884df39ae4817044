/*
 * Registers the signed-in launcher account with the session service for a server hash through
 * Client.joinServer, then returns that account's name and profile id; missing credentials, a
 * refusal and any runtime failure all surface as NoSessionException.
 */
package dk.solmevia.sharing;

import com.mojang.authlib.exceptions.AuthenticationException;

import dk.solmevia.compat.Client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** The live joiner: registers the signed-in launcher account with the session service for {@code serverHash}. */
final class MojangSessionJoiner implements SessionJoiner {

    @Override
    public Identity join(String serverHash) throws NoSessionException {
        Minecraft mc = Minecraft.getInstance();
        User user = mc.getUser();
        String token = user.getAccessToken();
        // A null or blank token, or no profile id, fails here before any session call is made.
        if (token == null || token.isBlank() || user.getProfileId() == null) {
            throw new NoSessionException("no signed-in account");
        }
        try {
            Client.joinServer(mc, user.getProfileId(), token, serverHash);
        } catch (AuthenticationException e) {
            throw new NoSessionException("the session service refused the account ("
                    + e.getClass().getSimpleName() + ")");
        } catch (RuntimeException e) {
            throw new NoSessionException("the session service could not be reached ("
                    + e.getClass().getSimpleName() + ")");
        }
        return new Identity(user.getName(), user.getProfileId());
    }
}
