/*
 * Produces a DisplayState by applying a single display change; ControlOptions and
 * IndexedOptionSupplier implement it.
 */
package app.diagnostics;

public interface OptionSupplier {DisplayState get();}
