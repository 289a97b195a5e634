/*
 * Writes debug-level log lines that describe workflow items, their sub-elements, token attributes
 * and token state, all through a logger the caller passes in. Both item methods log a header line,
 * then send the in and out bindings through the shared private binding printer, which indents each
 * binding under its heading. Nothing here changes the objects it reads.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;

public class WorkflowDisplayer {
	
	public static void displayWorkflowItem(Logger log, WorkflowItem wfItem) {
		log.debug("WorkflowItem [" + wfItem.getName()+ "] of type '" + wfItem.getClass().getName() + "'");
		log.debug("\tInBinding:");
		displayBinding(log, wfItem.getInBinding());
		log.debug("\tOutBinding:");
		displayBinding(log, wfItem.getOutBinding());		
	}
	
	public static void displayWorkflowItemSubElement(Logger log, WorkflowItemSubElement wfItem) {
		log.debug("WorkflowItemSubElement [" + wfItem.getName() + "]");
		log.debug("\tInBinding:");
		displayBinding(log, wfItem.getInBinding());		
		log.debug("\tOutBinding:");
		displayBinding(log, wfItem.getOutBinding());	
	}
	
	/**
	 * A null collection and an empty one are treated alike and produce a single "No binding" line.
	 * Otherwise each element is cast to BindingElement, so an element of any other type throws
	 * ClassCastException.
	 */
	private static void displayBinding(Logger log, Collection bindings) {
		if (bindings != null && bindings.size() > 0) {
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				BindingElement element = (BindingElement)iter.next();
				log.debug("\t\tBinding '" + element.getBindName() + "' [expName: '" + element.getExportName() + "']");
			}	
		} else {
			log.debug("\t\tNo binding");
		}
	}
	
	/**
	 * Unlike the binding printer, this logs nothing at all when the collection is null or empty.
	 */
	public static void displayWorkflowTokenAttributes(Logger log, Collection atts) {
		if (atts != null && atts.size() > 0) {
			Iterator iter = atts.iterator();
			while (iter.hasNext()) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next(); 
				log.debug("\t\tAttribute '" + att.getName() + "' = '" + att.getValue() + "'");
			}
		}
	}
	
	public static void displayItemNameStack(Logger log, WorkflowToken token) {
		// Any exception thrown while reading the token's fields is caught and logged at debug
		// level, so a display failure never reaches the caller.
		try {
			log.debug("ItemNameStack : '" + token.getItemNameStack() + "' - Exception : '" + token.getException() + "' (" + token.getId() + ") - GlobalState : '" + token.getGlobalState() + "'");
		} catch (Exception ex) {
			log.debug("Unable to display item stack", ex);
		}
	}
}
