/*
 * Runs sample methods, then drives a ProfilerAgent over a loopback socket with single command
 * bytes and checks each reply: 3 gives a clock reading, 2 VM details, and 1 and 0 snapshots. One
 * SnapshotReader reads both snapshots, so its string table carries over between them.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;

public class SnapshotServiceTest {
	/**
	 * Port 0 lets the system pick a free port. The client connects before accept(), which the
	 * backlog of one lets complete, then sends the signature and a client name as UTF strings.
	 */
	private Socket connect(ProfilerAgent agent, String signature) throws Exception {
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		agent.serveClient(listener.accept());
		listener.close();
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		out.writeUTF(signature);
		out.writeUTF("test client");
		out.flush();
		return client;
	}

	@Test
	public void clientGetsTimeVmInfoAndSnapshots() throws Throwable {
		Class calculator = new SampleLoader().loadClass("com.obnefen.p4.sample.Calculator");
		SampleLoader.call(calculator, "slow", new Object[] { new Integer(20) });
		SampleLoader.call(calculator, "sum", new Object[] { new int[] { 1 } });

		Socket client = connect(new ProfilerAgent(SampleLoader.profiler()), "P4");
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		DataInputStream in = new DataInputStream(client.getInputStream());
		SnapshotReader reader = new SnapshotReader(in);

		out.write(3);
		out.flush();
		// The reply is a clock reading in milliseconds, accepted within a minute of the test's
		// own.
		assertTrue(Math.abs(in.readLong() - System.currentTimeMillis()) < 60000);
		reader.expect(0xfeedface);

		out.write(2);
		out.flush();
		assertEquals(ProfilerImpl.vmid.toString(), in.readUTF());
		assertEquals(String.valueOf(ProfilerImpl.vmid), in.readUTF());
		in.readLong();
		assertEquals(ProfilerImpl.profilerStart, in.readLong());
		reader.expect(0xebabefac);

		out.write(1);
		out.flush();
		// Command 1 must return only sites with a positive time.
		List timed = reader.read();
		assertNotNull(SnapshotReader.find(timed, "Calculator.slow"));
		for (int i = 0; i < timed.size(); i++)
			assertTrue(((SnapshotReader.Site) timed.get(i)).time > 0);
		assertTrue(reader.fresh.contains("Calculator"));

		out.write(0);
		out.flush();
		List all = reader.read();
		SnapshotReader.Site sum = SnapshotReader.find(all, "Calculator.sum");
		assertEquals(1, sum.invocations);
		// When sum recorded no time, it must be absent from the timed snapshot.
		if (sum.time == 0)
			assertNull(SnapshotReader.find(timed, "Calculator.sum"));
		assertNotNull(SnapshotReader.find(all, "Calculator.slow"));
		// "Calculator" was sent in full by the first snapshot and now comes by reference, while
		// "sum" must be sent in full only here.
		assertFalse(reader.fresh.contains("Calculator"));
		assertTrue(reader.fresh.contains("sum"));
		client.close();
	}

	@Test
	public void wrongSignatureClosesTheConnection() throws Exception {
		Socket client = connect(new ProfilerAgent(SampleLoader.profiler()), "XX");
		// A read of -1 means the stream ended: the agent closed the connection without replying.
		assertEquals(-1, client.getInputStream().read());
		client.close();
	}
}
