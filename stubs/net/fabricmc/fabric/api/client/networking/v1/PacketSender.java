// Stand-in for Fabric API's PacketSender (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.networking.v1;

/** Sends custom packets; the stand-in has no network, so it sends nothing. */
public interface PacketSender {
    PacketSender NONE = new PacketSender() {};
}
