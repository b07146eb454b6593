package org.commonmark.node;

/**
 * Stand-in for the extended CommonMark node model, which cannot be had: a node of the parsed
 * tree. The prefix is the markup written before its content, the suffix the markup after it.
 */
public abstract class Node implements Cloneable {

	private Node parent;

	private Node firstChild;

	private Node lastChild;

	private Node next;

	private String prefix;

	private String suffix;

	private boolean visited;

	public Node getParent() {
		return this.parent;
	}

	public Node getFirstChild() {
		return this.firstChild;
	}

	public Node getLastChild() {
		return this.lastChild;
	}

	public Node getNext() {
		return this.next;
	}

	public boolean hasNext() {
		return this.next != null;
	}

	/**
	 * Adds a node that is not yet in a tree as the last child.
	 */
	public void appendChild(Node child) {
		// Unlike commonmark-java, which unlinks the child first, this stub keeps the child's old
		// next link and records no previous sibling.
		child.parent = this;
		if (this.lastChild == null) {
			this.firstChild = child;
		} else {
			this.lastChild.next = child;
		}
		this.lastChild = child;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean isVisited() {
		return this.visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	/**
	 * A shallow copy: the copy shares parent, children and siblings with this node.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
