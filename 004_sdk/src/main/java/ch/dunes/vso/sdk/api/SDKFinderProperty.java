package ch.dunes.vso.sdk.api;

import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A property of a plug-in finder: the attribute shown for the found objects, read either from a
 * bean property or through an accessor expression.
 */
public class SDKFinderProperty {

	private static final Logger log = LoggerFactory.getLogger(SDKFinderProperty.class);

	private final String attributeName;
	private final String displayName;
	private final String beanProperty;
	private final String propertyAccessor;
	private String description;
	private boolean showInColumn;
	private boolean showInDescription;
	private boolean hidden;
	private String possibleResultType;

	/**
	 * Compiled form of the property accessor, built on first use.
	 */
	private Object propertyAccessorTree;

	/**
	 * @param attributeName name of the attribute
	 * @param displayName name shown to users
	 * @param beanProperty bean property to read, or null
	 * @param propertyAccessor accessor expression evaluated on the object, or null
	 */
	public SDKFinderProperty(String attributeName, String displayName, String beanProperty, String propertyAccessor) {
		this.attributeName = attributeName;
		this.displayName = displayName;
		this.beanProperty = beanProperty;
		this.propertyAccessor = propertyAccessor;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getBeanProperty() {
		return beanProperty;
	}

	public String getPropertyAccessor() {
		return propertyAccessor;
	}

	/**
	 * @return the compiled property accessor, or null when there is none or it does not compile
	 */
	public synchronized Object getPropertyAccessorTree() {
		if (propertyAccessorTree == null && propertyAccessor != null) {
			try {
				propertyAccessorTree = Reflector.parseExpression(propertyAccessor);
			} catch (ReflectorException e) {
				log.warn("Finder property '" + attributeName + "', unable to parse the property-accessor '" + propertyAccessor + "'", e);
			}
		}
		return propertyAccessorTree;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShowInColumn() {
		return showInColumn;
	}

	public void setShowInColumn(boolean showInColumn) {
		this.showInColumn = showInColumn;
	}

	public boolean isShowInDescription() {
		return showInDescription;
	}

	public void setShowInDescription(boolean showInDescription) {
		this.showInDescription = showInDescription;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the finder type of the attribute's value, or null when unknown
	 */
	public String getPossibleResultType() {
		return possibleResultType;
	}

	public void setPossibleResultType(String possibleResultType) {
		this.possibleResultType = possibleResultType;
	}
}
