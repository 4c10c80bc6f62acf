package com.syrafen.as_storage_java;

/**
 * Audio track operations on a format whose handle is copied from an existing Format when this
 * object is built.
 */
public class Audio extends Format {
	private int FormatHandle;

	public Audio(Format fmt)
	{
		// Only the handle is kept, so this object works on the same native format as fmt.
		FormatHandle = fmt.GetHandle();
	}
	/**
	 * Effect type.
	 **/
	public enum EffectType {
		Effect_FadeIn(0),    ///< fade in effect with fades in sound during specified number of samples
		Effect_FadeOut(1),   ///< fade out effect with fades out sound during specified number of samples
		Effect_Normalize(2); ///< normalize effect amplifies sound up to 0dB during specified number of samples

		private final int PropertyType;
		EffectType(int type){ PropertyType = type;}
		int value(){ return PropertyType; }
	}

	/**
	 * Audio file type.
	 */
	public enum FileType {
		File_AutoDetect(0),  ///< Let Core to detect file type
		File_PCM(1),         ///< Raw PCM audio data file without container (WAV) or encoding (MP3)
		File_WAV(2),         ///< WAV audio file. Put container around PCM
		File_MP3(3);         ///< MP3 audio file. Encode PCM sound into MPEG Layer III

		private final int PropertyType;
		FileType(int type){ PropertyType = type;}
		int value(){ return PropertyType; }
	}

	/**
	 * Property type flags to configure audio track.
	 */
	public enum Track_Property {
		Track_PregapSilenceSize(0),  ///< Pregap is simulated by the controller. Uses specified number of sectors instead of reading file from stream
		Track_Indices(1),            ///< Adds INDEX lines to CUE sheet. Index is user-defined location in the track. Up to two indices are allowed. Data param must point to Indices_Line structure
		Track_ISRC(2);               ///< Adds ISRC ISO 3901:1993 code (12 chars with last char as NULL terminator)

		private final int PropertyType;
		Track_Property(int type){ PropertyType = type;}
		int value(){ return PropertyType; }
	}

	/**  
	 * Set of CD TEXT input tags
	 */
	public class Track_Tags {
		public int structSizeBytes;

		public String Track = "";  ///< Optional information about track
		public String Title = "";  ///< Title of the track. To clean the title use '-' character.
		public String Artist = ""; ///< Artist of the track. To clean the field use '-' character.
		public String Album = "";  ///< Album of the track. To clean the field use '-' character.
		public String Year = "";   ///< Year of the track. To clean the field use '-' character.
		public String Genre = "";  ///< Genre of the track. To clean the field use '-' character.
		public String Comment = "";///< Comment for the track. To clean the field use '-' character.
		public String Type = "";   ///< To clean the field use '-' character.
	}

	/**
	 * Contains a structure of audio encoder settings. 
	 */
	public class Track_EncoderSettings {
		public int structSizeBytes = 0;

		/**
		 * Target file type.
		 */
		public FileType destFileType;
	}

	
	/**
	 * Adds audio track from source file on hard drive to available space.
	 * @param fileName file with audio (PCM, WAV or MP3)
	 * @param type	optional file type specification.
	 * @return Result code.
	 */
	public int Format_AddAudioTrackFromFile(String fileName, FileType type)
	{
		return Format_AddAudioTrackFromFileNative(FormatHandle, fileName, type.value());
	}

	/**
	 * Adds a track whose data is pulled through volumeEventRetrieveData; length is the total byte
	 * count expected from the stream.
	 */
	public int Format_AddAudioTrackFromStream(long length, AS_Storage_EventListener.VolumeEventListener volumeEventListener, Object userObject, FileType type) {
		// A listener is required because data can only arrive through it; without one the call
		// stops early with an error code.
		if(volumeEventListener == null)
		{
			return -97038;			//AS_STRM_ENFORCING_NULL_EVENT_MANAGER
		}
		// Replaces any earlier stream manager, so only the latest listener receives data requests.
		volStreamMgr = new VolumeStreamManager(volumeEventListener);

		return Format_AddAudioTrackFromStreamNative(FormatHandle, length, userObject, type.value());
	}
	
	/**
	 * Sets configuration Property for track.
	 * @param property type, defines what to set to the property.
	 * @param trackIndex index, from which to set track property, in range 1..255.
	 * @param sizeBytes	size of set variable, data.
	 * @param data		object to set specified property to
	 * @return	Result code.
	 */
	public int Format_SetAudioTrackProperty(Track_Property property, int trackIndex, int sizeBytes, Object data )
	{
		return Format_SetAudioTrackPropertyNative(FormatHandle, property.value(), trackIndex, sizeBytes, data);
	}

	/**
	 * Applies a fade or normalize effect to a track over sizeSamples samples; per PCM, bytes equal
	 * samples times channels times bits per sample over 8.
	 */
	public int Format_AddAudioTrackEffect(int trackIndex, EffectType type, int sizeSamples, Object[] data )
	{
		return Format_AddAudioTrackEffectNative(FormatHandle, trackIndex, type.value(), sizeSamples, data);
	}

	/**
	 * The listener is optional; with none the extraction runs without progress callbacks.
	 */
	public int Format_ExtractAudioTrackToFile(int trackNumber, String destinationFile, int reserved, int reserved02, int flags, Track_Tags tags, Track_EncoderSettings encoderSettings, AS_Storage_EventListener.VolumeEventListener volumeEventListener, Object userObject)
	{
		if(volumeEventListener != null)
		{
			// The manager must exist before the native call so progress reports during extraction
			// have a place to go.
			volEventMgr = new VolumeEventManager(volumeEventListener);
		}

		int result = Format_ExtractAudioTrackToFileNative(FormatHandle, trackNumber, destinationFile, reserved, reserved02, flags, tags, encoderSettings, userObject);
		
		if(volumeEventListener != null)
		{
			// Runs after the native call returns, so the listener is dropped only after extraction
			// ends, success or failure.
			volEventMgr.finalize();
		}
		
		return result;
	}

	/**
	 * Adds audio track from source file on hard drive to available space.
	 * @param formatHandle the format handle might be of any status before adding a new track
	 * @param fileName file with audio (PCM, WAV or MP3). 
	 * @param type	optional file type specification.
	 * @return	Result code.
	 */
	private native int Format_AddAudioTrackFromFileNative(int formatHandle,  String fileName, int type);

	private native int Format_AddAudioTrackFromStreamNative(int formatHandle, long length, Object userObject, int type);
	private native int Format_SetAudioTrackPropertyNative(int formatHandle, int property, int trackIndex, int sizeBytes, Object data);
	private native int Format_AddAudioTrackEffectNative(int formatHandle, int trackIndex, int effectType, int sizeSamples, Object[] data);
	private native int Format_ExtractAudioTrackToFileNative(int formatHandle, int trackNumber, String destinationFile, int reserved, int reserved02, int flags, Track_Tags tags, Track_EncoderSettings encoderSettings, Object userObject);

}
