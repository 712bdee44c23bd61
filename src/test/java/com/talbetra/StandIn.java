/*
 * Runs stubs/RecallServer.java in a child JVM and waits until its port accepts connections. The
 * process is shared by every test in the JVM, and the log file collects everything it prints so
 * tests can count new lines.
 */
package com.talbetra;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Starts and stops the ad server's stand-in (stubs/RecallServer.java) for the tests; what it prints
 * goes to target/stand-in.log.
 */
final class StandIn {

	private static final File LOG = new File("target/stand-in.log");
	private static Process sProcess;

	static {
		// Runs once per JVM, so the file holds only this run's lines, and restarts append to it.
		LOG.delete();
	}

	static synchronized void start() throws Exception {
		// A repeat start while the process is alive reuses it.
		if (sProcess != null && sProcess.isAlive())
			return;
		sProcess = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/RecallServer.java").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
		// The port is polled every 100 ms for up to 60 s. If the process dies first, start fails
		// at once and reports what it printed.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception notYet) {
				if (!sProcess.isAlive() || System.currentTimeMillis() > deadline)
					throw new IllegalStateException("the stand-in did not start: " + printed());
				Thread.sleep(100);
			}
		}
	}

	static synchronized void stop() throws Exception {
		sProcess.destroy();
		// Waiting for the exit means the process is gone before the caller goes on.
		sProcess.waitFor();
	}

	// Lines that the stand-in printed in this run: the log entries that it received
	static List<String> printed() throws Exception {
		return Files.readAllLines(LOG.toPath());
	}
}
