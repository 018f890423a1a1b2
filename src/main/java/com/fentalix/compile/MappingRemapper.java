/*
 * Renames names by looking up string keys in a caller-supplied map, falling back to the given name
 * when a method, field or inner-class key is absent. Method keys join owner, a dot, name and
 * descriptor, as in a/B.run()V; field keys are owner.name with the descriptor ignored; map returns
 * the raw lookup, which is null when the key is missing.
 */
package com.fentalix.compile;

import org.objectweb.asm.commons.*;

import java.util.Collections;
import java.util.Map;

/** A {@link Remapper} that maps names based on an in-memory mapping. */
public class MappingRemapper extends Remapper {

    public final Map mappings;

    public MappingRemapper(Map mappings) {
        this.mappings = mappings;
    }

    public MappingRemapper(String key, String value) {
        this.mappings = Collections.singletonMap(key, value);
    }

    @Override
    public String map(String key) {
        return (String) mappings.get(key);
    }

    @Override
    public String mapMethodName(String owner, String name, String desc) {
        String s;
        if ((s = map(owner + '.' + name + desc)) != null) {
            name = s;
        }
        return name;
    }

    public String mapInnerClassName(String container, String innerName) {

        String s;
        // The key is a dot followed by container and innerName; a hit replaces the container name,
        // not the inner name.
        if ((s = map("." + container + innerName)) != null) {
            container = s;
        }
        return container;
    }

    public String mapFieldName(String owner, String name) {
        String s;
        if ((s = map(owner + '.' + name)) != null) {
            name = s;
        }
        return name;
    }

    @Override
    public String mapFieldName(String owner, String name, String desc) {
        String s;
        if ((s = map(owner + '.' + name)) != null) {
            name = s;
        }
        return name;
    }

}
