/*
 * Holds an error code reported by the storage library together with a history of codes. Every code
 * is a fixed negative offset from a shared base, so each failure is nonzero and distinct from
 * None. The constructor records its code both in lastError and as the first history entry.
 * GetLastError returns the newest history entry, which equals lastError while the constructor's
 * entry is the only one. Finalization empties the history.
 */
package com.syrafen.as_storage_java;

import java.util.Vector;

/**
 * The class includes error code constants and a method to find the most recent error.
 *
 */
public class StorageError {
	/** The error code this report was created with.*/
	public int lastError;

	/** History of encountered error codes.*/
	Vector ErrorHistory;

	/**
	 * Each code below is Base plus an offset, so InvalidParameter is -97000 + 38 = -96962. Because
	 * every offset is positive and far smaller than 97000, all such codes stay negative and never
	 * equal None.
	 */
	private static final int Base = (-97000);


	/**
	 * Zero is what GetLastError returns when the history holds no entries.
	 */
	public static final int None                                                                = 0;

	/**
	 * Offsets 10 to 18 form the general-failure band; gaps between bands leave room for further
	 * codes without renumbering.
	 */
	public static final int BufferOverflow							                            = (Base+10);
	public static final int Fatal									                            = (Base+11);
	public static final int NotFound								                            = (Base+12);
	public static final int NotImplemented							                            = (Base+13);
	public static final int NotInitialized							                            = (Base+14);
	public static final int NotSupported							                            = (Base+15);
	public static final int UnsupportedVersion						                            = (Base+16);
	public static final int InvalidAccess							                            = (Base+17);
	public static final int ReentrantCall							                            = (Base+18);

	/**
	 * Offsets 30 to 45 cover rejected inputs such as indexes, times, handles and call sequences.
	 */
	public static final int InvalidFile								                            = (Base+30);
	public static final int InvalidFolder							                            = (Base+31);
	public static final int InvalidIndex							                            = (Base+32);
	public static final int InvalidLanguageCode						                            = (Base+33);
	public static final int InvalidMediaType							                        = (Base+34);
	public static final int InvalidMetadata							                            = (Base+35);
	public static final int InvalidMetadataName						                            = (Base+36);
	public static final int InvalidOperation							                        = (Base+37);
	/**
	 * SDKProperties.SetSDKObjectProperty returns this code when the setting type matches none of
	 * its cases.
	 */
	public static final int InvalidParameter							                        = (Base+38);
	public static final int InvalidProjectType						                            = (Base+39);
	public static final int InvalidStringType						                            = (Base+40);
	public static final int InvalidTime								                            = (Base+41);
	public static final int InvalidTimeUnit							                            = (Base+42);
	public static final int InvalidTrackType							                        = (Base+43);
	public static final int InvalidHandle                                                       = (Base+44);
	public static final int InvalidSequence                                                     = (Base+45);

	/**
	 * Offsets 60 to 72 cover device, media and sense conditions.
	 */
	public static final int DeviceError                                                         = (Base+60);
	public static final int DeviceNotReady                                                      = (Base+61);
	public static final int DeviceSelected                                                      = (Base+62);
	public static final int MediaFull                                                           = (Base+63);
	public static final int NotEnoughStorage                                                    = (Base+64);
	public static final int DeviceInUse                                                         = (Base+65);
	public static final int DeviceInQuickUse                                                    = (Base+66);

	public static final int TrackCountOverflow                                                  = (Base+70);
	public static final int DeviceSenseError                                                    = (Base+71);
	public static final int FullEraseNeeded                                                     = (Base+72);

	/**
	 * Offsets 80 to 84 cover file and folder lookups and opens.
	 */
	public static final int FileExists                                                          = (Base+80);
	public static final int FileNotFound                                                        = (Base+81);
	public static final int FolderExists                                                        = (Base+82);
	public static final int FolderNotFound                                                      = (Base+83);
	public static final int FileOpenFailed                                                      = (Base+84);

	public static final int MetadataNotFound                                                    = (Base+100);
	public static final int MetadataTypeMismatch                                                = (Base+101);

	public static final int UserCancelled                                                       = (Base+120);
	public static final int StreamCallbackError                                                 = (Base+121);

	public static final int DataMiscompare                                                      = (Base+140);
	public static final int WriteError                                                          = (Base+141);
	public static final int ReadError                                                           = (Base+142);

	/** Creates an error report for the given code.
	    * @param code: a numeric value specifying the encountered error.		    */
	public StorageError(int code)
	{
		// The public field keeps the construction code even if the history is later cleared.
		lastError = code;
		ErrorHistory = new Vector();
		// The int is autoboxed to Integer; GetLastError casts entries back to Integer, so the
		// history must hold only Integer values.
		ErrorHistory.add(lastError);

	}

	/** Clears the error history before finalization.
	 */
	protected void finalize() throws Throwable {
		// The size check skips the clear when there is nothing to remove; the finally block still
		// runs superclass finalization if clearing throws.
		try {
			//clear error history vector
			if ( ErrorHistory.size() > 0 )
				ErrorHistory.clear();
		}
		finally
			{
				super.finalize();
			}
	}


	/** Returns the most recent error in the history, or {@link #None} if the history is empty.
	* @return The last error code.*/
	public int GetLastError()
	{
		// Vector.lastElement throws NoSuchElementException on an empty vector, so the size test
		// must come first; an empty history yields None (0) instead.
		int result;
		if (ErrorHistory.size() > 0)
			result = (Integer)ErrorHistory.lastElement();
	  	else
			result = None;
		return result;
	}

}
