/*
 * Runs as a procedure step that calls an HTTP endpoint and stores the parsed reply in the
 * procedure context. run requires url, contentType and requestMethod to be set through the setters
 * first. It resolves the URL against the context and opens a connection with the configured
 * timeouts and headers. For POST or PUT it can send a body taken from a context node. The response
 * text is parsed as JSON or XML into a CompositeMap and put at returnPath; toJson and map2Json
 * convert a CompositeMap the other way.
 */
package aurora.service.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uncertain.composite.CompositeLoader;
import uncertain.composite.CompositeMap;
import uncertain.composite.JSONAdaptor;
import uncertain.composite.TextParser;
import uncertain.exception.BuiltinExceptionFactory;
import uncertain.exception.ConfigurationFileException;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.IObjectRegistry;
import uncertain.proc.AbstractEntry;
import uncertain.proc.ProcedureRunner;

public class RestfulInvoker extends AbstractEntry { 
	
	/** time out 60 seconds */
	public static final int DEFAULT_CONNECT_TIMEOUT = 60000;
	/** time out 600 seconds */
	public static final int DEFAULT_READ_TIMEOUT = 600000;

	IObjectRegistry mRegistry;

	private String url;
	private String returnPath;
	/**
	 * Defaults to true, so a non-2xx status ends run with an exception unless this is turned off;
	 * when off, the error body is parsed and stored like a normal reply.
	 */
	private boolean raiseExceptionOnError = true;
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection expects, so 60000 is 60 seconds and
	 * 600000 is 600 seconds.
	 */
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private String user;
	private String password;
	private String requestMethod;
	/**
	 * Context path of a node whose text replaces every {...} placeholder left in the URL after
	 * TextParser has run.
	 */
	private String paramPath;
	/**
	 * Context path of a node whose text becomes the request body; it is read only for POST and
	 * PUT.
	 */
	private String valuePath;
	private String contentType;
	private String cacheControl;
	private String acceptLanguage;
	
	/**
	 * Template resolved against the context on each run and sent as the Authorization header.
	 */
	private String authoration;
	
	/**
	 * Replaced at the start of every run; the body logging in run uses this field, so it must be
	 * set before that point.
	 */
	ILogger logger;
	
	public static final String RESTFUL_INVOKER_ERROR_CODE = "aurora.service.restful.invoker_error";
	public static final String RESTFUL_RETURN_ERROR = "aurora.service.restful.return_no_json_error";

	public RestfulInvoker(IObjectRegistry registry) {
		this.mRegistry = registry;
	}

