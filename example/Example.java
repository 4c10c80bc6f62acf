/*
 * Runs a full write-then-read cycle through the storage API. It opens a drive and authors a Joliet
 * volume holding a folder, a file copied from a temporary disk file, and a file fed from an
 * in-memory stream, then closes the session. A second Volume mounts what was written and lists the
 * tree recursively, and an RTFile reads one file back. One listener does two jobs: it prints brief
 * progress and hands out slices of the stream array when the library asks for data.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import com.syrafen.as_storage_java.AS_Storage_EventListener;
import com.syrafen.as_storage_java.AS_Storage_JavaEvent;
import com.syrafen.as_storage_java.Device;
import com.syrafen.as_storage_java.RTFile;
import com.syrafen.as_storage_java.Volume;

/** Writes a small volume to a drive, mounts it again, lists it and reads a file back. */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Device drive = new Device();
		System.out.println("OpenDevice: " + drive.OpenDevice(Device.Type_Device, "/dev/sr0"));
		System.out.println("Model: " + drive.GetDeviceObjectProperty(Device.DevProp_Type.DevProp_ModelName));

		Path disk = Files.writeString(Files.createTempFile("example", ".txt"), "Hello from the hard disk\n");
		byte[] stream = "Hello from a stream\n".repeat(100).getBytes();
		AS_Storage_EventListener.VolumeEventListener listener = new AS_Storage_EventListener.VolumeEventListener()
		{
			public int volumeEventProcessed(AS_Storage_JavaEvent event, int retVal, int currentSector, int totalSectors, int progress, int operation)
			{
				if (event.EventType == AS_Storage_JavaEvent.JavaEventType.VolumeBriefProgressEvent)
					System.out.println("  progress " + event.EventInfo + "%");
				// Returning 0 lets the operation continue.
				return 0;
			}

			public byte[] volumeEventRetrieveData(AS_Storage_JavaEvent event, long offset, int length, Object userData)
			{
				// The library asks for the stream by offset and length, so each call returns just
				// that slice of the 2,000-byte array (20 characters repeated 100 times).
				return java.util.Arrays.copyOfRange(stream, (int) offset, (int) offset + length);
			}
		};

		Volume volume = new Volume();
		System.out.println("OpenVolume: " + volume.OpenVolume(drive, null, null));
		System.out.println("CreateVolume: " + volume.CreateVolume(Volume.FS_Joliet, "EXAMPLE", 0, null, null));
		System.out.println("CreateEntry /docs: " + volume.CreateEntry("/docs", RTFile.File_IsDir, 0));
		System.out.println("CreateEntryFromHD /docs/disk.txt: " + volume.CreateEntryFromHD("/docs/disk.txt", disk.toString(), 0));
		// The size passed is the full 2,000 bytes the listener serves.
		System.out.println("CreateFileFromStream /stream.txt: " + volume.CreateFileFromStream("/stream.txt", stream.length, listener, null, 0));
		System.out.println("FlushVolume: " + volume.FlushVolume(Volume.Flush_Border_Options.Border_Close, listener, null, 0));
		System.out.println("Sessions on the disc: " + drive.GetMediaObjectProperty(Device.MediaProp_Type.MedProp_Num_Sessions));
		System.out.println("Bytes used: " + drive.GetMediaObjectProperty(Device.MediaProp_Type.MedProp_Bytes_Used));

		// Reading back goes through a second Volume object bound to the same drive, which mounts
		// session 0.
		Volume mounted = new Volume();
		mounted.OpenVolume(drive, null, null);
		System.out.println("MountVolume: " + mounted.MountVolume(0, null, null));
		System.out.println("Name: " + mounted.GetVolumeStringProperty(Volume.Property.Prop_Name));
		list(mounted, "/", "  ");

		RTFile file = new RTFile();
		// OpenFile returns a positive handle on success and an error code otherwise, so the
		// comparison prints true or false.
		System.out.println("OpenFile /docs/disk.txt: " + (file.OpenFile(mounted, "/docs/disk.txt", RTFile.OpenMode.Read) > 0));
		System.out.print("Read back: " + new String(file.ReadFile(100)));
		System.out.println("CloseFile: " + file.CloseFile());
		Files.delete(disk);
	}

	static void list(Volume volume, String folder, String indent)
	{
		// Walks entries by index until GetEntry returns null, and fetches the name again inside
		// the loop. For example, folder "/" and entry "docs" give "/docs", and recursion continues
		// in "/docs/" with a deeper indent.
		for (int i = 0; volume.GetEntry(folder, i) != null; i++)
		{
			String path = folder + volume.GetEntry(folder, i);
			boolean isDir = volume.GetEntryType(path) == RTFile.File_IsDir;
			System.out.println(indent + path + (isDir ? "/" : " (" + volume.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_Size, path) + " bytes)"));
			if (isDir)
				list(volume, path + "/", indent + "  ");
		}
	}
}
