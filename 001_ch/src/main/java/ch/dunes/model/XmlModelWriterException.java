/*
 * Unchecked exception that carries a message and the exception that caused it.
 */
package ch.dunes.model;

public class XmlModelWriterException extends RuntimeException  {

	
	private static final long serialVersionUID = 1L;


	public XmlModelWriterException(String msg, Exception e) {
		super(msg,e);
	}
}
