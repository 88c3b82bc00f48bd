package com.rallarel.ipmi.sysinfo;

import static org.junit.Assert.assertEquals;

import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.ipmi.StandInBmc;

import java.util.Vector;

import org.junit.Test;

public class SystemInfoTest {

	@Test
	public void readsCpusPciCardsAndDimms() throws Exception {
		IPMIWrapper wrapper = StandInBmc.loggedIn();
		try {
			Vector<SystemInfo> cpus = new CPU().getCPUS(wrapper);
			assertEquals(2, cpus.size());
			assertEquals(2, ((CPU) cpus.get(1)).cpuId);
			assertEquals(0x050642, ((CPU) cpus.get(1)).cpuUniqueId);

			Vector<SystemInfo> cards = new PCI().getPCI(wrapper);
			assertEquals(2, cards.size());
			PCI second = (PCI) cards.get(1);
			assertEquals(2, second.slotNumber);
			assertEquals(0x8086, second.vendorID);
			assertEquals(0x1521, second.deviceID);
			assertEquals(4, second.linkWidth);

			Vector<SystemInfo> dimms = new DIMM().getDIMMS(wrapper);
			assertEquals(4, dimms.size());
			// DIMM sizes come back as display strings, and an empty slot still gets an entry,
			// shown as "Not Installed".
			assertEquals("4 GB", ((DIMM) dimms.get(0)).getDimmSize());
			assertEquals("8 GB", ((DIMM) dimms.get(1)).getDimmSize());
			assertEquals("Not Installed", ((DIMM) dimms.get(3)).getDimmSize());
		} finally {
			wrapper.logout();
		}
	}
}
