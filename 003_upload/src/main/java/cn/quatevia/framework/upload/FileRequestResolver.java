/*
 * Parses a multipart/form-data request once, in the constructor, with Commons FileUpload, sorting
 * each part into file lists or text-field lists keyed by field name. The getters then only read
 * those two maps. Callers check isMultipart before constructing, since parsing consumes the
 * request body.
 */
package cn.quatevia.framework.upload;

import cn.quatevia.framework.base.prop.CoreConsts;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request, parsed: its files by field name, and its form fields.
 */
public class FileRequestResolver implements MultiPartRequest {

	/**
	 * Insertion-ordered so that files sent under one name keep the client's order, for example
	 * a.txt before b.txt.
	 */
	private final Map<String, List<UploadFile>> fileMap = new LinkedHashMap<String, List<UploadFile>>();

	private final Map<String, List<String>> attrMap = new LinkedHashMap<String, List<String>>();

	public static boolean isMultipart(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}

	public FileRequestResolver(HttpServletRequest request)
			throws FileUploadException, UnsupportedEncodingException {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// Part headers, and so client file names, are decoded with the same charset that the field
		// values use below.
		upload.setHeaderEncoding(CoreConsts.encoding);
		for (FileItem item : upload.parseRequest(request)) {
			if (item.isFormField()) {
				attrMap.computeIfAbsent(item.getFieldName(), name -> new ArrayList<String>())
						.add(item.getString(CoreConsts.encoding));
			} else {
				fileMap.computeIfAbsent(item.getFieldName(), name -> new ArrayList<UploadFile>())
						.add(new UploadFile(item));
			}
		}
	}

	@Override
	public Map<String, List<UploadFile>> getFileMap() {
		return fileMap;
	}

	@Override
	public Map<String, List<String>> getAttrMap() {
		return attrMap;
	}

	@Override
	public Enumeration<String> getAttrNames() {
		return Collections.enumeration(attrMap.keySet());
	}

	@Override
	public String getAttr(String name) {
		List<String> values = attrMap.get(name);
		// Only the first value of a repeated field is returned; an unknown name gives null.
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
