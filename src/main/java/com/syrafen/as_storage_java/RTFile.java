/*
 * Wraps one file opened on a native volume. OpenFile hands the native side the volume's handle, a
 * path and the open-mode code, and the native side records the file handle in Handle. Close, read,
 * write and seek then pass that handle back unchanged. Properties are read through a File-kind
 * PropertySheet using the same handle.
 */
package com.syrafen.as_storage_java;

public class RTFile {
	/**
	 * Stays 0 until the native side stores a handle through SetHandle; methods called before
	 * OpenFile pass 0.
	 */
	protected int Handle = 0;
	/**
	 * A File-kind sheet, so every property lookup below reaches the File natives with this file's
	 * Handle.
	 */
	private PropertySheet FileProperties = new PropertySheet(PropertySheet.PropertyType.FileProperty);
	protected int GetHandle()
	{
		return Handle;
	}
	/**
	 * Private with no Java caller: the native side stores a newly opened file's handle through it.
	 */
	private int SetHandle(int Handle)
	{
		this.Handle = Handle;
		System.out.printf("Set this file's handle to %d\n", this.Handle);
		return 0;
	}

	public static final int File_IsFile = 1;
	public static final int File_IsDir = 2;
	public static final int File_IsRealTime = 8;

	public static final int Create_Parents = 1;
	public static final int Create_Overwrite = 2;
	public static final int Delete_Children = 1;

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
	 * Returns the new handle, which the native side has also stored through SetHandle.
	 */
	public int OpenFile(Volume v, String path, OpenMode mode)
	{
		return OpenFileNative(v.GetHandle(), path, mode.value());
	}
	
	public int CloseFile()
	{
		return CloseFileNative(Handle);
	}
	
	public byte[] ReadFile(int length)
	{
		return ReadFileNative(Handle, length);
	}
	
	public int WriteFile(int length, byte[] data)
	{
		return WriteFileNative(Handle, length, data);
	}
	
	public int SeekFile(long offset)
	{
		return SeekFileNative(Handle, offset);
	}

	
	
	public Object GetFileObjectProperty(Property property)
	{

		// Each handled property's generic result is cast to the type that property carries.
		// Prop_CgmsInfo, Prop_UdfPermissions, Prop_MacExtProDOS and Prop_MacExtHFS fall to default
		// and return null without a native call. A native result of another type throws
		// ClassCastException.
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
