// Part of the stand-in vCenter: VMFS datastores on the array's LUNs, which the simulator cannot
// make. Each host's datastore system lists the disks free for VMFS, creates, expands and removes
// VMFS datastores, and lists and resignatures the copies of VMFS volumes that the array presents;
// a host mounts the VMFS datastores of the LUNs it sees on a VMFS rescan.
package main

import (
	"crypto/rand"
	"encoding/hex"
	"fmt"
	"os"
	"sync"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// vmfsVolume is a VMFS datastore and the LUN it lives on.
type vmfsVolume struct {
	ds   *vmfsDatastore
	lun  *lun
	uuid string
}

var volumes = struct {
	sync.Mutex
	list []*vmfsVolume
	dirs []string
}{}

func volumeOnLun(l *lun) *vmfsVolume {
	for _, v := range volumes.list {
		if v.lun == l {
			return v
		}
	}
	return nil
}

func volumeOf(ref types.ManagedObjectReference) *vmfsVolume {
	for _, v := range volumes.list {
		if v.ds.Self == ref {
			return v
		}
	}
	return nil
}

// vmfsCopyOf is what a copy of the VMFS datastore with that name holds.
func vmfsCopyOf(name string) *vmfsCopy {
	volumes.Lock()
	defer volumes.Unlock()
	for _, v := range volumes.list {
		if v.ds.Name == name {
			return &vmfsCopy{uuid: v.uuid, label: v.ds.Name}
		}
	}
	return nil
}

func removeVolumeDirs() {
	for _, dir := range volumes.dirs {
		os.RemoveAll(dir)
	}
}

func newVmfsUuid() string {
	b := make([]byte, 16)
	_, _ = rand.Read(b)
	h := hex.EncodeToString(b)
	return h[:8] + "-" + h[8:16] + "-" + h[16:20] + "-" + h[20:32]
}

// vmfsDatastore is a VMFS datastore; the simulator's datastore lacks RenameDatastore.
type vmfsDatastore struct {
	*simulator.Datastore
}

func (ds *vmfsDatastore) Get() mo.Reference { return ds.Datastore }

func (ds *vmfsDatastore) RenameDatastore(req *types.RenameDatastore) soap.HasFault {
	ds.Name = req.NewName
	ds.Summary.Name = req.NewName
	ds.Info.GetDatastoreInfo().Name = req.NewName
	ds.Info.(*types.VmfsDatastoreInfo).Vmfs.Name = req.NewName
	return &methods.RenameDatastoreBody{Res: new(types.RenameDatastoreResponse)}
}

// datastoreSystem is a host's datastore system with the VMFS methods.
type datastoreSystem struct {
	*simulator.HostDatastoreSystem
}

func (dss *datastoreSystem) Get() mo.Reference { return dss.HostDatastoreSystem }

func datastoreSystemOf(host *mo.HostSystem) *datastoreSystem {
	return simulator.Map.Get(*host.ConfigManager.DatastoreSystem).(*datastoreSystem)
}

func storageSystemOf(host *mo.HostSystem) *storageSystem {
	return simulator.Map.Get(*host.ConfigManager.StorageSystem).(*storageSystem)
}

// seen is the array LUN with that canonical name, when this host sees it.
func (dss *datastoreSystem) seen(canonicalName string) *lun {
	l := array.find(func(l *lun) bool { return l.canonicalName() == canonicalName })
	if l == nil || storageSystemOf(dss.Host).disk(l.key()) == nil {
		return nil
	}
	return l
}

func (dss *datastoreSystem) QueryAvailableDisksForVmfs(ctx *simulator.Context, req *types.QueryAvailableDisksForVmfs) soap.HasFault {
	volumes.Lock()
	defer volumes.Unlock()
	var disks []types.HostScsiDisk
	for _, d := range storageSystemOf(dss.Host).StorageDeviceInfo.ScsiLun {
		disk, ok := d.(*types.HostScsiDisk)
		if !ok {
			continue
		}
		if l := dss.seen(disk.CanonicalName); l != nil && (volumeOnLun(l) != nil || l.copyOf != nil) {
			continue
		}
		disks = append(disks, *disk)
	}
	return &methods.QueryAvailableDisksForVmfsBody{Res: &types.QueryAvailableDisksForVmfsResponse{Returnval: disks}}
}

func partitionSpec(l *lun) types.HostDiskPartitionSpec {
	return types.HostDiskPartitionSpec{
		PartitionFormat: "gpt",
		TotalSectors:    l.blocks,
		Partition: []types.HostDiskPartitionAttributes{{
			Partition: 1, StartSector: 2048, EndSector: l.blocks - 1, Type: "vmfs",
		}},
	}
}

func singleExtentOption(l *lun) *types.VmfsDatastoreSingleExtentOption {
	extent := types.HostDiskPartitionBlockRange{
		Partition: 1, Type: "vmfs",
		Start: types.HostDiskDimensionsLba{BlockSize: blockSize, Block: 2048},
		End:   types.HostDiskDimensionsLba{BlockSize: blockSize, Block: l.blocks - 1},
	}
	return &types.VmfsDatastoreSingleExtentOption{
		VmfsDatastoreBaseOption: types.VmfsDatastoreBaseOption{Layout: types.HostDiskPartitionLayout{
			Total:     &types.HostDiskDimensionsLba{BlockSize: blockSize, Block: l.blocks},
			Partition: []types.HostDiskPartitionBlockRange{extent},
		}},
		VmfsExtent: extent,
	}
}

func (dss *datastoreSystem) QueryVmfsDatastoreCreateOptions(ctx *simulator.Context, req *types.QueryVmfsDatastoreCreateOptions) soap.HasFault {
	body := &methods.QueryVmfsDatastoreCreateOptionsBody{}
	l := array.find(func(l *lun) bool { return l.devicePath() == req.DevicePath })
	if l == nil || dss.seen(l.canonicalName()) == nil {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	body.Res = &types.QueryVmfsDatastoreCreateOptionsResponse{Returnval: []types.VmfsDatastoreOption{{
		Info: singleExtentOption(l),
		Spec: &types.VmfsDatastoreCreateSpec{
			VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: l.uuid},
			Partition:         partitionSpec(l),
			Vmfs: types.HostVmfsSpec{
				Extent:       types.HostScsiDiskPartition{DiskName: l.canonicalName(), Partition: 1},
				MajorVersion: 5,
			},
		},
	}}}
	return body
}

func (dss *datastoreSystem) CreateVmfsDatastore(ctx *simulator.Context, req *types.CreateVmfsDatastore) soap.HasFault {
	body := &methods.CreateVmfsDatastoreBody{}
	spec := req.Spec
	volumes.Lock()
	defer volumes.Unlock()
	l := dss.seen(spec.Vmfs.Extent.DiskName)
	if l == nil || volumeOnLun(l) != nil {
		body.Fault_ = simulator.Fault("", &types.InvalidArgument{InvalidProperty: "spec.vmfs.extent"})
		return body
	}
	vol, fault := dss.newVolume(ctx, l, spec.Vmfs.VolumeName, newVmfsUuid())
	if fault != nil {
		body.Fault_ = fault
		return body
	}
	body.Res = &types.CreateVmfsDatastoreResponse{Returnval: vol.ds.Self}
	return body
}

// newVolume makes a VMFS datastore on the LUN, mounted on this host, with a folder of this
// machine behind it for the files the simulator keeps.
func (dss *datastoreSystem) newVolume(ctx *simulator.Context, l *lun, name, uuid string) (*vmfsVolume, *soap.Fault) {
	dir, err := os.MkdirTemp("", "standin-vmfs-")
	if err != nil {
		return nil, simulator.Fault(err.Error(), &types.HostConfigFault{})
	}
	volumes.dirs = append(volumes.dirs, dir)
	res := dss.CreateLocalDatastore(ctx, &types.CreateLocalDatastore{Name: name, Path: dir})
	if fault := res.Fault(); fault != nil {
		return nil, fault
	}
	ref := res.(*methods.CreateLocalDatastoreBody).Res.Returnval
	ds := &vmfsDatastore{simulator.Map.Get(ref).(*simulator.Datastore)}
	simulator.Map.Put(ds)
	capacity := l.blocks * blockSize
	ds.Info = &types.VmfsDatastoreInfo{
		DatastoreInfo: types.DatastoreInfo{
			Name: name, Url: dir, FreeSpace: capacity, MaxFileSize: capacity,
			MaxVirtualDiskCapacity: capacity, Timestamp: ds.Info.GetDatastoreInfo().Timestamp,
		},
		MaxPhysicalRDMFileSize: capacity,
		MaxVirtualRDMFileSize:  capacity,
		Vmfs: &types.HostVmfsVolume{
			HostFileSystemVolume: types.HostFileSystemVolume{Type: "VMFS", Name: name, Capacity: capacity},
			BlockSizeMb:          1, MaxBlocks: 63963136, MajorVersion: 5, Version: "5.61", Uuid: uuid,
			Extent: []types.HostScsiDiskPartition{{DiskName: l.canonicalName(), Partition: 1}},
		},
	}
	ds.Summary.Type = "VMFS"
	ds.Summary.Capacity = capacity
	ds.Summary.FreeSpace = capacity
	ds.Summary.MultipleHostAccess = types.NewBool(true)
	vol := &vmfsVolume{ds: ds, lun: l, uuid: uuid}
	volumes.list = append(volumes.list, vol)
	return vol, nil
}

// mount adds the volume to this host, when the host sees its LUN and does not have it yet.
func (dss *datastoreSystem) mount(vol *vmfsVolume) {
	if dss.seen(vol.lun.canonicalName()) == nil {
		return
	}
	for _, ref := range dss.Datastore {
		if ref == vol.ds.Self {
			return
		}
	}
	dss.Datastore = append(dss.Datastore, vol.ds.Self)
	dss.Host.Datastore = dss.Datastore
	vol.ds.Host = append(vol.ds.Host, types.DatastoreHostMount{
		Key: dss.Host.Self,
		MountInfo: types.HostMountInfo{
			Path: vol.ds.Info.GetDatastoreInfo().Url, AccessMode: string(types.HostMountModeReadWrite),
			Mounted: types.NewBool(true), Accessible: types.NewBool(true),
		},
	})
	if parent, ok := simulator.Map.Get(*dss.Host.Parent).(*simulator.ClusterComputeResource); ok {
		simulator.Map.AddReference(parent, &parent.Datastore, vol.ds.Self)
	}
}

// RescanVmfs: the host mounts the VMFS datastores of the LUNs it sees.
func (s *storageSystem) RescanVmfs(ctx *simulator.Context, _ *types.RescanVmfs) soap.HasFault {
	volumes.Lock()
	defer volumes.Unlock()
	dss := datastoreSystemOf(s.host)
	for _, vol := range volumes.list {
		dss.mount(vol)
	}
	return &methods.RescanVmfsBody{Res: new(types.RescanVmfsResponse)}
}

func (dss *datastoreSystem) QueryUnresolvedVmfsVolumes(ctx *simulator.Context, req *types.QueryUnresolvedVmfsVolumes) soap.HasFault {
	volumes.Lock()
	defer volumes.Unlock()
	var unresolved []types.HostUnresolvedVmfsVolume
	array.Lock()
	luns := append([]*lun{}, array.luns...)
	array.Unlock()
	for _, l := range luns {
		if l.copyOf == nil || volumeOnLun(l) != nil || dss.seen(l.canonicalName()) == nil {
			continue
		}
		unresolved = append(unresolved, types.HostUnresolvedVmfsVolume{
			Extent: []types.HostUnresolvedVmfsExtent{{
				Device:     types.HostScsiDiskPartition{DiskName: l.canonicalName(), Partition: 1},
				DevicePath: l.devicePath() + ":1", VmfsUuid: l.copyOf.uuid, IsHeadExtent: true,
				StartBlock: 0, EndBlock: int32(l.blocks*blockSize/(1024*1024)) - 1, Reason: "diskIdMismatch",
			}},
			VmfsLabel: l.copyOf.label, VmfsUuid: l.copyOf.uuid,
			TotalBlocks:   int32(l.blocks * blockSize / (1024 * 1024)),
			ResolveStatus: types.HostUnresolvedVmfsVolumeResolveStatus{Resolvable: true},
		})
	}
	return &methods.QueryUnresolvedVmfsVolumesBody{Res: &types.QueryUnresolvedVmfsVolumesResponse{Returnval: unresolved}}
}

// ResignatureUnresolvedVmfsVolumeTask gives the copy a new VMFS uuid and mounts it as a datastore
// named the way vSphere names a resignatured copy: snap-<8 hex digits>-<label>.
func (dss *datastoreSystem) ResignatureUnresolvedVmfsVolumeTask(ctx *simulator.Context, req *types.ResignatureUnresolvedVmfsVolume_Task) soap.HasFault {
	task := simulator.CreateTask(dss, "resignatureUnresolvedVmfsVolume", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		volumes.Lock()
		defer volumes.Unlock()
		var target *lun
		for _, path := range req.ResolutionSpec.ExtentDevicePath {
			if l := array.find(func(l *lun) bool { return l.devicePath()+":1" == path || l.devicePath() == path }); l != nil {
				target = l
			}
		}
		if target == nil || target.copyOf == nil || volumeOnLun(target) != nil {
			return nil, &types.InvalidArgument{InvalidProperty: "resolutionSpec.extentDevicePath"}
		}
		uuid := newVmfsUuid()
		vol, fault := dss.newVolume(ctx, target, fmt.Sprintf("snap-%s-%s", uuid[:8], target.copyOf.label), uuid)
		if fault != nil {
			return nil, &types.HostConfigFault{}
		}
		target.copyOf = nil
		return types.HostResignatureRescanResult{Result: vol.ds.Self}, nil
	})
	return &methods.ResignatureUnresolvedVmfsVolume_TaskBody{
		Res: &types.ResignatureUnresolvedVmfsVolume_TaskResponse{Returnval: task.Run()},
	}
}

