/*
 * Stand-in for the QuickTime for Java class of the same name (QTJava, Apple; a proprietary
 * media host, not served anywhere): a plain stand-in with only the members the project calls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

/** Video: compressed frames. */
public class VideoMedia extends Media {
	public static final int VIDEO = 0x76696465; // 'vide'

	public VideoMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale, VIDEO);
	}

	public ImageDescription getImageDescription(int index) throws QTException {
		if (index < 1 || index > descriptions.size())
			throw new QTException(-50);
		return (ImageDescription) descriptions.get(index - 1);
	}

	/** Adds size bytes of the handle from offset as numberOfSamples samples of the duration. */
	public void addSample(QTHandle data, int dataOffset, int size, int durationPerSample, ImageDescription description, int numberOfSamples, int sampleFlags) throws QTException {
		byte[] all = data.getBytes();
		if (dataOffset < 0 || size < 0 || dataOffset + size > all.length)
			throw new QTException(-50);
		byte[] b = new byte[size];
		System.arraycopy(all, dataOffset, b, 0, size);
		for (int i = 0; i < numberOfSamples; i++)
			addSample(b, durationPerSample, description, sampleFlags);
	}
}
