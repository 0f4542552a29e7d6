/*
 * Loads the native xbMp3Decode library when the class is initialised and exposes its
 * MP3-path-to-WAV-path decode call.
 */
package com.norvivex.mp3;

public class Decode
{
	static {
		System.loadLibrary("xbMp3Decode");		
	}
		
	public native int decode(String mp3filePathString,String wavPathString);
	
}
