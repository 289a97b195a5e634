/*
 * Holds one related object; setObject marks it loaded, and getObject throws until then or after
 * invalidate.
 */
package ch.dunes.model;

public class ModelObjectRelationToOne<T> extends ModelObjectRelation<T> {

	private static final long serialVersionUID = 1L;
	
	private transient T object;
	
	public synchronized void setObject(T object) {
		this.object = object;
		markLoaded();
	}

	public synchronized T getObject() {
		assertLoaded();
		return object;
	}
}
