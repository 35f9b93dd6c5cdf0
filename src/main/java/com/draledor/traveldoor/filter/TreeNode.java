/*
 * Holds one tree node: an integer id, a name, a selection flag and a child list, all set through
 * plain accessors with no checks.
 */
package com.draledor.traveldoor.filter;

import java.util.ArrayList;

public class TreeNode {
	private int nodeId;
	private String name;
	/**
	 * A boxed Boolean, so getSelected returns null until it is set, and unboxing that null throws
	 * NullPointerException.
	 */
	private Boolean selected;
	private ArrayList<TreeNode> children;
	
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}	
	
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setChildren(ArrayList<TreeNode> children) {
		this.children = children;
	}
	
	public String getName() {
		return name;
	}
	
	public Boolean getSelected() {
		return selected;
	}
	
	public ArrayList<TreeNode> getChildren() {
		return children;
	}
	
}
