/*
 * Exercises Device through drive opening, property queries, tray and plug events, exclusive
 * access, disc and track information, erase and disc copy. Each test opens its drives by a
 * distinct name through drive(). write() adds one closed session holding one file, so session and
 * track counts grow by one per call. Events collects whatever a listener receives, and infos()
 * filters it by event type, so tests can compare exact sequences of event codes. Drive counts are
 * shared across tests, so counting compares against a baseline rather than a fixed number.
 */
package com.syrafen.as_storage_java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.syrafen.as_storage_java.AS_Storage_JavaEvent.JavaEventType;
import com.syrafen.as_storage_java.Device.DevProp_Type;
import com.syrafen.as_storage_java.Device.MediaProp_Type;
import com.syrafen.as_storage_java.Device.TrackProp_Type;
import com.syrafen.as_storage_java.Device.TrayControls;

class DeviceTest
{
	/**
	 * Keeps every event in arrival order; it serves both as a registered device listener and as a
	 * per-operation listener.
	 */
	static class Events implements AS_Storage_EventListener.DeviceEventListener
	{
		final List<AS_Storage_JavaEvent> seen = new ArrayList<>();

		public void deviceEventProcessed(AS_Storage_JavaEvent event)
		{
			seen.add(event);
		}

		List<Integer> infos(JavaEventType type)
		{
			List<Integer> infos = new ArrayList<>();
			// Keeps order and duplicates, so a test can assert an exact sequence such as removal
			// then arrival.
			seen.stream().filter(e -> e.EventType == type).forEach(e -> infos.add(e.EventInfo));
			return infos;
		}
	}

	static Device drive(String name)
	{
		Device d = new Device();
		// Asserts result 0, so every caller gets a drive that opened successfully.
		assertEquals(0, d.OpenDevice(Device.Type_Device, "/dev/stand-in/" + name));
		return d;
	}

	/** Writes one session holding one file through the Volume and RTFile calls. */
	static void write(Device d, String path, String text)
	{
		Volume v = new Volume();
		assertEquals(0, v.OpenVolume(d, null, null));
		assertEquals(0, v.CreateVolume(Volume.FS_Joliet, "DATA", 0, null, null));
		RTFile f = new RTFile();
		// Append mode on a new path creates the file in the volume; a positive result is the file
		// handle.
		assertTrue(f.OpenFile(v, path, RTFile.OpenMode.Append) > 0);
		assertEquals(0, f.WriteFile(text.length(), text.getBytes()));
		f.CloseFile();
		// Border_Close writes the session, so each call adds one session with one track, as
		// discAndTrackInformationFollowTheDisc counts.
		assertEquals(0, v.FlushVolume(Volume.Flush_Border_Options.Border_Close, null, null, 0));
		v.CloseVolume();
	}

	static Object media(Device d, MediaProp_Type id)
	{
		return d.GetMediaObjectProperty(id);
	}

	@Test
	void drivesAreCountedOpenedAndDescribed()
	{
		Device counter = new Device();
		// Drives opened by other tests stay counted, so the check is relative: two more opens must
		// raise the count by exactly two.
		int before = counter.GetDeviceCount(Device.Scan_All);
		Device d = drive("count-a");
		drive("count-b");
		assertEquals(before + 2, counter.GetDeviceCount(Device.Scan_All));
		assertEquals(0, counter.GetDeviceCount(Device.Scan_Tape));
		assertEquals("/dev/stand-in/count-a", d.GetDeviceObjectProperty(DevProp_Type.DevProp_DrivePath));
		assertTrue(((String) d.GetDeviceObjectProperty(DevProp_Type.DevProp_ModelName)).length() > 0);
		assertEquals(Device.TrayStatus_Closed, d.GetDeviceObjectProperty(DevProp_Type.DevProp_TrayStatus));
		assertEquals(Device.IsOptical, d.GetDeviceObjectProperty(DevProp_Type.DevProp_DevType));
		Device.BusInfo bus = (Device.BusInfo) d.GetDeviceObjectProperty(DevProp_Type.DevProp_Bus_Info);
		assertEquals(Device.Bus_USB2, bus.busKind);
		assertEquals(1, bus.valid);
		// The serial number comes back as a boxed Byte array of 16 entries, not byte[].
		assertEquals(16, ((Byte[]) d.GetDeviceObjectProperty(DevProp_Type.DevProp_SerialNum)).length);
		assertEquals(Device.DeviceState.State_Ready, d.GetDeviceState());
		assertEquals(0, d.CloseDevice());
		// An empty path is refused with InvalidParameter.
		assertEquals(StorageError.InvalidParameter, new Device().OpenDevice(Device.Type_Device, ""));
	}

