package com.syrafen.as_storage_java;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

/**
 * <pre><b>Format Volume</b>
 *  A volume that brings everything together.
 *  </pre>
 */
public class Format extends Volume {
	/**
	 * All property access goes through this sheet together with the current Handle.
	 */
	private PropertySheet FormatProperties;


    /**Private flag indicating that a format volume is "dirty". @hide */
	public static final int IsDirty			= 0x00000001;
	/**Private flag indicating that a format volume is appendable. @hide */
	public static final int IsAppendable	= 0x00000002;

	/**
	 * Property IDs understood by the Format object.
	 */
	public enum FormatProperty
	{
		/**
		 * Project when loading the object <b>@hide</b><br>
		 * Type:String<br>
		 */
		Prop_Project(1),
		/**
		 * Source volume when converting<br>
		 * Type:Volume<br>
		 */
		Prop_SourceVolume(2),
		/**
		 * <b>Not supported</b><br>
		 * Source volume AES Key when converting<br>
		 * An AES key in a stream of unsigned 8bit integers.<br>
		 * Type:Byte[]<br>
		 */
		Prop_SourceAESKey(3),

		/**
		 * Property base for properties regarding DVD Layering.<br>
		 * Type:None<br>
		 */
		Prop_Layer_Base(0x0100),
		/**
		 * The blocks for each layer in the output image.<br>
		 * This value is an unsigned 32bit integer.<br>
		 * Type:Integer<br>
		 */
		Prop_LayerBlocks(Prop_Layer_Base.value() + 1),
		/**
		 * Stream of LogicalLayerBreak objects<br>
		 * {@link LogicalLayerBreak}<br>
		 * Type:Byte[]<br>
		 */
		Prop_LogicalLayerBrk(Prop_Layer_Base.value() + 2),

		/**
		 * Property base for properties regarding audio requirements for the format stage.<br>
		 * Type:None<br>
		 */
		Prop_AudioBase(0x0200),

		/**
		 * Property base for properties that elaborate on VCD volumes.<br>
		 * Type:None<br>
		 */
		Prop_VCDBase(0x0300),

		/**
		 * Property base for properties that elaborate on DVD volumes.<br>
		 * Type:None<br>
		 */
		Prop_DVDBase(0x0400),
		/**
		 * Property base for properties regarding disc protection.<br>
		 * Type:None<br>
		 */
		Prop_Protection_Base(0x0550),
		/**
		 * This property configures what method should be used to protect the disc (DVD, Blu-ray).<br>
		 *<b>Remarks:</b><br>
		 * This field can be one of the following values:<br>
		 * NONE (0): No protection will be applied to the disc<br>
		 * CSS (1): CSS will be applied to the disc<br>
		 * Type:Integer<br>
		 */
		Prop_Protection_Type(Prop_Protection_Base.value() + 1),
		/**
		 * Property base for properties that elaborate on CSS volumes.<br>
		 * Type:None<br>
		 */
		Prop_CSS_Base(0x0500),
		/**
		 * Structure containing the CSS keys for the image.<a></a><br>
		 *<b>Remarks:</b><br>
		 * This property should be set with the result from GetProperty<br>
		 * Type:Byte[]<br>
		 * <br>
		 * Structure of the KeySet:<br>
		 *struct CSSKeyStruct<br>
		 * { <br>
		 * byte <a></a>: 8; //ASCII For Disc, Number for title<br>
		 *unsigned char <a></a>[2048]; //Encrypted disc key block<br>
		 *unisgned char <a></a>[2048]; //decrypted disc (CPR_MAI) key block <br>
		 * }<br>
		 * <br>
		 */
		Prop_CSS_KeySet(Prop_CSS_Base.value() + 1),

		/**
		 * Structure containing the CSS title keys for the image. <br>
		 * These properties should be set with the result from GetProperty<br>
		 * Type:Byte[]<br>
		 *<br>
		 * Structure of the TitleKey:<br>
		 *struct TitleKeySet<br>
		 *{<br>
		 * int  : 32;<br>
		 * char  <a></a>[5]; //encrypted Key<br>
		 * char  <a></a>[5]; //unencrypted Key<br>
		 *}<br>
		 * <br>
		 */
		Prop_CSS_TitleKeys(Prop_CSS_Base.value() + 2),

