/*
 * Carries per-conversion settings for convertors: a Mode, an authorized-only flag, a flag for
 * default values on null, and optional cycle tracking. For cycle tracking, references maps each
 * converted object to the holders that referenced it. addReference records a holder, and when the
 * object was already seen it first walks that map through hasCycle.
 */
package ch.dunes.model.type;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Allow to check for cyclic object storage.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ConvertorContext implements Serializable {

    private static final long serialVersionUID = 1L;

    // Shared preset contexts. Because the flags have setters, changing a flag on one of these
    // constants changes it for every caller that uses that constant.
    public static final ConvertorContext SERVER_CONTEXT = new ConvertorContext(Mode.Server);
    public static final ConvertorContext REMOTE_CONTEXT = new ConvertorContext(Mode.Remote);

    public static enum Mode {
        Normal, Server, Remote;
    }

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SERVER = 1;
    public static final int MODE_REMOTE = 2;

    // Both transient fields come back null after deserialization, which is why hasCycle and
    // addReference recreate them before use.
    private transient Hashtable references;
    private Mode mode;
    private transient Vector inTreatment;

    private boolean authorizedOnly;
    private boolean checkCycle = false;
    private boolean useDefaultValueForNull = false;

    public ConvertorContext() {
        this(Mode.Normal);
    }

    public ConvertorContext(final Mode mode) {
        references = new Hashtable();
        this.mode = mode;
        inTreatment = new Vector();

    }

    // Depth-first walk from the given holders up through their own recorded holders, with
    // inTreatment as the visited set. It returns true as soon as any holder is met a second time.
    // The reference argument is only passed along to the recursive calls.
    private boolean hasCycle(final Object reference, final Vector parents) {
        if (!checkCycle) { // cycle checking is disabled by default
            return false;
        }
        if (references == null) {
            references = new Hashtable();
        }
        if (inTreatment == null) {
            inTreatment = new Vector();
        }
        for (final Object object : parents) {

            if (inTreatment.contains(object)) {
                return true;
            }
            inTreatment.add(object);
            final Vector newParents = (Vector) references.get(object);
            if (newParents != null) {
                final boolean subRet = hasCycle(reference, newParents);
                if (subRet) {
                    return true;
                }
            }
        }
        return false;
    }

    // Synchronized because inTreatment is shared scratch state that hasCycle fills. It is cleared
    // before and after each walk, so marks from one check never carry into the next.
    public synchronized void addReference(final Object o, final Object holder) throws CyclicConvertionException {
        if (!checkCycle) { // cycle checking is disabled by default
            return;
        }

        if (references == null) {
            references = new Hashtable();
        }

        if (inTreatment == null) {
            inTreatment = new Vector();
        }

        // The walk runs only for an object already in the map, starting from the holders recorded
        // for it. A cycle aborts with CyclicConvertionException naming the object's class.
        if (references.get(o) != null) {
            final Vector parents = (Vector) references.get(o);
            inTreatment.clear();
            final boolean cycle = hasCycle(o, parents);
            inTreatment.clear();
            if (cycle) {
                throw new CyclicConvertionException("Cycle found in convertion for object class : " + o.getClass());
            }
            parents.add(holder);
        }
        // Stores a fresh list containing just this holder under the object as its key.
        final Vector parents = new Vector();
        parents.add(holder);
        references.put(o, parents);
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isAuthorizedOnly() {
        return authorizedOnly;
    }

    public void setAuthorizedOnly(final boolean authorizedOnly) {
        this.authorizedOnly = authorizedOnly;
    }

    public void setUseDefaultValueForNull(final boolean useDefaultValueForNull) {
        this.useDefaultValueForNull = useDefaultValueForNull;
    }

    public boolean isUseDefaultValueForNull() {
        return useDefaultValueForNull;
    }
}