	@Test
	void trayAndPlugEventsReachTheRegisteredListener()
	{
		Events events = new Events();
		Device first = new Device();
		// The listener is registered through a Device that is never opened, yet it still hears the
		// drive opened afterwards, so registration is not tied to the object it was made on.
		assertEquals(0, first.SetCallback(Device.SetCallbackType.Callback_Register, 0, events, null, null));
		Device d = drive("tray");
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Open));
		assertEquals(Device.DeviceState.State_Not_Ready, d.GetDeviceState());
		assertEquals(Device.TrayStatus_Open, d.GetDeviceObjectProperty(DevProp_Type.DevProp_TrayStatus));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Close_Sync));
		// The expected order is arrival when drive("tray") opens, removal when the tray opens, and
		// arrival when it closes. EventInfo carries each Event_Type value.
		assertEquals(List.of(Device.Event_Type.EventDeviceArrival.value(), Device.Event_Type.EventMediaRemoval.value(),
				Device.Event_Type.EventMediaArrival.value()), events.infos(JavaEventType.DevicePnPCallbackEvent));

		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Lock));
		// A locked tray refuses to open with DeviceInUse, and the refusal adds no event, as the
		// count of 3 below confirms.
		assertEquals(StorageError.DeviceInUse, d.TrayControl(TrayControls.Tray_Control_Open));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Unlock));

		assertEquals(0, d.SetCallback(Device.SetCallbackType.Callback_Unregister, 0, null, null, null));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Open_Sync));
		// After unregistering, opening the tray adds nothing, so the list stays at the three
		// events above.
		assertEquals(3, events.seen.size());
		d.TrayControl(TrayControls.Tray_Control_Close);
	}

	@Test
	void anotherDevicesFinalizerLeavesTheRegisteredListenerInPlace() throws Throwable
	{
		Events events = new Events();
		Device d = drive("finalized");
		assertEquals(0, d.SetCallback(Device.SetCallbackType.Callback_Register, 0, events, null, null));
		// Finalizing an unrelated Device leaves the listener registered through d in place: the
		// tray opening afterwards still arrives as one removal event.
		new Device().finalize();
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Open));
		assertEquals(List.of(Device.Event_Type.EventMediaRemoval.value()), events.infos(JavaEventType.DevicePnPCallbackEvent));
		d.SetCallback(Device.SetCallbackType.Callback_Unregister, 0, null, null, null);
		d.TrayControl(TrayControls.Tray_Control_Close);
	}

	@Test
	void registeredListenerHearsEventsAfterAnOperationsListenerIsGone()
	{
		Device d = drive("after-erase");
		Device blank = drive("after-erase-target");
		write(d, "/a.txt", "a");
		Events registered = new Events();
		d.SetCallback(Device.SetCallbackType.Callback_Register, 0, registered, null, null);
		// EraseMedia and Copy get their own listeners. The registered listener must still receive
		// the later tray events, and neither operation adds plug events to it.
		assertEquals(0, d.EraseMedia(Device.Erase_Type.Quick_Erase, new Events(), null));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Open));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Close));
		write(d, "/a.txt", "a");
		// The first Copy passes no listener and the second a fresh one; both must succeed.
		assertEquals(0, d.Copy(Device.CopyFlags_Write, 0, 0, 1, new Device[] { blank }, null, null));
		assertEquals(0, d.Copy(Device.CopyFlags_Write, 0, 0, 1, new Device[] { blank }, new Events(), null));
		assertEquals(0, d.TrayControl(TrayControls.Tray_Control_Open));
		// Only the three tray movements appear: removal and arrival from the open and close after
		// the erase, then removal from the final open.
		assertEquals(List.of(Device.Event_Type.EventMediaRemoval.value(), Device.Event_Type.EventMediaArrival.value(),
				Device.Event_Type.EventMediaRemoval.value()), registered.infos(JavaEventType.DevicePnPCallbackEvent));
		d.SetCallback(Device.SetCallbackType.Callback_Unregister, 0, null, null, null);
		d.TrayControl(TrayControls.Tray_Control_Close);
	}

	@Test
	void exclusiveAccessBelongsToOneApplication()
	{
		Device d = drive("exclusive");
		Device other = drive("exclusive");
		// Query on a free drive returns 0, and Obtain and Quick_Obtain under the same name both
		// succeed, so re-obtaining by the owner is accepted.
		assertEquals(0, d.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Query, "first"));
		assertEquals(0, d.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Obtain, "first"));
		assertEquals(0, d.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Quick_Obtain, "first"));
		assertEquals("first", d.GetAppInUse());
		// Ownership follows the drive, not the Device object: other opened the same name, so it
		// sees "first" as owner and is refused.
		assertEquals(StorageError.DeviceInUse, other.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Obtain, "second"));
		assertEquals("first", other.GetAppInUse());
		assertEquals(StorageError.DeviceInUse, other.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Query, "second"));
		// Only the owner may release; a different name gets InvalidAccess.
		assertEquals(StorageError.InvalidAccess, other.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Release, "second"));
		assertEquals(0, d.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Release, "first"));
		// After release no owner is reported, and the other application can then obtain.
		assertNull(d.GetAppInUse());
		assertEquals(0, other.ExclusiveAccess(Device.ExclusiveAccess_Type.ExclusiveAccess_Obtain, "second"));
	}

	@Test
	void discAndTrackInformationFollowTheDisc()
	{
		Device d = drive("info");
		// A freshly opened drive holds a blank disc with no sessions.
		assertEquals(0, media(d, MediaProp_Type.MedProp_Num_Sessions));
		assertTrue(((Integer) media(d, MediaProp_Type.MedProp_State) & Device.MediaIsBlank) != 0);
		// Free space is captured before writing so that its drop can be checked against bytes used
		// afterwards.
		long free = (Long) media(d, MediaProp_Type.MedProp_Bytes_Free);
		write(d, "/one.txt", "x".repeat(5000));
		write(d, "/two.txt", "y");
		// Two write() calls give two sessions of one track each.
		assertEquals(2, media(d, MediaProp_Type.MedProp_Num_Sessions));
		assertEquals(2, media(d, MediaProp_Type.MedProp_Num_Tracks));
		assertEquals(1, media(d, MediaProp_Type.MedProp_Num_Layers));
		int state = (Integer) media(d, MediaProp_Type.MedProp_State);
		assertEquals(Device.MediaIsAppendable | Device.MediaIsWritable, state & (Device.MediaIsAppendable | Device.MediaIsWritable | Device.MediaIsBlank));
		assertEquals(Device.MediaIsCdrw, media(d, MediaProp_Type.MedProp_Kind));
		int start2 = (Integer) d.GetTrackObjectProperty(TrackProp_Type.TrackProp_StartAddr, 2);
		int length2 = (Integer) d.GetTrackObjectProperty(TrackProp_Type.TrackProp_Length, 2);
		// Track 2 starts at the value of track 1's length, and its last recorded address is start
		// + length - 1.
		assertEquals(d.GetTrackObjectProperty(TrackProp_Type.TrackProp_Length, 1), start2);
		assertEquals(2, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_SessionNum, 2));
		assertEquals(2048, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_BlockSize, 1));
		assertEquals(start2 + length2 - 1, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_LastRecAddr, 2));
		long used = (Long) media(d, MediaProp_Type.MedProp_Bytes_Used);
		// Bytes used equal the end of the last track times the 2048-byte block size. For example,
		// a start of 30 and a length of 20 would give 50 × 2048 = 102,400 bytes.
		assertEquals((start2 + length2) * 2048L, used);
		// Free space falls by exactly the bytes used.
		assertEquals(free - used, media(d, MediaProp_Type.MedProp_Bytes_Free));

		assertEquals(0, d.SetMediaObjectProperty(MediaProp_Type.MedProp_CDText_Title, "Album"));
		assertEquals(0, d.SetMediaObjectProperty(MediaProp_Type.MedProp_TestWrite, 1));
		assertEquals("Album", media(d, MediaProp_Type.MedProp_CDText_Title));
		assertEquals(1, media(d, MediaProp_Type.MedProp_TestWrite));
		assertEquals(0, d.SetTrackObjectProperty(TrackProp_Type.TrackProp_ISRC, "USABC0000001", 2));
		assertEquals("USABC0000001", d.GetTrackObjectProperty(TrackProp_Type.TrackProp_ISRC, 2));
		// Only two tracks exist, so index 3 is refused.
		assertEquals(StorageError.InvalidIndex, d.SetTrackObjectProperty(TrackProp_Type.TrackProp_CDText_Title, "None", 3));
		// The write-speed list has 128 entries and the manufacturer field 16 bytes, both returned
		// as boxed arrays.
		assertEquals(128, ((Integer[]) media(d, MediaProp_Type.MedProp_WriteList_DataRates)).length);
		assertEquals(16, ((Byte[]) media(d, MediaProp_Type.MedProp_Manufacturer)).length);
	}

	@Test
	void eraseReportsProgressAndBlanksTheDisc()
	{
		Device d = drive("erase");
		write(d, "/a.txt", "abc");
		Events events = new Events();
		// Brief progress events carry percentages, and the last one must be 100.
		assertEquals(0, d.EraseMedia(Device.Erase_Type.Long_Erase, events, null));
		List<Integer> progress = events.infos(JavaEventType.DeviceBriefProgressEvent);
		assertEquals(100, progress.get(progress.size() - 1));
		assertEquals(0, media(d, MediaProp_Type.MedProp_Num_Sessions));
		// Compared as 0L because the property is returned as a Long.
		assertEquals(0L, media(d, MediaProp_Type.MedProp_Bytes_Used));
		d.TrayControl(TrayControls.Tray_Control_Open);
		// With the tray open the drive is not ready, so erase is refused with DeviceNotReady; the
		// tray is closed again afterwards.
		assertEquals(StorageError.DeviceNotReady, d.EraseMedia(Device.Erase_Type.Quick_Erase, null, null));
		d.TrayControl(TrayControls.Tray_Control_Close);
	}

	@Test
	void copyWritesComparesAndRefusesABlankSource()
	{
		Device source = drive("copy-source");
		Device target = drive("copy-target");
		// A blank source is refused with InvalidMediaType.
		assertEquals(StorageError.InvalidMediaType, source.Copy(Device.CopyFlags_Write, 0, 0, 1, new Device[] { target }, null, null));
		write(source, "/song.txt", "la la la");
		// Test mode reports success but leaves the target blank.
		assertEquals(0, source.Copy(Device.CopyFlags_TestMode, 0, 0, 1, new Device[] { target }, null, null));
		assertEquals(0, media(target, MediaProp_Type.MedProp_Num_Sessions));
		// Compare against the still-blank target reports DataMiscompare.
		assertEquals(StorageError.DataMiscompare, source.Copy(Device.CopyFlags_Compare, 0, 0, 1, new Device[] { target }, null, null));

		Events events = new Events();
		assertEquals(0, source.Copy(Device.CopyFlags_Write, 0, 0, 1, new Device[] { target }, events, null));
		assertTrue(events.infos(JavaEventType.DeviceDetailedProgressEvent).size() > 0);
		// After a real copy the target matches the source in sessions, tracks and bytes used.
		for (MediaProp_Type id : new MediaProp_Type[] { MediaProp_Type.MedProp_Num_Sessions, MediaProp_Type.MedProp_Num_Tracks, MediaProp_Type.MedProp_Bytes_Used })
			assertEquals(media(source, id), media(target, id));
		assertEquals(0, source.Copy(Device.CopyFlags_Compare, 0, 0, 1, new Device[] { target }, null, null));
		assertEquals(0, source.Copy(Device.CopyFlags_CompareData, 0, 0, 1, new Device[] { target }, null, null));

		// Writing another session to the target changes its content and adds a session, so
		// CompareData fails. The session counts end at 1 for the source and 2 for the target.
		write(target, "/song.txt", "la la LA");
		assertEquals(StorageError.DataMiscompare, source.Copy(Device.CopyFlags_CompareData, 0, 0, 1, new Device[] { target }, null, null));
		assertArrayEquals(new Object[] { 1, 2 }, new Object[] { media(source, MediaProp_Type.MedProp_Num_Sessions), media(target, MediaProp_Type.MedProp_Num_Sessions) });
	}
}
