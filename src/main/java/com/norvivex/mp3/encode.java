/*
 * Loads the native xbMp3encode library when the class is initialised, encodes a WAV path to MP3,
 * and returns a version string.
 */
package com.norvivex.mp3;

public class encode {
	static {
		  System.loadLibrary("xbMp3encode");		
	}
	
	public native void encode(String wavPathString,String mp3filePathString); 
	
	public native String getLameVesion();
}
