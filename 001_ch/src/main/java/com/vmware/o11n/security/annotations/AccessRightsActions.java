package com.vmware.o11n.security.annotations;

/**
 * The access right a factory method needs on the objects it touches; None asks for no right.
 */
public enum AccessRightsActions {
	None,
	View,
	Inspect,
	Edit,
	Execute,
	Admin
}
