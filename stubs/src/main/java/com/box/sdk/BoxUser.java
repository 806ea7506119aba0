// Stand-in for the Box SDK's BoxUser (com.box.sdk, v2.1.0): the quota of the local folder <clouds>/box.
package com.box.sdk;

public class BoxUser {
	private final BoxAPIConnection api;

	BoxUser(BoxAPIConnection api) {
		this.api = api;
	}

	public static BoxUser getCurrentUser(BoxAPIConnection api) {
		return new BoxUser(api);
	}

	// space is the filesystem's size, used is the box folder's size
	public Info getInfo() {
		return new Info(api.root.getTotalSpace(), BoxAPIConnection.size(api.root));
	}

	public static class Info {
		private final long spaceAmount;
		private final long spaceUsed;

		Info(long spaceAmount, long spaceUsed) {
			this.spaceAmount = spaceAmount;
			this.spaceUsed = spaceUsed;
		}

		public long getSpaceAmount() {
			return spaceAmount;
		}

		public long getSpaceUsed() {
			return spaceUsed;
		}
	}
}
