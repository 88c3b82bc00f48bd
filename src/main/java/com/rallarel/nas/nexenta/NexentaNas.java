/*
 * Concrete Nexenta server record that uses the inherited columns unchanged.
 */
package com.rallarel.nas.nexenta;

import com.rallarel.nas.NasServer;

public class NexentaNas extends NasServer {
}
