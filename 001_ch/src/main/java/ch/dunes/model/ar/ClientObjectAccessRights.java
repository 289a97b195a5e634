/*
 * Serializable snapshot of the five permissions a client holds on one remote object. It is filled
 * either all at once by the five-argument constructor or flag by flag through the setters.
 * hasMaxRights and toString are derived from the flags alone.
 */
package ch.dunes.model.ar;

import java.io.Serializable;

/**
 * Class to contain client access rights on the remote VSO object.
 */
public class ClientObjectAccessRights implements Serializable
{
	private static final long serialVersionUID = 1L;

    /**
     * edit rights.
     */
    private boolean canEdit;

    /**
     * view rights.
     */
    private boolean canView;

    /**
     * inspect rights.
     */
    private boolean canInspect;

    /**
     * execute rights.
     */
    private boolean canExecute;


    /**
     * administrative rights.
     */
    private boolean canAdmin;


	/**
	 * Leaves every flag false by Java's default.
	 */
	public ClientObjectAccessRights()
	{
	}

    /**
     * The argument order is edit, view, inspect, execute, admin, which differs from the order of
     * AccessRights.RIGHTS, so callers must match positions carefully.
     */
    public ClientObjectAccessRights(boolean canEdit, boolean canView, boolean canInspect,
                                    boolean canExecute, boolean canAdmin)
    {
        this.canEdit = canEdit;
        this.canView = canView;
        this.canInspect = canInspect;
        this.canExecute = canExecute;
        this.canAdmin = canAdmin;
    }

    /**
     * Has possibility to edit the object
     * @return canEdit
     */
    public boolean canEdit()
    {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit)
    {
        this.canEdit = canEdit;
    }

    public boolean canView()
    {
        return canView;
    }

    public void setCanView(boolean read)
    {
        this.canView = read;
    }

    public boolean canInspect()
    {
        return canInspect;
    }

    public void setCanInspect(boolean canIspect)
    {
        this.canInspect = canIspect;
    }

    public boolean canAdmin()
    {
        return canAdmin;
    }

    public void setCanAdmin(boolean canAdmin)
    {
        this.canAdmin = canAdmin;
    }

    public boolean canExecute()
    {
        return canExecute;
    }

    public void setCanExecute(boolean canExecute)
    {
        this.canExecute = canExecute;
    }

    /**
     * True only when all five flags are set; a single false flag gives false.
     */
    public boolean hasMaxRights()
    {
    	return canEdit && canView && canInspect &&
    			canAdmin && canExecute;
    }

	@Override
	public String toString()
	{
		// Tags are appended in the fixed order admin, edit, run, inspect, view; for example, admin
		// and view set give "[admin][view]".
		StringBuilder sb = new StringBuilder();
		if (canAdmin)
		{
			sb.append("[admin]");
		}
		if (canEdit)
		{
			sb.append("[edit]");
		}
		if (canExecute)
		{
			sb.append("[run]");
		}
		if (canInspect)
		{
			sb.append("[inspect]");
		}
		if (canView)
		{
			sb.append("[view]");
		}

		// With no flag set the result is "[none]" instead of an empty string.
		if (!canView && !canAdmin && !canEdit && !canExecute && !canInspect)
		{
			sb.append("[none]");
		}

		return sb.toString();
	}
}
