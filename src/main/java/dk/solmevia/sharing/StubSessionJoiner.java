package dk.solmevia.sharing;

import net.minecraft.client.Minecraft;

/**
 * A joiner that does not join a session; it answers with the current user's
 * name and profile id.
 */
final class StubSessionJoiner implements SessionJoiner {
    @Override
    public Identity join(String serverHash) {
        // The identity is the running client's current user: name and profile id, with no session
        // request made.
        var user = Minecraft.getInstance().getUser();
        return new Identity(user.getName(), user.getProfileId());
    }
}
