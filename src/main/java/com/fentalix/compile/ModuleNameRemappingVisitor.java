package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites module, package and type names in a module descriptor through remapper before passing
 * each call on. Access flags and version strings go through unchanged.
 */
public class ModuleNameRemappingVisitor extends ModuleVisitor {
    public final Remapper remapper;

    public ModuleNameRemappingVisitor(final ModuleVisitor delegate, final Remapper remapper) {
        this(Opcodes.ASM9, delegate, remapper);
    }

    public ModuleNameRemappingVisitor(final int api, final ModuleVisitor delegate, final Remapper remapper) {
        super(api, delegate);
        this.remapper = remapper;
    }

    @Override
    public void visitMainClass(String mainClass) {
        super.visitMainClass(this.remapper.mapType(mainClass));
    }

    @Override
    public void visitPackage(String packaze) {
        super.visitPackage(this.remapper.mapPackageName(packaze));
    }

    @Override
    public void visitRequire(String module, int access, String version) {
        super.visitRequire(this.remapper.mapModuleName(module), access, version);
    }

    @Override
    public void visitExport(String packaze, int access, String... modules) {
        // A null module list stays null rather than becoming an empty array. A non-null list is
        // copied, so the caller's array is left as it was.
        String[] remappedModules = null;
        if (modules != null) {
            remappedModules = new String[modules.length];
            for (int i = 0; i < modules.length; i++) {
                remappedModules[i] = this.remapper.mapModuleName(modules[i]);
            }
        }
        super.visitExport(this.remapper.mapPackageName(packaze), access, remappedModules);
    }

    @Override
    public void visitOpen(String packaze, int access, String... modules) {
        String[] remappedModules = null;
        if (modules != null) {
            remappedModules = new String[modules.length];
            for (int i = 0; i < modules.length; i++) {
                remappedModules[i] = this.remapper.mapModuleName(modules[i]);
            }
        }
        super.visitOpen(this.remapper.mapPackageName(packaze), access, remappedModules);
    }

    @Override
    public void visitUse(String service) {
        super.visitUse(this.remapper.mapType(service));
    }

    @Override
    public void visitProvide(String service, String... providers) {
        // Providers and the service are class names, so they go through mapType, not mapModule.
        String[] remappedProviders = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            remappedProviders[i] = this.remapper.mapType(providers[i]);
        }
        super.visitProvide(this.remapper.mapType(service), remappedProviders);
    }
}
