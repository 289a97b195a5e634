/*
 * Reads and writes an object's allowed operations as one string.
 */
package ch.dunes.model;

public interface IOperationsVerifier {

	public String getAllowedOperations();

	public void setAllowedOperations(String v);

}
