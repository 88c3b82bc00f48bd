/*
 * A VirtualCluster that is flagged as not a cluster at construction.
 */
package com.rallarel.vmapi.vmware;

import com.rallarel.vmapi.VirtualCluster;

public class VmWareDataCenter extends VirtualCluster {
    public VmWareDataCenter(){
        this.setAttribute(VirtualCluster.ATTRIndex_IsCluster, false);
    }      
    
}
