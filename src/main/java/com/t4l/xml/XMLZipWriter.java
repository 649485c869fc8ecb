/*
 * Saves an XMLSerializable object as a zip archive. run() first builds the whole archive in a
 * system temp file, handing a ZipResourceManager an XMLResourceWriter for the entry "main.xml" and
 * then flushing the manager into a best-compression zip stream. It then copies that file into a
 * second temp file in the destination's directory. Only if the copy finished and the sizes match
 * does it delete the destination and rename the copy over it. The optional progress monitor is
 * shared with the manager and the copy step, and cancellation raises UserCancelledException.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.swing.ProgressMonitor;
import com.t4l.xml.resources.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipWriter {

	public XMLZipWriter(File outputFile, XMLSerializable obj) throws IOException {
		this(outputFile, obj, true);
	}

	/**
	 * When compareResources is true, the manager stores comparable resources with equal size and
	 * checksum only once in the archive.
	 */
	public XMLZipWriter(File outputFile, XMLSerializable obj, boolean compareResources) throws IOException {
		if (outputFile == null) {
			throw new NullPointerException(Messages.getString("XMLZipWriter.OutputDestinationNullError")); //$NON-NLS-1$
		}
		this.file = outputFile;
		this.obj = obj;
		this.compareResources = compareResources;
	}

	public final File file;
	public final XMLSerializable obj;
	boolean compareResources = true;

	String originalXMLEntryName = "main.xml"; //$NON-NLS-1$

	public void run() throws IOException {
		if (file.isDirectory()) {
			throw new IOException(Messages.getString("XMLZipWriter.NameSameAsDirectoryError") //$NON-NLS-1$
					+ file.getName() + "\"."); //$NON-NLS-1$
		}

		// The archive is built away from the destination, so a failure while writing leaves the
		// existing file untouched.
		File temp = File.createTempFile("xml", null); //$NON-NLS-1$
		temp.createNewFile();
		FileOutputStream fileOut;

		try {
			fileOut = new FileOutputStream(temp);
		} catch (IOException e) {
			System.err.println("exists: " + file.exists() + " size: " + file.length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw e;
		}
		try {
			ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));

			out.setMethod(ZipOutputStream.DEFLATED);
			out.setLevel(Deflater.BEST_COMPRESSION);

			ZipResourceManager zipResourceManager = new ZipResourceManager(this.progressMonitor, compareResources);
			// Priority 4 is the first level flush writes, so this entry precedes all
			// lower-priority resources.
			zipResourceManager.addUniqueResource(originalXMLEntryName, new XMLResourceWriter(obj, zipResourceManager), 4);
			zipResourceManager.flush(out);

			out.close();

		} catch (IOException e) {
			try {
				fileOut.close();
			} catch (IOException f) {
			}
			throw e;
		}

		// Cancellation is checked only after the archive is complete and before the destination is
		// touched.
		if (this.progressMonitor != null && this.progressMonitor.isCancelled()) {
			throw new UserCancelledException();
		}

		String errmsg = null;
		// The copy is made beside the destination so that the final renameTo stays within one
		// directory.
		File tempFile = File.createTempFile("~~~", ".tmp", file.getAbsoluteFile().getParentFile()); //$NON-NLS-1$ //$NON-NLS-2$
		if (tempFile == null) {
			errmsg = Messages.getString("XMLZipWriter.CreateError"); //$NON-NLS-1$
		}

		boolean copied = false;
		try {
			MiscIO.copyFile(temp, tempFile, this.progressMonitor,
					Messages.getString("XMLZipWriter.FinishingMessage")); //$NON-NLS-1$
			copied = true;
		} catch (Exception e) {
			errmsg = e.getLocalizedMessage();
		}

		long tempszie = temp.length();
		temp.delete();

		// A size mismatch is treated as a failed copy; the destination is deleted only after the
		// copy is verified, just before the rename.
		if (copied && tempszie == tempFile.length()) {
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new IOException(Messages.getString("XMLZipWriter.SaveError") + " " //$NON-NLS-1$ //$NON-NLS-2$
						+ tempFile.getAbsolutePath());
			}
			return;
		}
		System.err.println("copied: " + copied); //$NON-NLS-1$
		System.err.println("tempsize before delete: " + tempszie); //$NON-NLS-1$
		if (tempFile != null) {
			System.err.println("tempFile: " + tempFile.getAbsolutePath()); //$NON-NLS-1$
			System.err.println("tempFile.length(): " + tempFile.length() + " tempFile.exists(): " //$NON-NLS-1$ //$NON-NLS-2$
					+ tempFile.exists());
			System.err.println("tempFile.canRead(): " + tempFile.canRead() + " tempFile.canWrite(): " //$NON-NLS-1$ //$NON-NLS-2$
					+ tempFile.canWrite());
		}
		if (file != null) {
			System.err.println("file: " + file.getAbsolutePath()); //$NON-NLS-1$
			System.err.println(
					"file.length(): " + file.length() + " file.exists(): " + file.exists()); //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(
					"file.canRead(): " + file.canRead() + " file.canWrite(): " + file.canWrite()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (temp != null) {
			System.err.println("temp: " + temp.getAbsolutePath()); //$NON-NLS-1$
			System.err.println(
					"temp.length(): " + temp.length() + " temp.exists(): " + temp.exists()); //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println(
					"temp.canRead(): " + temp.canRead() + " temp.canWrite(): " + temp.canWrite()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		tempFile.delete();

		// errmsg holds the copy exception's message if there was one, otherwise the generic save
		// error.
		if (errmsg == null) {
			errmsg = Messages.getString("XMLZipWriter.SaveError"); //$NON-NLS-1$
		}
		throw new RuntimeException(errmsg);
	}

	ProgressMonitor progressMonitor;

	/**
	 * Must be set before run() for progress notes and cancellation to take effect.
	 */
	public void setProgressMonitor(ProgressMonitor monitor) {
		this.progressMonitor = monitor;
	}

}
