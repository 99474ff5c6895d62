/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: thrown when a disposed QuickTime object is used.
 */
package quicktime;

public class QTNullPointerException extends RuntimeException {
}
