/*
 * Copies a datastore's name and URL from DatastoreInfo, and its capacity, free space, type and
 * accessibility from DatastoreSummary, into a new VirtualVolume.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.vmapi.VirtualVolume;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.mo.Datastore;

public class VmWareDataStore extends VirtualVolume {
    public static VmWareDataStore setVmProperties(Datastore ds, DatastoreInfo info, DatastoreSummary summary){
        VmWareDataStore vmDs = new VmWareDataStore();
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_Name, info.getName());
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_Url, info.getUrl());
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_TotalSpace, summary.getCapacity());
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_FreeSpace, summary.getFreeSpace());
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_Type, summary.getType());
        // The summary's accessible flag becomes the operational status.
        vmDs.setAttribute(VmWareDataStore.ATTRIndex_OperStatus, summary.isAccessible());
        
        return vmDs;        
    }


    
}
