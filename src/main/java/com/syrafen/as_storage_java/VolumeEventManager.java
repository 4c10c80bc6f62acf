/*
 * Holds the listener for one volume operation and turns native progress reports into
 * AS_Storage_JavaEvent objects for it. The constructor adds the listener, both send methods
 * deliver only to the entry at index 0, and finalize removes that entry; after that, sends return
 * 0 without calling anything.
 */
package com.syrafen.as_storage_java;

import java.util.Vector;

import com.syrafen.as_storage_java.AS_Storage_EventListener.VolumeEventListener;
import com.syrafen.as_storage_java.AS_Storage_JavaEvent.JavaEventType;

class VolumeEventManager
{

	Vector<VolumeEventListener> listenerList = new Vector<VolumeEventListener>();
	AS_Storage_JavaEvent briefEvent = null;
	AS_Storage_JavaEvent detailedEvent = null;
	AS_Storage_JavaEvent dataRetrievalEvent = null;
	
    public VolumeEventManager(AS_Storage_EventListener.VolumeEventListener vEvent)
    {
        synchronized (listenerList)
        {
            listenerList.add(vEvent);
        }
    }

    protected void finalize()
    {
        synchronized (listenerList)
        {
            // Guarded by size, so a second finalize on an emptied list does nothing.
            if (listenerList.size() > 0)
            {
                listenerList.remove(0);
            }
        }
    }
    
    public int SendVolumeEvent(JavaEventType jEvent, int progress)
    {
    	int result = 0;
    	
    	// A null listener at index 0 is skipped and 0 is returned.
    	if ((listenerList.size() != 0) && (listenerList != null) &&(listenerList.get(0) != null))
    	{
			// Each callback gets a new event carrying its own progress value.
			briefEvent = new AS_Storage_JavaEvent(this, jEvent, progress);
    		
    		result = listenerList.get(0).volumeEventProcessed(briefEvent, 0, 0, 0, 0, 0);
    	}
    	return result;
    }

    public int SendVolumeDetailedEvent(JavaEventType jEvent, int volEvent, int totalRequired, int block, int aFile, int totalFiles, int lBlockSize)
    {
    	
    	int result = 0;
    	
    	if ((listenerList.size() != 0) && (listenerList != null) &&(listenerList.get(0) != null))
    	{
			// As with briefEvent, the event carries this call's volEvent; the counts go in the
			// extra arguments.
			detailedEvent = new AS_Storage_JavaEvent(this, jEvent, volEvent);
    		
    		result = listenerList.get(0).volumeEventProcessed(detailedEvent, totalRequired,block, aFile, totalFiles, lBlockSize);
    	}
    	return result;
    }
    
}