		/**
		 * string that contains AACS specific data.  <br>
		 * Currently not used.<br>
		 * Type:None<br>
		 */
		Prop_AACS_Base(0x0600),

		/**
		 * Property base for properties that elaborate on DDP volumes.<br>
		 * Type:None<br>
		 */
		Prop_DDP_Base(0x0700),
		/**
		 * <b>read-only</b><br>
		 * The master id of a volume.<br>
		 * Type:String<br>
		 */
		Prop_DDP_MasterID(Prop_DDP_Base.value() + 1),

		/**
		 * <b>read-only</b><br>
		 * The number of layers if this is for BD or DVD.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP_NumLayers(Prop_DDP_Base.value() + 2),

		/**
		 * <b>read-only</b><br>
		 * The number of sides if this is DVD 5:1 or something like that.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP_NumSides(Prop_DDP_Base.value() + 3),

		/**
		 * <b>read-only</b><br>
		 * The current side if this is DVD 5:1 or something like that.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP_CurrentSide(Prop_DDP_Base.value() + 4),

		/**
		 * <b>read-only</b><br>
		 * The track path mode to the tracks on the device or file system.<br>
		 *<b>Remarks:</b><br>
		 * This value can be one of the following:<br>
		 * 1 Absolute Includes the drive letter or the drive path followed by<br>
		 * the full path to the file.<br>
		 * 2 Absolute (No Drive) Includes the absolute path without the drive<br>
		 * letter.<br>
		 * 3 Relative to the DDP file Includes the path to the file<br>
		 * relative to the IMAGE.DDP file.<br>
		 * 4 Relative to the Image file Includes the path to the file<br>
		 * relative to the DDPMS image file.<br>
		 * 5 No path information. Includes only the file name and no path<br>
		 * information. <br>
		 * Type:Integer<br>
		 */
		Prop_DDP_TrackPath(Prop_DDP_Base.value() + 5),

		/**
		 * <b>read-only</b><br>
		 * The storage mode. <br>
		 *<b>Remarks:</b><br>
		 * The storage mode can be one of the following:<br>
		 * 0 Device Storage The volume will be created on a permanent storage<br>
		 * device.<ul><li>Uses the Span_AS_Storage_Device field.</li></ul><br>
		 * 1 RAM Disk Storage The volume will be created on a RAM Disk.<br>
		 * Deletion of the final image depends on RAM disk driver<br>
		 * settings. <ul><li>Uses the Span_AS_Storage_Device field.</li></ul><br>
		 * 2 Temporary Storage The volume will be created on a temporary<br>
		 * storage location on a storage device. <br>
		 * 3 Exclusive Image Storage The volume will be created on a storage<br>
		 * device in a directory maintained by the source<br>
		 * component.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP_StorageMode(Prop_DDP_Base.value() + 7),

		/**
		 * The spanned pointer to an AS_Storage_Device when the storage location for the image spans over multiple sources.<br>
		 * Type:Byte[]<br>
		 */
		Prop_DDP_Span_AS_StorageDevice(Prop_DDP_Base.value() + 8),

		/**
		 * <b>read-only</b><br>
		 * Indicates the file that contains the checksum data for the volume. If no file is present, the checksum information is part of the image.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP_ChecksumFile(Prop_DDP_Base.value() + 9),

		/**
		 * A property used to support the creation of an image from the given input file.<br>
		 * Type:String<br>
		 */
		Prop_DDP_InputImage(Prop_DDP_Base.value() + 10),

		/**
		 * Property base for the second set of properties that elaborate on DDP volumes.<br>
		 * Type:None<br>
		 */
		Prop_DDP2_Base(0x0800),
		/**
		 * This property is set prior to a Create operation for the given format object.<br>
		 * <b>Remarks:</b><br>
		 * Locks are set for the following values:<br>
		 * NONE (0): New HD media generated, Blu-ray only <br>
		 * NONE (1): Re-encrypt the HD media, Blu-ray only<br>
		 * Blu-ray keys are stripped (2): CSS, AACS, and BD+ protection schemes<br>
		 * are stripped off.<br>
		 * Blu-ray keys are preserved (3): CSS must be stripped off, AACS and <br>
		 *   BD+ must be preserved using previously read keys from the source HD <br>
		 *   media.<br>
		 * Type:Integer<br>
		 */
		Prop_DDP2_SscrStatus(Prop_DDP2_Base.value() + 1),

