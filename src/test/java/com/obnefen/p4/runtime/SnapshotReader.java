/*
 * Parses consecutive snapshots from one stream. read() checks an opening marker, skips a string
 * and two longs, reads the site tree, skips config chains and checks a closing marker. A string or
 * method arrives either in full under a positive id, which is stored, or as a non-positive id
 * whose negation names an earlier entry, so both tables must outlive each read(). Tag bytes make a
 * misaligned read fail at once.
 */
package com.obnefen.p4.runtime;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test support: reads what ProfilerImpl.writeSnapshot writes, keeping the string and method
 * tables from one snapshot to the next as a client of one connection does.
 */
class SnapshotReader {
	/**
	 * One node of the site tree; peaks is filled only for top-level sites.
	 */
	static class Site {
		String name;
		long time;
		long invocations;
		List children = new ArrayList();
		List peaks = new ArrayList();
	}

	static class Call {
		String name;
		int count;
		long time;
		Map info = new HashMap();
		List children = new ArrayList();
	}

	private final DataInputStream in;
	/**
	 * Both tables are keyed by the positive id an entry arrived with and are never cleared, unlike
	 * fresh.
	 */
	private final Map strings = new HashMap();
	private final Map methods = new HashMap();

	/**
	 * Strings written in full by the last snapshot read.
	 */
	Set fresh = new HashSet();

	SnapshotReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * Returns the sites under the root.
	 */
	List read() throws IOException {
		// Only strings sent in full by this snapshot count, so one already sent earlier stays out.
		fresh.clear();
		expect(0xcafebabe);
		readString();
		in.readLong();
		in.readLong();
		List roots = readSites(true);
		for (int n = in.readInt(); n > 0; n--)
			readConfig();
		expect(0xebabefac);
		return roots;
	}

	static Site find(List sites, String name) {
		for (int i = 0; i < sites.size(); i++) {
			Site site = (Site) sites.get(i);
			if (site.name.equals(name))
				return site;
		}
		return null;
	}

	void expect(int marker) throws IOException {
		int read = in.readInt();
		if (read != marker)
			throw new IOException("expected " + Integer.toHexString(marker) + ", read " + Integer.toHexString(read));
	}

	/**
	 * Each level is a count followed by that many sites. A site's children come right after it,
	 * before its siblings, and only top-level sites add a count of peak calls, each after a
	 * skipped long.
	 */
	private List readSites(boolean top) throws IOException {
		List sites = new ArrayList();
		for (int n = in.readInt(); n > 0; n--) {
			Site site = new Site();
			site.name = readMethod();
			site.time = in.readLong();
			site.invocations = in.readLong();
			in.readInt();
			site.children = readSites(false);
			if (top) {
				for (int p = in.readInt(); p > 0; p--) {
					in.readLong();
					site.peaks.add(readCall());
				}
			}
			sites.add(site);
		}
		return sites;
	}

	/**
	 * Info keys go through the string table but values are plain UTF; children recurse the same
	 * way.
	 */
	private Call readCall() throws IOException {
		Call call = new Call();
		call.name = readMethod();
		call.count = in.readInt();
		call.time = in.readLong();
		tag('M');
		for (int n = in.readInt(); n > 0; n--)
			call.info.put(readString(), in.readUTF());
		for (int n = in.readInt(); n > 0; n--)
			call.children.add(readCall());
		return call;
	}

	private String readString() throws IOException {
		tag('S');
		int id = in.readInt();
		if (id <= 0)
			return (String) strings.get(new Integer(-id));
		String text = in.readUTF();
		strings.put(new Integer(id), text);
		fresh.add(text);
		return text;
	}

	/**
	 * Gives "Class.method".
	 */
	private String readMethod() throws IOException {
		// Of the four strings a full method carries, only the second and third are kept, joined by
		// a dot: "Calculator" and "sum" give "Calculator.sum", which a later reference by the
		// negated id returns.
		tag('O');
		int id = in.readInt();
		if (id <= 0)
			return (String) methods.get(new Integer(-id));
		readString();
		String name = readString() + "." + readString();
		readString();
		methods.put(new Integer(id), name);
		return name;
	}

	private void readConfig() throws IOException {
		tag('L');
		// A positive int means a nested config comes before this one's int and string; a
		// non-positive one ends the chain.
		if (in.readInt() > 0) {
			readConfig();
			in.readInt();
			readString();
		}
	}

	private void tag(char expected) throws IOException {
		int read = in.readByte();
		if (read != expected)
			throw new IOException("expected tag " + expected + ", read " + read);
	}
}
