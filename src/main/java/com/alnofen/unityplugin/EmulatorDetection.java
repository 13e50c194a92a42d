/*
 * Loads a native library when constructed and exposes its two native query methods.
 */
package com.alnofen.unityplugin;

public class EmulatorDetection
{
    public EmulatorDetection()
    {
        System.loadLibrary("emulatordetector");
    }

    public native boolean isDetected();
    public native String getResult();
}
