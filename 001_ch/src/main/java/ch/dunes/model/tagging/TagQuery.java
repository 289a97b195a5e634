/*
 * Fluent builder for a tag search: an optional object type, a set of tag conditions and a client.
 * Each setter returns this so calls chain, for example ofType then hasTag then using.
 */
package ch.dunes.model.tagging;

import ch.dunes.model.IVSOFactory;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class TagQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	/**
	 * Kept in a TreeSet, so conditions are ordered by HasTagCondition's natural ordering and ones
	 * that compare equal collapse into one.
	 */
	private Set<HasTagCondition> conditions = new TreeSet<HasTagCondition>();

	/**
	 * Transient, so it is not serialized and is null after deserialization until using is called
	 * again.
	 */
	private transient IVSOFactory client;

	public TagQuery() {
		type = null;
	}

	public TagQuery ofType(String type) {
		this.type = type;
		return this;
	}

	public String getType() {
		return type;
	}

	
	public TagQuery hasTag(String tag, String value) {
		conditions.add(new HasTagCondition(tag, value, false));
		return this;
	}

	public TagQuery hasGlobalTag(String tag, String value) {
		conditions.add(new HasTagCondition(tag, value, true));
		return this;
	}

	public TagQuery has(HasTagCondition... cond) {
		for (HasTagCondition t : cond) {
			conditions.add(t);
		}
		return this;
	}

	public Set<HasTagCondition> getConditions() {
		// Returns a copy, so callers cannot change the query's own conditions through it.
		return new TreeSet<HasTagCondition>(conditions);
	}

	public TagQuery using(IVSOFactory client) {
		this.client = client;
		return this;
	}

	/**
	 * Gets the client associated with this query.
	 * 
	 * @return The client associated with this query or null if not set.
	 */
	public IVSOFactory getClient()
	{
		return client;
	}
	

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("type="+type+", ");
		sb.append("conditions=");
		sb.append("[");
		sb.append(conditions);
		sb.append("]");
		return sb.toString();
	}
}
