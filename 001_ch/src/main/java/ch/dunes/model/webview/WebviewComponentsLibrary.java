package ch.dunes.model.webview;

import java.io.Serializable;
import java.net.URL;

/**
 * Describes a component library by prefix, specification path and jar location.
 */
public class WebviewComponentsLibrary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String prefix;
	
	private String specificationPath;
	
	private String jarName; 
	
	private URL jarUrl;

	/**
	 * @return the jarName
	 */
	public String getJarName() {
		return jarName;
	}

	/**
	 * @param jarName the jarName to set
	 */
	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	/**
	 * @return the specificationPath
	 */
	public String getSpecificationPath() {
		return specificationPath;
	}

	/**
	 * @param specificationPath the specificationPath to set
	 */
	public void setSpecificationPath(String specificationPath) {
		this.specificationPath = specificationPath;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {
		
		//remove space, dot and separators
		//transform to lower case
		
		this.prefix = prefix.toLowerCase().
				replaceAll("-", "").
				replace(" ", "").
				replace(".", "").
				replace("_", "");
	}

	/**
	 * @return the jarUrl
	 */
	public URL getJarUrl() {
		return jarUrl;
	}

	/**
	 * @param jarUrl the jarUrl to set
	 */
	public void setJarUrl(URL jarUrl) {
		this.jarUrl = jarUrl;
	}	
}
