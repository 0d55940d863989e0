/*
 * Contract for one PQ operation returning a PqSnapshot; it may throw.
 */
package app.diagnostics;

public interface ResultTask {
    PqSnapshot run() throws Exception;
}
