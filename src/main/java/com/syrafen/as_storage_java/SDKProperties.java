package com.syrafen.as_storage_java;

/** This class contains properties used during initialization and logging.
 *
 */
public class SDKProperties {
	
	public enum SettingType
	{
		/** Log output folder.*/
		Prop_LogPath(1),
		/** Configuration file folder.*/
		Prop_ConfigPath(2),
		/** SDK log file size.*/
		Prop_LogFileSize(3),
		/** Output log detail level.*/
		Prop_LogLevel(4),
		/** Preferred SCSI driver type used to open device.*/
		Prop_Driver(5);
		
		/**
		 * Numeric code sent to the property sheet; it identifies the slot, so each constant needs
		 * a distinct value.
		 */
		private final int PropertyType;
		SettingType(int PropertyType)
		{
			this.PropertyType = PropertyType;
		}
		
		int value()
		{
			return PropertyType;
		}
	}

	private PropertySheet SDKPropertySheet;
	
	/// <summary>
	/// Constructor
	/// </summary>
	public SDKProperties()
	{
		SDKPropertySheet = new PropertySheet(PropertySheet.PropertyType.SDKProperty);
	}
	
	//#region Fields
	public final static long LogLevel_Minimum = 0x00000002;

	/// <summary>
	/// Includes storage device communications. Typically not recommended during time-critical processing.
	/// </summary>
	public final static long LogLevel_StorageDevice = 0x00000010;

	/// <summary>
	/// Includes Logical Volume processing.
	/// </summary>
	public final static long LogLevel_Volume = 0x00000100;

	/// <summary>
	/// File system processing including open, closes, and metadata handling.
	/// </summary>
	public final static long LogLevel_File = 0x00001000;

	/// <summary>
	/// Lowest level file operations including logical file blocking.&nbsp; Creates very large log files and is not recommended during time-critical processing.
	/// </summary>
	public final static long LogLevel_Format = 0x00010000;

	/// <summary>
	/// Input/Output processing used for real time elapsed time stamping.
	/// </summary>
	public final static long LogLevel_OSFileIO = 0x00100000;

	/// <summary>
	/// Maximum logging, creates very large files and includes real time elapsed time stamping.&nbsp; Not recommended during time-critical processing.
	/// </summary>
	public final static long LogLevel_Maximum = 0xFFFFFFFF;

	/** Prefer best available driver.*/
	public final static int Driver_Best = 1;

	/** Use the default PxHelp SCSI drivers.*/
	public final static int Driver_Pxhelp = 2;

	/** Use any detected driver.*/
	public final static int Driver_Any = 4;

	/** Use the IMAPI driver.*/
	public final static int Driver_Imapi = 92;
	//#endregion

	/// <summary>
	/// Get an SDK Property 
	/// </summary>
	/// <param name="PropertyIndex">The property to get</param>
	/// <returns>The value of the requested property. The value type corresponds to the SettingType.
	/// The value may be a string, long or integer depending on the SettingType.</returns>
	public Object GetSDKObjectProperty(SettingType PropertyIndex)
	{
		// Every SDK setting lives in slot 0 of the property sheet; these properties are global,
		// not tied to any one device.
		int DefaultDeviceIndex = 0;
		switch (PropertyIndex)
		{
		case Prop_ConfigPath:
		case Prop_LogPath:
			// The number passed to the sheet is the enum's own code (1 to 5), not its ordinal, so
			// reordering the constants is harmless but renumbering them changes which slot is
			// read.
			return SDKPropertySheet.GetStringProperty(DefaultDeviceIndex, PropertyIndex.value());
		case Prop_LogFileSize:
		case Prop_LogLevel:
			// Comes back boxed as whatever GetLongProperty returns; callers cast the Object by
			// setting type, so Prop_LogFileSize and Prop_LogLevel must stay in this branch.
			return SDKPropertySheet.GetLongProperty(DefaultDeviceIndex, PropertyIndex.value());
		case Prop_Driver:
			return SDKPropertySheet.GetIntegerProperty(DefaultDeviceIndex, PropertyIndex.value());
		}

		// Reached only if a constant is added to SettingType without a case here; callers then get
		// null rather than an exception.
		return null;    //unknown property
	}

	/// <summary>
	/// Set an SDK Property
	/// </summary>
	/// <param name="PropertyIndex">The property to set</param>
	/// <param name="value">The value of the property to set. The value type corresponds to the SettingType.</param>
	/// <returns>The result code of the property sheet, or StorageError.InvalidParameter for an unknown property.</returns>
	public int SetSDKObjectProperty(SettingType PropertyIndex, Object value)
	{
		int DefaultDeviceIndex = 0;
		switch (PropertyIndex)
		{
		case Prop_ConfigPath:
		case Prop_LogPath:
			// The cast throws ClassCastException when the caller passes the wrong type, e.g. an
			// Integer for Prop_LogLevel; no error code is returned in that case.
			return SDKPropertySheet.SetStringProperty(DefaultDeviceIndex, PropertyIndex.value(), (String)value);
		case Prop_LogFileSize:
		case Prop_LogLevel:
			// A plain int literal such as 16 boxes to Integer, not Long, and fails this cast;
			// callers must pass 16L or a long value.
			return SDKPropertySheet.SetLongProperty(DefaultDeviceIndex, PropertyIndex.value(), (Long)value);
		case Prop_Driver:
			return SDKPropertySheet.SetIntegerProperty(DefaultDeviceIndex, PropertyIndex.value(), (Integer)value);
		}

		// An unknown setting reports the same code the other SDK calls use for a bad argument,
		// keeping the return value an error code in every path.
		return StorageError.InvalidParameter;
	}
}
