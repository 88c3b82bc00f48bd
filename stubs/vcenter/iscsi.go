// Part of the stand-in vCenter: software iSCSI, which the simulator's hosts lack. Enabling it
// gives the host an iSCSI HBA (with vSphere's default advanced options), whose send targets and
// advanced options can be changed; the host's IscsiManager binds VMkernel NICs to it; LUN
// multipath policies can be changed.
package main

import (
	"fmt"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

const iscsiDevice = "vmhba33"

func (s *storageSystem) iscsiHba(device string) *types.HostInternetScsiHba {
	for _, h := range s.StorageDeviceInfo.HostBusAdapter {
		if hba, ok := h.(*types.HostInternetScsiHba); ok && hba.Device == device {
			return hba
		}
	}
	return nil
}

func (s *storageSystem) UpdateSoftwareInternetScsiEnabled(ctx *simulator.Context, req *types.UpdateSoftwareInternetScsiEnabled) soap.HasFault {
	ctx.WithLock(hostOf(s.host), func() {
		info := s.StorageDeviceInfo
		info.SoftwareInternetScsiEnabled = req.Enabled
		if !req.Enabled || s.iscsiHba(iscsiDevice) != nil {
			return
		}
		info.HostBusAdapter = append(info.HostBusAdapter, &types.HostInternetScsiHba{
			HostHostBusAdapter: types.HostHostBusAdapter{
				Key: "key-vim.host.InternetScsiHba-" + iscsiDevice, Device: iscsiDevice, Bus: 0,
				Status: "online", Model: "iSCSI Software Adapter", Driver: "iscsi_vmk",
			},
			IsSoftwareBased:       true,
			NetworkBindingSupport: types.HostInternetScsiHbaNetworkBindingSupportTypeOptional,
			DiscoveryCapabilities: types.HostInternetScsiHbaDiscoveryCapabilities{
				SendTargetsDiscoverySettable: true, StaticTargetDiscoverySettable: true,
			},
			DiscoveryProperties: types.HostInternetScsiHbaDiscoveryProperties{
				SendTargetsDiscoveryEnabled: true, StaticTargetDiscoveryEnabled: true,
			},
			AuthenticationCapabilities: types.HostInternetScsiHbaAuthenticationCapabilities{ChapAuthSettable: true},
			AuthenticationProperties:   types.HostInternetScsiHbaAuthenticationProperties{ChapAuthEnabled: false},
			IpCapabilities:             types.HostInternetScsiHbaIPCapabilities{},
			IpProperties:               types.HostInternetScsiHbaIPProperties{DhcpConfigurationEnabled: false},
			AdvancedOptions: []types.HostInternetScsiHbaParamValue{
				{OptionValue: types.OptionValue{Key: "LoginTimeout", Value: int32(5)}},
				{OptionValue: types.OptionValue{Key: "DelayedAck", Value: true}},
			},
			IScsiName: fmt.Sprintf("iqn.1998-01.com.vmware:%s-%08x", strings.ToLower(s.host.Name), 0x5a000000+s.index),
		})
	})
	return &methods.UpdateSoftwareInternetScsiEnabledBody{Res: new(types.UpdateSoftwareInternetScsiEnabledResponse)}
}

func (s *storageSystem) AddInternetScsiSendTargets(ctx *simulator.Context, req *types.AddInternetScsiSendTargets) soap.HasFault {
	body := &methods.AddInternetScsiSendTargetsBody{}
	hba := s.iscsiHba(req.IScsiHbaDevice)
	if hba == nil {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	ctx.WithLock(hostOf(s.host), func() {
	targets:
		for _, target := range req.Targets {
			for _, have := range hba.ConfiguredSendTarget {
				if have.Address == target.Address && have.Port == target.Port {
					continue targets
				}
			}
			hba.ConfiguredSendTarget = append(hba.ConfiguredSendTarget, target)
		}
	})
	body.Res = new(types.AddInternetScsiSendTargetsResponse)
	return body
}

func (s *storageSystem) UpdateInternetScsiAdvancedOptions(ctx *simulator.Context, req *types.UpdateInternetScsiAdvancedOptions) soap.HasFault {
	body := &methods.UpdateInternetScsiAdvancedOptionsBody{}
	hba := s.iscsiHba(req.IScsiHbaDevice)
	if hba == nil {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	ctx.WithLock(hostOf(s.host), func() {
		for _, option := range req.Options {
			for i := range hba.AdvancedOptions {
				if hba.AdvancedOptions[i].Key == option.Key {
					hba.AdvancedOptions[i].Value = option.Value
				}
			}
		}
	})
	body.Res = new(types.UpdateInternetScsiAdvancedOptionsResponse)
	return body
}

func (s *storageSystem) SetMultipathLunPolicy(ctx *simulator.Context, req *types.SetMultipathLunPolicy) soap.HasFault {
	body := &methods.SetMultipathLunPolicyBody{}
	found := false
	ctx.WithLock(hostOf(s.host), func() {
		for i := range s.StorageDeviceInfo.MultipathInfo.Lun {
			if lu := &s.StorageDeviceInfo.MultipathInfo.Lun[i]; lu.Id == req.LunId {
				lu.Policy = req.Policy
				found = true
			}
		}
	})
	if !found {
		body.Fault_ = simulator.Fault("", &types.NotFound{})
		return body
	}
	body.Res = new(types.SetMultipathLunPolicyResponse)
	return body
}

// addIscsiManager gives the host its own IscsiManager, in place of the simulator's reference to
// an object it does not have.
func addIscsiManager(host *mo.HostSystem) {
	ref := simulator.Map.Put(&iscsiManager{
		IscsiManager: mo.IscsiManager{Self: types.ManagedObjectReference{Type: "IscsiManager", Value: "iscsiManager-" + host.Self.Value}},
		host:         host,
	}).Reference()
	host.ConfigManager.IscsiManager = &ref
}

// iscsiManager binds the host's VMkernel NICs to its software iSCSI HBA.
type iscsiManager struct {
	mo.IscsiManager
	host  *mo.HostSystem
	bound []string
}

func (m *iscsiManager) portInfo(vnic types.HostVirtualNic, bound bool) types.IscsiPortInfo {
	if vnic.Spec.Mtu == 0 {
		vnic.Spec.Mtu = 1500
	}
	status := "notUsed"
	if bound {
		status = "active"
	}
	key := "key-vim.host.PortGroup-" + vnic.Portgroup
	return types.IscsiPortInfo{
		VnicDevice: vnic.Device, Vnic: &vnic, PnicDevice: "vmnic0", SwitchName: "vSwitch0",
		PortgroupName: vnic.Portgroup, PortgroupKey: key, PortKey: key, PathStatus: status,
	}
}

func (m *iscsiManager) isBound(device string) bool {
	for _, b := range m.bound {
		if b == device {
			return true
		}
	}
	return false
}

func (m *iscsiManager) ports(bound bool) []types.IscsiPortInfo {
	var ports []types.IscsiPortInfo
	for _, vnic := range m.host.Config.Network.Vnic {
		if m.isBound(vnic.Device) == bound {
			ports = append(ports, m.portInfo(vnic, bound))
		}
	}
	return ports
}

func (m *iscsiManager) QueryCandidateNics(ctx *simulator.Context, req *types.QueryCandidateNics) soap.HasFault {
	return &methods.QueryCandidateNicsBody{Res: &types.QueryCandidateNicsResponse{Returnval: m.ports(false)}}
}

func (m *iscsiManager) QueryBoundVnics(ctx *simulator.Context, req *types.QueryBoundVnics) soap.HasFault {
	return &methods.QueryBoundVnicsBody{Res: &types.QueryBoundVnicsResponse{Returnval: m.ports(true)}}
}

func (m *iscsiManager) BindVnic(ctx *simulator.Context, req *types.BindVnic) soap.HasFault {
	body := &methods.BindVnicBody{}
	if req.IScsiHbaName != iscsiDevice {
		body.Fault_ = simulator.Fault("", &types.IscsiFaultInvalidVnic{IscsiFault: types.IscsiFault{}, VnicDevice: req.VnicDevice})
		return body
	}
	for _, vnic := range m.host.Config.Network.Vnic {
		if vnic.Device == req.VnicDevice {
			if !m.isBound(vnic.Device) {
				m.bound = append(m.bound, vnic.Device)
			}
			body.Res = new(types.BindVnicResponse)
			return body
		}
	}
	body.Fault_ = simulator.Fault("", &types.IscsiFaultInvalidVnic{VnicDevice: req.VnicDevice})
	return body
}
