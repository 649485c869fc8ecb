/*
 * Stores a flat table of string keys and values as line-based XML and reads it back. Parsing is a
 * line scan rather than a full XML parser: a line holding a key tag sets the current key, and a
 * later line holding a string tag stores its text under that key. Writing emits one key line and
 * one string line per entry, escaping markup characters and line breaks so that each value stays
 * on a single line, which is what the line scan needs to read it back.
 */
package com.t4l.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A XML Document that reads and writes a simple XML structure of the format:
 *<pre>
 * <?xml version="1.0" encoding="UTF-8"?>
 * <vbd>
 * <key>Name</key>
 * <string>Value</string>
 * ...
 * <key>Name</key>
 * <string>Value</string>
 * </vbd>
 *</pre> 
 * 
 */
public class XMLDoc {
    /**
     * Creates a XMLDoc from a hashtable.
     * @param ht
     */
    public XMLDoc( Hashtable ht )
    {
        // Keeps the caller's Hashtable itself, so later changes to it show up in write.
        table = ht;
    }
    /**
     * Keys must be Strings for write, which casts each key.
     */
    protected Hashtable table;
    
    /**
     * Returns the hashtable.
     */
    public Hashtable getHashtable()
    {
        return table;
    }
    
    /**
     * Reads a XMLDoc from the specified InputStream.
     * @param in
     * @throws IOException
     */
    public XMLDoc( InputStream in ) throws IOException
    {
        // InputStreamReader here and getBytes in write both use the platform default charset.
        BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
        String s = br.readLine();
        
        String key = null;
        String v = null;
        
        table = new Hashtable();
        while( s != null )
        {
            if( s.indexOf( "<key>" ) != -1 )
            {
                s = s.substring( s.indexOf( "<key>" ) + "<key>".length() );
                // If a line has the opening tag but not the closing one, indexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException.
                s = s.substring( 0, s.indexOf( "</key>" ) );
                
                key = unescape( s );
            }
            
            if( s.indexOf( "<string>" ) != -1 )
            {
                s = s.substring( s.indexOf( "<string>" ) + "<string>".length() );
                s = s.substring( 0, s.indexOf( "</string>" ) );
                
                v  = unescape( s );
                // Pairs the value with the most recent key; a repeated key replaces the earlier
                // value, and a string line before any key line passes a null key, which Hashtable
                // rejects with NullPointerException.
                table.put( key, v );
            }
            
            s = br.readLine();
        }
    }
    
    /**
     * Write this XMLDoc to the specified OutputStream.
     * @param out
     * @throws IOException
     */
    public void write( OutputStream out ) throws IOException
    {
        write( out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        write( out, "<vbd>\n" );
        
        Enumeration e = table.keys();
        while( e.hasMoreElements() )
        {
            String key = (String)e.nextElement();
            // Values are written with toString, so non-String values come back as Strings when
            // read.
            String s = table.get( key ).toString();
            
            // Empty values are skipped, so such keys are absent after reading back. Entry order
            // follows Hashtable enumeration.
            if( s == null || s.length() <= 0 )
                continue;
            
            // Keys and values are written with markup characters and line breaks escaped, so
            // each stays on one line.
            write( out, new StringBuffer().append( "  <key>" ).append( escape( key ) )
                    .append( "</key>\n" ).append( "<string>" ).append( escape( s ) )
                    .append( "</string>\n" ).toString() );
        }
        
        write( out, "</vbd>\n" );
    }
    
    protected void write( OutputStream out, String s ) throws IOException
    {
        out.write( s.getBytes() );
    }
    
    private static String escape( String s )
    {
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '&' ) sb.append( "&amp;" );
            else if( c == '<' ) sb.append( "&lt;" );
            else if( c == '>' ) sb.append( "&gt;" );
            else if( c == '\n' ) sb.append( "&#10;" );
            else if( c == '\r' ) sb.append( "&#13;" );
            else sb.append( c );
        }
        return sb.toString();
    }
    
    private static String unescape( String s )
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while( i < s.length() )
        {
            // A single left-to-right pass never rescans output, so "&amp;lt;" becomes "&lt;" and
            // not "<", matching escape("&lt;").
            if( s.startsWith( "&amp;", i ) ) { sb.append( '&' ); i += 5; }
            else if( s.startsWith( "&lt;", i ) ) { sb.append( '<' ); i += 4; }
            else if( s.startsWith( "&gt;", i ) ) { sb.append( '>' ); i += 4; }
            else if( s.startsWith( "&#10;", i ) ) { sb.append( '\n' ); i += 5; }
            else if( s.startsWith( "&#13;", i ) ) { sb.append( '\r' ); i += 5; }
            else { sb.append( s.charAt( i ) ); i++; }
        }
        return sb.toString();
    }
}
