// Stand-in for Minecraft's ServerData (stubs/): only what Architect calls.
package net.minecraft.client.multiplayer;

/** A server entry: name, address and whether it was found on the LAN. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() { return type == Type.LAN; }
    public Type type() { return type; }

    /** Where a server entry came from. */
    public enum Type { LAN, REALM, OTHER }
}
