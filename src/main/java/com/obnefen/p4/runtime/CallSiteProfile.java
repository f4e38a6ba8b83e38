package com.obnefen.p4.runtime;

import com.obnefen.p4.runtime.util.IdentityMap;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Profile data for one call site: accumulated time, invocation count, the
 * call sites called from it and the slowest calls recorded below it.
 */
public class CallSiteProfile {
	private static final CallSiteProfile[] NO_SITES = {};
	private final CallSiteProfile parent;
	private CallSiteProfile nextContext;
	private final ProfiledMethod operation;
	private IdentityMap callees = null;

	public static final CallSiteProfile ROOT = new CallSiteProfile();

	private long totalTime;

	private int invocations;

	private CallSiteProfile() {
		parent = null;
		operation = ProfiledMethod.rootMethod;
	}

	CallSiteProfile(CallSiteProfile parent, ProfiledMethod child) {
		this.parent = parent;
		this.operation = child;
		loaderId = child.getProfiler().getContextClassLoaderID();
	}

	/**
	 * Never returns null, because callee always finds or creates a site.
	 */
	public CallSiteProfile findOrAddCallee(ProfiledMethod op) {
		CallSiteProfile callee = callee(op);
		if (callee == null)
			throw new IllegalStateException("getCalleeSite returns null");

		return callee;
	}

	/**
	 * Reads callees without locking. callees is never changed in place: a new map is filled and the
	 * field is reassigned under the lock, so a reader sees either the old value or the new one.
	 */
	public CallSiteProfile callee(ProfiledMethod op) {
		CallSiteProfile result = callees == null ? null : (CallSiteProfile) callees.lookup(op.identity, op);
		if (result == null) {
			CallSiteProfile newSite = new CallSiteProfile(this, op);
			IdentityMap newMap = new IdentityMap();
			synchronized (this) {
				// Another thread may have added the site since the unlocked read. In that case its
				// site wins and newSite is discarded.
				if (callees != null) {
					// Check for concurrent add..
					CallSiteProfile x = (CallSiteProfile) callees.lookup(op.identity, op);
					if (x != null)
						return x;

					newMap.putAll(callees);
				}
				newMap.put(op, newSite);
				callees = newMap;
			}
			return newSite;
		}

		// Under ROOT one method may have several sites, one per context class loader id, chained
		// through nextContext. A missing id gets a new site, which is linked in front of the chain
		// and stored as the new head.
		if (this == ROOT) {
			int id = op.getProfiler().getContextClassLoaderID();
			synchronized (this) {
				// Another thread may have stored a new head since the unlocked read.
				result = (CallSiteProfile) callees.lookup(op.identity, op);
				CallSiteProfile head = result;
				while (result.loaderId != id) {
					if (result.nextContext == null) {
						CallSiteProfile newNext = new CallSiteProfile(this, op);
						newNext.nextContext = head;
						IdentityMap newMap = new IdentityMap();

						newMap.putAll(callees);
						newMap.put(op, newNext);
						callees = newMap;
						return newNext;
					}
					result = result.nextContext;
				}
			}
		}

		if (result == null)
			throw new IllegalStateException();
		return result;
	}

	public void dump(PrintStream out, int indent) {
		for (int i = 0; i < indent; i++) {
			out.print(" ");
		}
		out.print(totalTime);
		out.print("ms; ");
		out.print(invocations);
		out.print("inv; ");
		operation.printTo(out);
		out.println();
		if (callees == null)
			return;

		CallSiteProfile[] callees = getChildren();
		for (int i = 0; i < callees.length; i++)
			callees[i].dump(out, indent + 2);
	}

	/**
	 * Only ROOT's total is recomputed. It becomes the sum of its direct children, including every
	 * nextContext entry.
	 */
	void updateTotalTime() {
		if (this != ROOT)
			return;

		if (callees == null)
			return;

		CallSiteProfile[] callees = getChildren();
		totalTime = 0;
		for (int i = 0; i < callees.length; i++) {
			totalTime += callees[i].totalTime;
		}
	}

	public void recordTime(long time) {
		invocations++;
		totalTime += time;
	}

