package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * A text note placed on the workflow graph, with its position, size and color.
 */
public class WorkflowNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private double m_graphX;
	private double m_graphY;
	private double m_graphWidth;
	private double m_graphHeight;
	private String m_itemColor;
	private String m_text;

	public double getGraphX() {
		return m_graphX;
	}

	public void setGraphX(double x) {
		m_graphX = x;
	}

	public double getGraphY() {
		return m_graphY;
	}

	public void setGraphY(double y) {
		m_graphY = y;
	}

	public double getGraphWidth() {
		return m_graphWidth;
	}

	public void setGraphWidth(double width) {
		m_graphWidth = width;
	}

	public double getGraphHeight() {
		return m_graphHeight;
	}

	public void setGraphHeight(double height) {
		m_graphHeight = height;
	}

	/**
	 * Null when the note has the default color.
	 */
	public String getItemColor() {
		return m_itemColor;
	}

	public void setItemColor(String color) {
		m_itemColor = color;
	}

	public String getText() {
		return m_text;
	}

	public void setText(String text) {
		m_text = text;
	}
}
