// Stand-in for Minecraft's Registry: ids to values in registration order, with tags.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();
    private final Map<Identifier, Set<T>> tags = new HashMap<>();

    public T register(String path, T value) {
        Identifier id = Identifier.withDefaultNamespace(path);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public void tag(String path, T value) {
        tags.computeIfAbsent(Identifier.parse(path), key -> new HashSet<>()).add(value);
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    /**
     * An unknown id gives null here, while the game's item, block and entity type registries
     * return their default entry (air, air and pig).
     */
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(this, value));
    }

    public boolean isInTag(T value, TagKey<T> tag) {
        return tags.getOrDefault(tag.location(), Set.of()).contains(value);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
