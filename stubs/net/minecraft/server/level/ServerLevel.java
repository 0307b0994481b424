// Stand-in for Minecraft's ServerLevel: a dimension of the world.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;

public record ServerLevel(ResourceKey<ServerLevel> dimension) {
}
