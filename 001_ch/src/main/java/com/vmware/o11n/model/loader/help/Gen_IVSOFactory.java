/*
 * Prints to standard output a forwarding implementation of IVSOFactory whose generated methods
 * throw NullPointerException when originalProxy is null.
 */
package com.vmware.o11n.model.loader.help;

import ch.dunes.model.IVSOFactory;

public class Gen_IVSOFactory {

	public static void main(String[] args) {
		GenerateCodeForInterface gen = new GenerateCodeForInterface();
		gen.setThrowNull(true);
		gen.setInterfaceClazz(IVSOFactory.class);
		gen.setProxyName("originalProxy");
		gen.generate();
		gen.dump(System.out);
	}
	
}
