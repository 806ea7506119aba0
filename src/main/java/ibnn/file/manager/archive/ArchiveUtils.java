/*
 * Wraps zip4j for the archive screens: validating a zip, extracting it with or without a password,
 * and turning an existing zip into an AES-protected one. The protected copy is built by streaming
 * every entry into a new file and swapping it in. Failures come back as booleans or small status
 * codes instead of exceptions.
 */
package ibnn.file.manager.archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ArchiveUtils {

	public static boolean isValidZip(String zipPath) {
		// zip4j reads the headers and returns false, not an exception, for a missing or non-zip
		// path.
		return new ZipFile(zipPath).isValidZipFile();
	}

	public static boolean extract(String zipPath, String destDir) {
		try {
			new ZipFile(zipPath).extractAll(destDir);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// 0 = extracted, 5 = wrong password, 3 = other failure
	public static int extractWithPassword(String zipPath, String destDir, String password) {
		try {
			// A null password throws at toCharArray and falls to the generic failure code 3.
			new ZipFile(zipPath, password.toCharArray()).extractAll(destDir);
			return 0;
		} catch (ZipException e) {
			return e.getType() == ZipException.Type.WRONG_PASSWORD ? 5 : 3;
		} catch (Exception e) {
			return 3;
		}
	}

	// rewrites the zip with every file AES encrypted
	public static boolean addPassword(String zipPath, String password) {
		File zip = new File(zipPath);
		// The new archive is written beside the original. The original is deleted and replaced
		// only after both streams close; on failure the temporary file is removed and the original
		// stays untouched.
		File encrypted = new File(zipPath + ".tmp");
		ZipInputStream in = null;
		ZipOutputStream out = null;
		try {
			in = new ZipInputStream(new FileInputStream(zip));
			out = new ZipOutputStream(new FileOutputStream(encrypted), password.toCharArray());
			byte[] buffer = new byte[8192];
			LocalFileHeader header;
			while ((header = in.getNextEntry()) != null) {
				ZipParameters parameters = new ZipParameters();
				parameters.setFileNameInZip(header.getFileName());
				// Each entry keeps its name and modification time; folder entries stay unencrypted
				// because they carry no data.
				parameters.setLastModifiedFileTime(Zip4jUtil.dosToExtendedEpochTme(header.getLastModifiedTime()));
				if (!header.isDirectory()) {
					parameters.setEncryptFiles(true);
					parameters.setEncryptionMethod(EncryptionMethod.AES);
				}
				out.putNextEntry(parameters);
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				out.closeEntry();
			}
			in.close();
			out.close();
			return zip.delete() && encrypted.renameTo(zip);
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e2) {
			}
			encrypted.delete();
			return false;
		}
	}
}
