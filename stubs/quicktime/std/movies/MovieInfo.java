/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: information returned when a movie is opened.
 */
package quicktime.std.movies;

public class MovieInfo {
}
