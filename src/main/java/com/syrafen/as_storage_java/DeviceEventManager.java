/*
 * Forwards device events to a single listener: the constructor stores it, each send method builds
 * an AS_Storage_JavaEvent with this manager as source and calls it, and finalize drops it so later
 * sends do nothing.
 */
package com.syrafen.as_storage_java;

import java.util.Vector;

class DeviceEventManager {

	private Vector<AS_Storage_EventListener.DeviceEventListener> listenerList = new Vector<AS_Storage_EventListener.DeviceEventListener>();
	private AS_Storage_JavaEvent deviceEvent;
	
	public DeviceEventManager(AS_Storage_EventListener.DeviceEventListener deviceEventListener)
	{
		deviceEvent = null;
		
		synchronized (listenerList) {
			// A null listener is still added; the send methods skip it through their get(0) null
			// check.
			listenerList.add(deviceEventListener);
		}
	}

	@Override
	protected void finalize() {
		synchronized (listenerList) {
			// Removes the only listener; a later send finds the list empty and skips it.
			if (listenerList.size() > 0)
				listenerList.remove(0);
		}
	}

	public void SendDeviceEvent(AS_Storage_JavaEvent.JavaEventType eventType, int devNum)
	{
		synchronized(listenerList)
		{
			if(listenerList.size() != 0)
			{
				if(listenerList.get(0) != null)
				{
					// The event lives in the field only for the duration of the callback and is
					// cleared afterwards.
					deviceEvent = new AS_Storage_JavaEvent(this, eventType, devNum);
			
					listenerList.get(0).deviceEventProcessed(deviceEvent);
					
					deviceEvent = null;
				}
			}
		}
	}

	public void SendDeviceDetailedEvent(AS_Storage_JavaEvent.JavaEventType eventType, int volNum, int devNum, int curSct, int totalSct, int progress, int op)
	{
		synchronized(listenerList)
		{
			if(listenerList.size() != 0)
			{
				if(listenerList.get(0) != null)
				{
					// By constructor order, volNum becomes EventInfo and devNum becomes
					// DeviceInfo.
					listenerList.get(0).deviceEventProcessed(new AS_Storage_JavaEvent(this, eventType, volNum, devNum, curSct, totalSct, progress, op));
				}
			}
		}
	}

}
