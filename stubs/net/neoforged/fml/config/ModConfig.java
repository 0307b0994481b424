// Stand-in for FML's ModConfig: the kinds of config a mod registers.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type {
        SERVER
    }

    private ModConfig() {
    }
}