		/**
		 * Property base for third set of properties that elaborate on DDP volumes. These will be written to the DDP stream for the volume.<br>
		 * Type:None<br>
		 */
		Prop_DDP3_Base(0x0900),
		/**
		 * Title value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_Title(Prop_DDP3_Base.value() + 1),

		/**
		 * Author value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_Author(Prop_DDP3_Base.value() + 2),

		/**
		 * CopyrightNotice value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_CopyrightNotice(Prop_DDP3_Base.value() + 3),

		/**
		 * Abstract value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_Abstract(Prop_DDP3_Base.value() + 4),

		/**
		 * DiscID value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_DiscID(Prop_DDP3_Base.value() + 5),

		/**
		 * MediaType value to be written to the DDP stream.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * Standard values include: <ul><li>DVD-ROM</li><li>DVD-5</li><li>DVD-5 1:1</li>
		 * <li>DVD-9</li><li>DVD-9 1:1</li><li>DVD-9RW</li><li>DVD-5RW</li><li>DVD-R</li><li>DVD-RW</li><li>CD-ROM</li><li>CD-Audio</li>
		 * <li>CD-TEXT</li><li>CD-XA</li><li>BD-ROM_AVCHD</li><li>BD-ROM_AOF</li><li>BD-ROM_UHD</li><li>BD-R</li><li>BD-RE</li></ul>
		 * Type:Integer<br>
		 */
		Prop_DDP3_MediaType(Prop_DDP3_Base.value() + 6),

		/**
		 * CopyProtectionInfo value to be written to the DDP stream.<br>
		 * Type:String<br>
		 */
		Prop_DDP3_CopyProtectionInfo(Prop_DDP3_Base.value() + 7),

		/**
		 * Property base for BDCMF (Content Meta-data Format) data.<br>
		 * Type:None<br>
		 */
		Prop_BDCMF_Base(0x0A00),
		/**
		 * The content meta-data format (CMF) Type of the volume.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * BDCMF shall indicate one of the following:<br>
		 * 	BD-Audio singleplay disc<br>
		 * 	BD-MV singleplay disc<br>
		 * 	BD-Audio dual play disc<br>
		 * 	BD-MV dual play disc<br>
		 * 	Hybrid disc<br>
		 * 	HD DVD-Video BD disc<br>
		 * Type:Byte<br>
		 */
		Prop_BDCMF_CMFType(Prop_BDCMF_Base.value() + 1),

		/**
		 * The type of media specified for the Blu-ray format.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * CMF Type must be set to BD-MV singleplay disc before setting this property.<br>
		 *<br>
		 *  0 BD-ROM <br>
		 *  1 BD-R <br>
		 *  2 BD-RE <br>
		 * Default value is 0 (BD-ROM). <br>
		 * Type:Integer<br>
		 */
		Prop_BDCMF_BD_Type(Prop_BDCMF_Base.value() + 2),

		/**
		 * The disc hybrid type specified for the Blu-ray format.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * CMF Type must be hybrid disc before setting this property.<br>
		 *<br>
		 * 0 No hybrid<br>
		 * 1 DVD-ROM hybrid<br>
		 * 2 DVD-Video hybrid<br>
		 * Type:Integer<br>
		 */
		Prop_BDCMF_HybridType(Prop_BDCMF_Base.value() + 3),

		/**
		 * The number of layers for the Blu-ray disc (Read-Only).<br>
		 * Type:Integer<br>
		 */
		Prop_BDCMF_NumBDLayers(Prop_BDCMF_Base.value() + 4),

