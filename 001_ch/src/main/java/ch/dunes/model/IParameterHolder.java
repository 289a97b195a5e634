/*
 * Reads or wholesale replaces an object's raw, untyped list of parameters.
 */
package ch.dunes.model;

import java.util.List;

public interface IParameterHolder {

	 public List getParameters();
	 
	 public void setParameters(List _parameters);
}
