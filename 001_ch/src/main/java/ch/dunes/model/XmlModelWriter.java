package ch.dunes.model;

/**
 * Interfaz para las factorias que tienen una implementación para exportar objetos a XML.
 */
public interface XmlModelWriter {

	/**
	 * Exportar un objeto a xml
	 * 
	 * @return el objeto en su forma xml
	 */
	public String writeAsXml(Object aObject);

}
