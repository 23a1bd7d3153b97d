package launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import standin.server.StandInServer;

/** Test helpers: a private copy of the stand-in's data folder, and plain HTTP GETs to local servers. */
final class TestData {
	private TestData() {
	}

	/** A copy of the shipped data folder that a test may change. */
	static File copy() throws IOException {
		Path from = StandInServer.defaultDataDir().toPath();
		Path to = Files.createTempDirectory("standin-data");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to.toFile();
	}

	/** GET on 127.0.0.1; the body as text (error bodies too). */
	static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
