/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: called with the progress of a long operation; non-zero aborts it.
 */
package quicktime.std.movies;

public interface MovieProgress {

    int execute(Movie movie, int message, int whatOperation, float percentDone);
}
