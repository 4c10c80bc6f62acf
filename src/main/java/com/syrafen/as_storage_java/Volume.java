/*
 * Wraps one native storage volume identified by an integer handle. Each public operation forwards
 * Handle and its arguments to a private native method and returns that method's int result.
 * Property reads go through a PropertySheet of volume properties, keyed by the enum numbers below.
 * Long-running operations install a VolumeEventManager in the static volEventMgr before the native
 * call and empty it afterwards, so the static progress helpers reach the caller's listener only
 * while that call runs. Stream-fed file creation installs a VolumeStreamManager in volStreamMgr,
 * which GetStreamData then asks for bytes.
 */
package com.syrafen.as_storage_java;

public class Volume
{

	/**
	 * Native handle for this volume; it stays 0 until SetHandle stores one, and it is the first
	 * argument to most native calls.
	 */
	protected int Handle = 0;
	
	/**
	 * Static, so shared by every Volume instance: the operation that most recently installed a
	 * manager is the one whose listener receives progress events.
	 */
	protected static VolumeEventManager volEventMgr;
	/**
	 * Also static; each CreateFileFromStream call replaces it, and GetStreamData reads it.
	 */
	protected static VolumeStreamManager volStreamMgr;
	private PropertySheet VolumeProperties = new PropertySheet(PropertySheet.PropertyType.VolumeProperty);
	
	/**
	 * File system selectors are single bits so they can be ORed together.
	 */
	public static final int FS_None = 0x00000000;
	public static final int FS_Default = 0x00000001;
	public static final int FS_ISO_Level_1 = 0x00000002;
	public static final int FS_ISO_Level_2 = 0x00000004;
	public static final int FS_ISO_Level_2_Long = 0x00000008;
	public static final int FS_ISO_Versionless = 0x00000010;
	public static final int FS_Joliet = 0x00000020;
	public static final int FS_MODE2 = 0x00000200;
	public static final int FS_UDF102 = 0x00000400;
	public static final int FS_UDF15 = 0x00000800;
	public static final int FS_UDF2 = 0x00001000;
	public static final int FS_UDF25 = 0x00002000;
	public static final int FS_UDF26 = 0x00004000;
	public static final int FS_Audio = 0x00200000;
    public static final int FS_TDF = 0x02000000;
    public static final int FS_VRT = 0x04000000;
    /**
     * FS_ISO is an alias of level 1, and FS_Bridge combines it with UDF 1.02: 0x00000002 |
     * 0x00000400 = 0x00000402.
     */
    public static final int FS_ISO = FS_ISO_Level_1;
    public static final int FS_Bridge = FS_ISO | FS_UDF102;
    
    /**
     * Each flag group below starts again at 0x1, so a value only means something within its own
     * group.
     */
    public static final int File_IsMounted = 0x00000001;
    public static final int File_IsDirty = 0x00000002;
    public static final int File_IsAppendable = 0x00000004;
    
    public static final int Flush_Verify = 0x00000001;
    
    public static final int ReadOnly = 0x00000001;
    public static final int Mastering = 0x00000002;
    public static final int RTTD = 0x00000004;
    
    /**
     * Progress types are sequential codes, not bit flags.
     */
    public static final int ProgressType_General = 0;
    public static final int ProgressType_Format = 1;
    public static final int ProgressType_Mount = 2;
    public static final int ProgressType_Plan = 3;
    public static final int ProgressType_Write = 4;
    public static final int ProgressType_Close = 5;
    public static final int ProgressType_Verify = 6;
    
    /**
     * Both event managers are static and shared by every other Volume, so they are left alone here.
     */
    protected void finalize() throws Throwable
    {
    	try
    	{
    		VolumeProperties.finalize();
    		
    	}
    	finally
    	{
    		// Placed in finally so the superclass finalizer runs even if releasing the property
    		// sheet throws.
    		super.finalize();
    	}
    }
    
