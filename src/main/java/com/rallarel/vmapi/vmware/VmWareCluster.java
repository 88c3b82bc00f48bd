/*
 * Builds a VirtualCluster from a ClusterComputeResource, flagged as a cluster and named after it.
 * The private constructor means instances come only from setVmProperties.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.vmapi.VirtualCluster;
import com.vmware.vim25.mo.ClusterComputeResource;

public class VmWareCluster extends VirtualCluster {
    private VmWareCluster(){
     
    }  
    
    public static VmWareCluster setVmProperties( ClusterComputeResource cluster){
        VmWareCluster vmCluster= new VmWareCluster();
        
        vmCluster.setAttribute(VirtualCluster.ATTRIndex_IsCluster, true);
        vmCluster.setAttribute(VirtualCluster.ATTRIndex_Name, cluster.getName());
        return vmCluster;
    }

}
