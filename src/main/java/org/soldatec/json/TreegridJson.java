/*
 * Builds the nested JSON array for a tree grid from a flat list of TreeNode objects or Maps
 * converted by TreeNode.fromRow, always starting at the nodes whose parent is null. Each node's
 * attributes are written twice: flattened into the node as grid columns, and nested under
 * "attributes". All children are included by recursing on the node id.
 */
package org.soldatec.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreegridJson implements IJson {
	/**
	 * resData must be non-null. The whole list is rescanned for each emitted node, and the result
	 * is "[]" when no row has this parent.
	 */
	private String getChildrenJson(List resData, String parent) {
		String json = "[";
		for (Iterator it = resData.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof Map) {
				obj = TreeNode.fromRow((Map) obj);
			}
			if (!(obj instanceof TreeNode)) {
				continue;
			}
			TreeNode node = (TreeNode) obj;
			String nodeParent = node.getParent();
			if ((nodeParent == null && parent == null) || (nodeParent != null && nodeParent.equals(parent))) {

				json += "{\"tagtype\":\"tree\"";
				if (node.getId() != null) {
					json += ",\"id\":\"" + node.getId() + "\"";
				}
				if (node.getText() != null) {
					json += ",\"text\":\"" + escape(node.getText()) + "\"";
				}
				if (node.getIconCls() != null) {
					json += ",\"iconCls\":\"" + escape(node.getIconCls()) + "\"";
				}
				if (node.getState() != null) {
					json += ",\"state\":\"" + escape(node.getState()) + "\"";
				}
				if (node.getChecked() != null) {
					json += ",\"checked\":" + node.getChecked();
				}
				if (node.getAttributes() != null && node.getAttributes().size() > 0) {
					for (Iterator it_atr = node.getAttributes().keySet().iterator(); it_atr.hasNext();) {
						Object key = it_atr.next();
						// Skips attribute keys that would repeat the node fields written just
						// above.
						if (key.equals("id") 
								|| key.equals("text") 
								|| key.equals("state") 
								|| key.equals("iconCls") 
								|| key.equals("checked")) {
							continue;
						}
						Object value = node.getAttributes().get(key);
						// A null attribute value is written here as the text "null", because
						// escape uses String.valueOf.
						json += ",\"" + escape(key) + "\":\"" + escape(value) + "\"";
					}
				}
				
				if (node.getAttributes() != null && node.getAttributes().size() > 0) {
					json += ",\"attributes\":{\"tagtype\":\"tree\"";
					for (Iterator it_atr = node.getAttributes().keySet().iterator(); it_atr.hasNext();) {
						Object key = it_atr.next();
						Object value = node.getAttributes().get(key);
						if (value == null) {
							value = "";
						}
						// The regex matches a double quote, so each one becomes a single quote
						// before escaping; a null value becomes the empty string rather than
						// "null".
						value = value.toString().replaceAll("\\\"", "'");
						json += ",\"" + key + "\":\"" + escape(value) + "\"";
					}
					json += "}";
				}
				String childrenJson = getChildrenJson(resData, node.getId());
				// Children are added only when the array holds at least one node, that is, when it
				// is longer than "[]".
				if (childrenJson != null && childrenJson.length() > 2) {
					json += ",\"children\":" + childrenJson;
				}
				json += "},";
			}
		}
		// Removes the comma after the last node before the array is closed.
		if (json.lastIndexOf(",") == json.length() - 1) {
			json = json.substring(0, json.length() - 1);
		}
		json += "]";
		return json;
	}

	private static String escape(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String getJson(List resData, Map params) {
		// params is not consulted, so the whole tree is always returned.
		String json = getChildrenJson(resData, null);
		return json;
	}
}
