// Stand-in vCenter (a server that commands other machines, not rebuilt): govmomi's vCenter
// simulator with its default VPX inventory, served on the address given by -l, with the storage
// array that the product manages added: LUNs given with -lun at start, or presented, grown and
// copied while it runs through /standin/lun, are seen by each host after its HBA rescan.
package main

import (
	"flag"
	"fmt"
	"log"
	"net/url"
	"os"
	"os/signal"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

type lunFlags []string

func (l *lunFlags) String() string     { return strings.Join(*l, " ") }
func (l *lunFlags) Set(v string) error { *l = append(*l, v); return nil }

func main() {
	listen := flag.String("l", "127.0.0.1:8989", "address to listen on")
	var luns lunFlags
	flag.Var(&luns, "lun", "LUN presented at start, as uuid:sizeMB (repeatable)")
	flag.Parse()

	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	for _, l := range luns {
		var uuid string
		var mb int64
		if _, err := fmt.Sscanf(strings.Replace(l, ":", " ", 1), "%s %d", &uuid, &mb); err != nil {
			log.Fatalf("-lun %s: %v", l, err)
		}
		array.present(uuid, mb, nil)
	}
	for i, host := range simulator.Map.All("HostSystem") {
		extendHost(host.(*simulator.HostSystem), i)
	}
	addLsiLogicController("DC0_H0_VM0")
	model.Service.HandleFunc("/standin/lun", serveLun)

	model.Service.Listen = &url.URL{Host: *listen}
	server := model.Service.NewServer()
	fmt.Println("vCenter simulator listening on", server.URL)

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, syscall.SIGINT, syscall.SIGTERM)
	<-stop
	server.Close()
	model.Remove()
	removeVolumeDirs()
}

// addLsiLogicController gives the VM the LSI Logic SCSI controller that a raw disk mapping needs,
// and lets it take raw disk mappings.
func addLsiLogicController(name string) {
	var vm *virtualMachine
	for _, e := range simulator.Map.All("VirtualMachine") {
		if e.Entity().Name == name {
			vm = &virtualMachine{e.(*simulator.VirtualMachine)}
			simulator.Map.Put(vm)
		}
	}
	if vm == nil {
		log.Fatalf("no VM %s", name)
	}
	hw := &vm.Config.Hardware
	hw.Device = append(hw.Device, &types.VirtualLsiLogicController{VirtualSCSIController: types.VirtualSCSIController{
		VirtualController: types.VirtualController{
			VirtualDevice: types.VirtualDevice{
				Key:        1000,
				DeviceInfo: &types.Description{Label: "SCSI controller 1", Summary: "LSI Logic"},
			},
			BusNumber: 1,
		},
		SharedBus: types.VirtualSCSISharingNoSharing,
	}})
}

// hostOf returns the host system that a host's managed object refers to.
func hostOf(h *mo.HostSystem) *simulator.HostSystem {
	return simulator.Map.Get(h.Self).(*simulator.HostSystem)
}
