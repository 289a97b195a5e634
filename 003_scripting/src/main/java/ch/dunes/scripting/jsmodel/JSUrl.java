package ch.dunes.scripting.jsmodel;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.network.IPHelper;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * A JavaScript Representation of an URL
 */
public class JSUrl
		extends JSObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name of this class on JavaScript
	 */
	public static final String JS_NAME = "URL";

	/**
	 * The Url of this object
	 */
	protected URL m_url;

	/**
	 * To stock POST datas
	 */
	private String m_datas;

	/**
	 * To stock the result of a POST message
	 */
	private StringBuffer receivedBuffer;

	/**
	 * The content type of the submit
	 */
	private String contentType = "application/x-www-form-urlencoded";

	/**
	 * The request type
	 */
	private String requestType = "GET";


	/**
	 * Creates a new JSURL Object from an URL object
	 * 
	 * @param scope
	 *            les parametres de scope
	 * @param url
	 *            l'url dont cet objet est une representation
	 * @return un nouvel objet JSURL
	 * @throws EvaluatorException
	 *             si on ne peut pas creer l'objet "URL"
	 */
	public static JSUrl createInstance(Scriptable scope, Object url)
			throws EvaluatorException
	{
		Context ctx = Context.getCurrentContext();
		JSUrl myObject = null;
		try
		{                  
			myObject = (JSUrl) ctx.newObject(scope, JS_NAME, null);
			myObject.m_url = (URL)url;
		}
		catch (Exception e)
		{
			throw new EvaluatorException("Cannot create "+JS_NAME+" object : "+e);
		}
		return myObject;
	}
	
	@Override
	public String getClassName()
	{
		return JS_NAME;
	}
	
	/**
	 * Default constructor
	 */
	public void jsConstructor(Object url)
		throws EvaluatorException
	{
		log.debug("jsConstructor() : "+url);
		try
		{
			if (url instanceof String)
			{
				m_url = new URL(url.toString());
			}
			else
			{
				m_url = new URL("http://localhost/");
			}
		}
		catch (MalformedURLException e)
		{
			throw new EvaluatorException("Malformed URL");
		}
	}
	
	/**
	 * Get the host of this Url
	 * 
	 * @return a host string or null if no URL is set
	 */
	public String jsGet_host()
	{
		if(m_url!=null)
		{
			return m_url.getHost();
		}
		
		return null;
	}
	
	/**
	 * Get the port of this URL
	 * 
	 * @return if the port is defined the port of this URL, otherwise
	 * return -1
	 */
	public int jsGet_port()
	{
		if(m_url!=null)
		{
			return m_url.getPort();
		}
		
		return -1;
	}	
	
	/**
	 * Get the url as a string
	 * 
	 * @return the URL string
	 */
	public String jsGet_url()
	{
		if(m_url!=null)
		{
			return m_url.toString();
		}
		
		return null;
	}	
	
	/**
	 * Get the datas stored in POST
	 * 
	 * @return a string object or null
	 */
	public String jsGet_datas()
	{
		return m_datas;
	}
	
	/**
	 * Set datas
	 * 
	 * @param value the value to set
	 */
	public void jsSet_datas(Object value)
	{
		if(value!=null)
		{
			m_datas = value.toString();
		}
		else
		{
			m_datas = null;
		}
	}
	
	/**
	 * Get the type of the requested connection
	 * 
	 * @return GET or POST
	 */
	public String jsGet_requestType()
	{
		return requestType;
	}
	
	/**
	 * Set the type of the requested connection
	 * 
	 * @param value GET or POST
	 */
	public void jsSet_requestType(String value)
	{
		if(value!=null)
			requestType = value;
		else
		//default value
			requestType = "GET";
	}	
	
	/**
	 * Get the content type
	 * 
	 * @return the content type 
	 */
	public String jsGet_contentType()
	{
		return contentType;
	}
	
	/**
	 * Set the content type to the URL request
	 * 
	 * @param newContentType the content type to set
	 */
	public void jsSet_contentType(String newContentType)
	{
		contentType = newContentType;
	}	
	
	/**
	 * Get the result of the last connection
	 */
	public String jsGet_result()
	{
		if(receivedBuffer!=null)
			return receivedBuffer.toString();
		
		return null;		
	}
	
	protected static String encodeAsURL(final String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "ISO-8859-1");
	}

	
	/**
	 * Adds a parameter to the existing URL
	 */
	public void jsFunction_addParameter(Object key, Object value)
		throws EvaluatorException
	{
		String protocol = m_url.getProtocol();
		String host = m_url.getHost();
		String file = m_url.getFile();	
		
		int port = m_url.getPort();
		
		try
		{
			if(m_url.getQuery()==null)
				file += "?";
			else
				file += "&";
			
			file += key.toString() + "=" + encodeAsURL(value.toString());
			
			m_url = new URL(protocol, host, port, file);
		}
		catch(Exception e)
		{
			throw new EvaluatorException(e.getMessage());
		}
	}
	
	/**
	 * Adds a path to the existing URL
	 */
	public void jsFunction_addPath(Object value)
		throws EvaluatorException
	{
		String protocol = m_url.getProtocol();
		String host = m_url.getHost();
		String file = m_url.getFile();	
		
		int port = m_url.getPort();
		
		try
		{
			file += encodeAsURL(value.toString());
			
			m_url = new URL(protocol, host, port, file);
		}
		catch(Exception e)
		{
			throw new EvaluatorException(e.getMessage());
		}
	}	
	
	
	/**
	 * Returns the URL result as a String
	 * 
	 * @return the string representing the result of that URL
	 */
	public String jsFunction_getContent()
		throws EvaluatorException
	{
		if (m_url!=null && "file".equalsIgnoreCase(m_url.getProtocol())){
    		File f;
    		try {
    			f = new File(URLDecoder.decode(m_url.getPath().replace("+", "%2B"), "UTF-8"));
    		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
    			throw new EvaluatorException(e.getMessage());
    		}
    		if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.read)){
    			throw new EvaluatorException("Permission denied on file '"+f.getAbsolutePath()+"' , read not allowed");
    		}
	    }
			
		return postGetContent(null);
	}
	
	/**
	 * Call the destination URL with the specified datas, returns the result as a string
	 */
	public String jsFunction_postContent(Object content)
		throws EvaluatorException
	{
		return postGetContent(content.toString());
	}
	
	/**
	 * Call the destination URL with the stored datas, returns the result as a string
	 */
	public String jsFunction_post()
		throws EvaluatorException
	{
		if (m_datas == null)
			return jsFunction_getContent();
		return postGetContent(m_datas);
	}	
	
	/**
	 * Helper method to send a request and retrieve the result
	 * 
	 * @param content the datas to send, if content is null nothing is written
	 * @return the result string received from the connection
	 * @throws EvaluatorException if the connection cannot be done
	 */
	private String postGetContent(String content)
		throws EvaluatorException
	{
		receivedBuffer = new StringBuffer();
		URLConnection urlConn =  null;
		DataOutputStream printout = null;
		DataInputStream input = null;
		
		try
		{
			// a file URL (see getContent) has no request method
			urlConn = m_url.openConnection();
			if (urlConn instanceof HttpURLConnection)
			{
				((HttpURLConnection) urlConn).setRequestMethod(requestType);
			}
			urlConn.setDoInput(true);
			
			//says that we want to write datas
			urlConn.setDoOutput(content!=null);
			urlConn.setUseCaches(false);
			
			urlConn.setRequestProperty("Content-Type",contentType);
			
			//the datas to be sent
			if(content!=null)
			{
				printout = new DataOutputStream(urlConn.getOutputStream());
				
				try
				{
					printout.write(content.getBytes("UTF-8"));
					printout.flush();
				}
				finally
				{
					printout.close();
				}				
			}
			
			input = new DataInputStream(urlConn.getInputStream());
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String str;
			while (null != (str = reader.readLine()))
			{
				receivedBuffer.append(str+"\n");
			}
		}
		catch(Exception ex)
		{
			throw new EvaluatorException("HTTP "+requestType+" error : "+ex.getMessage());
		}
		finally
		{
			if(input!=null)
			{
				try
				{
					input.close();
				}
				catch(Exception ex)
				{
					IgnoredException.ignore(ex);
				}
				
			}
			if(urlConn instanceof HttpURLConnection)
			{
				((HttpURLConnection) urlConn).disconnect();
			}
		}		
		
		return receivedBuffer.toString();
	}	
	

	@Override
	public Object getDefaultValue(Class typeHint)
	{
		return m_url.toString();
	}
	
	/**
	 * Returns the valid hostname or ip address regular expression
	 */
	public static String jsFunction_getHostnameOrIPPatternStr(){
		return IPHelper.getHostnameOrIPRegexStr();
	}
	/**
	 * Returns the valid hostname regular expression
	 */
	public static String jsFunction_tnamePatternStr(){
		return IPHelper.getHostnameRegexStr();
	}
	/**
	 * Returns the valid ip address regular expression
	 */
	public static String jsFunction_getIPAddressPatternStr(){
		return IPHelper.getIPAddressRegexStr();
	}
	/**
	 * Returns the valid ip v4 address regular expression
	 */
	public static String jsFunction_getIPv4AddressPatternStr(){
		return IPHelper.getIPv4AddressRegexStr();
	}
	/**
	 * Returns the valid ip v6 address regular expression
	 */
	public static String jsFunction_getIPv6AddressPatternStr(){
		return IPHelper.getIPv6AddressRegexStr();
	}
	/**
	 * Returns true if the parameter is a hostname ; false otherwise
	 */
	public static boolean jsFunction_isValidHostname(String hostname){
		return IPHelper.isHostname(hostname);
	}
	/**
	 * Returns true if the parameter is a hostname or an ip address ; false otherwise
	 */
	public static boolean jsFunction_isValidHostnameOrIPAddress(String hostOrIP){
		return IPHelper.isHostnameOrIPAddress(hostOrIP);
	}
	/**
	 * Returns true if the parameter is an ip address ; false otherwise
	 */
	public static boolean jsFunction_isValidIPAddress(String ipAddress){
		return IPHelper.isIPAddress(ipAddress);
	}
	/**
	 * Returns true if the parameter is an ip v4 address ; false otherwise
	 */
	public static boolean jsFunction_isValidIPv4Address(String ipAddress){
		return IPHelper.isIpV4Address(ipAddress);
	}
	/**
	 * Returns true if the parameter is an ip v6 address ; false otherwise
	 */
	public static boolean jsFunction_isValidIPv6Address(String ipAddress){
		return IPHelper.isIpV6Address(ipAddress);
	}
	/**
	 * Escape the host part for an URL
	 */
	public static String jsFunction_escapeHost(String ipAddress){
		return IPHelper.escapeHost(ipAddress);
	}
	/**
	 * Unescape the host part for an URL
	 */
	public static String jsFunction_unescapeHost(String ipAddress){
		return IPHelper.unescapeHost(ipAddress);
	}	
	
	
	public static void main(String[] args)
	{
		//test procedure
		try
		{
			String getUrl = "http://api.clickatell.com/http/auth";
				
			JSUrl jsurl = new JSUrl();
			jsurl.jsConstructor("http://api.clickatell.com/http/auth");
			
			jsurl.jsFunction_addParameter("api_id","YOUR_API_ID");
			jsurl.jsFunction_addParameter("user","sample.user@mail.example");
			jsurl.jsFunction_addParameter("password","YOUR_PASSWORD");
			
			String ret = jsurl.jsFunction_getContent();
		
			System.out.println("ret : \n"+ret);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	
	
	
}
