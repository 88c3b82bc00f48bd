/*
 * Grows an existing VMFS datastore into free space on its backing device. runMethod finds the
 * datastore by comparing datastoreName, ignoring case, with the summary URL of each datastore on
 * each host. It then rescans that host's HBAs, asks for expand options, prefers a single-extent
 * option over the first one offered, and expands. Finally it rescans through the connection and
 * logs the datastore's new URL.
 */
package com.rallarel.vmapi.vmware.methods;

import com.rallarel.common.util.Util;
import com.rallarel.sacommon.OsMessageCatalog;
import com.rallarel.sacommon.SaUtil;
import com.rallarel.vmapi.vmware.VmWareViJavaConnection;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.VmfsDatastoreSingleExtentOption;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;

public class VmWareExpandDatastoreMethod extends VmWareMethod {
    /**
     * Holds a datastore URL, not a display name; it is trimmed and compared with the URL in the
     * datastore summary.
     */
    private final String datastoreName;
    public VmWareExpandDatastoreMethod(String name) {
        super(OsMessageCatalog.getMessage("OS_ExpandDatastore"));
        datastoreName=name;
    }
    @Override
    public void runMethod(VmWareViJavaConnection conn) throws VmWareMethodException, RemoteException {

        String url = datastoreName.trim();

        if(SaUtil.doLog()) {
            conn.log("Expanding Datastore [URL: " + url + "]");
        }
        
        // lets get the host to run this on
        ManagedEntity[] meHostList = new InventoryNavigator(conn.getRootFolder()).searchManagedEntities("HostSystem");
        // Unlike the create method, a null host list fails at once instead of reconnecting.
        if (meHostList == null)
            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_ReturnedNullGettingHosts"));

        Datastore datastore = null;
        HostDatastoreSystem hds = null;
        HostSystem host = null;
        String hostname = null;

        // host, hostname and hds keep the values of the host on which the datastore was found,
        // because the loop breaks there; the expansion below runs on that host.
        for (ManagedEntity entry : meHostList) {
            host = (HostSystem) entry;

            hostname = host.getName();
            
            hds = host.getHostDatastoreSystem();

            Datastore[] dsList = hds.getDatastores();

            if (SaUtil.doLog()) {
                conn.log("\tGet DataStores for Host [Name: " + hostname + "] [# Datastores: "+dsList.length + "]");
            }

            for (Datastore ds : dsList) {
                // A datastore shared by several hosts is expanded through the first host that
                // lists it.
                if (ds.getSummary().getUrl().equalsIgnoreCase(url)) {
                    datastore = ds;
                    break;
                }
            }

            if (datastore != null) {
                if (SaUtil.doLog()) {
                    conn.log("\t\tDatastore found on host [Host: " + hostname + "]" +
                            " [Datastore: " + datastore.getName() + "]");
                }

                break;
            }
        }

        if (datastore == null)
            throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_DatastoreNotFoundForUrl", url));

        // The datastore was found at this point, so host and hds refer to the host that lists it.
        if(host != null  && hds != null) {
            if(SaUtil.doLog()) {
                conn.log("\tRescan all HBAs and VMFS on Host [Name: " + hostname + "]");
            }

            try {
                // A rescan failure is only logged; the expansion still goes ahead with the disk
                // state the host already has.
                host.getHostStorageSystem().rescanAllHba();
            } catch(Exception ex) {
                if(SaUtil.doLog())
                    conn.log("Exception Rescanning information [Name: " + hostname +"]" +
                            " [ErrorMessage:" + ex.getMessage() + "]" + "\r\n" + Util.createExceptionStackStringShort(ex));
            }

            VmfsDatastoreOption expandOption = null;

            VmfsDatastoreOption[] datastoreOptions = hds.queryVmfsDatastoreExpandOptions(datastore);
            // vijava returns null, not an empty array, when the host offers no option.
            if (datastoreOptions == null) datastoreOptions = new VmfsDatastoreOption[0];

            // A single-extent option wins even when it is not first; otherwise the first option
            // offered is used.
            for(VmfsDatastoreOption opts : datastoreOptions) {
                if(opts.getInfo() instanceof VmfsDatastoreSingleExtentOption) {
                    expandOption = opts;
                    break;
                }
            }

            if(expandOption == null && datastoreOptions.length > 0)
                expandOption = datastoreOptions[0];

            if(expandOption == null)
                throw new VmWareMethodException(OsMessageCatalog.getMessage("OS_DatastoreCannotBeExpanded"));

            // The spec from the chosen option is passed unchanged, so the host decides how far the
            // datastore grows.
            hds.expandVmfsDatastore(datastore, (VmfsDatastoreExpandSpec) expandOption.getSpec());

            // Rescans through the connection after the expansion, so that other hosts also see the
            // new capacity.
            conn.rescanAll();
            // log the expanded datastore
            if (datastore != null) {
                // Reads the URL from the datastore info after the expansion and logs it even when
                // SaUtil.doLog() is false.
                String newUrl = datastore.getInfo().getUrl();
                conn.log("Successfully Expanded Datastore [Name: " + datastore.getName() + "] [URL: " + newUrl + "]");
            }
        } else {
            conn.log("\tNo Host Found to rescan on");
        }
    }
}
