package ch.dunes.model.pkg;

import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.workflow.WorkflowCategory;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One level of the category stack of a packaged element: the name and description of a category,
 * detached from the category object itself.
 */
public class CategoryElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;

	public CategoryElement() {
	}

	public CategoryElement(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public CategoryElement(WorkflowCategory category) {
		this(category.getName(), category.getDescription());
	}

	public CategoryElement(PolicyTemplateCategory category) {
		this(category.getName(), category.getDescription());
	}

	public CategoryElement(ScriptModuleCategory category) {
		this(category.getName(), category.getDescription());
	}

	public CategoryElement(ConfigurationElementCategory category) {
		this(category.getName(), category.getDescription());
	}

	public CategoryElement(ResourceElementCategory category) {
		this(category.getName(), category.getDescription());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The "entry" fragment read back by the category-stack reader of the older package format; a
	 * null name or description writes no element.
	 */
	public String getXml() {
		StringBuffer xml = new StringBuffer("<entry>");
		if (name != null)
			xml.append("<name>").append(StringEscapeUtils.escapeXml(name)).append("</name>");
		if (description != null)
			xml.append("<desc>").append(StringEscapeUtils.escapeXml(description)).append("</desc>");
		xml.append("</entry>\n");
		return xml.toString();
	}
}
