package app.diagnostics;

/** Задача, которая может бросить исключение. */
public interface ThrowingTask
{
    /**
     * Returns a text result and may throw any exception, including checked ones.
     */
    String run() throws Exception;
}
