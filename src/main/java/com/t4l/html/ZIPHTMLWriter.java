/*
 * Publishes the exported pages and their resources as one ZIP archive chosen by the user. The
 * constructor gets the destination from a save dialog. write renders each HTMLExporter in memory,
 * wraps it with writePage and stores it as index.html or pageN.html, then flushResources adds each
 * registered resource under its registered name. flushResources writes into the stream that write
 * opens, so it works only while write is running. The ProgressMonitor reports progress, and its
 * isDone ends the export with UserCancelledException.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.html.resources.Messages;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.ProgressMonitor;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;

public class ZIPHTMLWriter extends AbstractHTMLWriter
{
	File zipFile;
	JFrame frame;
	ZipOutputStream zos;

	public ZIPHTMLWriter (JFrame f)
	{
		frame = f;

		File destination = MiscIO.saveFileDialog(null, frame,
									Messages.getString("HTMLWriter.ZipDialogTitle"),
			                        Messages.getString("HTMLWriter.DefaultPublishName"),
			                        "zip");
		if (destination != null)
		{
			// Any existing file at the chosen path is deleted at once; a null choice means the
			// dialog was cancelled.
			destination.delete();
		}
		if (destination == null)
		{
			throw new UserCancelledException();
		}
		zipFile = destination;
	}

	/**
	 * True once zipFile is set, which the constructor does whenever it returns normally.
	 */
	public boolean isWriting()
	{
		if (zipFile != null)
		{
			return true;
		}
		return false;
	}

	public void write(HTMLExporter[] exportedObjects, ProgressMonitor pm)
								throws Exception
	{
		progressMonitor = pm;

		if (progressMonitor != null)
		{
			progressMonitor.setMaximum(exportedObjects.length);
			progressMonitor.setIndeterminate(false);
			// zipping all the pages
			progressMonitor.setNote(Messages.getString("HTMLWriter.Step1"));
		}
		if (zipFile.exists())
		{
			zipFile.delete();
		}
		zipFile.createNewFile();

		// The file was just created empty, so append mode still writes the archive from its start.
		FileOutputStream fileOut = new FileOutputStream(zipFile, true);

		zos = new ZipOutputStream(fileOut);
		try
		{
		BufferedWriter html;
		String filename;
		StringWriter htmlString;

		for (int index = 0; index < exportedObjects.length; index++)
		{
			if (progressMonitor != null)
			{
				if (progressMonitor.isDone())
				{
					throw new UserCancelledException();
				}
				progressMonitor.setProgress(index);
			}

			if (index == 0)
			{
				filename = "index.html";
			}
			else
			{
				filename = new StringBuffer("page").append(index + 1).append(".html").toString();
			}

			// generate HTML to internal buffer

			htmlString = new StringWriter();
			html = new BufferedWriter(htmlString);
			// writePage gets the buffered writer, its StringWriter, the exporter and rm, and
			// writes the finished page to bos in OutputStreamWriter's platform default charset.
			exportedObjects[index].exportHTML(html, "", rm, style, null);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bos));
			writePage(writer, html, htmlString, exportedObjects[index], rm);
			writer.close();

			// zip this html page
			ZipEntry entry = new ZipEntry(filename);

			zos.putNextEntry(entry);
			zos.write(bos.toByteArray(), 0, bos.size());

			zos.closeEntry();
			bos.close();
		}
			// Resources are added after all pages, since rendering with rm can register them, e.g.
			// linked files from HTMLUtils.formatLinking.
			flushResources();

			zos.finish();
			zos.close();
		}
		finally
		{
			try
			{
				zos.close();
			}
			catch (IOException e)
			{
				// the original exception is the one that matters here
			}
			fileOut.close();
		}

		if (progressMonitor != null)
		{
			// The maximum is reset because flushResources replaced it with the resource count.
			progressMonitor.setMaximum(exportedObjects.length);
			progressMonitor.setNote(Messages.getString("HTMLWriter.Step3"));
			progressMonitor.setIndeterminate(true);
		}
   }

	 public void flushResources() throws IOException
	 {
		 Hashtable resourceTable = rm.getResourceTable();
		 int c = 0;
		 // flush remaining resources
		 if (progressMonitor != null)
		 {
		 	progressMonitor.setMaximum(resourceTable.size());
			progressMonitor.setProgress(0);
			progressMonitor.setIndeterminate(false);
			// zipping remaining resources
			progressMonitor.setNote(Messages.getString("HTMLWriter.Step2"));
		 }

		 Object key, value, rname;
		 for (Enumeration keys = resourceTable.keys(); keys.hasMoreElements(); )
		 {
			key = keys.nextElement();
			value = resourceTable.get(key);
			// placeHolder values are skipped, so only ResourceWriter values become entries, and
			// the progress count c advances only for those.
			if (value != placeHolder)
			{
				if (progressMonitor != null)
				{
					if (progressMonitor.isDone())
					{
						throw new UserCancelledException();
					}
					progressMonitor.setProgress(c++);
				}

				// The resource is written to memory before its entry opens, so a failing writer,
				// such as one for a missing linked file, becomes a non-fatal error and the export
				// goes on. closeEntry in finally does nothing when no entry was opened.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					ResourceWriter writer = (ResourceWriter)value;
					writer.outputResource(bos);
					rname = key.toString();
					// Keys become entry names, so a name containing '/' lands in a subfolder of
					// the archive, matching the hrefs that formatLinking builds.
					ZipEntry entry = new ZipEntry((String)rname);
					zos.putNextEntry(entry);
					zos.write(bos.toByteArray(), 0, bos.size());
				}
				catch(Exception ex){addNonFatalError(new StringBuffer(String.valueOf(Messages.getString("HTMLWriter.MissingResourceMessage"))).append(": ").append(key).toString());}
				finally{ zos.closeEntry();
					bos.close();
				}
			}
		 }
	 }
}
