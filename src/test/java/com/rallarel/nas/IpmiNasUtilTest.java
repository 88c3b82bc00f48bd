package com.rallarel.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallarel.ipmi.IPMIMessage;
import com.rallarel.ipmi.IPMIWrapper;
import com.rallarel.ipmi.StandInBmc;
import com.rallarel.sacommon.OsMessageCatalog;

import java.util.ArrayList;

import org.junit.Test;

public class IpmiNasUtilTest {

	@Test
	public void gathersSensorsPowerSuppliesAndMemoryErrors() {
		IpmiNasServer server = new IpmiNasUtil("nas1", StandInBmc.HOST, StandInBmc.USER, StandInBmc.PASSWORD)
				.getNasInformation(true);
		assertTrue(server.getAttributeBoolean(IpmiNasServer.ATTRIndex_IsConnected));
		assertEquals(IpmiNasServer.PowerState_On, server.getAttributeInt(IpmiNasServer.ATTRIndex_PowerState));
		assertTrue(server.getAttributeBoolean(IpmiNasServer.ATTRIndex_SingleBitEccError));
		assertEquals(2, server.getTemperatureThresholds().size());
		assertEquals(2, server.getFanSpeedThresholds().size());
		IpmiNasThresholdObject volts = server.getVoltageThresholds().get(0);
		assertEquals("12V", volts.getAttributeString(IpmiNasThresholdObject.ATTRIndex_Name));
		assertEquals(1330, volts.getAttributeLong(IpmiNasThresholdObject.ATTRIndex_CriticalUpperThreshold));
		ArrayList<IpmiNasThresholdObject> supplies = server.getPowerSupplyThresholds();
		assertEquals(2, supplies.size());
		assertTrue(supplies.get(0).getAttributeBoolean(IpmiNasThresholdObject.ATTRIndex_HasAcPower));
		assertFalse(supplies.get(1).getAttributeBoolean(IpmiNasThresholdObject.ATTRIndex_IsPresent));
	}

	@Test
	public void reportsAFailedLoginAndMissingSettings() {
		// the BMC drops a session activation with a wrong password, so the login runs out of retries
		IpmiNasServer server = new IpmiNasUtil("nas1", StandInBmc.HOST, StandInBmc.USER, "wrong").getNasInformation();
		assertFalse(server.getAttributeBoolean(IpmiNasServer.ATTRIndex_IsConnected));
		assertEquals(OsMessageCatalog.getMessage("OS_ExceptionLoggingToNasServer",
				OsMessageCatalog.getMessage("OS_ErrorSendingData")),
				server.getAttributeString(IpmiNasServer.ATTRIndex_ErrorMessage));

		server = new IpmiNasUtil("nas1", "0.0.0.0", StandInBmc.USER, StandInBmc.PASSWORD).getNasInformation();
		assertEquals(OsMessageCatalog.getMessage("OS_IpmiIpAddressNotSetForServer"),
				server.getAttributeString(IpmiNasServer.ATTRIndex_ErrorMessage));
		IpmiNasUtil util = new IpmiNasUtil("nas1", StandInBmc.HOST, StandInBmc.USER, StandInBmc.PASSWORD);
		// A method number outside the known ones returns false and leaves the error text with the
		// number filled in.
		assertFalse(util.runNasMethod(9));
		assertEquals(OsMessageCatalog.getMessage("OS_UnknownMethodForNas", 9), util.getErrorString());
	}

	@Test
	public void runsPowerMethodsAndClearsTheEventLog() throws Exception {
		IpmiNasUtil util = new IpmiNasUtil("nas1", StandInBmc.HOST, StandInBmc.USER, StandInBmc.PASSWORD);
		assertTrue(util.runNasMethod(IpmiNasServer.Method_PowerOff));
		assertEquals(0, StandInBmc.chassisPower());
		assertTrue(util.runNasMethod(IpmiNasServer.Method_PowerOn));
		assertEquals(1, StandInBmc.chassisPower());
		// Because power is switched off first, the reboot below has to bring the chassis from 0
		// back to 1 for the check to pass.
		assertTrue(util.runNasMethod(IpmiNasServer.Method_PowerOff));
		assertTrue(util.runNasMethod(IpmiNasServer.Method_PowerReboot));
		assertEquals(1, StandInBmc.chassisPower());

		assertTrue(util.runNasMethod(IpmiNasServer.Method_ClearSel));
		IPMIWrapper wrapper = StandInBmc.loggedIn();
		try {
			// After the clear, a fresh session lists no entries.
			assertEquals(0, wrapper.getSELEntries().size());
			// put the stand-in's memory ECC event back for the other tests
			IPMIMessage add = new IPMIMessage(wrapper.getIPMI());
			// The request is built by hand; completion code 0 means the BMC accepted it, and the
			// new entry must then be the first one in the log.
			add.setData(new byte[] { 0, 0, 2, 0, 0x5c, 0x4b, 0x67, 0x20, 0, 4, 0x0c, 0x30, 0x6f, 0, (byte) 0xff, 0 });
			add.getSensorNetFnLUN()[0] = 0x28;
			add.getCommand()[0] = 0x44;
			assertEquals(0, wrapper.sendAndDecode(add.encode()).completionCode[0]);
			assertTrue(wrapper.getSELEntries().get(0).isMemoryError());
		} finally {
			wrapper.logout();
		}
	}
}
