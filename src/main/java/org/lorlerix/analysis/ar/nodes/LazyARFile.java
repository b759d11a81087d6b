/*
 * load asks check first, then takes the built file from the context and passes this object to
 * register and then to invoke. After that, entry, exit, scope, out-data, descendants and
 * clearOutData all forward to the loaded file, while name and path stay this object's. Equality by
 * path lets lazy files made on separate passes count as one.
 */
package org.lorlerix.analysis.ar.nodes;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import unnamed.AnalysisContext;
import unnamed.FileAccessException;

/**
 * A file that is imported but not loaded yet. Once loaded, its flow, scope and out-data are the
 * loaded file's. The import site is the front end's; the callbacks carry what the analysis does
 * with it.
 */
public class LazyARFile extends ARFile {
    private final Path path;
    private final AnalysisContext context;
    private final Consumer<ARType> invoke;
    private final Consumer<ARType> register;
    private final BooleanSupplier check;
    private ARFile loaded;

    public LazyARFile(Path path, AnalysisContext context, Consumer<ARType> invoke, Consumer<ARType> register,
                      BooleanSupplier check, Import site) {
        // Registers as an ARFile with the same path as the real file. AnalysisContext.loadFile
        // skips lazy files, so it cannot return this object.
        super(path.toString());
        this.path = path;
        this.context = context;
        this.invoke = invoke;
        this.register = register;
        this.check = check;
    }

    public boolean ready() {
        return loaded != null;
    }

    // Loads the file when the check passes, then registers and invokes it.
    public void load() throws FileAccessException {
        // A failed check leaves the file unready, so a later call to load tries again.
        if (!check.getAsBoolean()) {
            return;
        }
        // If loadFile throws, loaded stays null and neither callback runs.
        loaded = context.loadFile(path.toString());
        register.accept(this);
        invoke.accept(this);
    }

    @Override
    public ARTypeEntry getEntry() {
        return ready() ? loaded.getEntry() : super.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return ready() ? loaded.getExit() : super.getExit();
    }

    @Override
    public Set<String> getScope() {
        return ready() ? loaded.getScope() : super.getScope();
    }

    @Override
    public List<VariableName> getOutData() {
        return ready() ? loaded.getOutData() : super.getOutData();
    }

    @Override
    public List<AbstractRepresentationNode> getDescendants() {
        return ready() ? loaded.getDescendants() : super.getDescendants();
    }

    @Override
    public void clearOutData() {
        if (ready()) loaded.clearOutData();
        else super.clearOutData();
    }

    // Each pass over an import makes a new lazy file: they are one file.
    @Override
    public boolean equals(Object o) {
        // Loaded state is ignored, so a loaded and an unloaded lazy file for one path are equal.
        return o instanceof LazyARFile && path.equals(((LazyARFile) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
