/*
 * Keeps the listener that supplies stream bytes, forwards each data request to it as an
 * AS_Storage_JavaEvent, and returns the listener's byte array.
 */
package com.syrafen.as_storage_java;

import java.util.Vector;

import com.syrafen.as_storage_java.AS_Storage_EventListener.VolumeEventListener;
import com.syrafen.as_storage_java.AS_Storage_JavaEvent.JavaEventType;

class VolumeStreamManager
{
    private Vector<VolumeEventListener> volumeStreamList = new Vector<VolumeEventListener>();
    AS_Storage_JavaEvent dataEvent = null;
    public VolumeStreamManager(AS_Storage_EventListener.VolumeEventListener vEvent)
    {
		volumeStreamList.add(vEvent);
    }
    
    protected void finalize()
    {
    	volumeStreamList.remove(0);
    }
    
    public byte[] GetStreamDataEvent(JavaEventType jEvent, int quantity, long streamAddress, int quantityRetrieved, Object streamData)
    {
		// The event is reused across calls of the same type and rebuilt only when the type
		// changes, so it keeps the quantity from the call that created it.
		if (dataEvent == null || dataEvent.EventType != jEvent)
		{
			dataEvent = new AS_Storage_JavaEvent(this, jEvent, quantity);
		}
		
		return volumeStreamList.get(0).volumeEventRetrieveData(dataEvent, streamAddress, quantityRetrieved, streamData);
		
    }
    
}
