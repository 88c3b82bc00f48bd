/*
 * Checks that catalog messages take their parameters in the order given, and that a message
 * without parameters comes back as stored.
 */
package com.rallarel.sacommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OsMessageCatalogTest {

	@Test
	public void fillsParametersInOrder() {
		assertEquals("Error running the VMware method Rescan: timed out",
				OsMessageCatalog.getMessage("OS_ErrorRunningVmwareMethod", "Rescan", "timed out"));
		assertEquals("Power Supply A", OsMessageCatalog.getMessage("OS_PowerSupplyA"));
	}
}
