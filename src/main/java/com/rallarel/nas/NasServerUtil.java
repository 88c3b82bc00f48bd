/*
 * Sends a generic server update to the Nexenta updater, and any other subtype returns unchanged.
 */
package com.rallarel.nas;

import com.rallarel.nas.nexenta.NexentaNas;
import com.rallarel.nas.nexenta.NexentaNasUtil;

public abstract class NasServerUtil {

	public static void updateNas(NasServer nas) throws NasException {
		if(nas instanceof NexentaNas) {
			NexentaNasUtil.updateNas((NexentaNas)nas);
		}
	}
}
