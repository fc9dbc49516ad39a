/*
 * Declares read access to multipart request data: uploaded files and text attributes, each grouped
 * under string keys.
 */
package cn.quatevia.framework.upload;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public interface MultiPartRequest {

    // multi part data elements
    Map<String, List<UploadFile>> getFileMap();
    
    /**
     * Lists let one key hold several values.
     */
    Map<String, List<String>> getAttrMap();
    
    Enumeration<String> getAttrNames();
    
    String getAttr(String name);
}
