package com.fentalix.compile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared by every ClassInfo: the call-site replacements, empty unless filled.
 */
public class ClassInfoFactory {
    private static final ClassInfoFactory DEFAULT = new ClassInfoFactory();

    public final Map<MethodKey, MethodKey> replacements = new HashMap<MethodKey, MethodKey>();

    public static ClassInfoFactory getDefault() {
        return DEFAULT;
    }

    public MethodKey resolve(MethodKey mk) {
        return replacements.get(mk);
    }

    public ArrayList lookup(String owner, String methodName, String methodDesc, String type) {
        ArrayList result = new ArrayList();
        MethodKey replacement = replacements.get(new MethodKey(owner, methodName, methodDesc));
        if (replacement != null) {
            result.add(replacement);
        }
        return result;
    }
}
