package com.fenvanix.moscow;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import stubs.StreamServer;

/**
 * Starts the stand-in stream server of stubs/ on the port that the stations' data names, once.
 */
final class StandIn
{
	static StreamServer server;

	static synchronized void start() throws IOException {
		if (server == null) {
			try {
				server = new StreamServer(8000, new File("stubs/files"));
			} catch (BindException e) {
				// A stand-in started by hand already serves the port.
			}
		}
	}
}
