/*
 * Checks two things. SDK settings set on one SDKProperties object read back with their values, and
 * settings never set read back as an empty string or 0L. StorageError returns the code it was
 * built with.
 */
package com.syrafen.as_storage_java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.syrafen.as_storage_java.SDKProperties.SettingType;

class SettingsTest
{
	@Test
	void sdkSettingsAreKeptAndUnsetOnesReadAsDefaults()
	{
		SDKProperties sdk = new SDKProperties();
		assertEquals(0, sdk.SetSDKObjectProperty(SettingType.Prop_LogPath, "/tmp/as_logs"));
		assertEquals(0, sdk.SetSDKObjectProperty(SettingType.Prop_LogLevel, 16L));
		assertEquals(0, sdk.SetSDKObjectProperty(SettingType.Prop_Driver, SDKProperties.Driver_Imapi));
		assertEquals("/tmp/as_logs", sdk.GetSDKObjectProperty(SettingType.Prop_LogPath));
		assertEquals(16L, sdk.GetSDKObjectProperty(SettingType.Prop_LogLevel));
		assertEquals(SDKProperties.Driver_Imapi, sdk.GetSDKObjectProperty(SettingType.Prop_Driver));
		assertEquals("", new SDKProperties().GetSDKObjectProperty(SettingType.Prop_ConfigPath));
		// Compared as 0L because the size comes back as a Long.
		assertEquals(0L, new SDKProperties().GetSDKObjectProperty(SettingType.Prop_LogFileSize));
	}

	@Test
	void errorReportReturnsItsCode()
	{
		assertEquals(StorageError.MediaFull, new StorageError(StorageError.MediaFull).GetLastError());
		assertEquals(StorageError.None, new StorageError(StorageError.None).GetLastError());
	}
}