    //volume format/properties types
	public enum Property 
	{ 
		/**
		 * The number in parentheses, returned by value(), is the property ID passed to
		 * PropertySheet; the order of the constants does not matter.
		 */
		Prop_FS_Type(1),
		Prop_Format_Type(2),
		Prop_State(3),
		Prop_Name(4),
		Prop_BlockSize(5),
		Prop_FreeBlocks(6),
		Prop_DateModified(7),
		Prop_DateCreated(8),
		Prop_Delimiter(9),
		Prop_ApplicationID(10),
		Prop_FastWrite(11),
		Prop_NumFiles(12),
		Prop_NumFolders(13),
		Prop_Protection(14),
		Prop_EstimatedFreeBlocks(15),
		Prop_EstimatedUsedBlocks(16),
        Prop_SessionToMount(17),
		Prop_VNRWrite(18),
		Prop_RESERVED_01(256);

		private final int PropertyType; 	
	
		Property(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		int value()
		{ 
			return PropertyType; 
		}
	};	
	
	public enum Format_Type
	{ 
		Type_Unknown(0),
		Type_Data(1),
		Type_AudioCD(2),
		Type_VCD(3),
		Type_SVCD(4),
		Type_DVD(5),
		Type_DVDPlusVR(6),
		Type_DVDDashVR(7),
		Type_VRT(8),
		Type_BDAV(9),
		Type_BDMV(10),
		Type_HDDVD(11),
		Type_DDP20(12),
		Type_DDP21(13),
		Type_DDP30(14),
		Type_CMF20_HD(15),
		Type_CMF10_BD(16),
		Type_MP3(1);
		
		private final int PropertyType; 	
		
		Format_Type(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		public int value()
		{ 
			return PropertyType; 
		}
	};	
	
    /**
     * A non-static inner class, so each instance belongs to an enclosing Volume; the date
     * properties are cast to this type in the object getters.
     */
    public class DateTime
    {
        public short year = 0;
        public byte month = 0;
        public byte day = 0;
        public byte hour = 0;
        public byte minute = 0;
        public byte second = 0;
        public byte zone = 0;

        private void Fill(short y, byte m, byte d, byte h, byte min, byte s, byte z)
        {
        	year = y;
        	month = m;
        	day= d;
        	hour = h;
        	minute = min;
        	second = s;
        	zone = z;
        }
        
    };	

    public enum Content_Protection_Type
    {
        Protection_None(0),
        Protection_CSS(1),
        Protection_AACS(2); 	
    	
		private final int PropertyType; 	
		
		Content_Protection_Type(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		public int value()
		{ 
			return PropertyType; 
		}
    };	
    
      
    /**
     * The flush methods send these as their numeric codes through value().
     */
    public enum Flush_Border_Options
    {
		Border_Open(1),
		Border_Close(2),
		Border_Final(3);

		private final int PropertyType; 
		
		Flush_Border_Options(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		int value()
		{ 
			return PropertyType; 
		}
    };	

    public enum BootType 
	{ 
		Boot_None(0),
		Boot_Floppy12(1),
		Boot_Floppy144(2),
		Boot_Floppy288(3),
		Boot_HD(4),
		Boot_NoEmulation(5),
		Boot_NoEmulationWithBootInfoTable(6),
		Boot_LoadLast(7);

		private final int PropertyType; 	
	
		BootType(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		int value()
		{ 
			return PropertyType; 
		}
	};
	
    public enum Info 
	{ 
		Info_ProgressUpdate(1),
		Info_PromptForMediaInDevice(2),
		Info_PromptForNextMedia(3);

		private final int PropertyType; 	
	
		Info(int Prop)
		{
			this.PropertyType = Prop; 
		} 
		
		int value()
		{ 
			return PropertyType; 
		}
	};
	
