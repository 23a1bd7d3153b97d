package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The start: runs {@link Session} in Robolectric's sandbox, where the server stand-ins start, then
 * the app boots as Android boots it and standard input drives it. What the program prints is the
 * device's log: it is also kept in <tmp>/logcat-<pid>.txt for the logcat stand-in (stubs/bin/logcat).
 */
public class Main {
	public static void main(String[] args) throws IOException {
		File log = new File(System.getProperty("java.io.tmpdir"), "logcat-" + ProcessHandle.current().pid() + ".txt");
		log.deleteOnExit();
		final OutputStream console = System.out;
		final OutputStream file = new FileOutputStream(log);
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				console.write(b);
				file.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				console.write(b, off, len);
				file.write(b, off, len);
			}
		}, true));
		Result result = new JUnitCore().run(Request.method(Session.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
