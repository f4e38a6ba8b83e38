/*
 * Builds a call tree in which each node wraps a ProfileNode and keeps its children as a singly
 * linked list through firstChild and nextSibling. addChild folds a new child into an existing
 * sibling whose whole subtree matches it, adding the counts, and otherwise prepends the child.
 * writeTo then serializes each node depth-first through a ProfileWriter and restores the order in
 * which children were added.
 */
package com.obnefen.p4.runtime;

import java.io.IOException;

public class CallTreeNode {
	private final CallTreeNode parent;

        private final ProfileNode node;

	private CallTreeNode firstChild;

	private CallTreeNode nextSibling;

	/**
	 * Number of identical subtrees folded into this one; mergeFrom adds the other node's count, so
	 * two merged single nodes give 2.
	 */
	private int count = 1;

	private int childCount = 0;

        /**
         * True when this node or any descendant added through addChild carries info; non-compact
         * output keeps a child with zero time only if this is set.
         */
        private boolean active;

	public CallTreeNode(CallTreeNode parent, ProfileNode node) {
		this.parent = parent;
                this.node = node;
                this.active = node.getInfo() != null;
	}

        public CallSiteProfile getRecorder() {
            return node.getRecorder();
        }

        public void addChild(CallTreeNode child) {
		for (CallTreeNode p = firstChild; p != null; p = p.nextSibling) {
			if (p.isSameAs(child)) {
				p.mergeFrom(child);
				return;
			}
		}
		child.nextSibling = firstChild;
		firstChild = child;
		childCount++;
                active |= child.active;
	}

	/**
	 * Structural equality: the nodes must match by equalsNode, and the child lists must match
	 * pairwise in list order and have the same length.
	 */
	boolean isSameAs(CallTreeNode that) {
		if (!this.node.equalsNode(that.node)) return false;
		CallTreeNode p1 = this.firstChild;
		CallTreeNode p2 = that.firstChild;
		while (p1 != null) {
			if (p2 == null || !p1.isSameAs(p2)) return false;
                        p1 = p1.nextSibling;
                        p2 = p2.nextSibling;
                }
		return p1 == p2;
	}

	/**
	 * Precondition: isSameAs(that) holds, so both child lists have the same length and this walk
	 * can pair them one to one.
	 */
	void mergeFrom(CallTreeNode that) {
		this.count += that.count;
		CallTreeNode p1 = this.firstChild;
		CallTreeNode p2 = that.firstChild;
		while (p1 != null) {
                    p1.mergeFrom(p2);
                    p1 = p1.nextSibling;
                    p2 = p2.nextSibling;
                }
	}

	public void writeTo(ProfileWriter out) throws IOException {
                out.writeMethod(node.getRecorder().getOperation());
                out.writeInt(count);
		out.writeLong(node.getTime());
                out.writeInfo(node.getInfo());
                // Compact output writes every child. Otherwise children with zero time and no info
                // below them are dropped, and the count written is the number kept.
                if (childCount == 0 || out.isCompact()) {
                    out.writeInt(childCount);
                    writeChildren(firstChild, out);
                } else {
                    CallTreeNode result[] = new CallTreeNode[childCount];
                    int len = 0;
                    for (CallTreeNode p = firstChild; p != null; p = p.nextSibling) {
                        if (p.node.getTime() > 0 || p.active) result[len++] = p;
                    }
                    out.writeInt(len);
                    // Children were prepended, so walking the array backwards writes them in the
                    // order they were added, as writeChildren does.
                    for (int i = len-1; i >= 0; i--) result[i].writeTo(out);
                }
        }

	/**
	 * Recurses to the end of the sibling list before writing, which reverses the prepend order.
	 */
	private void writeChildren(CallTreeNode child, ProfileWriter out)
			throws IOException {
		if (child == null) return;
		writeChildren(child.nextSibling, out);
		child.writeTo(out);
	}
}
