/*
 * Tracks one call: each node links to its caller's node and to the CallSiteProfile for that call
 * path, which is found or added under the parent's recorder. The time field first holds the start
 * time and, after recordTime, the elapsed time, which is also passed to the recorder.
 */
package com.obnefen.p4.runtime;

import java.util.HashMap;
import java.util.Map;

public class ProfileNode {
    private final CallSiteProfile recorder;
    /**
     * Shared root whose recorder is CallSiteProfile.ROOT; it has no parent.
     */
    static ProfileNode root = new ProfileNode();
    private ProfileNode parent;
    private long time;
    private Map info;
    private ProfileNode() {
        recorder = CallSiteProfile.ROOT;
        parent = null;
    }
    
    public ProfileNode(ProfileNode parent, ProfiledMethod method) {
        this.parent = parent;
        this.recorder = parent.getRecorder().findOrAddCallee(method);
        time = System.currentTimeMillis();
    }

    CallSiteProfile getRecorder() {
        return recorder;
    }

    public ProfileNode getParent() {
        return parent;
    }

    public void recordTime(long now) {
        // A start of 1000 and now of 1250 leave time at 250; a second call would subtract from the
        // duration, so this must run once per node.
        time = now - time;
        recorder.recordTime(time);
    }

    public void setParent(ProfileNode parentNode) {
        parent = parentNode;
    }

    public ProfileNode getParentNode() {
        return parent;
    }

    public void stop(long now) {
        recorder.addPeak(this, now);
    }

    public long getTime() {
        return time;
    }

    public Map getInfo() {
        return info;
    }

    /**
     * Null names and values are stored as the text "null", and a repeated name replaces its
     * earlier value.
     */
    public void setInfo(String name, String value) {
        if (name == null)
            name = "null";
        if (value == null)
            value = "null";
        if (info == null) info = new HashMap();
        info.put(name, value);
    }

    public boolean equalsNode(ProfileNode node) {
        // Recorders compare by identity and info by equals, with two null maps counted as equal.
        return recorder == node.recorder && time == node.time
            && (info == node.info || (info != null && info.equals(node.info)));
    }
}
