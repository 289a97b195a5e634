/*
 * Collects error and warning statuses raised while a ModuleLoader works, and mirrors each addition
 * or removal into a RefreshDelta while one is attached. startProblemCollecting binds the reporter
 * to the calling thread through a ThreadLocal, so the static reportError can find it without a
 * reference. stopProblemCollecting must then run on that same thread to unbind it. Statuses given
 * no model are filed under the loader itself, and the purge methods drop statuses by model or by
 * resource.
 */
package com.vmware.o11n.model.loader;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProblemReporter implements Iterable<Status> {

    /**
     * Copy-on-write set: the purge loops iterate over a snapshot, so removing entries during
     * iteration is allowed. Status does not override equals, so two statuses with identical fields
     * are kept as separate entries.
     */
    final protected Set<Status> problems = new CopyOnWriteArraySet<Status>();

    private final ModuleLoader loader;

    private static final ThreadLocal<ProblemReporter> currentCollector = new ThreadLocal<ProblemReporter>();

    private RefreshDelta refreshDelta;

    private Thread ownerThread;

    public ProblemReporter(ModuleLoader loader) {
	assert (loader != null);
	this.loader = loader;
    }

    /**
     * Add a status to current status list. Set resource parameter to null if you want to associate the status to the whole module.
     * 
     * @param model
     *            model that is in error. null for whole loader
     * @param resource
     *            resource which contains the error, null for global status
     */
    protected void addStatus(Status.Severity severity, String message, Object model, URI resource) {
	assert (severity != null);
	assert (message != null);
	if (model == null) {
	    model = loader;
	}
	Status status = new Status(severity, message, model, resource);
	problems.add(status);
	if (refreshDelta != null) {
	    refreshDelta.add(status);
	}
    }

    /**
     * A null model matches the statuses that addStatus filed under the loader.
     */
    public void purgeModel(Object model) {
	if (model == null) {
	    model = loader;
	}
	for (Status status : problems) {
	    if (status.getModel().equals(model)) {
		removeStatus(status);
	    }
	}
    }

    private void removeStatus(Status status) {
	problems.remove(status);
	if (refreshDelta != null) {
	    refreshDelta.remove(status);
	}
    }

    /**
     * With cleanSubResourcesAsWell, any status whose resource string starts with the given one is
     * removed too. For example, purging file:/pkg also removes a status for file:/pkg/a.xml.
     */
    public void purgeResource(URI resource, boolean cleanSubResourcesAsWell) {
	String resourceStringForm = resource.toString();
	for (Status status : problems) {
	    URI currentResource = status.getResource();
	    if (resource.equals(currentResource)) {
		removeStatus(status);
	    } else {
		if (cleanSubResourcesAsWell) {
		    if (currentResource != null && currentResource.toString().startsWith(resourceStringForm)) {
			removeStatus(status);
		    }
		}
	    }
	}
    }

    /**
     * Clears all statuses without passing the removals to an attached delta, unlike the other
     * purge methods.
     */
    public void purgeAll() {
	problems.clear();
    }

    public Iterator<Status> iterator() {

	return Collections.unmodifiableSet(problems).iterator();
    }

    /**
     * hasNext looks ahead and buffers the next element accepted by select. next returns that
     * buffer and clears it, so calling next without hasNext returns null.
     */
    private abstract class FilterIterator<T> implements Iterator<T> {

	private final Iterator<T> delegate;

	private T next;

	public FilterIterator(Iterator<T> delegate) {
	    this.delegate = delegate;
	}
		
	public boolean hasNext() {
	    while (next==null){
		if (delegate.hasNext()){
		    T nextCandidate = delegate.next();
		    if (select(nextCandidate)){
			next = nextCandidate;
		    }
		}
		else {
		    break;
		}
	    }
	    return next!=null;
	}

	protected abstract boolean select(T candidate); 

	public T next() {
	    T _next = next;
	    next=null;
	    return _next;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
		
    }
    
    public Iterator<Status> iteratorFor(final Object model) {
	return new FilterIterator<Status>(problems.iterator()) {
	    @Override
	    protected boolean select(Status candidate) {
		return candidate.getModel().equals(model);
	    }	
	};
    }

    /**
     * Throws IllegalStateException if this thread already has a collector or this reporter is
     * already owned by a thread, so collection cannot nest.
     */
    public void startProblemCollecting(RefreshDelta delta) {
	if (currentCollector.get() != null || ownerThread!=null) {
	    throw new IllegalStateException();
	}
	this.refreshDelta = delta;
	currentCollector.set(this);
	ownerThread = Thread.currentThread();
    }

    /**
     * The delta is detached first, so mirroring stops even when the check then throws
     * IllegalStateException because this thread's collector is absent or is a different reporter.
     */
    public void stopProblemCollecting() {
	refreshDelta = null;
	if (currentCollector.get() == null || currentCollector.get() != this) {
	    throw new IllegalStateException();
	}
	currentCollector.set(null);
	ownerThread = null;
    }

    /**
     * Fails with IllegalStateException, through getCurrent, when called outside a start/stop pair
     * on this thread.
     */
    public static void reportError(String message, Object model, URI resource) {
	ProblemReporter collector = getCurrent();
	collector.addStatus(Status.Severity.Error, message, model, resource);
    }

    public static ProblemReporter getCurrent() {
	ProblemReporter collector = currentCollector.get();
	if (collector == null) {
	    throw new IllegalStateException();
	}
	return collector;
    }

}
