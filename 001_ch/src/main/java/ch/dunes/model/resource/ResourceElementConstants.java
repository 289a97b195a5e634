/*
 * Holds shared entry-name strings, both located under the VSO-RESOURCE-INF path.
 */
package ch.dunes.model.resource;

public interface ResourceElementConstants {
    public static final String ATTRIBUTE_BASE_ENTRY_NAME = "VSO-RESOURCE-INF/attribute_";
    public static final String INFO_DATA_NAME = "VSO-RESOURCE-INF/data";
}
