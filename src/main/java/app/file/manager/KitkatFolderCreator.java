package app.file.manager;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

public class KitkatFolderCreator {
	private Context context;
	private File folder;

	public KitkatFolderCreator(Context c, File folder) {
		context = c;
		this.folder = folder;
	}

	public boolean mkdir() {
		if (folder.mkdir())
			return true;
		try {
			// the media provider creates the missing folders of a file it is asked to write
			FileDeleter deleter = new FileDeleter(context.getContentResolver());
			File tmpFile = new File(folder, ".tmpFile");
			OutputStream os = deleter.openOutputStream(tmpFile);
			if (os != null)
				os.close();
			deleter.delete(tmpFile);
		} catch (Exception e) {
		}
		return folder.isDirectory();
	}
}
