package com.rallarel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts a stand-in of stubs/ (a single Java source file) on a free port of this machine and
 * waits until it listens.
 */
public class StandInProcess implements AutoCloseable {

	public final int port;
	private final Process process;

	/** The port is passed as the argument that reads "{port}". */
	public StandInProcess(String source, String... args) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String[] command = new String[args.length + 2];
		command[0] = "java";
		command[1] = source;
		for (int i = 0; i < args.length; i++) {
			command[i + 2] = args[i].replace("{port}", Integer.toString(port));
		}
		process = new ProcessBuilder(command).inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
