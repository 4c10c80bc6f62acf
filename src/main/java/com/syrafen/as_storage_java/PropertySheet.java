/*
 * Routes typed property reads and writes to native functions in the AS_Storage_Java library, with
 * one native family per object kind. The kind is fixed when a sheet is constructed. Each Get or
 * Set dispatcher compares it against the PropertyType constants, calls the matching native with
 * the property ID (and, for all but SDK, the caller's handle) and returns the native result.
 * Format and SDK kinds lack typed natives, so generic object natives serve them: values are boxed
 * on the way in and cast on the way out. Where a dispatcher does not serve the kind, it returns a
 * default such as 0, the empty string or null without calling native code.
 */
package com.syrafen.as_storage_java;

public class PropertySheet {
	/**
	 * Loading happens once, when the class is first initialized, and must come before any native
	 * call below. If the library cannot be found, initialization fails with UnsatisfiedLinkError.
	 * Creating an RTFile builds a PropertySheet, so the library is loaded before any RTFile method
	 * runs.
	 */
	static
	{
		System.loadLibrary("AS_Storage_Java");
	}
	/**
	 * The numeric codes are never sent to the native side; the dispatchers only compare them with
	 * each other. Since all seven are distinct, comparing codes picks the same branch as comparing
	 * the constants themselves, as the first four branches of SetLongProperty do.
	 */
	protected enum PropertyType
	{
		  DeviceProperty(0)
		, MediaProperty(1)
		, TrackProperty(2)
		, VolumeProperty(3)
		, FileProperty(4)
		, FormatProperty(5)
		, SDKProperty(6);
		
		private final int PropType;
		
		PropertyType(int PropType)
		{
			this.PropType = PropType;
		}
		
		int value()
		{
			return PropType;
		}
	};
	/**
	 * Assigned only by the constructor and read by every dispatcher, it decides which native
	 * family each call on this sheet reaches; RTFile, for example, creates a File-kind sheet.
	 */
	private PropertyType PropertyKind;
	/**
	 * A null kind is accepted here but makes every dispatcher throw NullPointerException once it
	 * calls PropertyKind.value().
	 */
	protected PropertySheet(PropertyType PropertyKind)
	{
		this.PropertyKind = PropertyKind;
	}
	/**
	 * Only delegates to Object.finalize; no native handle or resource is released here.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	// GENERAL SET VALUE FUNCTIONS
	protected int SetObjectProperty(int Handle, int PropID, Object property, int index)
	{
		// The index reaches the native side only for Track kind; every other kind passes 0, and
		// the SDK branch also drops Handle because SDK natives take none. The native status is
		// returned unchanged. The initial 0 is returned only if no branch matches, which no
		// non-null kind causes since all seven are covered.
		int success = 0;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			success = SetDeviceObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			success = SetMediaObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			success = SetTrackObjectPropertyNative(Handle, PropID, property, index);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumeObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			success = SetFileObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			success = SetFormatObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			success = SetSDKObjectPropertyNative(PropID, property, 0);
		return success;
	}
	
	/**
	 * Format and SDK kinds have no string setter, so the String is passed as an Object to their
	 * generic object setters with parameter 0; every other kind uses its own string native.
	 */
	protected int SetStringProperty(int Handle, int PropID, String property)
	{
		int success = 0;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			success = SetDevicePropertyStringNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			success = SetMediaPropertyStringNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			success = SetTrackPropertyStringNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumePropertyStringNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			success = SetFilePropertyStringNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			success = SetFormatObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			success = SetSDKObjectPropertyNative(PropID, property, 0);
		return success;
	}

	/**
	 * The int status is boxed into an Integer on return. For Format and SDK kinds the int value is
	 * autoboxed, so SetIntegerProperty(h, 5, 7) on a Format sheet calls
	 * SetFormatObjectPropertyNative(h, 5, Integer 7, 0).
	 */
	protected Integer SetIntegerProperty(int Handle, int PropID, int property)
	{
		int success = 0;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			success = SetDevicePropertyIntNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			success = SetMediaPropertyIntNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			success = SetTrackPropertyIntNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumePropertyIntNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			success = SetFilePropertyIntNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			success = SetFormatObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			success = SetSDKObjectPropertyNative(PropID, property, 0);
		return success;
	}

