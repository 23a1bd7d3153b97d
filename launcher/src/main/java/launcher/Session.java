package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** One interactive run: the host reads `key`, `click`, `page`, `quit`; other lines go to the server console. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Session {
	@Test
	public void run() throws Exception {
		Host host = Host.boot(Servers.startFromSettings());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		host.readCommands(in);
		host.runUntilQuit();
	}
}
