// Part of the stand-in vCenter: raw disk mappings. The simulator's VMs refuse a disk backed by
// a raw LUN (VirtualDiskRawDiskMappingVer1BackingInfo), so ReconfigVM_Task adds and removes
// those disks here, with their mapping file on the VM's datastore; other changes go to the
// simulator.
package main

import (
	"fmt"
	"os"
	"path/filepath"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

type virtualMachine struct {
	*simulator.VirtualMachine
}

func (vm *virtualMachine) Get() mo.Reference { return vm.VirtualMachine }

func rawDisk(spec types.BaseVirtualDeviceConfigSpec) (*types.VirtualDisk, *types.VirtualDiskRawDiskMappingVer1BackingInfo) {
	disk, ok := spec.GetVirtualDeviceConfigSpec().Device.(*types.VirtualDisk)
	if !ok {
		return nil, nil
	}
	backing, ok := disk.Backing.(*types.VirtualDiskRawDiskMappingVer1BackingInfo)
	if !ok {
		return nil, nil
	}
	return disk, backing
}

func (vm *virtualMachine) ReconfigVMTask(ctx *simulator.Context, req *types.ReconfigVM_Task) soap.HasFault {
	for _, change := range req.Spec.DeviceChange {
		if disk, _ := rawDisk(change); disk == nil {
			return vm.VirtualMachine.ReconfigVMTask(ctx, req)
		}
	}
	task := simulator.CreateTask(vm, "reconfigVM", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		for i, change := range req.Spec.DeviceChange {
			spec := change.GetVirtualDeviceConfigSpec()
			disk, backing := rawDisk(change)
			var fault types.BaseMethodFault
			ctx.WithLock(vm.VirtualMachine, func() {
				if spec.Operation == types.VirtualDeviceConfigSpecOperationAdd {
					fault = vm.addRawDisk(disk, backing, spec.FileOperation)
				} else if spec.Operation == types.VirtualDeviceConfigSpecOperationRemove {
					fault = vm.removeRawDisk(disk, backing, spec.FileOperation)
				}
			})
			if fault != nil {
				return nil, &types.InvalidDeviceSpec{InvalidVmConfig: types.InvalidVmConfig{Property: fmt.Sprintf("deviceChange[%d]", i)}, DeviceIndex: int32(i)}
			}
		}
		return nil, nil
	})
	return &methods.ReconfigVM_TaskBody{Res: &types.ReconfigVM_TaskResponse{Returnval: task.Run()}}
}

// mappingFile is where the mapping file of "[datastore] name.vmdk" lives on this machine.
func mappingFile(name string) (string, bool) {
	if !strings.HasPrefix(name, "[") || !strings.Contains(name, "] ") {
		return "", false
	}
	dsName := name[1:strings.Index(name, "]")]
	for _, e := range simulator.Map.All("Datastore") {
		if e.Entity().Name == dsName {
			var info types.BaseDatastoreInfo
			switch ds := e.(type) {
			case *simulator.Datastore:
				info = ds.Info
			case *vmfsDatastore:
				info = ds.Info
			}
			return filepath.Join(info.GetDatastoreInfo().Url, name[strings.Index(name, "] ")+2:]), true
		}
	}
	return "", false
}

func (vm *virtualMachine) addRawDisk(disk *types.VirtualDisk, backing *types.VirtualDiskRawDiskMappingVer1BackingInfo, fileOp types.VirtualDeviceConfigSpecFileOperation) types.BaseMethodFault {
	devices := vm.Config.Hardware.Device
	var controller types.BaseVirtualController
	key := int32(2000)
	for _, d := range devices {
		dev := d.GetVirtualDevice()
		if dev.Key == disk.ControllerKey {
			controller, _ = d.(types.BaseVirtualController)
		}
		if dev.ControllerKey == disk.ControllerKey && disk.UnitNumber != nil && dev.UnitNumber != nil && *dev.UnitNumber == *disk.UnitNumber {
			return &types.InvalidArgument{InvalidProperty: "unitNumber"}
		}
		if dev.Key >= key {
			key = dev.Key + 1
		}
	}
	if controller == nil || disk.UnitNumber == nil {
		return &types.InvalidArgument{InvalidProperty: "controllerKey"}
	}
	file, ok := mappingFile(backing.FileName)
	if !ok {
		return &types.InvalidArgument{InvalidProperty: "backing.fileName"}
	}
	if fileOp == types.VirtualDeviceConfigSpecFileOperationCreate {
		descriptor := fmt.Sprintf("# Disk DescriptorFile\ncreateType=\"vmfsPassthroughRawDeviceMap\"\nRW %d VMFSRDM \"%s\"\n",
			disk.CapacityInKB*2, backing.DeviceName)
		if err := os.WriteFile(file, []byte(descriptor), 0600); err != nil {
			return &types.FileFault{File: file}
		}
	}
	disk.Key = key
	disk.DeviceInfo = &types.Description{Label: fmt.Sprintf("Hard disk %d", key-1999), Summary: backing.DeviceName}
	if disk.CapacityInBytes == 0 {
		disk.CapacityInBytes = disk.CapacityInKB * 1024
	}
	controller.GetVirtualController().Device = append(controller.GetVirtualController().Device, key)
	vm.Config.Hardware.Device = append(devices, disk)
	return nil
}

func (vm *virtualMachine) removeRawDisk(disk *types.VirtualDisk, backing *types.VirtualDiskRawDiskMappingVer1BackingInfo, fileOp types.VirtualDeviceConfigSpecFileOperation) types.BaseMethodFault {
	var kept []types.BaseVirtualDevice
	var removed bool
	for _, d := range vm.Config.Hardware.Device {
		if d.GetVirtualDevice().Key == disk.Key {
			removed = true
			continue
		}
		kept = append(kept, d)
	}
	if !removed {
		return &types.InvalidArgument{InvalidProperty: "device.key"}
	}
	vm.Config.Hardware.Device = kept
	if fileOp == types.VirtualDeviceConfigSpecFileOperationDestroy {
		if file, ok := mappingFile(backing.FileName); ok {
			os.Remove(file)
		}
	}
	return nil
}