func (dss *datastoreSystem) QueryVmfsDatastoreExpandOptions(ctx *simulator.Context, req *types.QueryVmfsDatastoreExpandOptions) soap.HasFault {
	volumes.Lock()
	defer volumes.Unlock()
	res := &types.QueryVmfsDatastoreExpandOptionsResponse{}
	if vol := volumeOf(req.Datastore); vol != nil && vol.lun.blocks*blockSize > vol.ds.Summary.Capacity {
		res.Returnval = []types.VmfsDatastoreOption{{
			Info: singleExtentOption(vol.lun),
			Spec: &types.VmfsDatastoreExpandSpec{
				VmfsDatastoreSpec: types.VmfsDatastoreSpec{DiskUuid: vol.lun.uuid},
				Partition:         partitionSpec(vol.lun),
				Extent:            types.HostScsiDiskPartition{DiskName: vol.lun.canonicalName(), Partition: 1},
			},
		}}
	}
	return &methods.QueryVmfsDatastoreExpandOptionsBody{Res: res}
}

func (dss *datastoreSystem) ExpandVmfsDatastore(ctx *simulator.Context, req *types.ExpandVmfsDatastore) soap.HasFault {
	body := &methods.ExpandVmfsDatastoreBody{}
	volumes.Lock()
	defer volumes.Unlock()
	vol := volumeOf(req.Datastore)
	if vol == nil || req.Spec.Extent.DiskName != vol.lun.canonicalName() {
		body.Fault_ = simulator.Fault("", &types.InvalidArgument{InvalidProperty: "spec"})
		return body
	}
	capacity := vol.lun.blocks * blockSize
	grown := capacity - vol.ds.Summary.Capacity
	info := vol.ds.Info.(*types.VmfsDatastoreInfo)
	vol.ds.Summary.Capacity = capacity
	vol.ds.Summary.FreeSpace += grown
	info.FreeSpace += grown
	info.Vmfs.Capacity = capacity
	body.Res = &types.ExpandVmfsDatastoreResponse{Returnval: vol.ds.Self}
	return body
}

// RemoveDatastore: the datastore leaves this host.
func (dss *datastoreSystem) RemoveDatastore(ctx *simulator.Context, req *types.RemoveDatastore) soap.HasFault {
	body := &methods.RemoveDatastoreBody{}
	var kept []types.ManagedObjectReference
	for _, ref := range dss.Datastore {
		if ref != req.Datastore {
			kept = append(kept, ref)
		}
	}
	if len(kept) == len(dss.Datastore) {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	dss.Datastore = kept
	dss.Host.Datastore = kept
	if ds, ok := simulator.Map.Get(req.Datastore).(*vmfsDatastore); ok {
		var mounts []types.DatastoreHostMount
		for _, m := range ds.Host {
			if m.Key != dss.Host.Self {
				mounts = append(mounts, m)
			}
		}
		ds.Host = mounts
	}
	body.Res = new(types.RemoveDatastoreResponse)
	return body
}
