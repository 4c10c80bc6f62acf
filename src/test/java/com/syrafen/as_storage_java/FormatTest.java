/*
 * Tests Format and Audio in four areas: copying a written volume into a new format with
 * format-specific properties, building audio discs from WAV, MP3 and PCM stream sources, applying
 * fade and normalize effects, and extracting tracks back to files. Helpers build test audio
 * directly: tone() makes stereo 16-bit samples, pcm() packs them little-endian, and wav() puts a
 * 44-byte WAV header in front. audioFormat() creates an audio-CD Format and wraps it in Audio
 * before any track is added. Reference samples are computed in Java and compared byte for byte
 * with what the library writes.
 */
package com.syrafen.as_storage_java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syrafen.as_storage_java.Audio.EffectType;
import com.syrafen.as_storage_java.Audio.FileType;
import com.syrafen.as_storage_java.Format.FormatProperty;
import com.syrafen.as_storage_java.Device.TrackProp_Type;

class FormatTest
{
	@TempDir
	Path dir;

	/**
	 * Builds the given number of stereo frames of a 440 Hz sine at 44,100 Hz with peak 8000. The
	 * integer division i / 2 gives the frame index, so both channels of a frame share one value;
	 * for example, i = 2 and i = 3 both use frame 1.
	 */
	static short[] tone(int frames)
	{
		short[] s = new short[frames * 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) (Math.sin(i / 2 * 2 * Math.PI * 440 / 44100) * 8000);
		return s;
	}

	static byte[] pcm(short[] samples)
	{
		// Two bytes per sample, low byte first, as WAV and raw PCM expect.
		ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (short s : samples)
			b.putShort(s);
		return b.array();
	}

	static byte[] wav(short[] samples)
	{
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// Canonical WAV header: RIFF size is 36 plus the data bytes, then a 16-byte fmt chunk with
		// format 1 (PCM), 2 channels, 44,100 Hz, byte rate 176,400 = 44,100 × 4, block align 4 and
		// 16 bits, then the data chunk size.
		b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
		// copyOf extends the header to the full length with zeros, and the samples are then copied
		// in from byte 44.
		byte[] all = Arrays.copyOf(b.array(), 44 + samples.length * 2);
		System.arraycopy(pcm(samples), 0, all, 44, samples.length * 2);
		return all;
	}

	static Audio audioFormat(Format f)
	{
		// Creates an empty audio-CD format, with handle 0 and an empty path, before wrapping it.
		assertEquals(0, f.Create(0, Volume.Format_Type.Type_AudioCD, "", 0, null, null));
		return new Audio(f);
	}

	static Audio.Track_EncoderSettings settings(Audio a, FileType type)
	{
		// Only the destination file type is set; the tests use it to ask for raw PCM output.
		Audio.Track_EncoderSettings s = a.new Track_EncoderSettings();
		s.destFileType = type;
		return s;
	}

