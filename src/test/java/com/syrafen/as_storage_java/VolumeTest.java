/*
 * Covers the Volume and RTFile path from authoring to reading. Tests build a Joliet tree from
 * folders, disk files, streams and bound paths, flush it as a session with progress, refuse bad
 * authoring steps, mount and browse sessions, and read, write and seek files. Listener serves as
 * both a progress sink and a stream data source, and lets a test cancel at a chosen progress type.
 * create() and mount() wrap the open-then-create and open-then-mount order used throughout, and
 * author() builds the tree that two tests flush.
 */
package com.syrafen.as_storage_java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syrafen.as_storage_java.AS_Storage_JavaEvent.JavaEventType;
import com.syrafen.as_storage_java.Device.MediaProp_Type;
import com.syrafen.as_storage_java.Volume.Flush_Border_Options;
import com.syrafen.as_storage_java.Volume.Property;

class VolumeTest
{
	@TempDir
	Path dir;

	static class Listener implements AS_Storage_EventListener.VolumeEventListener
	{
		/**
		 * brief gets the percentages of brief progress events; types gets the EventInfo of every
		 * other event, which for detailed progress is the progress type.
		 */
		final List<Integer> brief = new ArrayList<>(), types = new ArrayList<>();
		final List<Long> offsets = new ArrayList<>();
		byte[] stream;
		int stopAt = -1;

		public int volumeEventProcessed(AS_Storage_JavaEvent event, int retVal, int currentSector, int totalSectors, int progress, int operation)
		{
			(event.EventType == JavaEventType.VolumeBriefProgressEvent ? brief : types).add(event.EventInfo);
			// Returning -1 for the detailed event whose info equals stopAt cancels the operation,
			// and FlushVolume then reports UserCancelled.
			return event.EventType == JavaEventType.VolumeDetailedProgressEvent && event.EventInfo == stopAt ? -1 : 0;
		}

		public byte[] volumeEventRetrieveData(AS_Storage_JavaEvent event, long offset, int length, Object userData)
		{
			offsets.add(offset);
			// Arrays.copyOfRange pads with zeros if offset + length passes the end of stream, and
			// throws if offset itself lies beyond it.
			return Arrays.copyOfRange(stream, (int) offset, (int) offset + length);
		}
	}