	public void run(ProcedureRunner runner) throws Exception {
		// check for required attributes
		if (url == null)
			throw BuiltinExceptionFactory.createAttributeMissing(this, "url");
		if(contentType == null)
			throw BuiltinExceptionFactory.createAttributeMissing(this, "contentType");
		if(requestMethod == null)
			throw BuiltinExceptionFactory.createAttributeMissing(this, "requestMethod");
		
		CompositeMap context = runner.getContext();
		setLogger(LoggingContext.getLogger(context, this.getClass().getCanonicalName()));

		String url_real = TextParser.parse(url, context);	
		
		if(paramPath!= null){
			// This and the URL construction sit outside the try block, so a missing or
			// non-CompositeMap node or a malformed URL escapes run without the RuntimeException
			// wrapping.
			String param = ((CompositeMap) context.getObject(paramPath)).getText();
			url_real = getCompleteUrl(url_real,param);
		}
		
		URL url = new URL(url_real);
		HttpURLConnection  httpUrlConnection = null;
		OutputStream os = null;
		try{
	
			httpUrlConnection = (HttpURLConnection)url.openConnection();
			httpUrlConnection.setConnectTimeout(connectTimeout);
			httpUrlConnection.setReadTimeout(readTimeout);
			httpUrlConnection.setRequestMethod(requestMethod);
			//设置Content-Type
			httpUrlConnection.setRequestProperty("Content-Type",contentType);
			
			if(cacheControl != null)
				httpUrlConnection.setRequestProperty("cache-control",cacheControl);
			
			if(acceptLanguage != null)
				httpUrlConnection.setRequestProperty("Accept-Language", acceptLanguage);
			
			if(authoration != null){
				String realAuthoration = TextParser.parse(authoration, context);
				httpUrlConnection.setRequestProperty("Authorization",realAuthoration);
			}
			
			// The method comparison is case-sensitive, so "post" sends no body. Output is enabled
			// even when valuePath is null, in which case nothing is written.
			if("POST".equals(requestMethod) || "PUT".equals(requestMethod)){
				httpUrlConnection.setDoOutput(true);
				if(valuePath!=null){
	                //设置是否从httpUrlConnection读入，默认情况下是true;   
	                httpUrlConnection.setDoInput(true);
					os = httpUrlConnection.getOutputStream();	
					String param = ((CompositeMap) context.getObject(valuePath)).getText();
					logger.config("param::::"+param);
					// The body is encoded as UTF-8, as responses are decoded.
					os.write(param.getBytes("UTF-8"));				
					os.flush();					
				}				
			}

			String response=null;
			// Every 2xx status counts as success; every other code takes the error branch.
			if (httpUrlConnection.getResponseCode() / 100 == 2) {
				response = inputStream2String(httpUrlConnection.getInputStream());
				LoggingContext.getLogger(context, this.getClass().getCanonicalName()).config("HTTP_OK. response:" + response);
			}else{
				// error responses carry their body in the error stream
				InputStream errorStream = httpUrlConnection.getErrorStream();
				// Falls back to the normal input stream when the connection offers no error
				// stream.
				response = inputStream2String(errorStream != null ? errorStream : httpUrlConnection.getInputStream());
				LoggingContext.getLogger(context, this.getClass().getCanonicalName()).config("HTTP_ERROR. response:" + response);
				if (raiseExceptionOnError) {
					// This exception is caught by the catch block below and rethrown inside a
					// RuntimeException.
					throw new ConfigurationFileException(RESTFUL_INVOKER_ERROR_CODE, new Object[] { url,response }, this);
				}
			}
		
			System.out.println("response:::"+response);
			CompositeMap result = null;
			// Only a response whose first character is '[' or '{' is treated as JSON; leading
			// whitespace sends it to the XML loader. The items of a '[' response become "record"
			// child nodes.
			if(response.startsWith("[") || response.startsWith("{")){
				httpUrlConnection.disconnect();
				JSONObject jsonObj = null;
				try{
					// For example, the response [1,2] becomes {"record":[1,2]} before conversion,
					// so the array items sit under the "record" name.
					jsonObj = response.startsWith("[") ? new JSONObject().put("record", new JSONArray(response)) : new JSONObject(response);
					result = JSONAdaptor.toMap(jsonObj);
				}catch(Exception e){
					LoggingContext.getLogger(context, this.getClass().getCanonicalName()).config("PARSE_RETURN. response value is not json data.");
					// A parse failure does not stop run; the stored result is an "error" node
					// whose text explains the failure.
					result = new CompositeMap("error");
					result.setText("return value is not json data.");	
				}				
			}else{
				try{
					CompositeLoader cl = new CompositeLoader();
					result = cl.loadFromString(response, "UTF-8");
				}catch(Exception e){
					LoggingContext.getLogger(context, this.getClass().getCanonicalName()).config("PARSE_RETURN. response value is not xml data.");
					result = new CompositeMap("error");					
					result.setText("return value is not xml data.");	
				}
			}
			
			// When returnPath is null, the parsed result is built but not stored.
			if (returnPath != null) {
				runner.getContext().putObject(returnPath, result, true);
			}	

		}catch(Exception e){
			LoggingContext.getLogger(context, this.getClass().getCanonicalName()).log(Level.SEVERE, "", e);
			throw new RuntimeException(e);
		}finally{
			// The body stream is closed before the connection is released, and both steps also run
			// when an exception was thrown.
			if (os != null)
				os.close();
			if (httpUrlConnection != null)
				httpUrlConnection.disconnect();
		}	
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReturnPath() {
		return returnPath;
	}

	public void setReturnPath(String returnPath) {
		this.returnPath = returnPath;
	}

	public void setRaiseExceptionOnError(boolean raiseExceptionOnError) {
		this.raiseExceptionOnError = raiseExceptionOnError;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
	/**
	 * Produces the JSON text of the whole tree by way of toJson.
	 */
	public String map2Json(CompositeMap map){
		return toJson(map).toString();
	}

	/** Attributes become properties, child nodes values under their names; a node with only a text is that text. */
	JSONObject toJson(CompositeMap map){
		// CompositeMap is used as a Map here, so its attributes become the first properties of the
		// object.
		JSONObject json = new JSONObject(map);
		for (CompositeMap child : map.getChilds()) {
			// A child counts as text only when it has no attributes, no children and a non-null
			// text.
			boolean textOnly = child.isEmpty() && child.getChilds().isEmpty() && child.getText() != null;
			// accumulate turns repeated names into an array, so two children named item give
			// "item":[...] with both values.
			json.accumulate(child.getName(), textOnly ? child.getText() : toJson(child));
		}
		return json;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getParamPath() {
		return paramPath;
	}

	public void setParamPath(String paramPath) {
		this.paramPath = paramPath;
	}

	public String getValuePath() {
		return valuePath;
	}

	public void setValuePath(String valuePath) {
		this.valuePath = valuePath;
	}

	/**
	 * Reads one byte at a time until end of stream and decodes the collected bytes as UTF-8; the
	 * stream is left open for the caller.
	 */
	public String inputStream2String(InputStream is) throws IOException{       
        //新建ByteOutputStream对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i=-1;
        //把inputstream对象中字节写入到ByteOutputStream对象中 
        while((i=is.read())!=-1){
          baos.write(i);
        }
        //转换
        return new String(baos.toByteArray(),"UTF-8");
    }

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCacheControl() {
		return cacheControl;
	}

	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

	public String getAcceptLanguage() {
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage) {
		this.acceptLanguage = acceptLanguage;
	}

	public String getAuthoration() {
		return authoration;
	}

	public void setAuthoration(String authoration) {
		this.authoration = authoration;
	}
	
	/**
	 * Every {...} placeholder gets the same param, e.g. "a?{x}b{y}" with "001" gives "a?001b001".
	 * A '$' or '\' in param is kept as it is.
	 */
	public String getCompleteUrl(String url, String param){
		// Each match runs from a '{' to the next '}', so "{a{b}" is one placeholder.
		String pattern = "\\{[^}]*\\}";
		return url.replaceAll(pattern, Matcher.quoteReplacement(param));
	}
	/**
	 * Splits the sample URL at each placeholder, prints the number of pieces and each piece, then
	 * prints the URL with every placeholder replaced by "001".
	 */
	public static void main(String[] args) {
		String url = "http://203.0.113.10:8003/oauth/token.rest?{param1}client_id=YOUR_CLIENT_ID%26client_secret=YOUR_CLIENT_SECRET%26grant_type=client_credentials%26{param2}scope=read{param3}";
		String[] params = new String[]{"001", "002", "003"};

		 
        String regex = "\\{[^\\}]*\\}";
        Pattern pattern = Pattern.compile(regex);
         
        pattern.matcher(url);
 
        String[] parts = pattern.split(url);
        System.out.println(parts.length);
        for(int i=0;i<parts.length;i++){
        	System.out.println(parts[i]);
        }
        System.out.println(url.replaceAll("\\{[^}]*\\}", "001"));
	}

	public ILogger getLogger() {
		return logger;
	}

	/**
	 * run calls this itself with a context logger, so a logger set beforehand is overwritten.
	 */
	public void setLogger(ILogger logger) {
		this.logger = logger;
	}



}
