// Stand-in for the Live SDK's LiveOperation: the JSON result of a call.
package com.e.a;

import org.json.JSONObject;

public class z {

	private final JSONObject result;

	z(JSONObject result) {
		this.result = result;
	}

	// getResult
	public JSONObject a() {
		return result;
	}
}
