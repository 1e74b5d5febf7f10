package com.norvono.dirigible.gear.web.page;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.datatype.converter.AsciiBase;
import com.norvono.dirigible.gear.datatype.converter.StringFilter;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;


public class ParameterFactory extends IOBase{
    /**
     * Values are kept in arrival order. The map is either the container's own or one filled by
     * setParameter.
     */
    private Map<String, String[]> parameters;
    /**
     * Holds one item per field name, so a later file under the same field name replaces the
     * earlier one.
     */
    private Map<String, FileItem> files;
    
    /**
     * Maps each percent code, such as "%2F", to its two hex digits.
     */
    private static HashMap<String, String> NSAsciiCollation;
    /**
     * Maps each percent code to the symbol AsciiBase gives for its hex digits. This is the table
     * that getParameter and getParameters apply.
     */
    private static HashMap<String, String> NSTokens;
    
    /**
     * Lists only space and punctuation codes from %20 to %7E; letters and digits are not included.
     */
    private void InitializeNSAsciiCollation(){
        NSAsciiCollation = new HashMap<String, String>();
        NSAsciiCollation.put("%20", "20");
        NSAsciiCollation.put("%21", "21");
        NSAsciiCollation.put("%22", "22");
        NSAsciiCollation.put("%23", "23");
        NSAsciiCollation.put("%24", "24");
        NSAsciiCollation.put("%25", "25");
        NSAsciiCollation.put("%26", "26");
        NSAsciiCollation.put("%27", "27");
        NSAsciiCollation.put("%28", "28");
        NSAsciiCollation.put("%29", "29");
        NSAsciiCollation.put("%2A", "2A");
        NSAsciiCollation.put("%2B", "2B");
        NSAsciiCollation.put("%2C", "2C");
        NSAsciiCollation.put("%2D", "2D");
        NSAsciiCollation.put("%2E", "2E");
        NSAsciiCollation.put("%2F", "2F");
        NSAsciiCollation.put("%3A", "3A");
        NSAsciiCollation.put("%3B", "3B");
        NSAsciiCollation.put("%3C", "3C");
        NSAsciiCollation.put("%3D", "3D");
        NSAsciiCollation.put("%3E", "3E");
        NSAsciiCollation.put("%3F", "3F");
        NSAsciiCollation.put("%40", "40");
        NSAsciiCollation.put("%5B", "5B");
        NSAsciiCollation.put("%5C", "5C");
        NSAsciiCollation.put("%5D", "5D");
        NSAsciiCollation.put("%5E", "5E");
        NSAsciiCollation.put("%5F", "5F");
        NSAsciiCollation.put("%60", "60");
        NSAsciiCollation.put("%7B", "7B");
        NSAsciiCollation.put("%7C", "7C");
        NSAsciiCollation.put("%7D", "7D");
        NSAsciiCollation.put("%7E", "7E");        
    }
    
    /**
     * With no request both maps stay empty, but the static tables are still built on first use.
     */
    public ParameterFactory() throws Exception{
        initialize(null, "UTF-8");
    }
    
    public ParameterFactory(HttpServletRequest request, String encoding) throws Exception{
        initialize(request, encoding);
    }
    
    private void initialize(HttpServletRequest request, String encoding) throws Exception{
        if (NSAsciiCollation == null) {
            InitializeNSAsciiCollation();
            NSTokens = new HashMap<String, String>();
            AsciiBase asciiBase = new AsciiBase();
            Object[] keys = NSAsciiCollation.keySet().toArray();
            for(int i=0;i<keys.length;i++){
                String item = (String)keys[i];
                NSTokens.put(item, asciiBase.getAsciiSymbolByHex(NSAsciiCollation.get(item)+""));
            }
        }
        parameters = new HashMap<String, String[]>();
        files = new HashMap<String, FileItem>();
        if(request!=null){
            // Only content types starting with multipart/form-data are parsed here, and their
            // parts are read as UTF-8.
            if(request.getContentType()!=null && request.getContentType().startsWith("multipart/form-data"))
                parseRequest(request, "UTF-8");
            else{
                // setParameter is only reached from parseRequest, so on this path the container's
                // map is only read, never written.
                parameters = request.getParameterMap();
			}
        }
    }
    
    private void parseRequest(HttpServletRequest request, String encoding) throws Exception{
		DiskFileItemFactory factory = new DiskFileItemFactory();
        // Upload temp files go in a "temp" directory beside the application home, which is created
        // when missing.
        File repository = new File(new File(Environment.getApplicationHome()).getParentFile(), "temp");
        if(!repository.exists())
            repository.mkdirs();
		factory.setRepository(repository);
		// Parts up to FILE_SIZE bytes stay in memory and larger ones are written to the
		// repository. 1048576 is passed as the default.
		factory.setSizeThreshold(Parameter.getIntItem("systematism", "conf"
		        , "parameter.properties", "FILE_SIZE", 1048576));
		
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Caps the whole request at REQUEST_SIZE bytes. parseRequest throws when the body is
		// larger.
		upload.setSizeMax(Parameter.getIntItem("systematism", "conf"
		        , "parameter.properties", "REQUEST_SIZE", 1048576));
		upload.setHeaderEncoding(encoding);
		List<?> fileItems = upload.parseRequest(request);
        for(int i=0;i<fileItems.size();i++){
            FileItem fileItem = (FileItem)fileItems.get(i);
            if(fileItem.isFormField()){
                setParameter(fileItem.getFieldName(), fileItem.getString(encoding));
            }
            else{
                String pathSrc = fileItem.getName();
                // A file field with a blank file name, such as an empty file input, is skipped and
                // no entry is added.
                if(pathSrc.trim().equals("")) continue;
                String fieldName = fileItem.getFieldName();
                files.put(fieldName, fileItem);
            }
        }
    }
    
