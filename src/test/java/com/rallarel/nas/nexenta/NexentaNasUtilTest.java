package com.rallarel.nas.nexenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallarel.StandInProcess;
import com.rallarel.nas.NasException;
import com.rallarel.nas.NasServer;
import com.rallarel.nas.NasServerUtil;
import com.rallarel.sacommon.OsMessageCatalog;

import org.junit.Test;

public class NexentaNasUtilTest {

	@Test
	public void logsInAndUpdatesTheNas() throws Exception {
		try (StandInProcess ui = new StandInProcess("stubs/nas/NasWebUiStandIn.java", "{port}", "admin", "nas pass&1")) {
			NexentaNas nas = NexentaNasUtil.connectToNas("localhost", ui.port, "admin", "nas pass&1", false);
			assertEquals("localhost", nas.getAttributeString(NasServer.ATTRIndex_Name));
			assertTrue(nas.getAttributeBoolean(NasServer.ATTRIndex_Status));

			NexentaNas other = new NexentaNas();
			other.setAttribute(NasServer.ATTRIndex_HostIpAddress, "localhost");
			other.setAttribute(NasServer.ATTRIndex_UserName, "admin");
			other.setAttribute(NasServer.ATTRIndex_UserPassword, "nas pass&1");
			other.setAttribute(NasServer.ATTRIndex_Url, "http://localhost:" + ui.port);
			NasServerUtil.updateNas(other);
			assertEquals("localhost", other.getAttributeString(NasServer.ATTRIndex_Name));
			assertTrue(other.getAttributeBoolean(NasServer.ATTRIndex_Status));

			try {
				NexentaNasUtil.connectToNas("localhost", ui.port, "admin", "wrong", false);
				fail("logged in with a wrong password");
			} catch (NasException ex) {
				assertEquals(OsMessageCatalog.getMessage("OS_ErrorConnectingToNasServer", "http://localhost:" + ui.port + "/login"),
						ex.getMessage());
			}
		}
	}

	@Test
	public void reportsAServerThatDoesNotAnswer() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; closing the socket at once leaves that port
		// with no listener.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			NexentaNasUtil.connectToNas("localhost", port, "admin", "pass", false);
			fail("connected to a closed port");
		} catch (NasException ex) {
			// Only the start is compared, so whatever follows the ConnectException class name in
			// the message is not checked.
			assertTrue(ex.getMessage().startsWith(OsMessageCatalog.getMessage("OS_IoExceptionConnectingToNasServer",
					"http://localhost:" + port + "/login", "java.net.ConnectException")));
		}
	}
}
