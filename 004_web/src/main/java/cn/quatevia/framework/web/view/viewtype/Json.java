package cn.quatevia.framework.web.view.viewtype;

import cn.quatevia.framework.web.view.View;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Json extends View {
	// a quoted string, or the null literal outside one
	private static final Pattern STRING_OR_NULL = Pattern.compile("(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\")|null");

	private String json;

	public Json(List<?> json) {
		if (!(json instanceof JSONArray)) {
			this.json = JSONArray.fromObject(json).toString();
		} else {
			this.json = json.toString();
		}
	}

	public Json(Map<?, ?> json) {
		if (!(json instanceof JSONObject)) {
			this.json = JSONObject.fromObject(json).toString();
		} else {
			this.json = json.toString();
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
	 * Every null literal becomes an empty quoted string, e.g. {"a":null} gives {"a":""}; quoted
	 * strings are kept as they are.
	 */
	@Override
	public String getView() {
		Matcher matcher = STRING_OR_NULL.matcher(this.json);
		StringBuffer view = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(view, matcher.group(1) != null ? "$1" : "\"\"");
		}
		return matcher.appendTail(view).toString();
	}

	@Override
	public String toString() {
		return "json:" + getView();
	}
}
