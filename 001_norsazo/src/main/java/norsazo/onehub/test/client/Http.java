/*
 * Builds and sends HTTP requests to the server named by the wm.host and wm.port system properties,
 * which Config.loadProperties sets. The static get and post factories start a builder whose Accept
 * header is application/json. Each instance method replaces the wrapped fluent Request and returns
 * the same builder for chaining. execute sends through one shared Executor carrying the wm.user
 * and wm.pass credentials and collects the reply into a status, headers and body map via
 * responseHandler. It then converts the body bytes to the type chosen with responseBodyAs.
 */
package norsazo.onehub.test.client;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("rawtypes")
public class Http {
	
	private static Gson gson = new Gson();
	
	//////////////////////////////////////////////
	// Static methods and builder methods
	//////////////////////////////////////////////
	
    private static Executor executor = null;
    
    private static String buildUrl(String urlPath) {
    	return buildUrl("http", urlPath);
    }
    
    private static String buildUrl(String scheme, String urlPath) {
    	urlPath = urlPath.replaceFirst("^/+", "");
    	return scheme + "://"+System.getProperty("wm.host")+":"+System.getProperty("wm.port")+"/"+urlPath;
    }
    
    private Request request;
    /**
     * Defaults to String, so execute decodes the body as UTF-8 unless responseBodyAs picks byte[],
     * InputStream or Map; any other class makes execute throw.
     */
    private Class responseBodyClass = String.class;
    private boolean contentTypeSet = false;
    private Log log = LogFactory.getLog(Http.class);
    
    private Http(Request request) {
    	this.request = request;
    }
    
    /**
     * Created on the first call and reused afterwards, so the credentials are read once and later
     * changes to wm.user or wm.pass do not reach the existing executor.
     */
    public static Executor executor() {
    	if(executor==null) {
	        executor = Executor.newInstance().auth(System.getProperty("wm.user"), System.getProperty("wm.pass"));
    	}
        return executor;
    }
    
    public static Http get(String urlPath) {
    	return new Http(Request.Get(buildUrl(urlPath))).accept("application/json");
    }
    
    public static Http post(String urlPath) {
    	return new Http(Request.Post(buildUrl(urlPath))).accept("application/json");
    }

    /**
     * Uses addHeader, so repeating a name sends several headers, whereas accept uses setHeader and
     * replaces the Accept value that get or post set.
     */
    public Http header(String name, String value) {
    	request = request.addHeader(name, value);
    	return this;
    }
    
    public Http accept(String contentType) {
    	request = request.setHeader("Accept", contentType);
    	return this;
    }
    
    public Http responseBodyAs(Class responseBodyClass) {
    	this.responseBodyClass = responseBodyClass;
    	return this;
    }
    
    public Http body(Object body) {
    	return body(body, null);
    }
    
    /**
     * A File given no content type is typed by the text after its last dot: "order.XML" gives
     * text/xml, while "data.edi" or a name with no dot gives text/plain, and the file always goes
     * out with a UTF-8 charset. String and InputStream bodies parse the given type, or pass null
     * when none is given. Any other body type leaves the request unchanged.
     */
    public Http body(Object body, String contentType) {
		if(body instanceof File) {
			File file = (File)body; 
			if(contentType==null || contentType.isEmpty()) {
				String[] parts = file.getName().split("\\.");
				String extension = parts[parts.length-1];
				if(extension.equalsIgnoreCase("xml")) {
					contentType = "text/xml";
				} else {
					contentType = "text/plain";
				}
			}
			request = request.bodyFile(file, ContentType.create(contentType, Charset.forName("utf-8")));
		} else if(body instanceof String) {
			request = request.bodyString((String)body, contentType==null ? null : ContentType.parse(contentType));
		} else if(body instanceof InputStream) {
			request = request.bodyStream((InputStream)body, contentType==null ? null : ContentType.parse(contentType));
		}
		
		return this;
    }
    
    
    /**
     * Reads the whole reply into a map with keys status (line, code, reason), headers and body. A
     * reply without an entity gets an empty byte array, so execute's conversions never see a null
     * body.
     */
    private static ResponseHandler<Map<String, Object>> responseHandler = new ResponseHandler<Map<String, Object>>() {
        @Override
        public Map<String, Object> handleResponse(HttpResponse response) throws IOException {
        	
        	//build status map
        	Map<String, Object> responseMap = new HashMap<String, Object>();
        	Map<String, Object> statusMap = new HashMap<String, Object>();
        	responseMap.put("status", statusMap);
        	statusMap.put("line", response.getStatusLine().toString());
        	statusMap.put("code", response.getStatusLine().getStatusCode());
        	statusMap.put("reason", response.getStatusLine().getReasonPhrase());
        	
        	//build header map
        	TreeMap<String, String> headerMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        	// Case-insensitive ordering lets execute look up Content-Type whatever casing the
        	// server used.
        	responseMap.put("headers", headerMap);
        	for(Header header : response.getAllHeaders()) {
        		// A header name that appears more than once keeps only its last value.
        		headerMap.put(header.getName(), header.getValue());
        	}
        	
        	//read body bytes (need to keep this as a byte array that can be used to create 
        	//a String and an InputStream in execute()
        	responseMap.put("body", response.getEntity()==null ? new byte[0] : EntityUtils.toByteArray(response.getEntity()));
        	
        	return responseMap;
        }
    };
    
    /**
     * The body is converted from the bytes stored by responseHandler, and a byte[] request returns
     * them unchanged.
     */
    @SuppressWarnings("unchecked")
	public Map<String, Object> execute() throws Exception {
    	Response response = executor().execute(this.request);
    	Map<String, Object> responseMap = response.handleResponse(responseHandler);
    	
    	if(responseBodyClass!=byte[].class) {
	    	if(responseBodyClass == String.class) {
	        	byte[] bytes = (byte[])responseMap.get("body");
	        	String bodyText = new String(bytes, StandardCharsets.UTF_8);
	        	responseMap.put("body", bodyText);
	    	} else if(responseBodyClass==InputStream.class) {
	    		byte[] bodyBytes = (byte[])responseMap.get("body");
	    		ByteArrayInputStream stream = new ByteArrayInputStream(bodyBytes);
	        	responseMap.put("body", stream);
	    	} else if(responseBodyClass==Map.class) {
	    		byte[] bodyBytes = (byte[])responseMap.get("body");
	    		String bodyString = new String(bodyBytes, StandardCharsets.UTF_8);
	    		Map<String, String> headers = (Map<String, String>)responseMap.get("headers");
	    		// The check is on the header, not the body: "application/json; charset=utf-8"
	    		// passes, but a JSON body labelled text/plain throws. Gson then yields a generic
	    		// map in which JSON numbers become Double.
	    		if(headers.get("Content-Type")!=null && headers.get("Content-Type").contains("application/json")) {
	    			Map<String, String> bodyMap = gson.fromJson(bodyString, Map.class);
	    			responseMap.put("body", bodyMap);	    			
	    		} else {
	    			throw new Exception("Response content type must be application/json "
	    					+ "in order to convert response body to a Map");
	    		}
	    	} else {
	    		throw new Exception("Invalid response body class: "+responseBodyClass.toString()
	    			+". Must be one of String.class, Map.class, InputStream.class or byte[].class");
	    	}
    	}
    	return responseMap;
    }

}
