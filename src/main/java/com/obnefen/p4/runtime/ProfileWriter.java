/*
 * Writes profile data to a DataOutput as tagged records with back-references. Strings, methods and
 * config scopes each get an id on first write, kept in maps the caller supplies, so the same maps
 * can span several writers. Later writes of the same object emit only the negated id. Method and
 * config records recurse into their own writeTo, which calls back into this writer.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.runtime.util.IdentityMap;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class ProfileWriter {
	private final DataOutput out;

	private final Map nodeIds;

	private final Map methodIds;

	private final Map stringIds;
        
        private final Map configIds;

        private final boolean compact;

	public ProfileWriter(DataOutput out, IdentityMap nodeIds, IdentityMap methodIds,
                             Map stringIds, Map configIds, boolean compact) {
		this.out = out;
		this.nodeIds = nodeIds;
		this.methodIds = methodIds;
		this.stringIds = stringIds;
                this.configIds = configIds;
                this.compact = compact;
	}

        public boolean isCompact() {
            return compact;
        }

	/**
	 * Record layout: tag S, then 0 for null, a negative id for a repeat, or a new positive id
	 * followed by the UTF text.
	 */
	void writeString(String text) throws IOException {
		out.writeByte('S');
		if (text == null) {
			out.writeInt(0);
			return;
		}
		Integer id = (Integer) stringIds.get(text);
		if (id != null) {
			out.writeInt(-id.intValue());
			return;
		}
		// Ids are the map size plus one, so with an empty map the first string gets 1 and the next
		// new one gets 2; a later -1 refers back to the first.
		id = new Integer(stringIds.size() + 1); // unique base on set size
		stringIds.put(text, id);
		out.writeInt(id.intValue());
		out.writeUTF(text);
	}

	void writeInt(int n) throws IOException {
		out.writeInt(n);
	}

	void writeMethod(ProfiledMethod method) throws IOException {
		out.writeByte('O');
		if (method == null) {
			out.writeInt(0);
			return;
		}
		Integer id = (Integer) methodIds.get(method);
		if (id != null) {
			out.writeInt(-id.intValue());
			return;
		}
		id = new Integer(methodIds.size() + 1); // unique base on set size
		methodIds.put(method, id);
		out.writeInt(id.intValue());
		method.writeTo(this);
	}

	public void writeLong(long time) throws IOException {
		out.writeLong(time);
	}

        public void writeConfig(ConfigScope config) throws IOException {
            out.writeByte('L');
            if (config == null) {
                out.writeInt(0);
                return;
            }
            // ConfigScope does not override equals, so scopes are told apart by identity here.
            Integer id = (Integer) configIds.get(config);
            if (id != null) {
                out.writeInt(-id.intValue());
                return;
            }
            id = new Integer(configIds.size() + 1); // unique base on set size
            configIds.put(config, id);
            out.writeInt(id.intValue());
            // The id is assigned before writeTo runs, so a scope gets its id before its parent,
            // whose record is nested inside this one.
            config.writeTo(this);
        }

        public boolean hasConfig(ConfigScope config) {
            return configIds.containsKey(config);
        }

        public void writeInfo(Map info) throws IOException {
            out.writeByte('M');
            if (info == null || info.size() == 0) {
                out.writeInt(0);
                return;
            }
            // Keys go through writeString and may become back-references; values are written in
            // full each time, with a null value written as "null".
            Object[] keys = info.keySet().toArray(new String[0]);
            out.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {
                writeString((String) keys[i]);
                String value = (String) info.get(keys[i]);
                if (value == null) value = "null";
                out.writeUTF(value);
            }
        }
}
