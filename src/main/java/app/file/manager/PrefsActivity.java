/*
 * Settings screen with one preference per cloud account, each toggled between connected and
 * disconnected. Account names are kept in shared preferences under the keys in ACCOUNTS, and a
 * cloud's number is its index there plus one. If the screen is opened with a "cloud" extra for a
 * disconnected cloud, that cloud connects at once. Clicking an account connects it when empty and
 * disconnects it otherwise. showAccounts then refreshes every summary.
 */
package app.file.manager;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Arrays;
import java.util.List;

public class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	// the account key of each cloud, in the order of the "cloud" extra: 1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box
	private static final List<String> ACCOUNTS = Arrays.asList("google_drive_username", "onedrive_owner_name", "dropbox_connected_name", "box_owner_name");

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// A missing extra gives 0, which skips connecting. For example, cloud=2 checks
		// onedrive_owner_name.
		int cloud = getIntent().getIntExtra("cloud", 0);
		if (cloud > 0 && AppHelper.getStringPreference(this, ACCOUNTS.get(cloud - 1), null) == null)
			connect(cloud, "local");
		for (String key : ACCOUNTS)
			findPreference(key).setOnPreferenceClickListener(this);
		showAccounts();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// indexOf gives 0 to 3 for the four keys, so cloud is 1 to 4. For example, box_owner_name
		// gives 4.
		int cloud = ACCOUNTS.indexOf(preference.getKey()) + 1;
		connect(cloud, AppHelper.getStringPreference(this, preference.getKey(), null) == null ? "local" : null);
		showAccounts();
		return true;
	}

	// sign-in is a stand-in: the local account connects at once; a null account disconnects
	private void connect(int cloud, String account) {
		// A null account gives a null token, so disconnecting writes null to every key this cloud
		// uses.
		String token = account == null ? null : account + "-token";
		AppHelper.setStringPreference(this, ACCOUNTS.get(cloud - 1), account);
		if (cloud == 2)
			AppHelper.setStringPreference(this, "onedrive_root_folder_id", account == null ? null : "me/skydrive");
		if (cloud == 3)
			AppHelper.setStringPreference(this, "dropbox_access_token", token);
		if (cloud == 4) {
			AppHelper.setStringPreference(this, "box_access_token", token);
			AppHelper.setStringPreference(this, "box_refresh_token", token);
		}
	}

	@SuppressWarnings("deprecation")
	private void showAccounts() {
		for (String key : ACCOUNTS) {
			String account = AppHelper.getStringPreference(this, key, null);
			findPreference(key).setSummary(account == null ? getString(R.string.not_connected) : account);
		}
	}
}
