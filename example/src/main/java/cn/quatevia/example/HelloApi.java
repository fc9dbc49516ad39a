/*
 * Answers a greeting for the name segment of the path, wrapped in a one-entry JSON object whose
 * key is greeting.
 */
package cn.quatevia.example;

import cn.quatevia.framework.web.annotation.Api;
import cn.quatevia.framework.web.annotation.Get;
import cn.quatevia.framework.web.view.viewtype.Json;

import java.util.Collections;

/**
 * GET /hello/{name} answers {"greeting":"Hello, {name}"}.
 */
@Api(path = "/hello")
public class HelloApi {

	@Get(path = "/:name")
	public Json hello(String name) {
		return new Json(Collections.singletonMap("greeting", "Hello, " + name));
	}
}
