package com.syrafen.as_storage_java;

import java.util.EventObject;

/**
 * Event object handed to listeners; its fields are public so callbacks read them directly.
 */
public class AS_Storage_JavaEvent extends EventObject {

	/**
	 * The numbers passed to the constructors map to these values and must stay in step with what
	 * the native side sends.
	 */
	public enum JavaEventType {
		DevicePnPCallbackEvent(0),
		DeviceBriefProgressEvent(1),
		DeviceDetailedProgressEvent(2),
		VolumeBriefProgressEvent(3),
		VolumeDetailedProgressEvent(4),
		VolumeStreamDataCallbackEvent(5);

		private final int PropertyType;
		JavaEventType(int type){ PropertyType = type;}
		int value(){ return PropertyType; }
	}

	public JavaEventType EventType;
	public int EventInfo;
	public int CurrentSector;
	public int TotalSectors;
    public int DeviceInfo;
    public int ProgressStatus;    //to use with operations
    public int CurrentOperation;

	public static final long serialVersionUID = 0L;
	
	/**
	 * Brief form used for device plug events and brief progress; the sector, device and progress
	 * fields stay 0.
	 */
	AS_Storage_JavaEvent(Object source, JavaEventType EventType, int EventInfo)
	{
		super(source);
		this.EventType = EventType;		//Event type
		this.EventInfo = EventInfo;		//Device in or out port number. Or return value for processed operation
	}

	/**
	 * Detailed form for progress events; CurrentSector over TotalSectors gives the progress, e.g.
	 * 250 of 1000 sectors is 25.
	 */
	AS_Storage_JavaEvent(Object source, JavaEventType EventType, int EventInfo, int DeviceInfo, int CurrentSector, int TotalSectors, int ProgressStatus, int CurrentOperation)
	{
		super(source);
		this.EventType = EventType;		//Event type
		this.EventInfo = EventInfo;		//Device in or out port number. Or return value for processed operation
		this.CurrentSector = CurrentSector;
		this.TotalSectors = TotalSectors;
		this.DeviceInfo = DeviceInfo;
		this.ProgressStatus = ProgressStatus;
		this.CurrentOperation = CurrentOperation;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
