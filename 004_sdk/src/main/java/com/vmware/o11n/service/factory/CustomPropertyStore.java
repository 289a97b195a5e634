package com.vmware.o11n.service.factory;

import ch.dunes.model.CustomProperty;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom properties: values stored under a key for any object of the server, kept in memory.
 * Their queries name the columns of a property: "refObjId" (the owner's id), "refObjType" (the
 * owner's type) and "propKey" (the key).
 */
public class CustomPropertyStore implements VSOFactoryStore.QueryPart {

	private static final String TYPE = "CustomProperty";

	private final Map<String, CustomProperty> m_properties = new ConcurrentHashMap<String, CustomProperty>();

	/**
	 * The property gets an id of its own.
	 */
	public CustomProperty insertCustomProperty(CustomProperty property) {
		property.setId(UUID.randomUUID().toString(), true);
		m_properties.put(property.getId(), property);
		return property;
	}

	/**
	 * @return the property, null when there is none of that id
	 */
	public CustomProperty getCustomPropertyForId(String id) {
		return id == null ? null : m_properties.get(id);
	}

	public void updateCustomProperty(CustomProperty property) {
		m_properties.put(property.getId(), property);
	}

	public void deleteCustomProperty(CustomProperty property) {
		m_properties.remove(property.getId());
	}

	/**
	 * @return the keys the properties use, sorted
	 */
	public Collection<String> getAllCustomPropertyPossibleKeys() {
		Set<String> keys = new TreeSet<String>();
		for (CustomProperty property : m_properties.values()) {
			keys.add(property.getKey());
		}
		return new ArrayList<String>(keys);
	}

	@Override
	public DunesQueryResult query(String type, DunesQuery query) throws DunesQueryFormatException {
		if (!TYPE.equals(type)) {
			return null;
		}
		List<Row> rows = new ArrayList<Row>();
		for (CustomProperty property : m_properties.values()) {
			rows.add(new Row(property));
		}
		List<CustomProperty> properties = new ArrayList<CustomProperty>();
		for (Row row : VSOFactoryStore.matching(rows, query)) {
			properties.add(row.m_property);
		}
		return new DunesQueryResult(properties, properties.size());
	}

	/**
	 * A property as its queries see it.
	 */
	public static class Row {

		private final CustomProperty m_property;

		Row(CustomProperty property) {
			m_property = property;
		}

		public String getRefObjId() {
			return m_property.getOwnerId();
		}

		public String getRefObjType() {
			return m_property.getOwnerType();
		}

		public String getPropKey() {
			return m_property.getKey();
		}
	}
}