		/**
		 * The title selection ID for the Blu-ray disc.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_SelectionID(Prop_BDCMF_Base.value() + 5),

		/**
		 * The title name specified in blu-ray data.<br>
		 *<br>
		 *<b>Remark:</b><br>
		 * 	must contain only ASCII chars between 0x20 and 0x7E.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_TitleName(Prop_BDCMF_Base.value() + 6),

		/**
		 * The content owner specified in blu-ray data.<br>
		 *<br>
		 *<b>Remark:</b><br>
		 * 	must contain only ASCII chars between 0x20 and 0x7E.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_ContentOwner(Prop_BDCMF_Base.value() + 7),

		/**
		 * The category of the volume.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * 	0 - JPN-J<br>
		 * 	1 - AUS-APAC <br>
		 * 	2 - USA-NA <br>
		 * 	3 - RUS-ARUS <br>
		 * Type:Integer<br>
		 */
		Prop_BDCMF_Category(Prop_BDCMF_Base.value() + 8),

		/**
		 * The author studio of the volume.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_AuthorStudio(Prop_BDCMF_Base.value() + 9),

		/**
		 * The authoring software of the volume.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_AuthoringSoftware(Prop_BDCMF_Base.value() + 10),

		/**
		 * The authoring version of the authoring software.<br>
		 * Type:String<br>
		 */
		Prop_BDCMF_AuthoringVersion(Prop_BDCMF_Base.value() + 11),


		/**
		 * The region control value of the volume.<br>
		 *<br>
		 *<b>Remarks:</b><br>
		 * region values are within range 0-0x31<br>
		 *<br>
		 * e.g. in order to set it for PAL, the user would pass in: <br>
		 *<br>
		 * 1 for 0x0022 (region B)<br>
		 * 5 for 0x0020 (region E = PAL)<br>
		 * Type:Integer<br>
		 */
		Prop_BDCMF_RegionControl(Prop_BDCMF_Base.value() + 12),

		/**
		 * Property base for DVD+R metadata. <br>
		 * Type:None<br>
		 */
		Prop_MD_Base(0x1000),
		/**
		 * Contains the TrailerReplaceInfo Array, which contains a list of sectors and content to be replaced in the final image after format completes. When done
		 * the trailer of the image is changed. Note: The list of sectors and content, must match those in the trailer of
		 * the image. Errors are not reported by the format object, but can cause problems writing certain recorders. This is used for combining media with 
		 * different attributes on a dual layer recorder. This is used by the Burn object for DVD+R DL and LTH. Not setting this property has the same affect 
		 * as setting it to NULL or setting the TrailerReplaceIndex to -1. <br>
		 * Type:Byte[]<br>
		 */
		Prop_MD_TrailerReplaceInfo(Prop_MD_Base.value() + 1),

		/**
		 * This property tells the burn what sector it should be writing to on the disc. It can be useful when writing sessions on a multi-session disc.<br>
		 * Type:Integer<br>
		 */
		Prop_MD_TargetStartSector(Prop_MD_Base.value() + 2);

		/**
		 * This numeric id, not the enum ordinal, is what the property sheet and native code
		 * receive. Reordering constants is harmless, but changing a value changes the stored id.
		 */
		private final int PropertyType;

		/**
		 * Derived ids are computed from their base's value() at class initialisation. A base must
		 * therefore be declared before any constant that uses it, or its field is still null and
		 * class loading fails. For example, Prop_LayerBlocks = 0x0100 + 1 = 0x0101.
		 */
		FormatProperty(int Val)
		{
			PropertyType = Val;
		}

		/**
		 * Package-private, so only this package can read the raw id.
		 */
		int value()
		{
			return PropertyType;
		}
	}




	/**
	 * This is a non-static inner class, so an instance can only be made through an enclosing
	 * Format. Its constructor is package-private. It does not implement Serializable, so passing
	 * it to SetMediaObjectProperty fails serialization and leaves the result at 0.
	 */
	public class CSSKeyStruct
	{
		byte ACC;
		/**
		 * Fixed at 2048 bytes each, matching the key block sizes in the Prop_CSS_KeySet layout.
		 */
		byte[] discKeyBlock = new byte[2048]; //Encrypted disc key block
		byte[] titleKeyBlock = new byte[2048]; //decrypted disc (CPR_MAI) key block

		CSSKeyStruct() {}
	}

