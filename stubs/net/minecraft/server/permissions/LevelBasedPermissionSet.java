// Stand-in for Minecraft's LevelBasedPermissionSet: an operator permission level.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(int level) {
    public static final LevelBasedPermissionSet ADMIN = new LevelBasedPermissionSet(3);
}
