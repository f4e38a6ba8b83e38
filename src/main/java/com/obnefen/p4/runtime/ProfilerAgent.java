/*
 * Runs a daemon thread that serves profiler data over TCP and uses UDP multicast to find other
 * agents holding an equal license, so that the CPUs of all of them can be summed and checked
 * against the license's CPU limit. The constructor loads the license and binds the server socket.
 * Then run calls startDiscovery, which multicasts a Hello from each non-link-local local address
 * and starts one MulticastReceiver per address, and after that accepts clients. A receiver answers
 * a matching Hello with a TCP welcome sent to the sender's service port, where a ClientHandler
 * reads it as command 5 and adds the sender's CPUs to the shared count through registerCpus. Going
 * over the limit, or a receiver that cannot join the group, calls fail, and every loop stops once
 * isDisabled reports true.
 */
package com.obnefen.p4.runtime;

import com.obnefen.p4.runtime.util.IdentityMap;
import com.obnefen.p4.runtime.util.SystemUtils;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfilerAgent extends Thread {
	/*
	 * Configurables
	 */
	final static int servicePort = Integer.parseInt(System.getProperty("obnefen.p4.port", "8888"));
	/**
	 * Boolean.getBoolean is true only when the property is set to "true", ignoring case; when true
	 * it turns on the DEBUG console output in discovery.
	 */
	final static boolean serverDebug = Boolean.getBoolean("obnefen.p4.server_debug");
	final static String multicastAddress = "233.0.0.1";
	final static int multicastPort = 8889;
	/*-------------------------------------------------------*/

	private final ProfilerImpl profiler;
	private ServerSocket serverSocket;

	/**
	 * Starts as the local processor count in startDiscovery and grows by each distinct peer report
	 * in registerCpus.
	 */
	private int cpuCount;

	/**
	 * Stays null if reading the license file throws an IOException, and isDisabled then treats the
	 * whole agent as disabled.
	 */
	private License license;

	/**
	 * Copied from ProfilerImpl.vmid; Hello packets and welcome messages carrying this same id are
	 * ignored as our own.
	 */
	private static VMID vmid;

	private String agentName;

	public String getAgentName() {
		return agentName;
	}

	public ProfilerAgent(ProfilerImpl profiler) throws IOException, LicenseException {

		// The license is loaded before any port is bound, so a LicenseException leaves the
		// constructor before a socket is opened.
		this.profiler = profiler;

		vmid = ProfilerImpl.vmid;
		agentName = System.getProperty("obnefen.p4.agent_name", String.valueOf(vmid));

		loadLicense();

		try {
			serverSocket = new ServerSocket(servicePort);
		} catch (IOException e) {
			// Port 0 asks the OS for any free port.
			serverSocket = new ServerSocket(0);
		}

		System.out.println("P4: Service port is " + serverSocket.getLocalPort());

		this.setDaemon(true);
		this.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Appends vmid, host, port and name query parameters to the string from a Locate packet, then
	 * sends a GET to the same protocol, port and path but on the host that sent the packet. The
	 * string must be an absolute URL, otherwise the MalformedURLException, which is an
	 * IOException, is only logged.
	 */
	void sendLocateResponse(InetAddress inetAddress, String file) {
		try {
			{
				int sessionIdIndex = file.indexOf(";jsessionid=");
				if (sessionIdIndex != -1) {
					int questionmarkIndex = file.indexOf('?', sessionIdIndex);
					String sessionId;
					if (questionmarkIndex != -1) {
						sessionId = file.substring(sessionIdIndex + ";jsessionid=".length(), questionmarkIndex);
					} else {
						sessionId = file.substring(sessionIdIndex + ";jsessionid=".length());
					}
				}
			}

			// Starts or extends the query: "/find" becomes "/find?vmid=..." and "/find?x=1"
			// becomes "/find?x=1&vmid=...".
			StringBuffer buf = new StringBuffer(file);
			if (file.indexOf('?') == -1)
				buf.append('?');
			else
				buf.append('&');
			buf.append("vmid=").append(URLEncoder.encode(String.valueOf(vmid)));
			buf.append("&host=").append(URLEncoder.encode(serverSocket.getInetAddress().getHostAddress()));
			buf.append("&port=").append(URLEncoder.encode(String.valueOf(serverSocket.getLocalPort())));
			buf.append("&name=").append(URLEncoder.encode(getAgentName()));
			URL body = new URL(buf.toString());

			// getFile keeps the query, so only the host is swapped for the packet sender's
			// address.
			URL url = new URL(body.getProtocol(), inetAddress.getHostAddress(), body.getPort(), body.getFile());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.connect();
			// Reading the response code makes the request actually go out and waits for the reply;
			// the body is discarded.
			con.getResponseCode();
			con.disconnect();
		} catch (IOException e) {
			System.err.println("P4: Failed to send LocateResponse: " + e.getMessage());
		}
	}

	/**
	 * Writes the bytes ClientHandler.run expects: the "P4" signature, "welcome" as the client
	 * name, command byte 5, then this VM's CPU count, service port and vmid.
	 */
	void sendWelcome(InetAddress addr, int port, int cpuCount) {
		if (isDisabled())
			return;

		Socket socket = null;
		try {
			socket = new Socket(addr, port);
			DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

			dout.writeUTF("P4");
			dout.writeUTF("welcome");
			dout.writeByte(5);
			dout.writeInt(cpuCount);
			dout.writeInt(serverSocket.getLocalPort());
			dout.writeUTF(vmid.toString());

			dout.flush();
			socket.close();
		} catch (IOException io) {
			System.out.println("P4: Failed to send Welcome Message to " + addr + ":" + port);
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {/* ignore */
			}
		}
	}

	/**
	 * ThreadDeath is rethrown so the thread can still be stopped, and an InterruptedIOException
	 * just retries accept. Any other exception ends the loop for good, including the
	 * SocketException thrown by accept after fail has closed the socket.
	 */
	public void run() {
		if (isDisabled())
			return;

		startDiscovery();

		for (;;) {
			try {
				if (isDisabled())
					return;

				Socket socket = serverSocket.accept();
				serveClient(socket);

			} catch (ThreadDeath td) {
				throw td;

			} catch (InterruptedIOException e) {
				// OK

			} catch (Exception e) {
				// Disable P4
				System.err.println("P4: Profiler disabled.");
				return;
			}
		}
	}

	/**
	 * Each connection gets its own thread, so a slow client never blocks accept.
	 */
	void serveClient(Socket socket) {
		ClientHandler servingClient = new ClientHandler(socket);
		servingClient.start();
	}

	/**
	 * Keys of the form "address:port(cpus)" for peers already counted; guarded by the synchronized
	 * registerCpus.
	 */
	Set seenPeers = new HashSet();

	/**
	 * Registers the CPUs reported by a peer VM and fails when the licensed CPU
	 * limit is exceeded.
	 */
	public synchronized void registerCpus(int cpusSkipped, InetAddress inetAddress, int port, String foreignVmid) {
		// Synchronized because several ClientHandler threads may report peers at the same time.
		if (foreignVmid.equals(vmid.toString())) {
			// Ignore our own peers advertising.
			return;
		}

		String id = inetAddress.toString() + ":" + port + "(" + cpusSkipped + ")";

		if (seenPeers.contains(id))
			return; // Ignore peers that we already have processed 

		seenPeers.add(id);
		cpuCount += cpusSkipped;

		// With 4 local CPUs and a limit of 8, reports of 2 and then 4 give 6 and then 10, and fail
		// runs at 10. The peer stays counted and nothing is thrown.
		if (cpuCount > license.getCpuLimit()) {
			fail("CPU license limit exceeded. " + seenPeers);
		}
	}

	/**
	 * Closing the server socket makes the blocked accept in run throw and exit. Disabling the
	 * profiler makes isDisabled true for the receiver threads.
	 */
	private void fail(String error) {
		System.err.println("P4: " + error);

		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e1) {
			// ignore
		}

		if (profiler != null) {
			profiler.disable();
		}
	}

	private boolean isDisabled() {
		if (profiler == null)
			return true;
		return serverSocket == null || license == null || profiler.isDisabled();
	}

	/**
	 * Serves one connection. Its four maps are created once per connection and handed to every
	 * ProfileWriter made for that connection.
	 */
	class ClientHandler extends Thread {
		Map sessions = new HashMap();
		IdentityMap counters = new IdentityMap();
		IdentityMap threadCounts = new IdentityMap();
		IdentityMap stacks = new IdentityMap();

		Socket socket;

		ClientHandler(Socket clientSocket) {
			this.socket = clientSocket;
			setDaemon(true);
			setPriority(MAX_PRIORITY);
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

				DataInputStream din = new DataInputStream(in);
				DataOutputStream dout = new DataOutputStream(out);

				// The handshake is two UTF strings. The second is read but not checked, and only
				// the first must equal "P4".
				String signature = din.readUTF();
				String clientSocketName = din.readUTF();
				if (!"P4".equals(signature)) {
					System.out.println("P4: protocol error for conecting client");
					socket.close();
					return;
				}

				while (true) {
					int inp;
					try {
						// One command byte per request: 0 is a snapshot with stack traces, 1 a
						// snapshot without, 2 VM info, 3 the current time plus a fixed marker int,
						// and 5 a peer's CPU report. Other values are ignored and -1 means the
						// stream ended.
						inp = din.read();
					} catch (SocketException e) {
						// The client connection went away.
						return;
					}
					if (inp == -1)
						return;

					switch (inp) {
					case 0:
						writeSnapshot(dout, true);
						break;
					case 1:
						writeSnapshot(dout, false);
						break;
					case 2:
						writeVmInfo(dout);
						break;
					case 3:
						dout.writeLong(System.currentTimeMillis());
						dout.writeInt(0xfeedface);
						break;
					case 5:
						// Reads the rest of a welcome message. The peer's address comes from this
						// socket, and its port comes from the message.
						int cpusSkipped = din.readInt();
						int port = din.readInt();
						String foreignVmid = din.readUTF();
						ProfilerAgent.this.registerCpus(cpusSkipped, this.socket.getInetAddress(), port, foreignVmid);
						break;
					default:
						break;
					}
					// Flushing after every command, including ignored ones, keeps replies from
					// sitting in the BufferedOutputStream.
					dout.flush(); //anyway
				}
			} catch (Exception e) {
				System.err.println("P4: Error in profiler processing.  Closing client connection.");
				e.printStackTrace(System.err);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		private void writeVmInfo(DataOutputStream dout) throws IOException {
			profiler.writeVMinfo(dout, getAgentName());
		}

		private void writeSnapshot(DataOutputStream dout, boolean includeStackTraces) throws IOException {
			ProfileWriter writer = new ProfileWriter(dout, threadCounts, counters, sessions, stacks, includeStackTraces);
			profiler.writeSnapshot(writer);
			dout.flush();
		}
	}

	/**
	 * Resets cpuCount to the local processor count. If sending any Hello throws, it returns before
	 * starting receivers, so peers are neither counted nor answered.
	 */
	public void startDiscovery() {
		cpuCount = getCpuCount();

		if (serverDebug) {
			System.out.println("DEBUG: Observed CPU count: " + cpuCount);
		}

		InetAddress[] localAddr = localAddresses();

		if (serverDebug) {
			System.out.println("DEBUG: local interfaces (" + localAddr.length + "):");
			for (int i = 0; i < localAddr.length; i++) {
				System.out.println("DEBUG: - " + localAddr[i].getHostName() + ":" + localAddr[i].getHostAddress());
			}
		}

		try {
			for (int i = 0; i < localAddr.length; i++) {
				// Only send HELLO on external interFaces.  Exclude ipv6 link-local.
				if (!isLinkLocal(localAddr[i]))
					sendHello(localAddr[i]);
			}
		} catch (Exception e) {
			System.out.println("P4: Discovery failed " + e.getMessage() + " (may be unavailable from client)");

			if (serverDebug) {
				System.out.println("DEBUG: stack trace:");
				e.printStackTrace();
			}

			return;
		}

		for (int i = 0; i < localAddr.length; i++) {
			// Start a multicast receiver thread per non link-local interface.
			if (!isLinkLocal(localAddr[i]))
				new MulticastReceiver(localAddr[i]);
		}
	}

	/**
	 * A plain text prefix test, so only IPv6 fe80: addresses match, in either letter case.
	 */
	private boolean isLinkLocal(InetAddress inetAddress) {
		String addr = inetAddress.getHostAddress();
		boolean isLinkLocal = addr.startsWith("fe80:") || addr.startsWith("FE80:");
		return isLinkLocal;
	}

	/**
	 * Returns every address of the local host name. It falls back to getLocalHost alone if the
	 * name does not resolve, and to an empty array if that fails too, in which case discovery
	 * sends nothing.
	 */
	private InetAddress[] localAddresses() {
		InetAddress localhost = null;
		try {
			if (serverDebug)
				System.out.println("DEBUG: InetAddress.getLocalHost(): " + InetAddress.getLocalHost());

			return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			try {
				localhost = InetAddress.getLocalHost();
			} catch (UnknownHostException e1) {
				return new InetAddress[0];
			}
		}
		return new InetAddress[] { localhost };
	}

	/**
	 * Packet layout is "Hello", vmid, service port, then the license as written by
	 * License.writeTo. receiveLoop reads it back in the same order. The socket is closed on every
	 * path.
	 */
	private void sendHello(InetAddress interFace) throws IOException {
		MulticastSocket socket = new MulticastSocket();
		try {
			socket.setInterface(interFace);
			InetAddress maddr = InetAddress.getByName(multicastAddress);
			socket.joinGroup(maddr);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(buf);

			dout.writeUTF("Hello");
			dout.writeUTF(vmid.toString());
			dout.writeInt(serverSocket.getLocalPort());
			license.writeTo(dout);
			dout.flush();

			byte[] bytes = buf.toByteArray();
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, maddr, multicastPort);

			socket.send(packet);
		} finally {
			socket.close();
		}
	}

	/**
	 * Starts itself from its constructor as a daemon thread, so creating one is enough to begin
	 * receiving.
	 */
	private class MulticastReceiver extends Thread {
		private final InetAddress address;

		MulticastReceiver(InetAddress address) {
			this.address = address;

			setDaemon(true);
			start();
		}

		public void run() {
			try {
				receiveLoop();
			} catch (ThreadDeath e) {
			} // Ignore.. instant shutdown
			catch (Throwable e) {
				System.err.println("P4: Failure in multicast receiver.");
				e.printStackTrace();
			}
		}

		/**
		 * Failing to join the group disables the whole agent through fail. Datagrams longer than
		 * 1024 bytes are cut off, and only getLength bytes are copied because the buffer is
		 * reused. Checking isDisabled again after the blocking receive keeps a late packet from
		 * being handled once disabled. Errors on a single packet are logged and the loop goes on.
		 * A LicenseException from a bad license in a packet drops that packet silently.
		 */
		public void receiveLoop() {
			MulticastSocket socket = null;
			try {
				socket = new MulticastSocket(multicastPort);
				socket.setInterface(address);
				InetAddress maddr = InetAddress.getByName(multicastAddress);
				socket.joinGroup(maddr);
			} catch (IOException e) {
				if (socket != null)
					socket.close();
				ProfilerAgent.this.fail("Unable to establish multicast receiver for " + multicastAddress + ":" + multicastPort + " on " + address);
				return;
			}

			try {
				byte[] buf = new byte[1024];
				DatagramPacket recv = new DatagramPacket(buf, buf.length);

				for (;;) {
					try {
						if (isDisabled())
							return;

						socket.receive(recv);

						if (isDisabled())
							return;

						byte[] useful = new byte[recv.getLength()];
						System.arraycopy(recv.getData(), 0, useful, 0, recv.getLength());
						ByteArrayInputStream in = new ByteArrayInputStream(useful);
						DataInputStream dis = new DataInputStream(in);

						String type = dis.readUTF();
						if ("Hello".equals(type)) {
							String hisVmid = dis.readUTF();

							if (hisVmid.equals(ProfilerAgent.getVmid().toString())) {
								// Ignore our own.
								continue;
							}

							int port = dis.readInt();

							License license = new License(dis);

							// Only agents whose license equals ours get a welcome, so only they
							// are counted toward the shared limit.
							if (!license.equals(ProfilerAgent.getLicense(ProfilerAgent.this)))
								continue;

							InetAddress addr = recv.getAddress();
							sendWelcome(addr, port, cpuCountOf(ProfilerAgent.this));

						} else if ("Locate".equals(type)) {
							String filename = dis.readUTF();

							InetAddress addr = recv.getAddress();
							sendLocateResponse(addr, filename);
						}

					} catch (InterruptedIOException ignored) {
					} catch (LicenseException e) {
					} catch (Exception e) {
						System.out.println("P4: Failure in multicast receiver (ignored)");
						e.printStackTrace(System.err);
					}
				}

			} finally {
				try {
					socket.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Reads p4license.properties from ConfigScope.getP4Home(). A limit of 4 on an 8-processor
	 * machine throws a LicenseException. An IOException is only printed and leaves license null,
	 * so the agent stays disabled.
	 */
	private void loadLicense() throws LicenseException {
		FileInputStream in = null;
		InputStreamReader inr = null;
		BufferedReader reader = null;
		try {
			File file = new File(ConfigScope.getP4Home(), "p4license.properties");
			if (!file.exists() && !file.canRead()) {
				throw new LicenseException("License file \"" + file + "\" not found");
			}
			in = new FileInputStream(file);
			try {
				license = new License(in);
			} finally {
				in.close();
			}

			if (license.getCpuLimit() < getCpuCount()) {
				throw new LicenseException("LicenseFailure: CPU count limit " + license.getCpuLimit() + "; reported: " + getCpuCount());
			}

			System.out.println("P4: Licensed to \"" + license.getLicensee() + "\" until " + license.getExpirationDate() + " (" + license.getCpuLimit() + " CPUs)");
		} catch (IOException e) {
			System.err.println("Exception: " + e.getMessage());
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
			}
			try {
				if (inr != null)
					inr.close();
			} catch (Exception e) {
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	private int getCpuCount() {
		return SystemUtils.processorCount();
	}

	/**
	 * Static accessors that reach a given agent's private members through an instance argument.
	 */
	static void failWith(ProfilerAgent pa, String arg) {
		pa.fail(arg);
	}

	static boolean isDisabledOf(ProfilerAgent pa) {
		return pa.isDisabled();
	}

	static VMID getVmid() {
		return vmid;
	}

	static License getLicense(ProfilerAgent pa) {
		return pa.license;
	}

	static int cpuCountOf(ProfilerAgent pa) {
		return pa.getCpuCount();
	}
}
