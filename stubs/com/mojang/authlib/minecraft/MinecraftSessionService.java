// Stand-in for authlib's MinecraftSessionService (stubs/): only what Architect calls.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;

/** The session service a client registers a server join with. */
public interface MinecraftSessionService {
    void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException;

    /** The stand-in's service: no sign-in service is reachable here, so every join is refused as unavailable. */
    MinecraftSessionService OFFLINE = (profileId, accessToken, serverId) -> {
        throw new AuthenticationUnavailableException("no session service in this environment");
    };
}
