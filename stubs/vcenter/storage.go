// Part of the stand-in vCenter: the storage array that presents LUNs to the hosts, and each
// host's storage system, which sees the presented LUNs after an HBA rescan.
package main

import (
	"fmt"
	"net/http"
	"strconv"
	"sync"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/esx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const blockSize = 512

// vmfsCopy is what a LUN holds when it carries a copy of a VMFS datastore.
type vmfsCopy struct {
	uuid  string
	label string
}

type lun struct {
	uuid   string
	blocks int64
	copyOf *vmfsCopy
}

func (l *lun) canonicalName() string { return "naa." + l.uuid }
func (l *lun) devicePath() string    { return "/vmfs/devices/disks/" + l.canonicalName() }
func (l *lun) key() string           { return "key-vim.host.ScsiDisk-" + l.uuid }

type storageArray struct {
	sync.Mutex
	luns []*lun
}

var array = &storageArray{}

// present adds a LUN, or grows the one with that uuid.
func (a *storageArray) present(uuid string, mb int64, copyOf *vmfsCopy) {
	a.Lock()
	defer a.Unlock()
	for _, l := range a.luns {
		if l.uuid == uuid {
			l.blocks = mb * 1024 * 1024 / blockSize
			return
		}
	}
	a.luns = append(a.luns, &lun{uuid: uuid, blocks: mb * 1024 * 1024 / blockSize, copyOf: copyOf})
}

func (a *storageArray) find(match func(*lun) bool) *lun {
	a.Lock()
	defer a.Unlock()
	for _, l := range a.luns {
		if match(l) {
			return l
		}
	}
	return nil
}

// serveLun presents a LUN (uuid, mb), grows it (same uuid, larger mb), or presents a LUN that
// holds a copy of a VMFS datastore (copyof=datastore name).
func serveLun(w http.ResponseWriter, r *http.Request) {
	uuid := r.FormValue("uuid")
	mb, err := strconv.ParseInt(r.FormValue("mb"), 10, 64)
	if uuid == "" || err != nil || mb <= 0 {
		http.Error(w, "uuid and mb are required", http.StatusBadRequest)
		return
	}
	var copyOf *vmfsCopy
	if name := r.FormValue("copyof"); name != "" {
		copyOf = vmfsCopyOf(name)
		if copyOf == nil {
			http.Error(w, "no VMFS datastore named "+name, http.StatusNotFound)
			return
		}
	}
	array.present(uuid, mb, copyOf)
	fmt.Fprintf(w, "presented naa.%s (%d MB)\n", uuid, mb)
}

// storageSystem is a host's storage system: the host sees the array's LUNs after RescanAllHba.
type storageSystem struct {
	*simulator.HostStorageSystem
	host  *mo.HostSystem
	index int
}

func extendHost(host *simulator.HostSystem, index int) {
	info := esx.HostStorageDeviceInfo
	info.HostBusAdapter = append(append([]types.BaseHostHostBusAdapter{}, info.HostBusAdapter...), &types.HostFibreChannelHba{
		HostHostBusAdapter: types.HostHostBusAdapter{
			Key: "key-vim.host.FibreChannelHba-vmhba2", Device: "vmhba2", Bus: 4,
			Status: "online", Model: "Fibre Channel HBA", Driver: "lpfc",
		},
		PortWorldWideName: 0x10000090fa000000 + int64(index),
		NodeWorldWideName: 0x20000090fa000000 + int64(index),
		PortType:          types.FibreChannelPortTypeFabric,
		Speed:             16,
	})
	info.ScsiLun = append([]types.BaseScsiLun{}, info.ScsiLun...)
	mp := *info.MultipathInfo
	mp.Lun = append([]types.HostMultipathInfoLogicalUnit{}, mp.Lun...)
	info.MultipathInfo = &mp
	host.Config.StorageDevice = &info

	ref := *host.ConfigManager.StorageSystem
	base := simulator.Map.Get(ref).(*simulator.HostStorageSystem)
	base.StorageDeviceInfo = &info
	simulator.Map.Put(&storageSystem{HostStorageSystem: base, host: &host.HostSystem, index: index})
	simulator.Map.Put(&datastoreSystem{simulator.Map.Get(*host.ConfigManager.DatastoreSystem).(*simulator.HostDatastoreSystem)})
	addIscsiManager(&host.HostSystem)
}

// Get hands the property collector the simulator's object, whose fields this one shares.
func (s *storageSystem) Get() mo.Reference { return s.HostStorageSystem }

// RescanAllHba: the host sees every LUN the array presents, at its current size.
func (s *storageSystem) RescanAllHba(ctx *simulator.Context, _ *types.RescanAllHba) soap.HasFault {
	ctx.WithLock(hostOf(s.host), func() { s.rescan() })
	return &methods.RescanAllHbaBody{Res: new(types.RescanAllHbaResponse)}
}

func (s *storageSystem) rescan() {
	info := s.StorageDeviceInfo
	array.Lock()
	defer array.Unlock()
	for n, l := range array.luns {
		disk := s.disk(l.key())
		if disk == nil {
			disk = &types.HostScsiDisk{
				ScsiLun: types.ScsiLun{
					HostDevice: types.HostDevice{DeviceName: l.devicePath(), DeviceType: "disk"},
					Key:        l.key(), Uuid: l.uuid, CanonicalName: l.canonicalName(),
					DisplayName: "Storage Array Disk (" + l.canonicalName() + ")",
					LunType:     "disk", Vendor: "STANDIN", Model: "Array Volume", Revision: "1.0",
					OperationalState: []string{"ok"},
				},
				DevicePath: l.devicePath(),
			}
			info.ScsiLun = append(info.ScsiLun, disk)
			path := fmt.Sprintf("vmhba2:C0:T0:L%d", n+1)
			info.MultipathInfo.Lun = append(info.MultipathInfo.Lun, types.HostMultipathInfoLogicalUnit{
				Key: "key-vim.host.MultipathInfo.LogicalUnit-" + l.uuid, Id: l.uuid, Lun: l.key(),
				Path: []types.HostMultipathInfoPath{{
					Key: "key-vim.host.MultipathInfo.Path-" + path, Name: path, PathState: "active",
					State: "active", IsWorkingPath: types.NewBool(true),
					Adapter: "key-vim.host.FibreChannelHba-vmhba2", Lun: "key-vim.host.MultipathInfo.LogicalUnit-" + l.uuid,
					Transport: &types.HostFibreChannelTargetTransport{
						PortWorldWideName: 0x500000e0d0000000 + int64(n), NodeWorldWideName: 0x500000e0d0000100,
					},
				}},
				Policy: &types.HostMultipathInfoFixedLogicalUnitPolicy{
					HostMultipathInfoLogicalUnitPolicy: types.HostMultipathInfoLogicalUnitPolicy{Policy: "VMW_PSP_FIXED"},
					Prefer:                             path,
				},
			})
		}
		disk.Capacity = types.HostDiskDimensionsLba{BlockSize: blockSize, Block: l.blocks}
	}
}

func (s *storageSystem) disk(key string) *types.HostScsiDisk {
	for _, d := range s.StorageDeviceInfo.ScsiLun {
		if disk, ok := d.(*types.HostScsiDisk); ok && disk.Key == key {
			return disk
		}
	}
	return nil
}
