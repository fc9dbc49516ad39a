package cn.quatevia.framework.web.view.viewtype;

import cn.quatevia.framework.web.view.View;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Json extends View {
	private String json;

	public Json(List<?> json) {
		if (!(json instanceof JSONArray)) {
			this.json = JSONArray.fromObject(json).toString();
		} else {
			this.json = ((JSONArray) json).toString();
		}
	}

	public Json(Map<?, ?> json) {
		if (!(json instanceof JSONObject)) {
			this.json = JSONObject.fromObject(json).toString();
		} else {
			this.json = ((JSONObject) json).toString();
		}
	}

	public Json(String json) {
		this.json = json;
	}

	/**
	 * Any other object is serialized as a JSON object through its bean properties.
	 */
	public Json(Object obj) {
		this.json = JSONObject.fromObject(obj).toString();
	}

	/**
	 * Every occurrence of the text null becomes an empty quoted string, e.g. {"a":null} gives
	 * {"a":""}.
	 */
	@Override
	public String getView() {
		return this.json.replaceAll("null", "\"\"");
	}

	@Override
	public String toString() {
		return "json:" + getView();
	}
}
