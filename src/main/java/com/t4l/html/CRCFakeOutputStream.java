package com.t4l.html;

import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes nowhere: only counts the bytes and keeps their CRC-32, so two resources can be compared
 * without holding their data.
 */
class CRCFakeOutputStream extends OutputStream
{
   CRC32 crc = new CRC32();
   int size = 0;

   public void write( int b )
   {
      crc.update( b );
      size++;
   }

   public void write( byte[] b, int off, int len )
   {
      crc.update( b, off, len );
      size += len;
   }

   /** @return the number of bytes written */
   public int size()
   {
      return size;
   }

   /** @return the CRC-32 of the bytes written */
   public long getChecksum()
   {
      return crc.getValue();
   }
}
