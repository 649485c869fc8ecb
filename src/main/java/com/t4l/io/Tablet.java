/*
 * Reads pen pressure from a graphics tablet by loading a platform-specific bridge class by name
 * and calling its methods through reflection, so the program still loads and runs when that class
 * is absent. initialize picks the class for Windows or Mac and, on Windows, also opens the device;
 * getTabletPressure calls it lazily and then asks for one packet per call. The class reference,
 * pressure, eraser flag and init flag are static fields shared by all callers, and close undoes
 * the Windows open.
 */
package com.t4l.io;

import com.t4l.OSTricks;

import java.lang.reflect.Method;

/**
 * Useful Tablet information.
 * 
 */
public class Tablet
{
    public static void initialize()
    {
        if( inited )
            return;
        
        // On any other platform tab stays null, so getTabletPressure always returns -1 there.
        if( OSTricks.usingWindows )
        {
            try
            {
                tab = Class.forName( "Jwintab" );
                // Passing null as the parameter types selects the no-argument method; the
                // getVersion call works as a probe, and any failure to load, find or invoke drops
                // into the catch.
                Method m = tab.getMethod( "getVersion", null );
                m.invoke( tab, null );
                
                Method open = tab.getMethod( "open", null );
                open.invoke( tab, null );
            }
            catch( Exception ex )
            {
                tab = null;
            }
        }
        else if( OSTricks.usingMac )
        {
            try
            {
                tab = Class.forName( "JMactab" );
            }
            catch( Exception ex )
            {
                tab = null;
            }
        }
        
        // Set even when loading failed, so a missing bridge class is not looked up again on later
        // calls.
        inited = true;
    }
    
    static boolean inited = false;
    static Class tab;
    
    static Object lock = new Object();
    static long lastCall = -1;
    static float pressure = -1;
    
    public static float getTabletPressure()
    {
        if( ! inited )
            initialize();
        
        if( tab == null )
            return -1;
        
        // Reset on every call so a failed or empty read returns -1 rather than the previous call's
        // value.
        pressure = -1;
        
        if( OSTricks.usingWindows )
        {
            try
            {
                int res = 0;
                int[] arg = new int[ 6 ];
                Method get = tab.getMethod( "getPacket",
                    new Class[] { int[].class } );
                Object obj = get.invoke( tab, new Object[] { arg } );
                
                res = ((Integer) obj).intValue();
                // Only a positive result from getPacket means the array was filled.
                if( res > 0 )
                {
                    float max = 1024;
                    // Scales the raw value in slot 5 by 1024, so a reading of 512 gives 0.5. The
                    // eraser flag changes only here, so on Mac it keeps its last value.
                    pressure = arg[ 5 ] / max;
                    eraser = arg[ 4 ] < 0;
                }
            }
            catch( Exception ex )
            {
            }
        }
        else if( OSTricks.usingMac )
        {
            try
            {
                int res = 0;
                
                long t = System.currentTimeMillis();
                
                float[] arg = new float[ 6 ];
                Method get = tab.getMethod( "getPacket",
                        new Class[] { float[].class } );
                Object obj = get.invoke( tab, new Object[] { arg } );
                res = ((Integer)obj).intValue();
                
                if( res > 0 )
                {
                    // On Mac, slot 4 of the float packet is returned as is, without scaling.
                    pressure = arg[ 4 ];
                }
                else
                {
                    pressure = -1;
                }
                
                lastCall = t;
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        return pressure;
    }
    public static boolean eraser = false;
    
    public static void close(){
        if( tab == null )
            return;
        
        // Only the Windows bridge was opened in initialize, so only it is closed.
        if( OSTricks.usingWindows )
        {
            try
            {
                Method close = tab.getMethod( "close", null );
                close.invoke( tab, null );
            }
            catch( Exception ex ){}
        }
    }
}