    /**
     * Appends by copying into an array one longer, so repeated names keep their order: a second
     * value "b" for a name holding ["a"] gives ["a","b"].
     */
    private void setParameter(String name, String content){
        String[] values = parameters.get(name);
		if(values == null) values = new String[0];
		String[] data = new String[values.length + 1];
		System.arraycopy(values, 0, data, 0, values.length);
		data[values.length] = content;
		parameters.put(name, data);
    }
    
    public Object[] getParameterNames(){
        return parameters.keySet().toArray();
    }
    
    /**
     * Only the first value is decoded and returned. The result is null when the name is absent or
     * has no values.
     */
    public String getParameter(String key) throws Exception{
        String[] values = parameters.get(key);
		if( values != null && values.length > 0 )
            return StringFilter.replace(ParseNSMultibyteToUnicode(values[0]), NSTokens);
        else return null;
    }
    
    public String[] getParameters(String key) throws Exception{
        String[] values = parameters.get(key);
        if(values == null)
            return null;
        // A copy is decoded, so the stored values (the container's among them) stay as they came.
        values = values.clone();
		for(int i=0;i<values.length;i++)
            values[i] = StringFilter.replace(ParseNSMultibyteToUnicode(values[i]), NSTokens);
        return values;
    }

    public Object[] getFileParameterNames(){
        return files.keySet().toArray();
    }
    
    public FileItem getFileParameter(String key){
        return files.get(key);
    }

    // Rewrites numeric character references, plain or URL-encoded, into Java-style unicode escape text.
    private String ParseNSMultibyteToUnicode(String theString){
        // A null input returns an empty string, not null.
        String value = new String();
        if (theString != null) {
            if (theString.indexOf("&#") >= 0){
                // A reference runs from "&#" to its ";", whatever the number of its digits.
                while (theString.indexOf("&#") >= 0 && theString.indexOf(";", theString.indexOf("&#")) > theString.indexOf("&#")+2){
                    value += theString.substring(0,theString.indexOf("&#"));
                    value += "\\u" + Integer.toHexString(
                    Integer.parseInt(theString.substring(theString.indexOf("&#")+2, theString.indexOf(";", theString.indexOf("&#"))))
                    ).toUpperCase();
                    // When the ';' is the last character, nothing is left for the later steps.
                    if (theString.indexOf(";", theString.indexOf("&#"))+1 < theString.length())
                        theString = theString.substring(theString.indexOf(";", theString.indexOf("&#"))+1);
                    else
                        theString = new String();
                }
            }
            // URL-encoded references are handled only after the plain ones, on whatever text is
            // left.
            if (theString.indexOf("%26%23") >= 0){
                while (theString.indexOf("%26%23") >= 0 && theString.indexOf("%3B") > theString.indexOf("%26%23")+6){
                    value += theString.substring(0,theString.indexOf("%26%23"));
                    value += "\\u" + Integer.toHexString(
                    Integer.parseInt(theString.substring(theString.indexOf("%26%23")+6, theString.indexOf("%3B")))
                    ).toUpperCase();
                    if (theString.indexOf("%3B")+3 < theString.length())
                        theString = theString.substring(theString.indexOf("%3B")+3);
                    else
                        theString = new String();
                }
            }
            // Any text after the last converted reference is kept as it is.
            value += theString;
        }    
        return value;
    }
    
    /**
     * Reads the raw request body as text, separately from the maps above.
     */
    public String getParameterContent(HttpServletRequest request)throws Exception{
        int contentLength = request.getContentLength();
        int maxLength = Parameter.getIntItem("systematism", "conf"
                , "parameter.properties", "REQUEST_SIZE", 1048576);
        // An unknown length (-1) or a body longer than REQUEST_SIZE is refused before any buffer
        // is allocated.
        if(contentLength < 0 || contentLength > maxLength)
            throw new IOException("Request content length " + contentLength + " is out of range");
        ServletInputStream sis = request.getInputStream();
        byte[] content = new byte[contentLength];
        int offset = 0;
        // A single read may return fewer bytes than asked for, so it loops. If the stream ends
        // early, the unfilled tail stays zero bytes.
        while(offset < content.length){
            int count = sis.read(content, offset, content.length - offset);
            if(count < 0) break;
            offset += count;
        }
        // The bytes are decoded with the platform default charset.
        return new String(content);
    }
}
