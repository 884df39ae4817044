// Stand-in for Minecraft's User (stubs/): only what Architect calls.
package net.minecraft.client;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** The signed-in account: name, profile id and access token. */
public class User {
    private final String name;
    private final @Nullable UUID profileId;
    private final @Nullable String accessToken;

    public User(String name, @Nullable UUID profileId, @Nullable String accessToken) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
    }

    public String getName() { return name; }
    public @Nullable UUID getProfileId() { return profileId; }
    public @Nullable String getAccessToken() { return accessToken; }
}