	public Object GetVolumeObjectProperty(Property prop)
	{
		// Each case casts the PropertySheet result to the type that property is expected to hold,
		// so a different runtime type throws ClassCastException. Properties with no case, such as
		// Prop_SessionToMount or Prop_VNRWrite, return null without querying the sheet.
		switch(prop)
		{
        case Prop_ApplicationID:
        case Prop_Name:
        	return (String)VolumeProperties.GetObjectProperty(Handle, prop.value(), 0);
		// Prop_Delimiter comes back as a single Byte, not a String.
		case Prop_Delimiter:
	        return (Byte)VolumeProperties.GetObjectProperty(Handle, prop.value(), 0);
	        
        case Prop_Format_Type:
        case Prop_Protection:
			return (Integer)VolumeProperties.GetObjectProperty(Handle, prop.value(), 0);
        case Prop_NumFiles:
        case Prop_NumFolders:
        case Prop_FastWrite:
        case Prop_BlockSize:
        case Prop_FreeBlocks:
        case Prop_EstimatedFreeBlocks:
        case Prop_EstimatedUsedBlocks:
        case Prop_State:
        case Prop_FS_Type:
        	return (Integer)VolumeProperties.GetObjectProperty(Handle, prop.value(), 0);
		case Prop_DateModified:
		case Prop_DateCreated:
			return (DateTime)VolumeProperties.GetObjectProperty(Handle, prop.value(), 0);
		default:
			return null;
		}
	}
	
	/**
	 * The typed getters pass the property ID straight through with no per-property check here, so
	 * the caller must pick the getter that matches the property.
	 */
	public String GetVolumeStringProperty(Property prop)
	{
		return VolumeProperties.GetStringProperty(Handle, prop.value());
	}
	
	public int GetVolumeIntProperty(Property prop)
	{
		return VolumeProperties.GetIntegerProperty(Handle, prop.value());
	}
	
	public long GetVolumeLongProperty(Property prop)
	{
		return VolumeProperties.GetLongProperty(Handle, prop.value());
	}
	
	public Object GetVolumeObjectPropertyFromPath(RTFile.Property prop, String path)
	{
		// Switches on RTFile.Property rather than Volume.Property, so the case labels are the
		// RTFile constants; the path is forwarded with the property ID, and any other property
		// returns null.
		switch(prop)
		{
        
		case Prop_Name:
        	return (String)VolumeProperties.GetObjectPropertyFromPath(Handle, prop.value(), path);
        case Prop_CurrentPos:
        case Prop_Size:
        	return (Long)VolumeProperties.GetObjectPropertyFromPath(Handle, prop.value(), path);
        case Prop_LogicalBegin:       
			return (Integer)VolumeProperties.GetObjectPropertyFromPath(Handle, prop.value(), path);
			
		case Prop_DateModified:
		case Prop_DateCreated:
	        return (DateTime)VolumeProperties.GetObjectPropertyFromPath(Handle, prop.value(), path);		
		default:
			return null;
		}
	}
	
	/**
	 * Unlike the object variant, the typed path getters take Volume.Property IDs.
	 */
	public String GetVolumeStringPropertyFromPath(Property prop, String path)
	{
		return VolumeProperties.GetStringPropertyFromPath(Handle, prop.value(), path);
	}
	
	public int GetVolumeIntPropertyFromPath(Property prop, String path)
	{
		return VolumeProperties.GetIntegerPropertyFromPath(Handle, prop.value(), path);

	}
	
	public long GetVolumeLongPropertyFromPath(Property prop, String path)
	{
		return VolumeProperties.GetLongPropertyFromPath(Handle, prop.value(), path);
	}

	/**
	 * Stores the handle, logs it to standard output, and always returns 0.
	 */
	private int SetHandle(int handle)
    {
        Handle= handle;
        System.out.printf("Set this volume's handle to %d\n", Handle);
        return 0;
    }
    
    protected int GetHandle()
    {
        return Handle;
    }
	
    /**
     * Returns 0 without sending anything when no event manager has been installed; otherwise it
     * returns whatever the manager gets back from the listener.
     */
    private static int SetProgressInfo(int position)
    {
        int result = 0;
        if (volEventMgr != null)
        {
            result = volEventMgr.SendVolumeEvent(AS_Storage_JavaEvent.JavaEventType.VolumeBriefProgressEvent, position);
        }
        return result;
    }
    
