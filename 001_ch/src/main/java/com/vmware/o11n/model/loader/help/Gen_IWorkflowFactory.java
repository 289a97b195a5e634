/*
 * Prints to standard output a forwarding implementation of IWorkflowFactory whose generated
 * methods return null, or do nothing, when originalProxy is null.
 */
package com.vmware.o11n.model.loader.help;

import ch.dunes.model.workflow.IWorkflowFactory;

public class Gen_IWorkflowFactory {
	
	public static void main( String[] args ) {
		GenerateCodeForInterface gen = new GenerateCodeForInterface();
		gen.setThrowNull(false);
		gen.setInterfaceClazz(IWorkflowFactory.class);
		gen.setProxyName("originalProxy");
		gen.generate();
		gen.dump(System.out);
		
	}

}