	/**This is the structure that holds one CSS title key entry.<br>
	 */
	public class TitleKeySet
	{
		int	titleIndex;
		/**
		 * Each key is fixed at 5 bytes, as in the TitleKeySet layout.
		 */
		byte[] keyInfo = new byte[5];
		byte[] uKeyInfo = new byte[5];
	};

	/**<pre>This structure for 1 entry at the end of a Prop_LogicalLayerBrk array.<br>
	 * fileName = File name of the break.<br>
	 * Byte offset from the beginning of the layer where the break occurs. <br>
	 * Using absolute layer byte offsets allows breaks to occur on any PSN in UDF (file)space.<br>
	 * This is required for 'dumb block layer break points in Auth/Render steps.<br>
	 *</pre>
	 */
	public class LogicalLayerBreak
	{
		public String fileName;
		/**
		 * An absolute byte offset from the start of the layer, so a break is not limited to file
		 * boundaries.
		 */
		public long   byteOffset; 
	};

	/**This structure is used to describe a trailer replacement. An array is stored in the Prop_MD_TrailerReplaceInfo property. Note: The list of sectors and 
	 * content, must match those in the trailer of the image. Errors are not reported by the format object, but can cause problems writing certain recorders. 
	 * This is used for combining media with different attributes on a dual layer recorder. This is used by the Burn object for DVD+R DL and LTH.<br>
	 *<pre>
	 * replaceIndex: Number of 2k sectors into the trailer for the replacment.<br>
	 * replacementFolder: Folder containing the replacement files.<br>
	 *</pre>
	 */
	public class TrailerReplaceInfo
	{
		/**
		 * Counted in 2048-byte sectors into the trailer. The property text treats -1 like leaving
		 * the property unset.
		 */
		int			replaceIndex;
		String			replacementFolder;
	};



	public Format()
	{
		// 0 is the starting handle; every property read or write passes this value to the sheet.
		Handle = 0;
		// The sheet is tied to the FormatProperty id space, so ids from other property enums do
		// not belong here.
		FormatProperties = new PropertySheet(PropertySheet.PropertyType.FormatProperty);
	}

	/**
	 * Every handle change is printed to standard output; it always returns 0.
	 */
	private int SetHandle(int Val){	Handle = Val; System.out.printf("Set this volume's handle to %d\n", Handle); return 0;}
	@Override
	public int GetHandle(){return Handle;}

	/**
	 * Opens an existing volume in a storage devices format.
	 * @param FormMedia The AS_Storage_Device that we wish to open.
	 * @param evl A VolumeEventListener object to monitor this process for status events.
	 * @param options The settings object containing any options that we wish to provide.
	 * @return 0 on success.
	 */
	public int Open(Device FormMedia, AS_Storage_EventListener.VolumeEventListener evl, Object options)
	{	
		// The event manager is installed before the native call so status events raised during
		// that call reach the listener. With a null listener, any manager left from an earlier
		// call stays in place.
		if(evl != null)
		{
			volEventMgr = new VolumeEventManager(evl);
		}

		// Open identifies the volume by the device's handle, not by this object's Handle.
		final int result = OpenFormatNative(FormMedia.GetHandle(), options);

		if(evl != null)
		{
			// The manager is finalized only after the native call returns, so no events are
			// delivered once Open returns.
			volEventMgr.finalize();
		}
		return result;
	}
	/**
	 * Closes the volume and cleans up the instance in the appropriate volume storage system.
	 * @return 0 for a success.
	 */
	public int Close()
	{
		// Close uses the current Handle; after Close this object keeps the same Handle value.
		return CloseFormatNative(Handle);
	}


