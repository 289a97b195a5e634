package ch.dunes.model.workflow;

import ch.dunes.model.XmlModelWriter;

/** 
* InputFormWriter provides access to write/output 
* a Workflow input form as XML
*/
public class InputFormWriter implements XmlModelWriter
{
	/**
	* Return the content of a given input form
	* in XML format.
	*
	* @param obj The input form to be written
	*
	* @return The content in XML as string.
	*/
	@Override
	public String writeAsXml (Object obj)
	{
          // Throws ClassCastException when obj is not a WorkflowInputForm.
          WorkflowInputForm inputForm = (WorkflowInputForm) obj;
		
          return inputForm.getContent();
	  
	} // writeAsXml
	
} // InputFormWriter