	static byte[] pattern(int size)
	{
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 7 + i / 256);
		return b;
	}

	static Volume create(Device d, String name)
	{
		Volume v = new Volume();
		assertEquals(0, v.OpenVolume(d, null, null));
		assertEquals(0, v.CreateVolume(Volume.FS_Joliet, name, 0, null, null));
		return v;
	}

	static Volume mount(Device d, int session)
	{
		Volume v = new Volume();
		assertEquals(0, v.OpenVolume(d, null, null));
		assertEquals(0, v.MountVolume(session, null, null));
		return v;
	}

	static Object sessions(Device d)
	{
		return d.GetMediaObjectProperty(MediaProp_Type.MedProp_Num_Sessions);
	}

	/** Two folders and three files: one from disk, one from a stream of 100,000 bytes, one bound. */
	Volume author(Device d) throws IOException
	{
		Path disk = Files.writeString(dir.resolve("disk.txt"), "from disk");
		Path bound = Files.writeString(dir.resolve("bound.txt"), "old");
		Volume v = create(d, "AUTHOR");
		assertEquals(0, v.CreateEntry("/docs", RTFile.File_IsDir, 0));
		assertEquals(0, v.CreateEntry("/docs/sub", RTFile.File_IsDir, 0));
		assertEquals(0, v.CreateEntryFromHD("/docs/disk.txt", disk.toString(), 0));
		Listener source = new Listener();
		source.stream = pattern(100000);
		assertEquals(0, v.CreateFileFromStream("/stream.bin", 100000, source, "user data", 0));
		// The 100,000 bytes are pulled in two requests: 65,536 from offset 0, then the remaining
		// 34,464 from offset 65,536.
		assertEquals(List.of(0L, 65536L), source.offsets);
		assertEquals(0, v.BindFilePath("/bound.txt", bound.toString(), 0));
		// The bound file is rewritten after binding, and the 17-byte new text is what ends up on
		// disc.
		Files.writeString(bound, "read when written");
		return v;
	}

	@Test
	void authoredVolumeIsWrittenAsASessionWithProgress() throws IOException
	{
		Device d = DeviceTest.drive("author");
		Volume v = author(d);
		assertEquals(0, v.CreateEntry("/gone.txt", RTFile.File_IsFile, 0));
		assertEquals(0, v.DeleteEntry("/gone.txt", 0));
		assertEquals(0, v.SetBootable("/docs/disk.txt", Volume.BootType.Boot_NoEmulation, 0));
		assertEquals(Device.TrayStatus_Closed, d.GetDeviceObjectProperty(Device.DevProp_Type.DevProp_TrayStatus));
		Device target = DeviceTest.drive("author-target");
		// SetDevices adds a second drive, so one flush writes the session to both.
		assertEquals(0, v.SetDevices(0, 1, new Device[] { target }, null, null));
		assertEquals(0, v.PrepareFlushVolume(Flush_Border_Options.Border_Close, null, null, 0));
		// PrepareFlushVolume fills in the estimated block count, which must match the bytes used
		// after flushing divided by 2048.
		int estimated = v.GetVolumeIntProperty(Property.Prop_EstimatedUsedBlocks);
		Listener progress = new Listener();
		assertEquals(0, v.FlushVolume(Flush_Border_Options.Border_Close, progress, null, 0));
		assertEquals(1, sessions(d));
		assertEquals(1, sessions(target));
		assertEquals(estimated * 2048L, d.GetMediaObjectProperty(MediaProp_Type.MedProp_Bytes_Used));
		List<Integer> sorted = new ArrayList<>(progress.brief);
		sorted.sort(null);
		// Brief percentages must never go down: the list equals its sorted copy.
		assertEquals(sorted, progress.brief);
		assertEquals(100, progress.brief.get(progress.brief.size() - 1));
		assertTrue(progress.types.containsAll(List.of(Volume.ProgressType_Plan, Volume.ProgressType_Write)));
		// The size is that of the text written after binding, 17 bytes, not the 3 bytes present at
		// bind time.
		assertEquals(17L, mount(d, 0).GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_Size, "/bound.txt"));
	}

	@Test
	void authoringMistakesAreRefused() throws IOException
	{
		Device d = DeviceTest.drive("mistakes");
		Volume v = create(d, "M");
		assertEquals(0, v.CreateEntry("/docs", RTFile.File_IsDir, 0));
		assertEquals(0, v.CreateEntry("/docs/a.txt", RTFile.File_IsFile, 0));
		// A parent folder that does not exist gives FolderNotFound; it is not created along the
		// way.
		assertEquals(StorageError.FolderNotFound, v.CreateEntry("/missing/a.txt", RTFile.File_IsFile, 0));
		assertEquals(StorageError.FileNotFound, v.CreateEntryFromHD("/b.txt", dir.resolve("none").toString(), 0));
		assertEquals(StorageError.FileExists, v.CreateEntry("/docs/a.txt", RTFile.File_IsFile, 0));
		assertEquals(StorageError.FolderExists, v.CreateEntry("/docs", RTFile.File_IsDir, 0));
		// Without a data listener the stream entry is refused with -1.
		assertEquals(-1, v.CreateFileFromStream("/s.bin", 10, null, null, 0));
		// A non-empty folder is deleted only with Delete_Children, which also removes a.txt.
		assertEquals(StorageError.InvalidOperation, v.DeleteEntry("/docs", 0));
		assertEquals(0, v.DeleteEntry("/docs", RTFile.Delete_Children));
		assertEquals(StorageError.FileNotFound, v.GetEntryType("/docs/a.txt"));

		Listener stop = new Listener();
		stop.stopAt = Volume.ProgressType_Write;
		// Cancelling at the Write stage leaves the disc without a session.
		assertEquals(StorageError.UserCancelled, v.FlushVolume(Flush_Border_Options.Border_Close, stop, null, 0));
		assertEquals(0, sessions(d));

		Path big = dir.resolve("big.img");
		try (RandomAccessFile f = new RandomAccessFile(big.toFile(), "rw"))
		{
			// 800L << 20 is 838,860,800 bytes, too large for this disc, so flushing fails with
			// MediaFull and again writes no session.
			f.setLength(800L << 20);
		}
		assertEquals(0, v.BindFilePath("/big.img", big.toString(), 0));
		assertEquals(StorageError.MediaFull, v.FlushVolume(Flush_Border_Options.Border_Close, null, null, 0));
		assertEquals(0, sessions(d));
	}

	@Test
	void anotherVolumesFinalizerLeavesTheStreamListenerInPlace()
	{
		Device d = DeviceTest.drive("finalized-stream");
		Volume other = create(d, "OTHER");
		Volume v = new Volume();
		assertEquals(0, v.OpenVolume(d, null, null));
		assertEquals(0, v.CreateVolume(Volume.FS_Joliet, "STREAM", 0, new Listener(), null));
		Listener source = new Listener()
		{
			public byte[] volumeEventRetrieveData(AS_Storage_JavaEvent event, long offset, int length, Object userData)
			{
				try
				{
					// On the first data request, before any offset is recorded, the other Volume
					// on the same drive is finalized. The read-back below must still match, so
					// that finalizer leaves this stream's listener in place.
					if (offsets.isEmpty())
						other.finalize();
				}
				catch (Throwable e)
				{
					// finalize declares Throwable, so the failure is wrapped to fit the unchecked
					// signature.
					throw new AssertionError(e);
				}
				return super.volumeEventRetrieveData(event, offset, length, userData);
			}
		};
		source.stream = pattern(100000);
		assertEquals(0, v.CreateFileFromStream("/stream.bin", 100000, source, null, 0));
		RTFile f = new RTFile();
		f.OpenFile(v, "/stream.bin", RTFile.OpenMode.Read);
		// Reading all 100,000 bytes back in one call checks that the whole stream arrived.
		assertArrayEquals(source.stream, f.ReadFile(100000));
	}

	@Test
	void writtenVolumeIsMountedAndBrowsed() throws IOException
	{
		Device d = DeviceTest.drive("browse");
		Volume v = author(d);
		assertEquals(0, v.FlushVolume(Flush_Border_Options.Border_Close, null, null, 0));
		// A second session is written after the authored one.
		DeviceTest.write(d, "/later.txt", "second session");

		// Index 1 is the earlier, authored session; index 0 is the newest, as the later.txt check
		// below shows.
		Volume m = mount(d, 1);
		// Entries come back in creation order, and index 3 past the end gives null.
		assertEquals(List.of("docs", "stream.bin", "bound.txt"), Arrays.asList(m.GetEntry("/", 0), m.GetEntry("/", 1), m.GetEntry("/", 2)));
		assertNull(m.GetEntry("/", 3));
		assertEquals(2L, m.GetEntryNumChildren("/docs"));
		assertEquals(RTFile.File_IsDir, m.GetEntryType("/docs/sub"));
		assertEquals(RTFile.File_IsFile, m.GetEntryType("/docs/disk.txt"));
		assertEquals(StorageError.FileNotFound, m.GetEntryType("/nope"));
		assertEquals("AUTHOR", m.GetVolumeObjectProperty(Property.Prop_Name));
		assertEquals("AUTHOR", m.GetVolumeStringProperty(Property.Prop_Name));
		// The whole tree holds three files (disk.txt, stream.bin, bound.txt) and two folders
		// (docs, sub); from /docs alone it is one folder and one file.
		assertEquals(3, m.GetVolumeObjectProperty(Property.Prop_NumFiles));
		assertEquals(2, m.GetVolumeIntProperty(Property.Prop_NumFolders));
		assertEquals(2048L, m.GetVolumeLongProperty(Property.Prop_BlockSize));
		assertEquals((byte) '/', m.GetVolumeObjectProperty(Property.Prop_Delimiter));
		assertEquals(Volume.FS_Joliet, m.GetVolumeObjectProperty(Property.Prop_FS_Type));
		// A mounted, appendable volume reports exactly these two state flags.
		assertEquals(Volume.File_IsMounted | Volume.File_IsAppendable, m.GetVolumeIntProperty(Property.Prop_State));
		assertTrue(((Volume.DateTime) m.GetVolumeObjectProperty(Property.Prop_DateCreated)).year >= 2026);
		long free = (Long) d.GetMediaObjectProperty(MediaProp_Type.MedProp_Bytes_Free);
		// Free blocks are the disc's free bytes divided by the 2048-byte block size, and estimated
		// free blocks subtract the estimated used blocks from that.
		assertEquals(free / 2048, m.GetVolumeIntProperty(Property.Prop_FreeBlocks));
		assertEquals(free / 2048 - m.GetVolumeIntProperty(Property.Prop_EstimatedUsedBlocks), m.GetVolumeIntProperty(Property.Prop_EstimatedFreeBlocks));
		assertEquals(100000L, m.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_Size, "/stream.bin"));
		assertEquals("disk.txt", m.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_Name, "/docs/disk.txt"));
		assertEquals("disk.txt", m.GetVolumeStringPropertyFromPath(Property.Prop_Name, "/docs/disk.txt"));
		assertTrue((Integer) m.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_LogicalBegin, "/stream.bin") > 18);
		assertEquals(1, m.GetVolumeIntPropertyFromPath(Property.Prop_NumFolders, "/docs"));
		assertEquals(1L, m.GetVolumeLongPropertyFromPath(Property.Prop_NumFiles, "/docs"));
		assertTrue(m.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_DateModified, "/stream.bin") instanceof Volume.DateTime);

		assertEquals("later.txt", mount(d, 0).GetEntry("/", 0));
		Volume third = new Volume();
		third.OpenVolume(d, null, null);
		// Only two sessions exist, so index 3 is refused.
		assertEquals(StorageError.InvalidIndex, third.MountVolume(3, null, null));
	}

	@Test
	void filesAreWrittenReadAndSought()
	{
		Device d = DeviceTest.drive("files");
		Volume v = create(d, "FILES");
		RTFile f = new RTFile();
		// Append mode on a missing path creates the file; a positive return is the handle.
		int handle = f.OpenFile(v, "/notes.txt", RTFile.OpenMode.Append);
		assertTrue(handle > 0);
		assertEquals(0, f.WriteFile(5, "hello".getBytes()));
		assertEquals(0, f.CloseFile());
		RTFile g = new RTFile();
		// Reopening in Append mode continues at the end, so the size becomes 5 + 6 = 11.
		g.OpenFile(v, "/notes.txt", RTFile.OpenMode.Append);
		assertEquals(0, g.WriteFile(6, " world".getBytes()));
		assertEquals(11L, g.GetFileObjectProperty(RTFile.Property.Prop_Size));
		assertEquals("notes.txt", g.GetFileObjectProperty(RTFile.Property.Prop_Name));
		g.CloseFile();
		assertEquals(11L, v.GetVolumeObjectPropertyFromPath(RTFile.Property.Prop_Size, "/notes.txt"));

		RTFile r = new RTFile();
		r.OpenFile(v, "/notes.txt", RTFile.OpenMode.Read);
		assertArrayEquals("hello".getBytes(), r.ReadFile(5));
		assertEquals(0, r.SeekFile(6));
		// After seeking to 6, asking for 100 bytes returns only the 5 that remain, and the
		// position ends at 11.
		assertArrayEquals("world".getBytes(), r.ReadFile(100));
		assertEquals(11L, r.GetFileObjectProperty(RTFile.Property.Prop_CurrentPos));
		// At end of file a read returns an empty array, not null.
		assertEquals(0, r.ReadFile(10).length);
		// A file opened for Read refuses writes with InvalidAccess.
		assertEquals(StorageError.InvalidAccess, r.WriteFile(1, new byte[1]));
		r.CloseFile();
		assertEquals(StorageError.FileNotFound, new RTFile().OpenFile(v, "/missing.txt", RTFile.OpenMode.Read));

		// Border_Final closes the disc, so the volume loses its appendable flag and a further
		// flush fails with MediaFull.
		assertEquals(0, v.FlushVolume(Flush_Border_Options.Border_Final, null, null, 0));
		RTFile back = new RTFile();
		back.OpenFile(mount(d, 0), "/notes.txt", RTFile.OpenMode.Read);
		assertArrayEquals("hello world".getBytes(), back.ReadFile(64));
		assertTrue(((Volume.DateTime) back.GetFileObjectProperty(RTFile.Property.Prop_DateCreated)).year >= 2026);
		assertEquals(0, v.GetVolumeIntProperty(Property.Prop_State) & Volume.File_IsAppendable);
		assertEquals(StorageError.MediaFull, v.FlushVolume(Flush_Border_Options.Border_Close, null, null, 0));
	}
}
