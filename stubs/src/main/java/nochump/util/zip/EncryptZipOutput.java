// Stand-in for the nochump password-zip library's EncryptZipOutput (not served by the registries):
// a thin shim over zip4j's ZipOutputStream writing deflated entries with standard zip encryption
// (ZipCrypto), so that `unzip -P <password>` opens the archive.
package nochump.util.zip;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptZipOutput extends OutputStream {
    private final ZipOutputStream zip;

    public EncryptZipOutput(OutputStream out, String password) throws IOException {
        zip = new ZipOutputStream(out, password.toCharArray());
    }

    public void putNextEntry(EncryptZipEntry entry) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entry.name);
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        zip.putNextEntry(parameters);
    }

    @Override
    public void write(int b) throws IOException {
        zip.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zip.write(b, off, len);
    }

    public void closeEntry() throws IOException {
        zip.closeEntry();
    }

    /**
     * Writes the central directory and closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        zip.close();
    }
}