    /**
     * Same null guard as SetProgressInfo; lVolEvent becomes the event's value, and the block and
     * file counts are passed on as extra listener arguments.
     */
    private static int SetProgressDetailedInfo(int lVolEvent, int totalRequired, int block, int aFile, int totalFiles, int lBlockSize)
    {
        int result = 0;
        if (volEventMgr != null)
        {
            result = volEventMgr.SendVolumeDetailedEvent(AS_Storage_JavaEvent.JavaEventType.VolumeDetailedProgressEvent, lVolEvent, totalRequired, block, aFile, totalFiles, lBlockSize);
        }
        return result;
    }
    
    /**
     * There is no null check here, unlike the progress helpers, so volStreamMgr must already have
     * been set by CreateFileFromStream.
     */
    private static byte[] GetStreamData(int quantity, long streamAddress, int quantityRetrieved, Object streamData)
    {
        return volStreamMgr.GetStreamDataEvent(AS_Storage_JavaEvent.JavaEventType.VolumeStreamDataCallbackEvent, quantity, streamAddress, quantityRetrieved, streamData);
    }
    
	public int OpenVolume(Device DevicesToOpen, AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB)
	{
		// The manager must be installed before the native call so that progress during the call
		// reaches vEvent. The finalize afterwards removes the listener and leaves a manager with
		// an empty list, which sends nothing. When vEvent is null, whatever manager an earlier
		// call left stays in place.
		int result = 0;
		if (vEvent != null)
		{
			volEventMgr = new VolumeEventManager(vEvent);
		}
		// Passes the device's handle, not this volume's Handle.
		result = OpenVolumeNative(DevicesToOpen.GetHandle(), streamCB);
		if (vEvent != null)
		{
			volEventMgr.finalize();
		}

		return result;
	}

    public int CreateVolume( int fileSystem, String volumeName, int flags,
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB)
    {
		int result = 0;
		if (vEvent != null)
		{
			volEventMgr = new VolumeEventManager(vEvent);
		}
		result = CreateVolumeNative(Handle, fileSystem, volumeName, flags, streamCB);
		if (vEvent != null)
		{
			volEventMgr.finalize();
		}

		return result;
    }
    
    public int PrepareFlushVolume( Flush_Border_Options option,
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB, int reserved)
    {
		int result = 0;
		if (vEvent != null)
		{
			volEventMgr = new VolumeEventManager(vEvent);
		}
		// Same install, call, remove sequence as OpenVolume; option goes out as its numeric code,
		// e.g. Border_Close as 2.
		result = PrepareFlushVolumeNative(Handle, option.value(), reserved, streamCB);
		if (vEvent != null)
		{
			volEventMgr.finalize();
		}

		return result;

    }
    
    public int FlushVolume( Flush_Border_Options option,
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB, int reserved)
    {
		int result = 0;
		if (vEvent != null)
		{
			volEventMgr = new VolumeEventManager(vEvent);
		}
		result = FlushVolumeNative(Handle, option.value(), reserved, streamCB);
		if (vEvent != null)
		{
			volEventMgr.finalize();
		}
		
		return result;
    }
    
    public int CloseVolume()
    {
		return CloseVolumeNative(Handle);

    }

    public int CreateEntry( String filePath, int fileFlags, int entryBlockSize)
    {
		return CreateEntryNative(Handle, filePath, fileFlags, entryBlockSize);
    }

    public int CreateEntryFromHD( String filePath, String hardDrivePath, int entryBlockSize)
    {
		return CreateEntryFromHDNative(Handle, filePath, hardDrivePath, entryBlockSize);
    }

    public int CreateFileFromStream( String filePath, long streamSize, 
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB,
            int entryBlockSize)
    {
		// a listener is required to supply the stream data
		if (vEvent == null)
		{
			// -1 is returned before any native call or any change to volStreamMgr.
			return -1;
		}
		
		// The stream manager is not released after the call, so the listener stays reachable
		// through volStreamMgr for later GetStreamData calls.
		volStreamMgr = new VolumeStreamManager(vEvent);
		
		return CreateFileFromStreamNative(Handle, filePath, streamSize, streamCB, entryBlockSize);
    }

