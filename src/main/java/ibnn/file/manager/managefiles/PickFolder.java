package ibnn.file.manager.managefiles;

import android.app.Activity;

public class PickFolder extends Activity {

	public static String currentPath = null;
}
