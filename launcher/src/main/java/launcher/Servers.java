package launcher;

import standin.server.StandInServer;

import java.io.File;

/** The local server stand-ins, started with the settings standin.port, standin.msgPort, standin.data and standin.records. */
public final class Servers {
	private final StandInServer server;

	private Servers(StandInServer server) {
		this.server = server;
	}

	/** Starts them unless standin=off (then the app talks to whatever listens on those ports). */
	public static Servers startFromSettings() {
		if ("off".equals(System.getProperty("standin"))) {
			return null;
		}
		return start(StandInServer.defaultDataDir());
	}

	public static Servers start(File dataDir) {
		return new Servers(StandInServer.start(dataDir,
				Integer.getInteger("standin.port", 18080), Integer.getInteger("standin.msgPort", 12365)));
	}

	public StandInServer server() {
		return server;
	}

	public void console(String line) {
		server.console(line);
	}

	public void stop() {
		server.stop();
	}
}
