/*
 * Stand-in for the licence library, which cannot be had. It always refuses: no licence is ever
 * valid and no serial number passes a check.
 */
package com.vmware.licensecheck;

/**
 * Source of the licence data a serial number is checked against.
 */
public interface IDLFFactory {
}
