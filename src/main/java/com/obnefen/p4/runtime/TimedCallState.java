/*
 * Keeps a per-instance stack of ProfileNodes: enterCall pushes a child of the current node, and
 * exit records its time and pops back to the parent. The inCall flag makes calls that arrive while
 * this state is updating itself return at once, so the profiler's own work is not timed.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.CallState;
import com.obnefen.p4.Profiler;

class TimedCallState extends CallState {
  private ProfileNode current = ProfileNode.root;

  private ProfileNode previous;  
  private boolean inCall;
  private static final boolean spikesEnabled = !Boolean.getBoolean("obnefen.p4.disable_spikes");

  public void exit() {
    if (inCall) {
      return; // We are doing our own profiling.
    }

    long now = System.currentTimeMillis();

    try {
      inCall = true;
      final ProfileNode node = current;

      node.recordTime(now);

      final ProfileNode parent = node.getParent();

      current = parent;

      // When spikes are enabled, the finished node is relinked to the node that finished before
      // it. Once control returns to the root, that node is stopped at now and the chain is reset.
      if (spikesEnabled) {
        node.setParent(previous);

        if (parent == ProfileNode.root) {
          previous = null;
          node.stop(now);
        } else {
          previous = node;
        }
      }
    } finally {
      inCall = false;
    }
  }

  public void handleExit(Object ignore) {
    exit();
  }

  public void handleExceptionExit(Throwable ignore) {
    exit();
  }

  public CallState enterCall(ProfiledMethod method) {
    if (inCall) { // We are doing our own profiling.
      return Profiler.NOCallState.INSTANCE;
    }

    try {
      inCall = true;
      current = new ProfileNode(current, method);
    } finally {
      inCall = false;
    }

    return this;
  }

  public ProfileNode getCurrent() {
    return current;
  }
}
