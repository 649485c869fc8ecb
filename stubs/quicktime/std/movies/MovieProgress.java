/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies;

/**
 * Hears the progress of a long operation: message 0 when it opens, 1 with the fraction done,
 * 2 when it closes. A result other than 0 cancels the operation.
 */
public interface MovieProgress {
	public int execute(Movie movie, int message, int operation, float percentDone);
}
