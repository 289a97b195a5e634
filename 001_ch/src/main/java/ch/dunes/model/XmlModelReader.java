package ch.dunes.model;

/**
 * Interfaz para las factorias que tienen una implementación para importar objetos desde XML.
 */
public interface XmlModelReader {

	/**
	 * Importa un objeto desde una cadena xml
	 * 
	 * @param aXmlString
	 *            cadena xml
	 * @return el objeto en la cadena xml
	 */
	public Object readFromXml(String aXmlString);

	/**
	 * Recupera el Id (id) de la cadena xml para el objeto en curso
	 */
	public String getExportedId();
	
	/**
	 * Recupera la version (version) de la cadena xml para el objeto en curso
	 */
	public String getExportedVersion();
	
}
