package ch.dunes.model.debugger;

import ch.dunes.util.ObjectCompare;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BreakpointHelper {

	/**
	 * Returns a list of breakpoints that are relevant for a certain element.
	 * @param input list of breakpoints
	 * @param elementId id of the element to filter for
	 * @param elementName name of the element to filter for
	 * @return a list with breakpoints that are relevant for a certain element
	 */
	public static List<Breakpoint> getReleventBreakpoints(List<Breakpoint> input, String elementId, String elementName) {

		// This works on a copy, so the caller's list is left unchanged. A null input list throws
		// NullPointerException.
		Vector<Breakpoint> others = new Vector<Breakpoint>(input);
		
		// Removes all unknown breakpoints. In this context 'known' means
		// the id as well as the name are the same.
		//
		Iterator<Breakpoint> iter = others.iterator();
		while(iter.hasNext()) {
			Breakpoint bp = iter.next();
			
			// elementId is matched against each breakpoint's workflow id. The result is empty if
			// nothing matches.
			if(!ObjectCompare.equals(bp.getWorkflowId(), elementId) || !ObjectCompare.equals(bp.getElementName(), elementName)) {
				iter.remove();
			}
		}
		return others;
		
	}
}
