package com.t4l.xml;

import com.t4l.io.MiscIO;
import com.t4l.swing.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * A document writer that outputs the object in jar format (i.e. zipped up), and
 * the non-xml resources included as separate entries.
 **/

public class OldXMLZipWriter {

	public final File file;
	public final XMLSerializable obj;
	boolean compareResources=true;
	
	public OldXMLZipWriter(File file, XMLSerializable obj) throws IOException {
		this(file,obj,true);
	}

	public OldXMLZipWriter(File file, XMLSerializable obj, boolean compareResources) throws IOException {
		if (file == null)
			throw new NullPointerException("Destination is null");
		this.file = file;
		this.obj = obj;
		this.compareResources=compareResources;
	}

	public void run() throws IOException {
		if (file.isDirectory())
			throw new IOException("The destination filename has the same name as an existing directory."
						+ "  Please choose another name for your saved file, or rename the directory "
						+ '\"' + file.getName() + "\".");
		// The archive is built in a system temporary file first, so the destination is only
		// replaced once a complete copy exists.
		File temp=File.createTempFile("xml", null);
		temp.createNewFile();
		FileOutputStream fileOut;
		try {
			fileOut=new FileOutputStream(temp);
		} catch (IOException ioe) {
			System.err.println("exists: "+file.exists()+" size: "+file.length());
			throw ioe;
		}
		try {
			ZipOutputStream out=new ZipOutputStream(new XMLZipOutputStream(fileOut));
			out.setMethod(ZipOutputStream.DEFLATED);
			out.setLevel(9);
			ZipResourceManager zipResourceManager = new ZipResourceManager(progressMonitor, compareResources);
			// the main xml entry is written last
			zipResourceManager.addUniqueResource(originalXMLEntryName, new XMLResourceWriter(obj, zipResourceManager),
					4);
			zipResourceManager.flush(out);
			out.close();
		} catch (IOException ioe) {
			try {
				fileOut.close();
			} catch (IOException ioe2) {
				// ignore
			}
			throw ioe;
		}
		
		String errmsg=null;
		// The copy goes into the destination's own folder, so the final rename stays on one file
		// system.
		File tempFile=File.createTempFile("~~~",".tmp",file.getAbsoluteFile().getParentFile());
		if (tempFile==null)
			errmsg="Unable to create file in the selected location.";
		boolean copied=false;
		try {
			MiscIO.copyFile(temp,tempFile,progressMonitor,"Finishing..."); 
			copied=true;
		} catch (Exception e) {
			errmsg=e.getLocalizedMessage();
		}
		long tempszie=temp.length();
		temp.delete(); //so as not to leave files on user's hard drive.
		//make sure the copy was successful, or throw an exception:
		if (copied && tempszie==tempFile.length()) {
			file.delete();
			// If the rename fails after the delete, the old file is gone and the data stays in
			// the "~~~" file, whose location is reported.
			if (!tempFile.renameTo(file))
				throw new IOException("Unable to replace \"" + file.getName()
						+ "\". The saved data remains in " + tempFile.getAbsolutePath());
		} else {
			tempFile.delete();
			if (errmsg==null)
				errmsg="An error occurred trying to save.";
			throw new RuntimeException(errmsg);
		}
	}

	String originalXMLEntryName = "main.xml";
	ProgressMonitor progressMonitor;

	public void setProgressMonitor(ProgressMonitor monitor) {
		progressMonitor = monitor;
	}
}