	/**
	 * Creates a Format Volume from the data found on the source device.
	 * @param SourceVolume The Handle to a Volume we wish to get information from.
	 * @param SourceVolumeType The volume format type to create.
	 * @param TrackPath The full track path to the disc.
	 * @param ConflictWrite <b>Not implemented yet.</b><br>When writing on conflict, this enables overwriting the image, or a part of the image on the storage device.
	 * This may cause problems with the VCD/DVD or DDP manager if there is a file header or any part of the table
	 *   of contents data, which is generally at the beginning of the file.
	 * @param evl A VolumeEventListener object to monitor this process for status events.
	 * @param options The settings object containing any options that we wish to provide.
	 * @return 0 on success.
	 */
	public int Create(int SourceVolume, Volume.Format_Type SourceVolumeType, String TrackPath, int ConflictWrite, final AS_Storage_EventListener.VolumeEventListener evl, Object options)
	{
		if(evl != null)
		{
			// As in Open, the listener is wired up before the native work starts and torn down
			// after it finishes.
			volEventMgr = new VolumeEventManager(evl);
		}

		// Handle is 0 unless SetHandle has run since construction. The format type goes across as
		// its numeric value().
		final int result = CreateFormatNative(Handle, SourceVolume, SourceVolumeType.value(), TrackPath, ConflictWrite, options);

		if(evl != null)
		{
			volEventMgr.finalize();
		}
		return result;
	}

	/**
	 * <pre>
	 * Returns the object specified in the property property ID.
	 * @param PropertyID The Property ID of the data we wish to obtain.
	 * Values:
	 * <br>Prop_LayerBlocks
	 * <br>Prop_Protection_Type
	 * <br>Prop_DDP_NumLayers
	 * <br>Prop_DDP_NumSides
	 * <br>Prop_DDP_CurrentSide
	 * <br>Prop_DDP_TrackPath
	 * <br>Prop_DDP_StorageMode
	 * <br>Prop_DDP_ChecksumFile
	 * <br>Prop_DDP3_MediaType
	 * <br>Prop_BDCMF_BD_Type
	 * <br>Prop_BDCMF_HybridType
	 * <br>Prop_BDCMF_NumBDLayers
	 * <br>Prop_BDCMF_Category
	 * <br>Prop_BDCMF_RegionControl
	 * <br>Prop_MD_TargetStartSector
	 * <br>Prop_DDP2_SscrStatus
	 * <br>Prop_BDCMF_AuthoringSoftware
	 * <br>Prop_BDCMF_AuthoringVersion
	 * <br>Prop_BDCMF_AuthorStudio
	 * <br>Prop_BDCMF_ContentOwner
	 * <br>Prop_BDCMF_SelectionID
	 * <br>Prop_BDCMF_TitleName
	 * <br>Prop_DDP3_Abstract
	 * <br>Prop_DDP3_Author
	 * <br>Prop_DDP3_CopyProtectionInfo
	 * <br>Prop_DDP3_CopyrightNotice
	 * <br>Prop_DDP3_DiscID
	 * <br>Prop_DDP3_Title
	 * <br>Prop_DDP_InputImage
	 * <br>Prop_DDP_MasterID
	 * <br>Prop_Project
	 * <br>Prop_BDCMF_CMFType
	 * <br>Prop_CSS_KeySet
	 * <br>Prop_CSS_TitleKeys
	 * <br>Prop_DDP_Span_AS_StorageDevice
	 * <br>Prop_LogicalLayerBrk
	 * <br>Prop_MD_TrailerReplaceInfo
	 * <br>Prop_SourceAESKey
	 * </pre>
	 * @return The returned property value.
	 */
	public Object GetFormatObjectProperty(FormatProperty PropertyID)
	{
		// Ids not listed here, the base ids and Prop_SourceVolume, return null.
		switch(PropertyID)
		{
		case Prop_BDCMF_AuthoringSoftware:
		case Prop_BDCMF_AuthoringVersion:
		case Prop_BDCMF_AuthorStudio:
		case Prop_BDCMF_ContentOwner:
		case Prop_BDCMF_SelectionID:
		case Prop_BDCMF_TitleName:
		case Prop_DDP3_Abstract:
		case Prop_DDP3_Author:
		case Prop_DDP3_CopyProtectionInfo:
		case Prop_DDP3_CopyrightNotice:
		case Prop_DDP3_DiscID:
		case Prop_DDP3_Title:
		case Prop_DDP_InputImage:
		case Prop_DDP_MasterID:
		case Prop_Project:
			// String ids are read directly from the sheet.
			return FormatProperties.GetStringProperty(Handle, PropertyID.value());
		case Prop_BDCMF_CMFType:
			// Only one byte is requested for the CMF type; its first byte is returned boxed as a
			// Byte, not as an Integer like the other numeric properties.
			byte[] b = FormatProperties.GetByteArrayProperty(Handle, PropertyID.value(), 1);
			return b[0];
		case Prop_CSS_KeySet:
		case Prop_CSS_TitleKeys:
		case Prop_DDP_Span_AS_StorageDevice:
		case Prop_LogicalLayerBrk:
		case Prop_MD_TrailerReplaceInfo:
		case Prop_SourceAESKey:
			// These ids are read asking for a 128-byte block; a longer value, such as the CSS key
			// set, comes back whole.
			b = FormatProperties.GetByteArrayProperty(Handle, PropertyID.value(), 128);
			// The primitive bytes are copied into a boxed Byte[] of the same length.
			Byte[] bobj = new Byte[b.length];
			for(int i = 0; i < b.length; i++)
				bobj[i] = b[i];
			return bobj;
		case Prop_BDCMF_BD_Type:
		case Prop_BDCMF_Category:
		case Prop_BDCMF_HybridType:
		case Prop_BDCMF_NumBDLayers:
		case Prop_BDCMF_RegionControl:
		case Prop_DDP3_MediaType:
		case Prop_DDP_ChecksumFile:
		case Prop_DDP_CurrentSide:
		case Prop_DDP_NumLayers:
		case Prop_DDP_NumSides:
		case Prop_DDP_StorageMode:
		case Prop_DDP_TrackPath:
		case Prop_LayerBlocks:
		case Prop_MD_TargetStartSector:
		case Prop_Protection_Type:
		case Prop_DDP2_SscrStatus:
			// The int from the sheet is autoboxed, so callers receive an Integer.
			return FormatProperties.GetIntegerProperty(Handle, PropertyID.value());
		default:
			return null;
		}
	}