	/**
	 * The first four branches compare enum references and the rest compare codes; both pick the
	 * same branch. For Format and SDK kinds the long is autoboxed to a Long, so the native side
	 * receives a Long, not an Integer, even for small values.
	 */
	protected int SetLongProperty(int Handle, int PropID, long property)
	{
		int success = 0;
		if(PropertyKind==PropertyType.DeviceProperty)
			success = SetDevicePropertyLongNative(Handle, PropID, property);
		else if(PropertyKind==PropertyType.MediaProperty)
			success = SetMediaPropertyLongNative(Handle, PropID, property);
		else if(PropertyKind==PropertyType.TrackProperty)
			success = SetTrackPropertyLongNative(Handle, PropID, property);
		else if(PropertyKind==PropertyType.VolumeProperty)
			success = SetVolumePropertyLongNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			success = SetFilePropertyLongNative(Handle, PropID, property);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			success = SetFormatObjectPropertyNative(Handle, PropID, property, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			success = SetSDKObjectPropertyNative(PropID, property, 0);
		return success;
	}
	
	protected int SetByteArrayProperty(int Handle, int PropID, byte[] property, int index)
	{
		int success = 0;
		// Only Format kind has a byte-array setter; every other kind returns 0 without a native
		// call. Unlike the generic setters, this one forwards the index to the native as Param1.
		if(PropertyKind.value()==PropertyType.FormatProperty.value())
			success = SetFormatByteArrayPropertyNative(Handle, PropID, property, index);
		return success;
	}
	
	
	// GET VALUE FUNCTIONS
	protected String GetStringProperty(int Handle, int PropID)
	{
		// Starts as the empty string, which is returned as-is if no branch runs. Format and SDK
		// results are cast from Object: a null passes through the cast, and any non-String result
		// throws ClassCastException.
		String tmpstr="";
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			tmpstr = GetDevicePropertyStringNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			tmpstr = GetMediaPropertyStringNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			tmpstr = GetTrackPropertyStringNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpstr = GetVolumePropertyStringNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			tmpstr = GetFilePropertyStringNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			return (String) GetFormatObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			return (String) GetSDKObjectPropertyNative(PropID);
		return tmpstr;
	}

	protected int[] GetIntArrayProperty(int Handle, int PropID, int Param1)
	{
		// Only Device, Media and Volume kinds are served; Track, File, Format and SDK return null.
		// The Volume family has no int-array native, so this reuses the generic volume object
		// getter with Param1 and casts the result to int[].
		int[] tmpint = null;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			tmpint = GetDeviceIntArrayPropertyNative(Handle, PropID, Param1);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			tmpint = GetMediaIntArrayPropertyNative(Handle, PropID, Param1);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpint = (int[]) GetVolumeObjectPropertyNative(Handle, PropID, Param1);
		return tmpint;
	}
	
	/**
	 * Device, Media and Format kinds are served; any other kind returns null.
	 */
	protected byte[] GetByteArrayProperty(int Handle, int PropID, int Param1)
	{
		// Param1 is forwarded to every served native, including the Format object getter, whose
		// result is cast to byte[].
		byte[] tmpbyte = null;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			tmpbyte = GetDeviceByteArrayPropertyNative(Handle, PropID, Param1);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			tmpbyte = GetMediaByteArrayPropertyNative(Handle, PropID, Param1);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			tmpbyte = (byte[]) GetFormatObjectPropertyNative(Handle, PropID, Param1);
		return tmpbyte;
	}
	
	
	protected Object[] GetObjectArrayProperty(int Handle, int PropID, int Param1)
	{
		Object[] tmpobject = null;
		// Only Volume kind has an object-array native; all others return null.
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpobject = GetVolumeObjectArrayPropertyNative(Handle, PropID, Param1);
		return tmpobject;
	}
	
	protected int GetIntegerProperty(int Handle, int PropID)
	{
		// For Format and SDK kinds the Object result is cast to Integer and unboxed. A null result
		// throws NullPointerException, and a non-Integer result throws ClassCastException.
		int tmpint=0;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			tmpint = GetDevicePropertyIntNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			tmpint = GetMediaPropertyIntNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			tmpint = GetTrackPropertyIntNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpint = GetVolumePropertyIntNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			tmpint = GetFilePropertyIntNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			return (Integer) GetFormatObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			return (Integer) GetSDKObjectPropertyNative(PropID);
		return tmpint;
	}
	
	protected long GetLongProperty(int Handle, int PropID)
	{
		// Format and SDK results are cast to Long before unboxing, so a boxed Integer from the
		// native side throws ClassCastException rather than widening. A null result throws
		// NullPointerException.
		long tmplong=0;
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			tmplong = GetDevicePropertyLongNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			tmplong = GetMediaPropertyLongNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			tmplong = GetTrackPropertyLongNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmplong = GetVolumePropertyLongNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			tmplong = GetFilePropertyLongNative(Handle, PropID);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			return (Long) GetFormatObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			return (Long) GetSDKObjectPropertyNative(PropID);
		return tmplong;
	}
	
	
	protected Object GetObjectProperty(int Handle, int PropID, int param1)
	{
		// Param1 reaches the native side only for Track kind; all other kinds pass 0. Each branch
		// returns directly, so no non-null kind reaches the trailing null.
		if(PropertyKind.value()==PropertyType.DeviceProperty.value())
			return GetDeviceObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.MediaProperty.value())
			return GetMediaObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.TrackProperty.value())
			return GetTrackObjectPropertyNative(Handle, PropID, param1);
		else if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			return GetVolumeObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.FileProperty.value())
			return GetFileObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.FormatProperty.value())
			return GetFormatObjectPropertyNative(Handle, PropID, 0);
		else if(PropertyKind.value()==PropertyType.SDKProperty.value())
			return GetSDKObjectPropertyNative(PropID);
		return null;
	}
	
	// Volume properties addressed by path
	protected int SetStringPropertyFromPath(int handle, int PropID, String path, String strval)
	{
		// As in every FromPath method below, only Volume kind reaches the native side. For other
		// kinds the default (0, the empty string or null) is returned without a call.
		int success=0;
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumePropertyStringFromPathNative(handle, PropID, path, strval);
		return success;
	}
	protected int SetLongPropertyFromPath(int handle, int PropID, String path, long longval)
	{
		int success=0;
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumePropertyLongFromPathNative(handle, PropID, path, longval);
		return success;
	}
	protected int SetIntegerPropertyFromPath(int handle, int PropID, String path, int intval)
	{
		int success=0;
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			success = SetVolumePropertyIntFromPathNative(handle, PropID, path, intval);
		return success;
	}
	protected Object SetObjectPropertyFromPath(int handle, int PropID, String path, Object obj)
	{
		// The native returns an int status, which is autoboxed to Integer here; non-Volume kinds
		// get null instead of 0.
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			return SetVolumeObjectPropertyFromPathNative(handle, PropID, path, obj, 0);
		return null;
	}
	protected Object GetObjectPropertyFromPath(int handle, int PropID, String path)
	{
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			return GetVolumeObjectPropertyFromPathNative(handle, PropID, path, 0);
		return null;
	}
	protected String GetStringPropertyFromPath(int handle, int PropID, String path)
	{
		String tmpstr="";
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpstr = GetVolumePropertyStringFromPathNative(handle, PropID, path);
		return tmpstr;
	}
	protected long GetLongPropertyFromPath(int handle, int PropID, String path)
	{
		long tmplong=0;
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmplong = GetVolumePropertyLongFromPathNative(handle, PropID, path);
		return tmplong;
	}
	protected int GetIntegerPropertyFromPath(int handle, int PropID, String path)
	{
		// 0 is returned for non-Volume kinds.
		int tmpint=0;
		if(PropertyKind.value()==PropertyType.VolumeProperty.value())
			tmpint = GetVolumePropertyIntFromPathNative(handle, PropID, path);
		return tmpint;
	}
	
	// SDK //

	private native Object GetSDKObjectPropertyNative(int PropID);
	/**
	 * The SDK natives are the only ones without a Handle, so SDK properties are addressed by
	 * PropID alone.
	 */
	private native int SetSDKObjectPropertyNative(int PropID, Object object, int Param1);
	
	// DEVICE //

	private native String GetDevicePropertyStringNative(int Handle, int PropID);
	private native int GetDevicePropertyIntNative(int Handle, int PropID);
	private native long GetDevicePropertyLongNative(int Handle, int PropID);
	/**
	 * Param1 is passed through from GetIntArrayProperty and GetByteArrayProperty; the Java side
	 * does not interpret it.
	 */
	private native int[] GetDeviceIntArrayPropertyNative(int Handle, int PropID, int Param1);
	private native byte[] GetDeviceByteArrayPropertyNative(int Handle, int PropID, int Param1);
	private native Object GetDeviceObjectPropertyNative(int Handle, int PropID, int Param1);

    /**
     * The int these setters return is handed back to callers unchanged by the dispatchers.
     */
    private native int SetDevicePropertyStringNative(int Handle, int PropID, String property);
    private native int SetDevicePropertyIntNative(int Handle, int PropID, int property);
    private native int SetDevicePropertyLongNative(int Handle, int PropID, long property);
	private native int SetDeviceObjectPropertyNative(int Handle, int PropID, Object property, int Param1);
	
	// MEDIA 
	
	private native String GetMediaPropertyStringNative(int Handle, int PropID);
	private native int GetMediaPropertyIntNative(int Handle, int PropID);
	private native long GetMediaPropertyLongNative(int Handle, int PropID);
	private native byte[] GetMediaByteArrayPropertyNative(int Handle, int PropID, int Param1);
	private native int[] GetMediaIntArrayPropertyNative(int Handle, int PropID, int Param1);
	private native Object GetMediaObjectPropertyNative(int Handle, int PropID, int Param1);
	
	private native int SetMediaPropertyStringNative(int Handle, int PropID, String property);
	private native int SetMediaPropertyIntNative(int Handle, int PropID, int property);
    private native int SetMediaPropertyLongNative(int Handle, int PropID, long property);
	private native int SetMediaObjectPropertyNative(int Handle, int PropID, Object property, int Param1);
	
	// TRACKS
	
	private native String GetTrackPropertyStringNative(int Handle, int PropID);
	private native int GetTrackPropertyIntNative(int Handle, int PropID);
	private native long GetTrackPropertyLongNative(int Handle, int PropID);
	/**
	 * Track is the only family whose object getter and setter receive a caller-supplied Param1,
	 * through GetObjectProperty and SetObjectProperty. It has no array getters, so
	 * GetIntArrayProperty and GetByteArrayProperty return null for Track.
	 */
	private native Object GetTrackObjectPropertyNative(int Handle, int PropID, int Param1);
	
	private native int SetTrackPropertyStringNative(int Handle, int PropID, String property);
	private native int SetTrackPropertyIntNative(int Handle, int PropID, int property);
	private native int SetTrackPropertyLongNative(int Handle, int PropID, long property);
	private native int SetTrackObjectPropertyNative(int Handle, int PropID, Object property, int Param1);

	// VOLUMES
	
	private native String GetVolumePropertyStringNative(int Handle, int PropID);
	private native int GetVolumePropertyIntNative(int Handle, int PropID);
	private native long GetVolumePropertyLongNative(int Handle, int PropID);
	/**
	 * Besides GetObjectProperty, this getter also serves GetIntArrayProperty, which passes its own
	 * Param1 and casts the result to int[].
	 */
	private native Object GetVolumeObjectPropertyNative(int Handle, int PropID, int Param1);
	private native Object[] GetVolumeObjectArrayPropertyNative(int Handle, int PropID, int Param1);

	private native int SetVolumePropertyStringNative(int Handle, int PropID, String property);
	private native int SetVolumePropertyIntNative(int Handle, int PropID, int property);
    private native int SetVolumePropertyLongNative(int Handle, int PropID, long property);
	private native int SetVolumeObjectPropertyNative(int Handle, int PropID, Object property, int Param1);

	/**
	 * The path-addressed natives take the path alongside the handle and are reached only through
	 * the FromPath dispatchers.
	 */
	private native int SetVolumePropertyLongFromPathNative(int Handle, int PropID, String path, long property);
	private native int SetVolumePropertyIntFromPathNative(int Handle, int PropID, String path, int property);
	private native int SetVolumePropertyStringFromPathNative(int Handle, int PropID, String path, String property);
	/**
	 * Declared to return int, which SetObjectPropertyFromPath boxes into an Integer result.
	 */
	private native int SetVolumeObjectPropertyFromPathNative(int Handle, int PropID, String path, Object property, int Param1);
	private native Object GetVolumeObjectPropertyFromPathNative(int Handle, int PropID, String path, int Param1);
	private native long GetVolumePropertyLongFromPathNative(int Handle, int PropID, String path);
	private native int GetVolumePropertyIntFromPathNative(int Handle, int PropID, String path);
	private native String GetVolumePropertyStringFromPathNative(int Handle, int PropID, String path);
	
	// FILES
	
	private native String GetFilePropertyStringNative(int Handle, int PropID);
	private native int GetFilePropertyIntNative(int Handle, int PropID);
	private native long GetFilePropertyLongNative(int Handle, int PropID);
	private native Object GetFileObjectPropertyNative(int Handle, int PropID, int Param1);
	
	private native int SetFilePropertyStringNative(int Handle, int PropID, String property);
	private native int SetFilePropertyIntNative(int Handle, int PropID, int property);
    private native int SetFilePropertyLongNative(int Handle, int PropID, long property);
	private native int SetFileObjectPropertyNative(int Handle, int PropID, Object property, int Param1);

	// FORMATS

	private native int SetFormatByteArrayPropertyNative(int Handle, int PropID, byte[] property, int Param1);
	/**
	 * Format kind has only these generic natives plus a byte-array setter. That is why every typed
	 * Format dispatcher boxes values going in and casts results coming out.
	 */
	private native Object GetFormatObjectPropertyNative(int Handle, int PropID, int Param1);
	private native int SetFormatObjectPropertyNative(int Handle, int PropID, Object property, int Param1);
}
