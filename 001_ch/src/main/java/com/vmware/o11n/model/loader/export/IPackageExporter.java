/*
 * Interface with no members, so implementers take on no methods.
 */
package com.vmware.o11n.model.loader.export;

public interface IPackageExporter {
}