	/**
	 * <pre>
	 * Set the properties for the Format object prior to the Create or Open method calls.
	 * @param PropertyID The Property ID of the property that we wish to change.
	 * Values:
	 * <br>Prop_LayerBlocks
	 * <br>Prop_Protection_Type
	 * <br>Prop_DDP_NumLayers
	 * <br>Prop_DDP_NumSides
	 * <br>Prop_DDP_CurrentSide
	 * <br>Prop_DDP_TrackPath
	 * <br>Prop_DDP_StorageMode
	 * <br>Prop_DDP_ChecksumFile
	 * <br>Prop_DDP3_MediaType
	 * <br>Prop_BDCMF_BD_Type
	 * <br>Prop_BDCMF_HybridType
	 * <br>Prop_BDCMF_NumBDLayers
	 * <br>Prop_BDCMF_Category
	 * <br>Prop_BDCMF_RegionControl
	 * <br>Prop_MD_TargetStartSector
	 * <br>Prop_DDP2_SscrStatus
	 * <br>Prop_BDCMF_AuthoringSoftware
	 * <br>Prop_BDCMF_AuthoringVersion
	 * <br>Prop_BDCMF_AuthorStudio
	 * <br>Prop_BDCMF_ContentOwner
	 * <br>Prop_BDCMF_SelectionID
	 * <br>Prop_BDCMF_TitleName
	 * <br>Prop_DDP3_Abstract
	 * <br>Prop_DDP3_Author
	 * <br>Prop_DDP3_CopyProtectionInfo
	 * <br>Prop_DDP3_CopyrightNotice
	 * <br>Prop_DDP3_DiscID
	 * <br>Prop_DDP3_Title
	 * <br>Prop_DDP_InputImage
	 * <br>Prop_DDP_MasterID
	 * <br>Prop_Project
	 * <br>Prop_BDCMF_CMFType
	 * <br>Prop_CSS_KeySet
	 * <br>Prop_CSS_TitleKeys
	 * <br>Prop_DDP_Span_AS_StorageDevice
	 * <br>Prop_LogicalLayerBrk
	 * <br>Prop_MD_TrailerReplaceInfo
	 * <br>Prop_SourceAESKey
	 * </pre>
	 * @param val The new value for the property.
	 * @return The result of setting the property, 0 if it was not set.
	 */
	public int SetMediaObjectProperty(FormatProperty PropertyID, Object val)
	{
		// 0 doubles as "not set": ignored ids, swallowed serialization errors and any 0 returned
		// by the sheet all look the same to the caller.
		int result = 0;

		switch(PropertyID)
		{
		case Prop_BDCMF_AuthoringSoftware:
		case Prop_BDCMF_AuthoringVersion:
		case Prop_BDCMF_AuthorStudio:
		case Prop_BDCMF_ContentOwner:
		case Prop_BDCMF_SelectionID:
		case Prop_BDCMF_TitleName:
		case Prop_DDP3_Abstract:
		case Prop_DDP3_Author:
		case Prop_DDP3_CopyProtectionInfo:
		case Prop_DDP3_CopyrightNotice:
		case Prop_DDP3_DiscID:
		case Prop_DDP3_Title:
		case Prop_DDP_InputImage:
		case Prop_DDP_MasterID:
		case Prop_Project:
			// The value must be a String, or the cast throws ClassCastException.
			result = FormatProperties.SetStringProperty(Handle, PropertyID.value(), (String) val);
			break;
		case Prop_CSS_KeySet:
		case Prop_CSS_TitleKeys:
		case Prop_DDP_Span_AS_StorageDevice:
		case Prop_LogicalLayerBrk:
		case Prop_MD_TrailerReplaceInfo:
		case Prop_SourceAESKey:
		case Prop_BDCMF_CMFType:
			// The value is passed on in Java serialized form
			try
			{
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				ObjectOutputStream out;
				// The value must implement Serializable. Otherwise writeObject throws, the
				// exception is swallowed below, and the method returns 0 as if nothing was set.
				out = new ObjectOutputStream(buf);
				out.writeObject(val);
				out.flush();
				out.close();
				buf.close();
				// The native side receives the whole Java serialization stream, stream header
				// included, and not the raw bytes of the value. The length is taken from that same
				// stream.
				result = FormatProperties.SetByteArrayProperty(Handle, PropertyID.value(), buf.toByteArray(), buf.toByteArray().length);
			} catch (final Exception e)
			{
				// a value that cannot be serialized leaves the result at 0
			}
			break;
		case Prop_BDCMF_RegionControl:
		case Prop_LayerBlocks:
		case Prop_Protection_Type:
		case Prop_DDP_NumLayers:
		case Prop_DDP_NumSides:
		case Prop_DDP_CurrentSide:
		case Prop_DDP_TrackPath:
		case Prop_DDP_StorageMode:
		case Prop_DDP_ChecksumFile:
		case Prop_DDP3_MediaType:
		case Prop_BDCMF_BD_Type:
		case Prop_BDCMF_HybridType:
		case Prop_BDCMF_NumBDLayers:
		case Prop_BDCMF_Category:
		case Prop_MD_TargetStartSector:
		case Prop_DDP2_SscrStatus:
			// The value must be an Integer; any other type throws ClassCastException here.
			result = FormatProperties.SetIntegerProperty(Handle, PropertyID.value(), (Integer) val);
			break;
		// The base ids and Prop_SourceVolume are accepted but never stored, so the result stays 0.
		case Prop_DDP3_Base:
		case Prop_BDCMF_Base:
		case Prop_DDP_Base:
		case Prop_DDP2_Base:
		case Prop_DVDBase:
		case Prop_Layer_Base:
		case Prop_AudioBase:
		case Prop_CSS_Base:
		case Prop_AACS_Base:
		case Prop_MD_Base:
		case Prop_SourceVolume:
			break;
		default:
			break;
		}


		return result;
	}

	/**
	 * The native methods receive plain int handles, so native state is tied to these numbers and
	 * not to the Java objects.
	 */
	private	native	int	OpenFormatNative(int Device, Object options);
	private	native	int	CloseFormatNative(int self);
	private native  int CreateFormatNative(int self, int SourceVolume, int SourceVolumeType, String TrackPath, int ConflictWrite, Object options);
	private native  int OpenFormatProject(String ProjectPath);
	private native  int SetProjectProperties(String Properties);
	/**
	 * Writes all properties to the given path.
	 */
	private native  int SaveProject(String ProjectPath);     //write all the properties to a file.
}
