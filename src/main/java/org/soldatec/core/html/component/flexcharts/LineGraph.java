/*
 * Holds line chart settings in five string lists, three series styles plus values and links,
 * filled through set and add methods, while script rendering is handed to XYGraph.
 */
package org.soldatec.core.html.component.flexcharts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineGraph extends XYGraph implements IGraph {
	private List<String> line = new ArrayList();
	private List<String> line_hollow = new ArrayList();
	private List<String> line_dot = new ArrayList();

	private List<String> values = new ArrayList();

	private List<String> links = new ArrayList();

	public List<String> getLine() {
		return line;
	}

	/**
	 * Keeps the caller's list itself, so later addLine calls change that list; after passing null,
	 * addLine throws NullPointerException.
	 */
	public void setLine(List<String> line) {
		this.line = line;
	}

	public void addLine(String line) {
		this.line.add(line);
	}

	public List<String> getLine_dot() {
		return line_dot;
	}

	public void setLine_dot(List<String> line_dot) {
		this.line_dot = line_dot;
	}

	public void addLine_dot(String line) {
		this.line_dot.add(line);
	}

	public List<String> getLine_hollow() {
		return line_hollow;
	}

	public void setLine_hollow(List<String> line_hollow) {
		this.line_hollow = line_hollow;
	}

	public void addLine_hollow(String line_hollow) {
		this.line_hollow.add(line_hollow);
	}

	public List<String> getLinks() {
		return links;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}

	public void addLinks(String links) {
		this.links.add(links);
	}

	public void addLinks(List<String> links) {
		this.links.add(XYGraph.implode(",", links));
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public void addValues(String values) {
		this.values.add(values);
	}

	/**
	 * Joins the list into one entry through XYGraph.implode with a comma, so each call adds one
	 * series of values.
	 */
	public void addValues(List<String> values) {
		this.values.add(XYGraph.implode(",", values));
	}

	/**
	 * Returns null rather than delegating to XYGraph.renderParams.
	 */
	public String renderParams() {
		return null;
	}

	public String renderJS(Map params) {
		return super.renderJS(params);
	}
}
