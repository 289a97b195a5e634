package ch.dunes.scripting.jsmodel;

/**
 * A Generic JavaScript interface containing
 * useful constants
 */
public interface JSUtilities
{
	/** The vendor for VMWare Entities */
	public static final String VENDOR_VMWARE = "vmware.com";

	/** The vendor for Microsoft Entities */
	public static final String VENDOR_MICROSOFT = "microsoft.com";

	/** The vendor for Dunes Entities */
	public static final String VENDOR_DUNES = "dunes.ch";
}
