/*
 * Import subtype with no data or behaviour beyond its class.
 */
package org.lorlerix.analysis.ar.nodes;

// An import of a whole file, which the analysis loads at once.
public class ImportAll extends Import {

    public ImportAll(ARType parent, Position position, String code, String importedPath) {
        super(parent, position, code, importedPath);
    }
}
