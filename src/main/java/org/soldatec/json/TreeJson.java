/*
 * Turns a flat list of rows, each either a TreeNode or a Map converted by TreeNode.fromRow, into a
 * nested JSON array of tree nodes by matching each node's parent to an id. getJson starts from the
 * id passed in params, or from the nodes whose parent is null, and getChildrenJson recurses into
 * the children of each match.
 */
package org.soldatec.json;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeJson implements IJson {
	/**
	 * Rescans the whole list at every level, so each emitted node costs one full pass; a null or
	 * empty list, or no matching row, yields "[]".
	 */
	private String getChildrenJson(List resData, String parent) {
		String json = "[";
		if (resData != null) {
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
						String text = node.getText();
						if (text != null) {
							// replaceAll with the regex \n drops newlines first, then backslashes
							// and double quotes are escaped.
							text = text.replaceAll("\\n", "").replace("\\", "\\\\").replace("\"", "\\\"");
						}
						json += ",\"text\":\"" + text + "\"";
					}
					if (node.getIconCls() != null) {
						json += ",\"iconCls\":\"" + node.getIconCls() + "\"";
					}
					if (node.getChecked() != null) {
						json += ",\"checked\":" + node.getChecked();
					}
					String childrenJson = getChildrenJson(resData, node.getId());
					// A result longer than 2 characters means at least one child, since "[]" is
					// exactly 2.
					if (childrenJson != null && childrenJson.length() > 2) {
						json += ",\"children\":" + childrenJson;
					}
					// Leaf nodes are always set to "open"; nodes with children keep their own
					// state, if they have one.
					if (childrenJson != null && childrenJson.length() > 2) {
						if (node.getState() != null) {
							json += ",\"state\":\"" + node.getState() + "\"";
						}
					} else {
						json += ",\"state\":\"open\"";
					}
					if (node.getAttributes() != null && node.getAttributes().size() > 0) {
						json += ",\"attributes\":{\"tagtype\":\"tree\"";
						for (Iterator it_atr = node.getAttributes().keySet().iterator(); it_atr.hasNext();) {
							Object key = it_atr.next();
							Object value = node.getAttributes().get(key);
							if (value != null) {
								value = value.toString().replaceAll("\\n", "").replace("\\", "\\\\").replace("\"", "\\\"");
							}
							json += ",\"" + key + "\":\"" + value + "\"";
						}
						json += "}";
					}
					
					json += "},";
				}
			}
		}
		// Drops the comma left by the last entry, so "[{a},{b}," becomes "[{a},{b}" before the
		// closing bracket is added.
		if (json.lastIndexOf(",") == json.length() - 1) {
			json = json.substring(0, json.length() - 1);
		}
		json += "]";
		return json;
	}

	@Override
	public String getJson(List resData, Map params) {
		// params must be non-null; a missing id selects the nodes whose parent is null.
		Object id = params.get("id");
		String parent = (id == null) ? null : id.toString();
		String json = getChildrenJson(resData, parent);
		return json;
	}
}