    public int DeleteEntry( String filePath, int fileFlags)
    {
		return DeleteEntryNative(Handle, filePath, fileFlags);
    }

    public int MountVolume( int sessionNumber,
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB)
    {
		int result = 0;
		if (vEvent != null)
		{
			volEventMgr = new VolumeEventManager(vEvent);
		}
		result = MountVolumeNative(Handle, sessionNumber, streamCB);
		if (vEvent != null)
		{
			volEventMgr.finalize();
		}
		
		return result;
    }
    
    public int SetBootable( String filePath, BootType bootType, long lHiddenSectors)
    {
		// bootType goes out as its code, e.g. Boot_NoEmulation as 5.
		return SetBootableNative(Handle, filePath, bootType.value(), lHiddenSectors);

    }
    
    public String GetEntry(String path, int volumeEntryOptions)
    {
    	return GetEntryNative(Handle, path, volumeEntryOptions);
    }
    
    public long GetEntryNumChildren(String path)
    {
    	return GetEntryNumChildrenNative(Handle, path);
    }
    
    public int GetEntryType(String path)
    {
    	return GetEntryTypeNative(Handle, path);
    }
    
    public int BindFilePath(String virtualPath, String sourcePath, int options)
    {
    	return BindFilePathNative(Handle, virtualPath, sourcePath, options);
    }

	public int SetDevices(int transportFlags, int numDevs, Device [] DevicesToWrite, 
    		AS_Storage_EventListener.VolumeEventListener vEvent, Object streamCB)
	{
		// Unlike the other operations, the manager is installed even when vEvent is null; the
		// manager's null check then skips that null entry, so no events are delivered.
		volEventMgr = new VolumeEventManager(vEvent);
		// Copies the first numDevs device handles in order, e.g. numDevs 2 gives
		// {DevicesToWrite[0].GetHandle(), DevicesToWrite[1].GetHandle()}. A numDevs larger than
		// the array throws ArrayIndexOutOfBoundsException, and 0 sends an empty array.
		int [] handleArray = new int[numDevs];
		for(int index = 0; index < numDevs; index++)
		{
			handleArray[index] = DevicesToWrite[index].GetHandle();
		}
		int result = SetDevicesNative(Handle, transportFlags, numDevs, handleArray);
		volEventMgr.finalize();
		return result;
	}

	
	/**
	 * The native entry points receive integer handles, plain values and the streamCB object as
	 * passed, never Volume or Device objects.
	 */
	private native int OpenVolumeNative(int DevicesToOpen, Object streamCB);

    private native int CloseVolumeNative(int Handle);

    private native int CreateVolumeNative(int Handle, int fileSystem, String volumeName, int flags, Object streamCB);

    private native int MountVolumeNative(int Handle, int sessionNumber, Object streamCB);
    
    private native int PrepareFlushVolumeNative(int Handle, int option, int reserved, Object streamCB);
    
    private native int FlushVolumeNative(int Handle, int option, int reserved, Object streamCB);

    private native int CreateEntryNative(int Handle, String filePath, int fileFlags, int entryBlockSize);

    private native int CreateEntryFromHDNative(int handle, String filePath, String hardDrivePath, int entryBlockSize);

    private native int CreateFileFromStreamNative(int Handle, String filePath, long streamSize, Object streamCB, int entryBlockSize);

    private native int DeleteEntryNative(int Handle, String filePath, int fileFlags);
    
    private native int SetBootableNative(int handle, String filePath, int bootType, long lHiddenSectors);
    
    private native String GetEntryNative(int Handle, String path, int volumeEntryOptions);
    
    private native long GetEntryNumChildrenNative(int Handle, String path);
    
    private native int GetEntryTypeNative(int Handle, String path);
    
    private native int SetDevicesNative(int Handle, int flags, int numDevs, int [] DevHandles);
    
    private native int BindFilePathNative(int Handle, String virtualPath, String sourcePath, int options);
}
