package com.syrafen.as_storage_java;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java-side wrapper over one native storage device: property getters and setters plus device,
 * tray, erase and copy calls, all keyed by the int Handle. Progress from native calls reaches Java
 * through one static event manager that every Device instance shares.
 */
public class Device {
    private int deviceIndex;
    private String devicePath;
    private String currUsedApp;
    /**
     * Static, so registering a callback, erasing or copying on any Device replaces the listener
     * for all instances. The static Set*Info methods below read only this field.
     */
    private static DeviceEventManager devEventMgr;
    private PropertySheet DeviceProperties;
    private PropertySheet MediaProperties;
    private PropertySheet TrackProperties;
    /**
     * Static, so each new Device replaces the error list that every other instance sees.
     */
    private static StorageError DeviceErrorList;

    /**
     * Stays 0 until SetHandle runs. Every property and device call passes it unchanged, so calls
     * made before that go out with handle 0.
     */
    private int Handle = 0;
    public Device()
    {
        DeviceProperties = new PropertySheet(PropertySheet.PropertyType.DeviceProperty);
        MediaProperties = new PropertySheet(PropertySheet.PropertyType.MediaProperty);
        TrackProperties = new PropertySheet(PropertySheet.PropertyType.TrackProperty);
        // This overwrites the shared static error list on every construction.
        DeviceErrorList = new StorageError(StorageError.None);
        deviceIndex = 0;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Calls finalize on the property sheets and the shared error list. The static event
        // manager is left alone: other instances may still be using its listener.
        try {
            DeviceProperties.finalize();
            MediaProperties.finalize();
            TrackProperties.finalize();
            DeviceErrorList.finalize();
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Private and static, with no Java caller shown, so the native layer calls it by name and
     * signature; renaming it or changing its parameters breaks that link. It always returns 0, and
     * the event is dropped when no manager is set.
     */
    private static int SetProgressInfo(int nPercentComplete){
        if (devEventMgr != null){
            devEventMgr.SendDeviceEvent(AS_Storage_JavaEvent.JavaEventType.DeviceBriefProgressEvent,nPercentComplete);
        }
        return 0;
    }
    
    /**
     * Called by name from native code, like SetProgressInfo. Forwards a plug-and-play tag as a
     * device PnP callback event and always returns 0.
     */
    private static int SetDeviceCallbackInfo(int nTag){
        if (devEventMgr != null){
            devEventMgr.SendDeviceEvent(AS_Storage_JavaEvent.JavaEventType.DevicePnPCallbackEvent,nTag);
        }
        return 0;
    }
    
    /**
     * Called by name from native code. The argument order here differs from
     * SendDeviceDetailedEvent: currentAddress and PercentComplete move ahead of the write, verify
     * and track counts.
     */
    private static int SetProgressDetailedInfo(int BufState, int nWritePercent, int nVerifyPercent, int ntrackfinished, int currentAddress, int PercentComplete)
    {
        if (devEventMgr != null)
        {
            devEventMgr.SendDeviceDetailedEvent(AS_Storage_JavaEvent.JavaEventType.DeviceDetailedProgressEvent, BufState, currentAddress, PercentComplete, nWritePercent, nVerifyPercent, ntrackfinished);
        }
        return 0;
    }

    /**
     * Codes for media and device arrival or removal. The gaps (1, 2, 6, 7) are values the native
     * side defines, so keep them as they are.
     */
    public enum Event_Type{
        EventMediaRemoval(1),
        EventMediaArrival(2),
        EventDeviceArrival(6),
        EventDeviceRemoval(7);
        private final int PropertyType;

        Event_Type(int i) {
            this.PropertyType = i;
        }

        int value() {
            return PropertyType;
        }
    } ;
    
    public static final int Type_Device = 0;
    public static final int Type_File = 1;
    public static final int Type_Folder = 4;
    
    //Device Kind Flags
    public static final int IsOptical            = 0x00000001;
    public static final int IsTape            = 0x00000002;
    public static final int IsFile            = 0x00000004;
    
    //Tray States
    public static final int TrayStatus_Unknown   = 0x00000001;
    public static final int TrayStatus_Open      = 0x00000002;
    public static final int TrayStatus_Closed    = 0x00000003;
    
    //Scan Modes
    public static final int Scan_All             = 0x000000;
    public static final int Scan_Optical         = 0x000001;
    public static final int Scan_Tape            = 0x000002;
    
    //Bus Kind Types
    public static final int ATAPI               = 0x00000019;
    public static final int Bus_SCSI            = 0x0000001A;
    public static final int Bus_USB             = 0x0000001C;
    public static final int Bus_USB2            = 0x0000001F;
    public static final int Bus_1394            = 0x00000020;
    public static final int Bus_Unknown         = 0x0FFFFFFF;
    
    //Authentication Types
    public static final int Authentication_None   = 0x00000000;
    public static final int Authentication_CPPM   = 0x00000001;
    public static final int Authentication_CPRM   = 0x00000002;
    public static final int Authentication_AACS   = 0x00000004;
    
    //Special Write Speed Values
    public static final int Speed_Min     = 0x00000000;
    /**
     * 0xFFFFFFFF is -1 as a Java int and 0xFFFFFFFE is -2. Compare against these constants rather
     * than against positive numbers.
     */
    public static final int Speed_Max     = 0xFFFFFFFF;
    public static final int Speed_Var     = 0xFFFFFFFE;
    
    //Protection Types
    public static final int ProtectionType_None          = 0x00000000;
    public static final int ProtectionType_MovieDisc_CSS = 0x00000001;
    public static final int ProtectionType_GuardBlock_BadECC= 0x00010000;
    
    //Modified CD format types
    public static final int FormatType_Unknown           = 0x00000000;
    public static final int FormatType_Raw               = 0x00000001;
    public static final int FormatType_OpticalDetect     = 0x00000002;
    public static final int FormatType_Raw_2048          = 0x00000003;
    public static final int FormatType_Raw_2336          = 0x00000004;
    public static final int FormatType_Raw_2352          = 0x00000005;
    public static final int FormatType_GI                = 0x00000006;
    
    //Copy device flags
    public static final int CopyFlags_Write                     = 0x00000001;
    public static final int CopyFlags_TestMode                  = 0x00000002;
    public static final int CopyFlags_Compare                   = 0x00000003;
    public static final int CopyFlags_CompareData               = 0x00000004;
    public static final int CopyFlags_VerifylessWrite           = 0x00000005;
    
    //Media Details Flags
    public static final long MediaIsCdRom     = 0x01L;
    public static final long MediaIsCdr       = 0x02L;
    public static final long MediaIsCdrw      = 0x04L;
    public static final long MediaIsDdCdrom   = 0x08L;
    public static final long MediaIsDdCdr     = 0x10L;
    public static final long MediaIsDdCdrw    = 0x20L;
    public static final long MediaIsDvdRom    = 0x40L;
    public static final long MediaIsDvdr      = 0x80L;
    public static final long MediaIsDvdrw     = 0x100L;
    public static final long MediaIsDvdpr     = 0x200L;
    public static final long MediaIsDvdprw    = 0x400L;
    public static final long MediaIsDvdRam    = 0x800L;
    public static final long MediaIsDvdpr9    = 0x1000L;
    public static final long MediaIsDvdr9     = 0x2000L;
    public static final long MediaIsBdr       = 0x4000L;
    public static final long MediaIsBdre      = 0x8000L;
    public static final long MediaIsHdDvdRom  = 0x10000L;
    public static final long MediaIsHdDvdr    = 0x20000L;
    public static final long MediaIsHdDvdrw   = 0x40000L;
    public static final long MediaIsBdrom     = 0x80000L;
    public static final long MediaIsSeqTape   = 0x80000000L;
    
    /**
     * Bit flags for the media state value, tested with a bitwise AND.
     */
    public static final int MediaIsReadable       = 0x0001;
    public static final int MediaIsWritable       = 0x0002;
    public static final int MediaIsInvisible      = 0x0004;
    public static final int MediaIsAppendable     = 0x0008;
    public static final int MediaIsRewritable     = 0x0020;
    public static final int MediaIsErasable       = 0x0080;
    public static final int MediaIsProtected      = 0x0400;
    public static final int MediaIsBlank         = 0x1000;
    public static final int LayerJumpSettable    = 0x2000;
    
    //Job Types
    public static final int JobType_Writing      = 3;
    public static final int JobType_Reading      = 4;
    public static final int JobType_Comparing    = 5;
    public static final int JobType_Formatting   = 6;
    public static final int JobType_Erasing      = 7;
    public static final int JobType_Initializing = 8;
    public static final int JobType_Finalizing   = 9;
    public static final int JobType_Aborting     = 10;
    public static final int JobType_WriteFilemark = 11;
    public static final int JobType_Seek         = 12;
    
    //Job Errors
    public static final int JobStatus_Success           = 0;
    public static final int JobStatus_Running           = 1;
    public static final int JobStatus_BusyAborting      = 2;
    public static final int JobStatus_Idle              = 0x00010000;
    public static final int JobStatus_PartialSuccess    = 0x00020000;
    public static final int JobStatus_Aborted            = 0x00020006;
    /**
     * Negative as a Java int (0xFFFE0000). A check like status > 0 will not catch it.
     */
    public static final int JobStatus_Error             = 0xFFFE0000;
    
    /**
     * Inner class, so instances need an enclosing Device. Built from the five ints of the
     * DevProp_Bus_Info property.
     */
    public class BusInfo
    {
        public int busKind = 0;
        public int valid = 0;
        public int adapterID;
        public int targetID = 0;
        public int lunID = 0;
        public int [] res;
        /**
         * RawData needs at least five elements in the order kind, valid, adapter, target, lun, or
         * an ArrayIndexOutOfBoundsException is thrown. res is never filled.
         */
        private void Fill(int[] RawData)
        {
            busKind = RawData[0];
            valid = RawData[1];
            adapterID = RawData[2];
            targetID = RawData[3];
            lunID = RawData[4];
            res = null;
        }
    }
    private String deviceXMLOptionsPath;
    public void SetDeviceXMLPath(String OptionsPath)
    {
        deviceXMLOptionsPath = OptionsPath;
    }
    
    /**
     * Private with no Java caller shown, so the native side sets the handle through this method
     * after an open. Keep its name and signature.
     */
    private void SetHandle(int DeviceHandle)
    {
         Handle = DeviceHandle;
         // The message has no {0} placeholder, so the handle value does not appear in formatted
         // output.
         Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Set this device's handle to:", Handle);
    }
    protected int GetHandle()
    {
        return Handle;
    }
    public String GetAppInUse()
    {
        return currUsedApp;
    }
    /**
     * Stores the type and path before the native open. The handle itself is set only through
     * SetHandle.
     */
    public int OpenDevice(int DeviceType, String GUIDDevice){
        deviceIndex = DeviceType;
        devicePath = GUIDDevice;

        return OpenDeviceNative(DeviceType,GUIDDevice);
    }
    public int CloseDevice(){
        
        // Does not reset Handle, so later calls still pass the closed handle.
        return CloseDeviceNative(Handle);
    }
     
    public int ExclusiveAccess ( ExclusiveAccess_Type access_type , String application_name ){
        
        return ExclusiveAccessNative(Handle, access_type.value(),application_name);
    }
    /**
     * Takes a Scan_* mode. Does not depend on this device's handle.
     */
    public int GetDeviceCount(int Scan_Options)
    {
        return GetDeviceCountNative(Scan_Options);
    }
    public enum DevProp_Type{
        DevProp_Description     (0x00000000),//@ WCHAR Description
        DevProp_MakeName        (0x00000001),//@ WCHAR Make/Manufacturer name
        DevProp_ModelName       (0x00000002),//@ WCHAR Model Name
        DevProp_Version         (0x00000003),//@ WCHAR Firmware Revision ID
        DevProp_DrivePath       (0x00000006),//@ WCHAR Low-Level Path
        DevProp_DevType         (0x00000007),//@ ULONG DevType Code
        DevProp_MedTypesCapable (0x0000000B),//@ LONGLONG Combined 64 bit bitmask for R/RW/RO types
        DevProp_TrayStatus      (0x0000000C),//@ ULONG  Open/Closed state of tray
        DevProp_Bus_Info        (0x00000011),//@ Special structure needed to pass info around (bus kind, adapter #, target id, lun id, res)
        DevProp_AuthenTypes     (0x00030004),//@ ULONG Types of Read Authentication methods the drive supports
        DevProp_SerialNum       (0x00030005),//@ Binary 16 byte buffer holding serial number - no string conversion class for this!
        DevProp_CopyProtection  (0x00030006),//@ ULONG THIS DRIVE HAS ONE OF THE FOLLOWING MPEG PROTECTION DEVICES ON IT OR NOT
        DevProp_MaxTransferSize (0x00000012) //@ ULONG Maximum transfer size
        ;
        private final int PropertyType;

        DevProp_Type(int i) {
            this.PropertyType = i;
        }

        int value() {
            return PropertyType;
        }
    } ;
    
    public enum MediaProp_Type{ 
        MedProp_Num_Sessions            (0x00000003),//@ ULONG Session Count
        MedProp_Num_Tracks              (0x00000004),//@ ULONG Track Object Count
        MedProp_Num_Layers              (0x00000005),//@ ULONG Most media is a single layer, sometimes multiple exist.
        MedProp_MaxLayerJumpAddr        (0x00000008),//@ Maximum layer jump address on the optical media
        MedProp_State                   (0x0000000C),//@ ULONG Blank, Appendable, Protected
        MedProp_Bytes_Used              (0x00000012),//@ LONGLONG total bytes used so far
        MedProp_Bytes_Free              (0x00000013),//@ LONGLONG total bytes left on media
        MedProp_Manufacturer            (0x00000016),//@ Binary 16 byte buffer of optical media manufacturer information
        MedProp_CurRead_DataRates       (0x00000017),//@ ULONG Current Read Speed
        MedProp_CurWrite_DataRates      (0x00000018),//@ ULONG Current Recording Speed
        MedProp_WriteList_DataRates     (0x0000001A),//@ ULONG Writing Write Speed List- All Valid Recording Speeds for Media
        MedProp_Kind                    (0x0000001E),//@ LONGLONG Bitmap specifying media type/rw-ro-a capabilities and linear/layered.
        MedProp_FileFormat              (0x0000001F),//@ ULONG contains file system format to use (i.e. VFS_ISO or VFS_UDFUDF_102)
        MedProp_LayerJumpAddr           (0x00000025),//@ Layer break pt. address on the optical media
        MedProp_MinLayerJumpAddr        (0x0000002D),//@ RO property
        MedProp_BookType                (0x00000031),//@ ULONG contains drive/media Book type information
        MedProp_CurRead_Hundredth_X     (0x00010000),//@ ULONG Current Read Speed (in hundredths of X)
        MedProp_CurWrite_Hundredth_X    (0x00010001),//@ ULONG Current Recording Speed (in hundredths of X)
        MedProp_WriteList_Hundredth_X   (0x00010003),//@ ULONG Writing Speed List (in hundredths of X)
        MedProp_CDText_MediaCatalogNum  (0x00020000),//@ MEDIUM CATALOG NUMBER
        MedProp_CDText_Title            (0x00020001),//@ ALBUM TITLE
        MedProp_CDText_Performer        (0x00020002),//@ ALBUM Performer
        MedProp_CDText_Songwriter       (0x00020003),//@ ALBUM Songwriter
        MedProp_CDText_Composer         (0x00020004),//@ ALBUM Composer
        MedProp_CDText_Arranger         (0x00020005),//@ ALBUM Arranger
        MedProp_CDText_Message          (0x00020006),//@ message to user
        MedProp_CDText_Genre            (0x00020007),//@ ALBUM Genre/Category Code -- text description
        MedProp_CDText_Genre_Code       (0x00020008),//@ ALBUM Genre/Category Code -- numerical code
        MedProp_CDText_NumLanguages     (0x00020009),//@ ALBUM number of languages followed by matching language array
        MedProp_CDText_Languages        (0x0002000A),//@ ALBUM List of Languages for CDText block slots
        MedProp_CurAuthenType           (0x00030004),//@ ULONG Current Type of Read Authentication method that will be done
        MedProp_CopyProtection          (0x00030006),//@ ULONG Current type protection activated
        MedProp_TestWrite               (99)
        ;
        private final int PropertyType;

        MediaProp_Type(int i) {
            this.PropertyType = i;
        }

        int value() {
            return PropertyType;
        }
    } ;
    
   public enum TrackProp_Type{ 
        TrackProp_BlockSize         (0x00000001), //@ WORD BlockSize for this track
        TrackProp_WriteFrameSize    (0x00000002), //@ WORD Minimum block size (shared by all tracks)
        TrackProp_OptimalFrameSize  (0x00000003),//@  WORD Optimized block size if all selected regions are set to the same size (max block size for media otherwise)
        TrackProp_TrkType           (0x00000004),//@  DWORD Type of track - Mode1, Mode2, etc.
        TrackProp_RecordMode        (0x00000005),//@  DWORD Current writing method: TAO, SAO-RAW, SAO-PQ or SAO-R96, Packet, IncStreaming, etc
        TrackProp_SessionNum        (0x00000006),//@  DWORD Session# this track is part of (1 based)
        TrackProp_StartAddr         (0x00000007),//@  LONG absolute start addr this track begins on
        TrackProp_Length            (0x00000008),//@  LONG Length of this track in frames
        TrackProp_RecLength         (0x00000009),//@  LONG Length of this track in frames including pre-gap and post-gap
        TrackProp_AppendAddr        (0x0000000A),//@  LONG should be CD level addr, lsn is computed.
        TrackProp_State             (0x0000000B),//@  DWORD Track State Flags like Unknown, blank, incomplete, closed
        TrackProp_CurFormatType     (0x0000000C),//@  DWORD Current format type of this track
        TrackProp_FormatTypes       (0x0000000D),//@  DWORD When an argument - this sets the format type desired - permitted return value(s) when not setting.
        TrackProp_Copyrighted       (0x0000000E),//@  DWORD (non-zero means yes)
        TrackProp_Pregap            (0x0000000F),//@  LONG (absolute if negative, relative otherwise - any range allowed, user controlled)
        TrackProp_ISRC              (0x00000010),//@  WCHAR[] International Recording Code (CD-TEXT)
        TrackProp_CDText_Title      (0x00000011),//@  TRACK Title
        TrackProp_CDText_Performer  (0x00000012),//@  TRACK Performer
        TrackProp_CDText_Songwriter (0x00000013),//@  TRACK Songwriter
        TrackProp_CDText_Composer   (0x00000014),//@  TRACK Composer
        TrackProp_CDText_Arranger   (0x00000015),//@  TRACK Arranger
        TrackProp_CDText_Message    (0x00000016),//@  message to user
        TrackProp_NumExtents        (0x00000017),//@  ULONG Number of Linear Extents - setting too many here will not fracture - that requires a function call - only adjusts size of extent array.
        TrackProp_Postgap           (0x00000018),//@  LONG (absolute if negative, relative otherwise - any range allowed, user controlled)
        TrackProp_CDText_Genre      (0x00000019),//@  TRACK Genre text description
        TrackProp_CDText_GenreCode  (0x0000001A),//@  TRACK Genre numerical code
        TrackProp_LastRecAddr       (0x0000001B) //@  RO property - final recorded addr on this track (for copy /compare operations
        ;
        private final int PropertyType;

        TrackProp_Type(int i) {
            this.PropertyType = i;
        }

        int value() {
            return PropertyType;
        }
    } ;
   
    /**
     * Picks the Java type per property: Integer for ULONG values, String for text, Long for the
     * 64-bit mask, BusInfo for bus data, Byte[16] for the serial number. Returns null for any ID
     * not handled here. The casts throw ClassCastException if the property sheet returns another
     * type.
     */
    public Object GetDeviceObjectProperty(DevProp_Type propertyID){
        Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Retrieving property for device prop:{0}", propertyID.toString());
        switch (propertyID){
            case DevProp_AuthenTypes:
            case DevProp_CopyProtection:
            case DevProp_DevType:
            case DevProp_MaxTransferSize:
            case DevProp_TrayStatus:
                return (Integer)(DeviceProperties.GetObjectProperty(Handle, propertyID.value(),0));
            case DevProp_Bus_Info:
                BusInfo t = new BusInfo();
                int[] tdata = DeviceProperties.GetIntArrayProperty(Handle, propertyID.value(),5);
                t.Fill(tdata);
                return t;
            case DevProp_Description:
            case DevProp_MakeName:
            case DevProp_ModelName:
            case DevProp_DrivePath:
            case DevProp_Version:
                return (String)(DeviceProperties.GetObjectProperty(Handle, propertyID.value(),0));
            case DevProp_MedTypesCapable:
                return (Long)(DeviceProperties.GetObjectProperty(Handle, propertyID.value(),0));
            case DevProp_SerialNum:
                // The copy loop reads exactly 16 bytes, so a shorter buffer throws
                // ArrayIndexOutOfBoundsException.
                byte[] buffer = DeviceProperties.GetByteArrayProperty(Handle, propertyID.value(),16);
                Byte[] sn = new Byte[16];
                for (int i =0;i<16;i++){
                    sn[i] = buffer[i];
                }
                return sn;
        }
        return null;
    }
    /**
     * trackNumber is passed through to the property sheet. Numeric track properties come back as
     * Integer, text as String, and anything else as null.
     */
    public Object GetTrackObjectProperty(TrackProp_Type propertyID, int trackNumber){
        Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Retrieving property for track prop:{0}", propertyID.toString());
        switch (propertyID){
            case TrackProp_AppendAddr:
            case TrackProp_BlockSize:
            case TrackProp_CurFormatType:
            case TrackProp_FormatTypes:
            case TrackProp_LastRecAddr:
            case TrackProp_Length:
            case TrackProp_NumExtents:
            case TrackProp_OptimalFrameSize:
            case TrackProp_Postgap:
            case TrackProp_Pregap:
            case TrackProp_RecLength:
            case TrackProp_RecordMode:
            case TrackProp_SessionNum:
            case TrackProp_StartAddr:
            case TrackProp_State:
            case TrackProp_TrkType:
            case TrackProp_WriteFrameSize:
            case TrackProp_Copyrighted:
                // LONG track fields such as the addresses, lengths and gaps are cast to Integer
                // here too, so the property sheet must return an Integer for them.
                return (Integer)(TrackProperties.GetObjectProperty(Handle, propertyID.value(),trackNumber));
            case TrackProp_CDText_Arranger:
            case TrackProp_CDText_Composer:
            case TrackProp_CDText_Genre:
            case TrackProp_CDText_GenreCode:
            case TrackProp_CDText_Message:
            case TrackProp_CDText_Performer:
            case TrackProp_CDText_Songwriter:
            case TrackProp_CDText_Title:
            case TrackProp_ISRC:
                return (String)(TrackProperties.GetObjectProperty(Handle, propertyID.value(),trackNumber));
                
        }
        return null;
    }
    /**
     * Both branches forward the value unchanged, so the caller must supply the type the native
     * side expects. Returns 0 for unhandled IDs, with no call made.
     */
    public int SetTrackObjectProperty(TrackProp_Type propertyID,Object value, int trackNumber){
        Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Serting property for track prop:{0}", propertyID.toString());
        switch (propertyID){
            case TrackProp_AppendAddr:
            case TrackProp_BlockSize:
            case TrackProp_CurFormatType:
            case TrackProp_FormatTypes:
            case TrackProp_LastRecAddr:
            case TrackProp_Length:
            case TrackProp_NumExtents:
            case TrackProp_OptimalFrameSize:
            case TrackProp_Postgap:
            case TrackProp_Pregap:
            case TrackProp_RecLength:
            case TrackProp_RecordMode:
            case TrackProp_SessionNum:
            case TrackProp_StartAddr:
            case TrackProp_State:
            case TrackProp_TrkType:
            case TrackProp_WriteFrameSize:
            case TrackProp_Copyrighted:
                return TrackProperties.SetObjectProperty(Handle, propertyID.value(),value,trackNumber);
            case TrackProp_CDText_Arranger:
            case TrackProp_CDText_Composer:
            case TrackProp_CDText_Genre:
            case TrackProp_CDText_GenreCode:
            case TrackProp_CDText_Message:
            case TrackProp_CDText_Performer:
            case TrackProp_CDText_Songwriter:
            case TrackProp_CDText_Title:
            case TrackProp_ISRC:
                return TrackProperties.SetObjectProperty(Handle, propertyID.value(),value,trackNumber);
                
        }
        return 0;
    }
    /**
     * Integer, Long or String properties use typed getters. Manufacturer comes back as Byte[16],
     * and speed or language lists as Integer[128].
     */
    public Object GetMediaObjectProperty(MediaProp_Type propertyID){
        Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Retrieving property for media prop:{0}", propertyID.toString());
        switch (propertyID){
            case MedProp_BookType:
            case MedProp_CopyProtection:
            case MedProp_CurAuthenType:
            case MedProp_CurRead_DataRates:
            case MedProp_CurWrite_DataRates:
            case MedProp_CurRead_Hundredth_X:
            case MedProp_CurWrite_Hundredth_X:
            case MedProp_FileFormat:
            case MedProp_Num_Layers:
            case MedProp_Num_Sessions:
            case MedProp_Num_Tracks:
            case MedProp_TestWrite:
            case MedProp_State:
            case MedProp_CDText_NumLanguages:
                return MediaProperties.GetIntegerProperty(Handle, propertyID.value());
            case MedProp_Bytes_Free:
            case MedProp_Bytes_Used:
            case MedProp_Kind:
            case MedProp_LayerJumpAddr:
            case MedProp_MaxLayerJumpAddr:
            case MedProp_MinLayerJumpAddr:
                return MediaProperties.GetLongProperty(Handle, propertyID.value());
            case MedProp_CDText_Arranger:
            case MedProp_CDText_Composer:
            case MedProp_CDText_Genre:
            case MedProp_CDText_Genre_Code:
            case MedProp_CDText_MediaCatalogNum:
            case MedProp_CDText_Message:
            case MedProp_CDText_Performer:
            case MedProp_CDText_Songwriter:
            case MedProp_CDText_Title:
                return MediaProperties.GetStringProperty(Handle, propertyID.value());
            case MedProp_Manufacturer:
                byte []buffer = MediaProperties.GetByteArrayProperty(Handle, propertyID.value(),16);
                Byte[] s = new Byte[16];
                for (int i =0;i<16;i++){
                    s[i] = buffer[i];
                }
                return s;
            case MedProp_CDText_Languages:
            case MedProp_WriteList_DataRates:
            case MedProp_WriteList_Hundredth_X:
                // A fixed 128 slots. The native layer must return at least 128 ints, and callers
                // cannot tell filled entries from padding by size alone.
                Integer[] t = new Integer[128];
                int[] t2 = MediaProperties.GetIntArrayProperty(Handle, propertyID.value(), t.length);
                
                for (int i =0;i<t.length;i++){
                    t[i] = t2[i];
                }
                return t;
                
        }
        return null;
    }
    
    /**
     * All scalar groups go through the same generic setter with track 0. The array properties fall
     * through to return 0 without reaching the native layer.
     */
    public int SetMediaObjectProperty(MediaProp_Type propertyID, Object val){
        Logger.getLogger("com.syrafen.as_storage_java").log(Level.FINEST,"Retrieving property for media prop:{0}", propertyID.toString());
        switch (propertyID){
            case MedProp_BookType:
            case MedProp_CopyProtection:
            case MedProp_CurAuthenType:
            case MedProp_CurRead_DataRates:
            case MedProp_CurWrite_DataRates:
            case MedProp_CurRead_Hundredth_X:
            case MedProp_CurWrite_Hundredth_X:
            case MedProp_FileFormat:
            case MedProp_Num_Layers:
            case MedProp_Num_Sessions:
            case MedProp_Num_Tracks:
            case MedProp_TestWrite:
            case MedProp_State:
            case MedProp_CDText_NumLanguages:
                return MediaProperties.SetObjectProperty(Handle, propertyID.value(),val,0);
            case MedProp_Bytes_Free:
            case MedProp_Bytes_Used:
            case MedProp_Kind:
            case MedProp_LayerJumpAddr:
            case MedProp_MaxLayerJumpAddr:
            case MedProp_MinLayerJumpAddr:
                return MediaProperties.SetObjectProperty(Handle, propertyID.value(),val,0);
            case MedProp_CDText_Arranger:
            case MedProp_CDText_Composer:
            case MedProp_CDText_Genre:
            case MedProp_CDText_Genre_Code:
            case MedProp_CDText_MediaCatalogNum:
            case MedProp_CDText_Message:
            case MedProp_CDText_Performer:
            case MedProp_CDText_Songwriter:
            case MedProp_CDText_Title:
                return MediaProperties.SetObjectProperty(Handle, propertyID.value(),val,0);
            case MedProp_CDText_Languages:
            case MedProp_WriteList_DataRates:
            case MedProp_WriteList_Hundredth_X:
            case MedProp_Manufacturer:
                // Array properties are not passed to the native layer
        }
        return 0;
    }
    
    public enum TrayControls{
        Tray_Control_Lock(0),
        Tray_Control_Unlock(1),
        Tray_Control_Open(2),
        Tray_Control_Close(3),
        Tray_Control_Open_Sync(4),
        Tray_Control_Close_Sync(5);
        private final int PropertyType;
        TrayControls(int i) {
            this.PropertyType = i;
        }
        int value() {
            return PropertyType;
        }
    } ;
    public enum DeviceState{
        /**
         * Native state codes. A reading that matches none of these maps to State_Not_Ready in
         * GetDeviceState.
         */
        State_Not_Ready(0x46),
        State_Ready(0x11),
        State_Becoming_Ready(0x47);
        private final int PropertyType;
        DeviceState(int i) {
            this.PropertyType = i;
        }
        int value() {
            return PropertyType;
        }
    } ;
    public enum Erase_Type{ 
        Quick_Erase              (0),
        Long_Erase                (1);
        private final int PropertyType;
        Erase_Type(int i) {
            this.PropertyType = i;
        }
        int value() {
            return PropertyType;
        }
    } ;
    public enum ExclusiveAccess_Type{

        ExclusiveAccess_Obtain			(1),
        ExclusiveAccess_Quick_Obtain	(2),
        ExclusiveAccess_Release			(3),
        ExclusiveAccess_Query			(4);
        private final int PropertyType;
        ExclusiveAccess_Type(int i) {
            this.PropertyType = i;
        }
        int value() {
            return PropertyType;
        }
    } ;
 public enum SetCallbackType{
         Callback_Register	(0x01),
         Callback_Unregister	(0x02);

        private final int PropertyType;
        SetCallbackType(int i) {
            this.PropertyType = i;
        }
        int value() {
            return PropertyType;
        }
    };
    /**
     * Linear search over the enum. Any code not listed is reported as State_Not_Ready rather than
     * as an error.
     */
    public DeviceState GetDeviceState(){
        DeviceState[] types = DeviceState.values();
        int stateNative = GetDeviceStateNative(Handle);
        for (DeviceState type : types){
            if ( stateNative == type.value()){
                return type;
            }
        }     
        return DeviceState.State_Not_Ready;
    }
    
    /**
     * Register replaces the shared static manager. Any other type calls finalize on the current
     * one, if any. The native call is made in both cases.
     */
    public int SetCallback(SetCallbackType CallbackType, int Event, AS_Storage_EventListener.DeviceEventListener DeviceEventListener, Object Param1, Object Param2){
        if (CallbackType == SetCallbackType.Callback_Register){
            devEventMgr = new DeviceEventManager(DeviceEventListener);
        }else if (devEventMgr != null){
            devEventMgr.finalize();
        }
        return SetCallbackNative(CallbackType.value(), Event, Param1, Param2);
    }
    
    public int TrayControl(TrayControls trayControl){  
        return TrayControlNative(Handle,trayControl.value());
    }
    /**
     * A non-null listener installs a temporary manager for the whole native erase, and that
     * manager is finalized afterward and the one set earlier put back. A null listener leaves any
     * manager set earlier in place to receive progress.
     */
    public int EraseMedia(Erase_Type skipLevel, AS_Storage_EventListener.DeviceEventListener DeviceEventListener, Object Args)
    {
        DeviceEventManager registeredMgr = devEventMgr;
        if (DeviceEventListener != null){
            devEventMgr = new DeviceEventManager(DeviceEventListener);
        }
        int result = EraseMediaNative(Handle,skipLevel.value(),Args);
        if (DeviceEventListener != null){
            devEventMgr.finalize();
            devEventMgr = registeredMgr;
        }
        return result;
    }
    
    public int Copy(int Copy_Method, int SkipParam_Start_Address, int SkipParam_End_Address, int numTargets, Device[] targets, AS_Storage_EventListener.DeviceEventListener DeviceEventListener, Object Args){
        DeviceEventManager registeredMgr = devEventMgr;
        if (DeviceEventListener != null){
            devEventMgr = new DeviceEventManager(DeviceEventListener);
        }
        // numTargets must not exceed targets.length, and each target's handle is read at this
        // point, so targets must already have their handles set.
        int[] targetHandles = new int[numTargets];
        for (int i = 0; i<numTargets;i++){
            targetHandles[i] = targets[i].GetHandle();
        }
        // Like EraseMedia, progress during the native copy goes to whichever static manager is
        // current when the copy runs; the one set earlier is put back afterward.
        int result = CopyDeviceNative(GetHandle(),Copy_Method,SkipParam_Start_Address, SkipParam_End_Address, numTargets,targetHandles,Args);
        if (DeviceEventListener != null){
            devEventMgr.finalize();
            devEventMgr = registeredMgr;
        }
        return result;
       
    }
    
    /**
     * Native bindings. The names and signatures must match the symbols in the native library.
     */
    private native int OpenDeviceNative(int nDeviceType, String szDevicePath); //Opens a specific device 
    private native int CloseDeviceNative(int handle); // closes a specific device class - expects a handle
    private native int ExclusiveAccessNative(int device_handle, int access_type, String process_name);
    private native int GetDeviceCountNative(int nScanOptions);
    private native int GetDeviceStateNative(int nDeviceHandle);
    private native int SetCallbackNative(int CallbackType, int Event, Object Param1, Object Param2);
    private native int TrayControlNative(int DeviceHandle, int Action);
    private native int EraseMediaNative(int nDeviceHandle, int nSkipLevel, Object DeviceOptions);
    private native int CopyDeviceNative(int SourceDevice_Handle, int Copy_Method, int SkipParam_Start_Address, int SkipParam_End_Address, int numTargets, int[] Targets, Object DeviceOptions); 
}
