package com.syrafen.as_storage_java;

/**
 * Wraps a native file handle; 0 means no file is attached to this object.
 */
public class RTFile {
	protected int Handle = 0;
	/**
	 * Every property lookup on this file goes through the File kind of PropertySheet.
	 */
	private PropertySheet FileProperties = new PropertySheet(PropertySheet.PropertyType.FileProperty);
	protected int GetHandle()
	{
		return Handle;
	}
	/**
	 * Not called by the shown code; OpenFile returns the new handle to the caller without storing
	 * it in this object.
	 */
	private int SetHandle(int Handle)
	{
		this.Handle = Handle;
		System.out.printf("Set this file's handle to %d\n", this.Handle);
		return 0;
	}

	/**
	 * Bit values (1, 2, 8) so they can be combined, for example 1 | 8 = 9 for a real-time file.
	 */
	public static final int File_IsFile = 1;
	public static final int File_IsDir = 2;
	public static final int File_IsRealTime = 8;

	public static final int Create_Parents = 1;
	public static final int Create_Overwrite = 2;
	public static final int Delete_Children = 1;

	/**
	 * The int codes are the PropIDs sent to native code, so they must not be renumbered.
	 */
	public enum Property
	{
		  Prop_Name(1), Prop_Size(2), Prop_DateModified(3), Prop_DateCreated(4), Prop_LogicalBegin(20), Prop_CgmsInfo(21)
		, Prop_CurrentPos(22), Prop_UdfPermissions(23), Prop_MacExtProDOS(24), Prop_MacExtHFS(25);
		private final int PropertyType;
		Property(int PropertyType)
		{
			this.PropertyType = PropertyType;
		}
		int value()
		{
			return this.PropertyType;
		}
	};
	public enum OpenMode
	{
		  Closed(0), Read(1), Append(2);
		private final int PropertyType;
		OpenMode(int PropertyType)
		{
			this.PropertyType = PropertyType;
		}
		int value()
		{
			return this.PropertyType;
		}
	}
	
	/**
	 * The returned handle is not stored in Handle; later calls on this object keep using the
	 * existing Handle field.
	 */
	public int OpenFile(Volume v, String path, OpenMode mode)
	{
		int Handle = 0;
		Handle = OpenFileNative(v.GetHandle(), path, mode.value());
		return Handle;
	}
	
	public int CloseFile()
	{
		int success = 0;
		success = CloseFileNative(Handle);
		return success;
	}
	
	public byte[] ReadFile(int length)
	{
		byte[] data;
		data = ReadFileNative(Handle, length);
		return data;
	}
	
	public int WriteFile(int length, byte[] data)
	{
		int success = 0;
		success = WriteFileNative(Handle, length, data);
		return success;
	}
	
	public int SeekFile(long offset)
	{
		int success = 0;
		success = SeekFileNative(Handle, offset);
		return success;
	}

	
	
	/**
	 * Each case casts to the type the native getter is expected to return for that property.
	 * Properties without a case, such as Prop_CgmsInfo, return null without calling native code.
	 */
	public Object GetFileObjectProperty(Property property)
	{

		switch(property)
		{
		case Prop_Name:
			return (String) FileProperties.GetObjectProperty(Handle, property.value(), 0);
		case Prop_CurrentPos:
		case Prop_Size:
			return (Long) FileProperties.GetObjectProperty(Handle, property.value(), 0);
		case Prop_LogicalBegin:
			return (Integer) FileProperties.GetObjectProperty(Handle, property.value(), 0);
		case Prop_DateCreated:
		case Prop_DateModified:
			return (Volume.DateTime) FileProperties.GetObjectProperty(Handle, property.value(), 0);
		default:
			return null;
		}
	}
	
	
	private native int OpenFileNative(int Handle, String path, int mode);
	private native int CloseFileNative(int Handle);
	private native byte[] ReadFileNative(int Handle, int length);
	private native int WriteFileNative(int Handle, int length, byte[] data);
	private native int SeekFileNative(int Handle, long seekval);
}
