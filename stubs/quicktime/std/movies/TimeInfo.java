/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies;

/** A time and a duration; time is -1 when nothing was found. */
public class TimeInfo {
	public int time;
	public int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
