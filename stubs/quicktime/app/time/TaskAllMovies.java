/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the task that drives playing movies; the stand-in's movies run on a clock
 * of their own, so there is nothing to drive.
 */
package quicktime.app.time;

import quicktime.QTException;

public final class TaskAllMovies {

    private TaskAllMovies() {
    }

    public static void addMovieAndStart() throws QTException {
    }

    public static void removeMovie() {
    }
}
