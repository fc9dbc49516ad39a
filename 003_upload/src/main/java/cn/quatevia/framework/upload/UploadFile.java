package cn.quatevia.framework.upload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * 上传文件: one file part of a multipart request.
 */
public class UploadFile {
	private final FileItem item;

	public UploadFile(FileItem item) {
		this.item = item;
	}

	/**
	 * The form field the file was sent under.
	 */
	public String getFieldName() {
		return item.getFieldName();
	}

	/**
	 * The file's name as the client gave it.
	 */
	public String getFileName() {
		return item.getName();
	}

	public String getContentType() {
		return item.getContentType();
	}

	public long getSize() {
		return item.getSize();
	}

	public InputStream getInputStream() throws IOException {
		return item.getInputStream();
	}

	public byte[] getBytes() {
		return item.get();
	}

	@Override
	public String toString() {
		return getFileName();
	}
}
