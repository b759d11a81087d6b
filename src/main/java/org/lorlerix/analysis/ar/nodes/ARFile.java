/*
 * File node with no parent. It stores the full path and uses the path's last element as its name,
 * e.g. "main.js".
 */
package org.lorlerix.analysis.ar.nodes;

import java.nio.file.Paths;

// A source file, the root of a tree of types.
public class ARFile extends ARType {
    private final String filepath;

    public ARFile(String filepath) {
        super(null, Paths.get(filepath).getFileName().toString(), new Position(1, 1));
        this.filepath = filepath;
    }

    @Override
    public String getFilepath() {
        return filepath;
    }
}
