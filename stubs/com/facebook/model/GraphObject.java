// Stand-in for the Facebook SDK's model.GraphObject: a JSON object answered by the stand-in Request.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; the SDK's is an interface.
 */
public class GraphObject {

	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	public Object getProperty(String name) {
		return mJson.opt(name);
	}

	public JSONObject getInnerJSONObject() {
		return mJson;
	}
}
