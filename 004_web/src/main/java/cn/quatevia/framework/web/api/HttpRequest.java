/*
 * Wraps the servlet request so that a multipart body, parsed once in the constructor, answers the
 * standard parameter calls. Names the form lacks fall back to the container's own parameters, such
 * as the query string. A request that isn't multipart leaves multiPart null, and every call goes
 * straight to the wrapped request.
 */
package cn.quatevia.framework.web.api;

import cn.quatevia.framework.upload.FileRequestResolver;
import cn.quatevia.framework.upload.MultiPartRequest;
import cn.quatevia.framework.upload.UploadFile;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileUploadException;

/**
 * Http请求: a multipart request's form fields are served as its parameters, and its files by
 * getUploadFile.
 */
public class HttpRequest extends HttpServletRequestWrapper {

	private final MultiPartRequest multiPart;

	public HttpRequest(HttpServletRequest request) throws FileUploadException, UnsupportedEncodingException {
		super(request);
		this.multiPart = FileRequestResolver.isMultipart(request) ? new FileRequestResolver(request) : null;
	}

	@Override
	public HttpServletRequest getRequest() {
		return (HttpServletRequest) super.getRequest();
	}

	public String[] getParameters(String name) {
		return getParameterValues(name);
	}

	/**
	 * The files uploaded under the name, or null when there are none.
	 */
	public List<UploadFile> getUploadFile(String name) {
		// Null both for a request that isn't multipart and for a name with no files.
		return multiPart == null ? null : multiPart.getFileMap().get(name);
	}

	@Override
	public String getParameter(String name) {
		// A multipart field wins over a query parameter of the same name.
		String value = multiPart == null ? null : multiPart.getAttr(name);
		return value == null ? super.getParameter(name) : value;
	}

	@Override
	public String[] getParameterValues(String name) {
		List<String> values = multiPart == null ? null : multiPart.getAttrMap().get(name);
		return values == null ? super.getParameterValues(name) : values.toArray(new String[0]);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (multiPart == null) {
			return super.getParameterNames();
		}
		// Form-field names come first, then the container's; the set drops a name present in both,
		// so a note field plus a query fail gives note, fail.
		Set<String> names = new LinkedHashSet<String>(Collections.list(multiPart.getAttrNames()));
		names.addAll(Collections.list(super.getParameterNames()));
		return Collections.enumeration(names);
	}
}
