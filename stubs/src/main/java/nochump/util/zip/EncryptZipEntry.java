// Stand-in for the nochump password-zip library's EncryptZipEntry (not served by the registries):
// just the entry name, handed to EncryptZipOutput.
package nochump.util.zip;

public class EncryptZipEntry {
    final String name;

    public EncryptZipEntry(String name) {
        this.name = name;
    }
}
