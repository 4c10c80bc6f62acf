package com.syrafen.as_storage_java;

/**
 * Holder for the listener interfaces that applications implement to receive volume progress,
 * stream-data requests and device events.
 */
public class AS_Storage_EventListener {

	/**
	 * Callbacks for volume work: progress reports during long operations, and data requests while
	 * a track is added from a stream.
	 */
	public interface VolumeEventListener {
		
		/**
		 * The volume processing progress event. 
		 * @param event		AS_Storage_JavaEvent data
		 * @param retVal	InfoRetVal
		 * @param currentSector	The current processed sector index
		 * @param totalSectors	The total sectors number in volume
		 * @param progress		The current progress, in percents from 0 to 100.
		 * @param operation		The current operation executed in volume
		 * @return 0 to continue operation, or -1 to abort.
		 */
		public int volumeEventProcessed(AS_Storage_JavaEvent event, int retVal, int currentSector, int totalSectors, int progress, int operation);

		/**
		 * Called to get data from stream. Open API notifies application that it should provide data for writing. 
		 * For PCM audio, number of samples and number of bytes is related by formula: Samples*NumChannels*BitsPerSample/8.
		 * @param event	AS_Storage_JavaEvent data
		 * @param reserved	offset in stream, unused
		 * @param length	Number of bytes to read
		 * @param userData	object passed through manager and available to JVM anytime for to allow sharing data
		 * @return A byte array with the read data.
		 */
		public byte[] volumeEventRetrieveData(AS_Storage_JavaEvent event, long reserved, int length, Object userData);
	}

	/**
	 * Callback for device events; it gets the device number or the brief or detailed progress
	 * values in a single event object.
	 */
	public interface DeviceEventListener {
		
		/**
		 * The device processing event. 
		 * @param event	the java event, with info
		 */
		public void deviceEventProcessed(AS_Storage_JavaEvent event);

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
