// Stand-in for Minecraft's EntityType (stubs/): only what Architect calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** An entity type, registered by id. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PIG = reg("pig", 0.9f);
    public static final EntityType<Entity> PLAYER = reg("player", 1.62f);
    public static final EntityType<Entity> ITEM = reg("item", 0.2125f);
    public static final EntityType<Entity> ZOMBIE = reg("zombie", 1.74f);
    public static final EntityType<Entity> COW = reg("cow", 1.3f);
    public static final EntityType<Entity> SHEEP = reg("sheep", 1.235f);
    public static final EntityType<Entity> CHICKEN = reg("chicken", 0.644f);
    public static final EntityType<Entity> HOPPER_MINECART = reg("hopper_minecart", 0.595f);
    public static final EntityType<Entity> ARMOR_STAND = reg("armor_stand", 1.7775f);
    private final float eyeHeight;

    private EntityType(float eyeHeight) { this.eyeHeight = eyeHeight; }

    private static EntityType<Entity> reg(String id, float eye) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(id), new EntityType<>(eye));
    }

    /** Makes sure every type is registered. */
    public static void bootstrap() {}

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    /**
     * The eye height is a fixed value given at registration; Minecraft reads it from the type's
     * dimensions.
     */
    public float getEyeHeight() { return eyeHeight; }
    @Override public String toString() { return getKey(this).toString(); }
}
