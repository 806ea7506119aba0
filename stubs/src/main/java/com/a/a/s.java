// Stand-in for the Box SDK's BoxUser (com.box.sdk, v2.1.0): the quota of the local folder <clouds>/box.
package com.a.a;

public class s {
	private final b api;

	s(b api) {
		this.api = api;
	}

	// getCurrentUser
	public static s a(b api) {
		return new s(api);
	}

	// getInfo: space is the filesystem's size, used is the box folder's size
	public a_2 a() {
		return new a_2(api.root.getTotalSpace(), b.size(api.root));
	}

	public static class a_2 {
		private final long spaceAmount;
		private final long spaceUsed;

		a_2(long spaceAmount, long spaceUsed) {
			this.spaceAmount = spaceAmount;
			this.spaceUsed = spaceUsed;
		}

		public long d() {
			return spaceAmount;
		}

		public long e() {
			return spaceUsed;
		}
	}
}