	/**
	 * Field order: method, total time, invocations (as a long), loader id, children, then peaks.
	 * Peaks are written for sites directly under ROOT only.
	 */
	public void write(ProfileWriter w) throws IOException {
		w.writeMethod(operation);
		w.writeLong(totalTime);
		w.writeLong(invocations);
		w.writeInt(loaderId);
		CallSiteProfile[] children = getChildren();
		ProfileNode[] peaksCopy = null;
		long[] peakTimesCopy = null;
		int peakCountCopy = 0;
		// Peaks are taken and reset under the lock, so each is written once and new peaks go into
		// fresh arrays.
		synchronized (this) {
			peaksCopy = peaks;
			peakCountCopy = peakCount;
			peakTimesCopy = peakTimes;
			if (peakCount != 0) {
				peaks = new ProfileNode[PEAK_CAPACITY];
				peakTimes = new long[PEAK_CAPACITY];
				peakCount = 0;
			}
		}
		if (w.isCompact()) {
			w.writeInt(children.length);
			for (int i = 0; i < children.length; i++) {
				children[i].write(w);
			}
		} else {
			List valid = new ArrayList();
			for (int i = 0; i < children.length; i++) {
				if (children[i].getTotalTime() != 0)
					valid.add(children[i]);
			}
			w.writeInt(valid.size());
			for (int i = 0; i < valid.size(); i++) {
				CallSiteProfile p = (CallSiteProfile) valid.get(i);
				if (p.getTotalTime() != 0)
					p.write(w);
			}
		}
		if (parent == ROOT) {
			w.writeInt(peakCountCopy);
			for (int i = 0; i < peakCountCopy; i++) {
				CallTreeNode node = buildPeakStack(peaksCopy[i]);
				w.writeLong(peakTimesCopy[i]);
				node.writeTo(w);
			}
		}
	}
	/**
	 * Walks from the peak toward the root via getParentNode. If a parent's site is not a child of
	 * the current node's site, the current node is closed into the last open one. With none open,
	 * the stack cannot be rebuilt and IOException is thrown. At the end the nodes still open are
	 * closed in turn. Returns the node of the peak itself.
	 */
	private CallTreeNode buildPeakStack(ProfileNode peak) throws IOException {
		ArrayList sites = new ArrayList();
		CallTreeNode stack = new CallTreeNode(null, peak);
		CallTreeNode result = stack;
		peak = peak.getParentNode();

		while (peak != null) {
			CallSiteProfile[] children = stack.getRecorder().getChildren();
			boolean firstFound = false;
			for (int i = 0; i < children.length; i++) {
				if (peak.getRecorder() == children[i]) {
					firstFound = true;
					break;
				}
			}
			if (firstFound) {
				sites.add(stack);
				stack = new CallTreeNode(stack, peak);
				peak = peak.getParentNode();
			} else {
				if (sites.size() == 0)
					throw new IOException(
							"unable to reconstruct peak call stack");
				CallTreeNode o = (CallTreeNode) sites.remove(sites.size() - 1);
				o.addChild(stack);
				stack = o;
			}
		}
		while (sites.size() != 0) {
			CallTreeNode o = (CallTreeNode) sites.remove(sites.size() - 1);
			o.addChild(stack);
			stack = o;
		}
		return result;
	}

	/**
	 * Flattens each nextContext chain, so all loader contexts are listed. With no callees the
	 * shared empty array is returned.
	 */
	public synchronized CallSiteProfile[] getChildren() {
		if (callees == null)
			return NO_SITES;
		Iterator it = callees.values().iterator();
		List res = new ArrayList();
		while (it.hasNext()) {
			CallSiteProfile c = (CallSiteProfile) it.next();
			while (c != null) {
				res.add(c);
				c = c.nextContext;
			}
		}
		return (CallSiteProfile[]) res.toArray(new CallSiteProfile[res.size()]);
	}

	public long getTotalTime() {
		return totalTime;
	}

	public int getInvocations() {
		return invocations;
	}

	private final static int PEAK_CAPACITY = 10;
	int peakCount = 0;
	private long[] peakTimes = new long[PEAK_CAPACITY];
	ProfileNode[] peaks = new ProfileNode[PEAK_CAPACITY];

	private int loaderId;

	/**
	 * Keeps at most PEAK_CAPACITY nodes, sorted by node time with the longest first. When full, a
	 * node shorter than the last is dropped; otherwise it overwrites the last slot. A node with an
	 * equal time goes after the existing ones. Example: [50,30,10] plus 20 gives [50,30,20,10].
	 * Ordering uses node.getTime(); peakTime is only stored alongside.
	 */
	public synchronized void addPeak(ProfileNode node, long peakTime) {
		int pos;
		if (peakCount < PEAK_CAPACITY) {
			peakCount++;
		} else {
			if (node.getTime() < peaks[peakCount - 1].getTime())
				return; // Not large enough
		}
		for (pos = peakCount - 1; pos > 0; pos--) {
			ProfileNode n1 = peaks[pos - 1];
			long peakTime1 = peakTimes[pos - 1];
			if (n1.getTime() >= node.getTime())
				break;
			peaks[pos] = n1;
			peakTimes[pos] = peakTime1;
		}
		peaks[pos] = node;
		peakTimes[pos] = peakTime;
	}

	public ProfiledMethod getOperation() {
		return operation;
	}

	public CallSiteProfile getNextContext() {
		return nextContext;
	}
}
