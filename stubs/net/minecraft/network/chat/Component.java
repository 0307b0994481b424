// Stand-in for Minecraft's chat Component: plain text, or a translation shown through its English fallback.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    /**
     * No translations are loaded here, so the fallback is shown with each %s filled by the next
     * argument.
     */
    public static Component translatableWithFallback(String key, String fallback, Object... args) {
        StringBuilder result = new StringBuilder();
        int argument = 0;
        int index = 0;
        while (index < fallback.length()) {
            if (fallback.startsWith("%s", index) && argument < args.length) {
                Object value = args[argument++];
                result.append(value instanceof Component component ? component.getString() : String.valueOf(value));
                index += 2;
            } else {
                result.append(fallback.charAt(index++));
            }
        }
        return new Component(result.toString());
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
