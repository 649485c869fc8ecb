/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std;

/** The QuickTime constants the project uses. */
public interface StdQTConstants {
	/** 'TVOD', the creator of movie files. */
	public static final int kMoviePlayer = 0x54564F44;
	public static final int createMovieFileDeleteCurFile = 0x80000000;
	public static final int createMovieFileDontCreateResFile = 0x10000000;
	public static final int codecMaxQuality = 0x3FF;
	public static final int codecFlagUpdatePrevious = 1;
	public static final int nextTimeMediaSample = 1;
}
