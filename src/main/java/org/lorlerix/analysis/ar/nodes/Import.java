/*
 * Import node that keeps the imported path exactly as written.
 */
package org.lorlerix.analysis.ar.nodes;

import java.nio.file.Paths;

import unnamed.ImportParseException;

public class Import extends ARInvocation {
    private final String importedPath;

    public Import(ARType parent, Position position, String code, String importedPath) {
        super(parent, position, code);
        this.importedPath = importedPath;
    }

    // The imported path resolved against the importing file's folder.
    public String getImportedFilepath() throws ImportParseException {
        if (importedPath == null) {
            throw new ImportParseException("no path in " + toCode());
        }
        // For /p/main.js, "./a.js" gives /p/a.js and "../b.js" gives /b.js. A relative file path
        // is first made absolute against the working directory.
        return Paths.get(getParent().getFilepath()).toAbsolutePath().resolveSibling(importedPath).normalize().toString();
    }
}