	@Test
	void formatVolumesCopyTreesAndKeepTheirProperties()
	{
		Device d = DeviceTest.drive("format");
		DeviceTest.write(d, "/a.txt", "alpha");
		Format opened = new Format();
		assertEquals(0, opened.Open(d, null, null));
		assertEquals("a.txt", opened.GetEntry("/", 0));
		Format copy = new Format();
		// Creating from the opened handle copies its tree, so the new DDP format lists the same
		// entry.
		assertEquals(0, copy.Create(opened.GetHandle(), Volume.Format_Type.Type_DDP20, "/tracks", 0, null, null));
		assertEquals("a.txt", copy.GetEntry("/", 0));
		assertEquals(Volume.Format_Type.Type_DDP20.value(), copy.GetVolumeObjectProperty(Volume.Property.Prop_Format_Type));

		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_DDP3_Title, "Master"));
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_BDCMF_TitleName, "Feature"));
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_DDP_NumLayers, 2));
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_BDCMF_CMFType, (byte) 3));
		// A key set of 1 + 2048 + 2048 = 4,097 entries is filled with a pattern so the round trip
		// can be checked entry by entry.
		Byte[] keys = new Byte[1 + 2048 + 2048];
		for (int i = 0; i < keys.length; i++)
			keys[i] = (byte) (i * 3);
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_CSS_KeySet, keys));
		// A 3-byte AES key is accepted. It reads back as a longer array whose first three bytes
		// are the given ones, followed by zero.
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_SourceAESKey, new byte[] { 9, 8, 7 }));
		assertEquals("Master", copy.GetFormatObjectProperty(FormatProperty.Prop_DDP3_Title));
		assertEquals("Feature", copy.GetFormatObjectProperty(FormatProperty.Prop_BDCMF_TitleName));
		assertEquals(2, copy.GetFormatObjectProperty(FormatProperty.Prop_DDP_NumLayers));
		assertEquals((byte) 3, copy.GetFormatObjectProperty(FormatProperty.Prop_BDCMF_CMFType));
		assertArrayEquals(keys, (Byte[]) copy.GetFormatObjectProperty(FormatProperty.Prop_CSS_KeySet));
		Byte[] aes = (Byte[]) copy.GetFormatObjectProperty(FormatProperty.Prop_SourceAESKey);
		assertEquals(Arrays.asList((byte) 9, (byte) 8, (byte) 7, (byte) 0), Arrays.asList(aes).subList(0, 4));
		// Properties never set read back as an empty string or 0.
		assertEquals("", copy.GetFormatObjectProperty(FormatProperty.Prop_DDP3_Author));
		assertEquals(0, copy.GetFormatObjectProperty(FormatProperty.Prop_BDCMF_Category));
		// A CSSKeyStruct is also accepted for the key-set property.
		assertEquals(0, copy.SetMediaObjectProperty(FormatProperty.Prop_CSS_KeySet, copy.new CSSKeyStruct()));
		assertEquals(0, copy.Close());
	}

	@Test
	void audioTracksAreAddedShapedAndWritten() throws IOException
	{
		Device d = DeviceTest.drive("audio");
		Format f = new Format();
		Audio a = audioFormat(f);
		// One second of stereo audio is 44,100 frames of 4 bytes each, which is 75 CD blocks of
		// 2,352 bytes.
		short[] tone = tone(44100);
		Path wavFile = Files.write(dir.resolve("tone.wav"), wav(tone));
		assertEquals(0, a.Format_AddAudioTrackFromFile(wavFile.toString(), FileType.File_AutoDetect));
		Path mp3 = dir.resolve("tone.mp3");
		// Track 1 is extracted to MP3 with default settings and added back as track 2.
		assertEquals(0, a.Format_ExtractAudioTrackToFile(1, mp3.toString(), 0, 0, 0, null, null, null, null));
		assertEquals(0, a.Format_AddAudioTrackFromFile(mp3.toString(), FileType.File_MP3));
		VolumeTest.Listener source = new VolumeTest.Listener();
		source.stream = pcm(tone(1000));
		// pcm(tone(1000)) gives 4,000 bytes, the declared stream length. At 2,352 bytes per block
		// that makes track 3 two blocks long.
		assertEquals(0, a.Format_AddAudioTrackFromStream(4000, source, null, FileType.File_PCM));
		// The third argument matches the value size in each call: 12 characters, 4 bytes for one
		// int, 8 for two.
		assertEquals(0, a.Format_SetAudioTrackProperty(Audio.Track_Property.Track_ISRC, 3, 12, "USXYZ2600001"));
		assertEquals(0, a.Format_SetAudioTrackProperty(Audio.Track_Property.Track_PregapSilenceSize, 2, 4, 150));
		assertEquals(0, a.Format_SetAudioTrackProperty(Audio.Track_Property.Track_Indices, 2, 8, new int[] { 0, 75 }));
		assertEquals(0, a.Format_AddAudioTrackEffect(1, EffectType.Effect_FadeOut, 4410, null));
		assertEquals(0, f.SetDevices(0, 1, new Device[] { d }, null, null));
		// The target drive is attached through SetDevices before flushing, and all three tracks
		// land on it.
		assertEquals(0, f.FlushVolume(Volume.Flush_Border_Options.Border_Close, null, null, 0));

		assertEquals(3, d.GetMediaObjectProperty(Device.MediaProp_Type.MedProp_Num_Tracks));
		assertEquals("USXYZ2600001", d.GetTrackObjectProperty(TrackProp_Type.TrackProp_ISRC, 3));
		assertEquals(2352, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_BlockSize, 1));
		// 44,100 × 4 / 2,352 = 75 blocks for the one-second track.
		assertEquals(75, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_Length, 1));
		assertEquals(150, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_Pregap, 2));
		assertEquals(2, d.GetTrackObjectProperty(TrackProp_Type.TrackProp_Length, 3));
	}

	@Test
	void audioMistakesAreRefused() throws IOException
	{
		Audio a = audioFormat(new Format());
		Path text = Files.writeString(dir.resolve("notes.txt"), "this is no audio at all");
		// Text is refused as InvalidFile whether the type is auto-detected or forced to WAV; a
		// missing path gives FileNotFound.
		assertEquals(StorageError.InvalidFile, a.Format_AddAudioTrackFromFile(text.toString(), FileType.File_AutoDetect));
		assertEquals(StorageError.InvalidFile, a.Format_AddAudioTrackFromFile(text.toString(), FileType.File_WAV));
		assertEquals(StorageError.FileNotFound, a.Format_AddAudioTrackFromFile(dir.resolve("none.wav").toString(), FileType.File_WAV));
		// A stream track with no listener is refused with this code.
		assertEquals(-97038, a.Format_AddAudioTrackFromStream(100, null, null, FileType.File_PCM));
		// No tracks have been added yet, so track 1 is out of range for every call below.
		assertEquals(StorageError.InvalidIndex, a.Format_SetAudioTrackProperty(Audio.Track_Property.Track_ISRC, 1, 12, "USXYZ2600001"));
		assertEquals(StorageError.InvalidIndex, a.Format_AddAudioTrackEffect(1, EffectType.Effect_Normalize, 10, null));
		assertEquals(StorageError.InvalidIndex, a.Format_ExtractAudioTrackToFile(1, dir.resolve("x.wav").toString(), 0, 0, 0, null, null, null, null));
	}

	@Test
	void effectsShapeKnownSamples() throws IOException
	{
		// Ten stereo frames at a constant 1000 make the expected effect output easy to compute.
		short[] flat = new short[20];
		Arrays.fill(flat, (short) 1000);
		short[] fadeIn = flat.clone(), fadeOut = flat.clone(), normal = flat.clone();
		for (int k = 0; k < 4; k++)
		{
			// Fade-in over 4 frames scales frame k by k/4, giving 0, 250, 500, 750. Fade-out
			// scales frames 6 to 9 by 3/4 down to 0, giving 750, 500, 250, 0.
			fadeIn[2 * k] = fadeIn[2 * k + 1] = (short) (1000 * k / 4);
			fadeOut[12 + 2 * k] = fadeOut[13 + 2 * k] = (short) (1000 * (3 - k) / 4);
		}
		// Normalize over 4 frames is expected to raise the first eight samples to the 16-bit
		// maximum and leave the rest at 1000.
		Arrays.fill(normal, 0, 8, (short) 32767);
		Object[][] cases = { { EffectType.Effect_FadeIn, fadeIn }, { EffectType.Effect_FadeOut, fadeOut }, { EffectType.Effect_Normalize, normal } };
		for (Object[] c : cases)
		{
			// Each effect gets a fresh Format, so the effects never stack.
			Audio a = audioFormat(new Format());
			VolumeTest.Listener source = new VolumeTest.Listener();
			source.stream = pcm(flat);
			// The stream length 40 is in bytes: 20 samples of 2 bytes.
			assertEquals(0, a.Format_AddAudioTrackFromStream(40, source, null, FileType.File_PCM));
			assertEquals(0, a.Format_AddAudioTrackEffect(1, (EffectType) c[0], 4, null));
			Path out = dir.resolve("effect.pcm");
			assertEquals(0, a.Format_ExtractAudioTrackToFile(1, out.toString(), 0, 0, 0, null, settings(a, FileType.File_PCM), null, null));
			assertArrayEquals(pcm((short[]) c[1]), Files.readAllBytes(out), c[0].toString());
		}
	}

	@Test
	void writtenAudioIsExtractedAsWavPcmAndMp3() throws IOException
	{
		Device d = DeviceTest.drive("extract");
		Format f = new Format();
		Audio a = audioFormat(f);
		short[] tone = tone(4410);
		Path wavFile = Files.write(dir.resolve("in.wav"), wav(tone));
		assertEquals(0, a.Format_AddAudioTrackFromFile(wavFile.toString(), FileType.File_WAV));
		assertEquals(0, a.Format_AddAudioTrackEffect(1, EffectType.Effect_FadeIn, 441, null));
		// Applies the same fade-in to the expected samples with truncating integer math, so the
		// extracted data can be compared exactly.
		for (int k = 0; k < 441; k++)
			for (int c = 0; c < 2; c++)
				tone[2 * k + c] = (short) (tone[2 * k + c] * k / 441);
		f.SetDevices(0, 1, new Device[] { d }, null, null);
		assertEquals(0, f.FlushVolume(Volume.Flush_Border_Options.Border_Close, null, null, 0));

		Format opened = new Format();
		assertEquals(0, opened.Open(d, null, null));
		Audio back = new Audio(opened);
		Audio.Track_Tags tags = back.new Track_Tags();
		tags.Title = "Sine";
		tags.Artist = "Tester";
		VolumeTest.Listener progress = new VolumeTest.Listener();
		Path outWav = dir.resolve("out.wav"), outPcm = dir.resolve("out.raw"), outMp3 = dir.resolve("out.mp3");
		// Tags go into the WAV as a LIST chunk, and the progress listener's final brief value must
		// be 100.
		assertEquals(0, back.Format_ExtractAudioTrackToFile(1, outWav.toString(), 0, 0, 0, tags, null, progress, null));
		assertEquals(100, progress.brief.get(progress.brief.size() - 1));
		byte[] written = Files.readAllBytes(outWav);
		String text = new String(written, StandardCharsets.ISO_8859_1);
		// INAM is followed by its little-endian size 5, which covers "Sine" plus a terminating
		// zero.
		assertTrue(text.startsWith("RIFF") && text.contains("LIST") && text.contains("INAM\5\0\0\0Sine") && text.contains("IART"));
		// Searching from byte 36 skips the RIFF header and fmt chunk; adding 8 skips the data
		// chunk's id and size.
		int data = text.indexOf("data", 36) + 8;
		assertArrayEquals(pcm(tone), Arrays.copyOfRange(written, data, written.length));

		assertEquals(0, back.Format_ExtractAudioTrackToFile(1, outPcm.toString(), 0, 0, 0, null, settings(back, FileType.File_PCM), null, null));
		assertArrayEquals(pcm(tone), Files.readAllBytes(outPcm));
		assertEquals(0, back.Format_ExtractAudioTrackToFile(1, outMp3.toString(), 0, 0, 0, tags, null, null, null));
		// The MP3 output starts with an ID3 tag block.
		assertTrue(new String(Files.readAllBytes(outMp3), StandardCharsets.ISO_8859_1).startsWith("ID3"));
		assertEquals(0, back.Format_AddAudioTrackFromFile(outMp3.toString(), FileType.File_AutoDetect));
		// Index 5 is beyond the tracks present and is refused.
		assertEquals(StorageError.InvalidIndex, back.Format_ExtractAudioTrackToFile(5, outPcm.toString(), 0, 0, 0, null, null, null, null));
	}
}
