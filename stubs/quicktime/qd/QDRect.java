/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.qd;

/** A rectangle. */
public class QDRect {
	private final int x, y, width, height;

	public QDRect(int width, int height) {
		this(0, 0, width, height);
	}

	public QDRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return "QDRect[" + x + "," + y + "," + width + "," + height + "]";
	}
}
