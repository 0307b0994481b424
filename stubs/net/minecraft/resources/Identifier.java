// Stand-in for Minecraft's Identifier: a "namespace:path" id.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /**
     * A text without a colon is taken as a path in the minecraft namespace.
     */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // An empty namespace, as in ":stone", throws here, while Minecraft's parse reads it as the
        // minecraft namespace.
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
