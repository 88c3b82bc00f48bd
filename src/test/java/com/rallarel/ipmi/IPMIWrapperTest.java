/*
 * Runs IPMIWrapper against StandInBmc. It covers listing and reading sensors, a failed login,
 * decoding a reply's sequence number, and the chassis and ACPI power commands.
 */
package com.rallarel.ipmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallarel.ipmi.power.ACPIPower;
import com.rallarel.ipmi.power.ChassisPower;
import com.rallarel.ipmi.sensors.IPMISensor;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

public class IPMIWrapperTest {

	@Test
	public void listsEachSensorOnceWithItsReadingAndThresholdState() throws Exception {
		IPMIWrapper wrapper = StandInBmc.loggedIn();
		HashMap<String, IPMISensor> byName = new HashMap<String, IPMISensor>();
		try {
			long start = System.currentTimeMillis();
			Vector<IPMISensor> sensors = wrapper.getSensors();
			for (IPMISensor sensor : sensors) {
				wrapper.updateSensor(sensor);
				// put returns the earlier sensor when a name repeats, so any name listed twice
				// fails here.
				assertEquals(null, byName.put(sensor.getName(), sensor));
			}
			// Listing and updating every sensor must finish within five seconds.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			wrapper.logout();
		}
		assertEquals(7, byName.size());
		IPMISensor fan2 = byName.get("FAN2");
		assertEquals(450000, fan2.getCurrentValue());
		assertTrue(fan2.toXML().toString().contains("<SensorName>FAN2</SensorName>"));
		assertEquals(1197, byName.get("12V").getCurrentValue());
		// 85 C against an upper critical threshold of 80 C, both in hundredths of a degree F
		IPMISensor systemTemp = byName.get("System Temp");
		assertEquals(18500, systemTemp.getCurrentValue());
		assertTrue(systemTemp.isUpperCriticalSet());
		assertFalse(byName.get("CPU Temp").isUpperCriticalSet());
	}

	@Test
	public void failedLoginLeavesNoSessionForTheNextLogin() throws Exception {
		IPMIWrapper wrapper = new IPMIWrapper(InetAddress.getByName(StandInBmc.HOST));
		wrapper.setUsername("nobody");
		wrapper.setPassword(StandInBmc.PASSWORD);
		assertFalse(wrapper.login());
		// A second attempt with the same wrong user must also fail; the first failure must leave
		// no session that the second could reuse.
		assertFalse(wrapper.login());
	}

	@Test
	public void replySequenceKeepsAllThirtyTwoBits() {
		byte[] reply = new byte[30];
		// Bytes 5 to 8 form a little-endian sequence number. 0x01 in the lowest byte and 0xF0 in
		// the highest give 0xF0000001, whose top bit is set.
		reply[4] = 0;
		reply[5] = 0x01;
		reply[8] = (byte) 0xF0;
		reply[13] = 8;
		IPMIMessage message = new IPMIMessage(new IPMI());
		message.decode(reply);
		assertEquals(0xF0000001, message.getSequence());
	}

	@Test
	public void powersOffAndOnThroughChassisControl() throws Exception {
		// Each power command runs on a fresh wrapper that has not called login. The chassis state
		// is read from StandInBmc after logout: 0 after power off, 1 after power on.
		IPMIWrapper wrapper = new IPMIWrapper(InetAddress.getByName(StandInBmc.HOST));
		wrapper.setUsername(StandInBmc.USER);
		wrapper.setPassword(StandInBmc.PASSWORD);
		wrapper.doPowerOff();
		wrapper.logout();
		assertEquals(0, StandInBmc.chassisPower());

		wrapper = new IPMIWrapper(InetAddress.getByName(StandInBmc.HOST));
		wrapper.setUsername(StandInBmc.USER);
		wrapper.setPassword(StandInBmc.PASSWORD);
		wrapper.doPowerOn();
		wrapper.logout();
		assertEquals(1, StandInBmc.chassisPower());
	}

	@Test
	public void oemShutdownAndPowerCycleChangeTheAcpiState() throws Exception {
		IPMIWrapper wrapper = StandInBmc.loggedIn();
		try {
			// The OEM shutdown must leave the ACPI state at 5 with chassis power off. The power
			// cycle then brings the ACPI state back on, after which reboot and reset must each
			// report success.
			assertTrue(ACPIPower.oemShutdown(wrapper));
			assertEquals(5, ACPIPower.acpiPowerState(wrapper));
			assertEquals(0, new ChassisPower().chassisPowerState(wrapper));
			assertTrue(ACPIPower.oemPowerCycle(wrapper));
			assertEquals(ACPIPower.PowerState_On, ACPIPower.acpiPowerState(wrapper));
			assertTrue(ACPIPower.oemReboot(wrapper));
			assertTrue(new ChassisPower().doReset(wrapper));
			assertEquals(ChassisPower.PowerState_On, new ChassisPower().chassisPowerState(wrapper));
		} finally {
			wrapper.logout();
		}
	}
}
