/*
 * Declares a settable locked flag, with integer codes for both states.
 */
package ch.dunes.model.dunes;

public interface ILockable {

    public static final int UNLOCKED = 0;
    public static final int LOCKED = 1;

    public void setLocked(boolean b);

    public boolean isLocked();

}
