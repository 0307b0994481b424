// Stand-in for Minecraft's Holder: a registered value that can be asked for its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    record Reference<T>(Registry<T> registry, T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return registry.isInTag(value, tag);
        }
    }
}
