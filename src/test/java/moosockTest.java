/*
 * The tests load CRunmoosock objects through moosockTestFrame and run them over loopback, usually
 * as a server and a client object in one process. Each test calls actions, expressions and
 * conditions by id, then pumps frames with frames() until the awaited conditions have been
 * counted. connect() sets up a connected pair. After every test, closeAll destroys each object
 * that was made, so no sockets or listening threads carry into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the object, called by id as the runtime calls it, over loopback.
 */
public class moosockTest
{
	/**
	 * Used both as the host to connect to and as the address the IP expressions must report, so
	 * those expressions must give this dotted form.
	 */
	static final String LOOPBACK = "127.0.0.1";

	/**
	 * Gives each test a new folder that is deleted after it; filesCrossIntact writes its source
	 * and received files there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs even when a test fails. closeAll also empties the running list, so a later test's
	 * frames() never pumps these objects.
	 */
	@After
	public void close()
	{
		moosockTestFrame.closeAll();
	}

	/**
	 * Binding to port 0 lets the system pick a free port; the socket is closed on return, leaving
	 * the number for the object to listen on.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket s = peer()) {
			return s.getLocalPort();
		}
	}

	/**
	 * Backlog 1 on loopback. Tests that connect to it never call accept, because the handshake
	 * completes into the backlog.
	 */
	static ServerSocket peer() throws IOException
	{
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	/**
	 * The server listens and accepts inside "On accepted"; the client connects to it.
	 */
	static int connect(moosockTestFrame server, moosockTestFrame client) throws Exception
	{
		int port = freePort();
		// Registered before listening, so the accept runs inside the event that a frame generates.
		// It runs after the recorder that the frame's constructor added first.
		server.on(moosockCnds.CND_MS_ONACCEPTED, () -> server.act(moosockActs.ACT_MS_ACCEPT));
		server.act(moosockActs.ACT_MS_LISTEN, port);
		client.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, port);
		// Exactly one event on each side: a second accept or connect event would fail this.
		assertTrue(moosockTestFrame.frames(3000, () -> server.count(moosockCnds.CND_MS_ONACCEPTED) == 1
			&& client.count(moosockCnds.CND_MS_ONCONNECT) == 1));
		return port;
	}

	@Test
	public void loadReadsBlockingModeAndSelectOff() throws Exception
	{
		// Select flag 0 and BLOCKING. The test proves that load reads both: the connect finishes
		// on return, and no selection follows the events.
		moosockTestFrame object = new moosockTestFrame(0, CRunmoosock.BLOCKING);
		int port = freePort();
		object.act(moosockActs.ACT_MS_LISTEN, port);
		object.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, port);
		assertTrue(object.cnd(moosockCnds.CND_MS_ISCONNECTED)); // BLOCKING: connected on return
		// Only indexes 0 and 1 hold sockets here (the listener and the connecting socket), so 5
		// selects none.
		object.act(moosockActs.ACT_MS_SELECTSOCKET, 5);
		assertTrue(moosockTestFrame.frames(3000, () -> object.count(moosockCnds.CND_MS_ONACCEPTED) == 1
			&& object.count(moosockCnds.CND_MS_ONCONNECT) == 1));
		assertEquals("", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "id")); // still none selected
	}

	@Test(timeout = 10000)
	public void listenAcceptsIntoListAndSelection() throws Exception
	{
		moosockTestFrame server = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		String keys[] = {"role", "id", "ownerid", "accepted"};
		String accepted[] = new String[keys.length];
		int port = freePort();
		server.on(moosockCnds.CND_MS_ONACCEPTED, () -> server.act(moosockActs.ACT_MS_ACCEPT));
		// Added after the accepting handler, so the properties are read once the accept has run.
		server.on(moosockCnds.CND_MS_ONACCEPTED, () -> {
			for(int i = 0; i < keys.length; i++)
				accepted[i] = server.exp(moosockExpr.EXP_MS_GETPROPERTY, keys[i]);
		});
		server.act(moosockActs.ACT_MS_LISTEN, port);
		server.act(moosockActs.ACT_MS_SELECTSOCKET, 5); // the event selects the listener again
		client.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, port);
		assertTrue(moosockTestFrame.frames(3000, () -> server.count(moosockCnds.CND_MS_ONACCEPTED) == 1));
		// Inside the event the listener (id 1) is selected even though index 5 cleared the
		// selection, and its accepted property names the new socket, id 2.
		assertArrayEquals(new String[] {"server", "1", "1", "2"}, accepted);
		// The listener plus the accepted socket.
		assertEquals("2", server.exp(moosockExpr.EXP_MS_COUNTSOCKETS));
		try (Socket late = new Socket(LOOPBACK, port)) { // its accept event is queued, but no frame generates it
			// This is the object's own queue of pending socket events, not the frame's record. The
			// listener's thread fills it without any frame running.
			while(server.thisObject.events.isEmpty())
				Thread.sleep(5);
			// Destroys the objects while the accept event is still pending. running is then empty,
			// so the @After call finds nothing left.
			moosockTestFrame.closeAll();
			moosockSocket listener = (moosockSocket) server.thisObject.sockets.get(0);
			listener.listeningThread.join(2000);
			assertFalse(listener.listeningThread.isAlive()); // the accept loop ends with the object
		}
	}

	@Test
	public void connectRaisesOnConnectAndFailedConnectNothing() throws Exception
	{
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		try (ServerSocket peer = peer()) {
			client.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, peer.getLocalPort());
			assertTrue(moosockTestFrame.frames(3000, () -> client.count(moosockCnds.CND_MS_ONCONNECT) == 1));
			assertTrue(client.cnd(moosockCnds.CND_MS_ISCONNECTED));
			client.act(moosockActs.ACT_MS_SETMODEBLOCK); // the failed connect is over on return
			// freePort's socket is already closed, so this connect is refused.
			client.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, freePort());
			// Only pumps frames for 200 ms, so that a stray On connect would be generated; the
			// result is always false and is ignored.
			moosockTestFrame.frames(200, () -> false);
			assertEquals(1, client.count(moosockCnds.CND_MS_ONCONNECT));
			assertFalse(client.cnd(moosockCnds.CND_MS_ISCONNECTED));
			// The refused socket is not kept: only the first remains.
			assertEquals("1", client.exp(moosockExpr.EXP_MS_COUNTSOCKETS));
		}
	}

	@Test(timeout = 3000)
	public void textCrossesBothWays() throws Exception
	{
		moosockTestFrame server = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		connect(server, client);
		assertEquals("", client.exp(moosockExpr.EXP_MS_RECVTEXT, 3)); // NONBLOCKING: nothing has come, and it doesn't wait
		client.act(moosockActs.ACT_MS_SENDTEXTLINE, "hello");
		assertTrue(moosockTestFrame.frames(3000, () -> server.count(moosockCnds.CND_MS_ONRECEIVED) == 1));
		assertEquals("hello", server.exp(moosockExpr.EXP_MS_RECVTEXTLINE));
		for(String msg : new String[] {"abc", "xyz"}) { // the second of the same length is received too
			// Counts accumulate across the loop, so the wait is for a rise rather than an exact
			// number.
			int before = client.count(moosockCnds.CND_MS_ONRECEIVED);
			server.act(moosockActs.ACT_MS_SENDTEXT, msg);
			assertTrue(moosockTestFrame.frames(3000, () -> client.count(moosockCnds.CND_MS_ONRECEIVED) > before));
			assertEquals(msg, client.exp(moosockExpr.EXP_MS_RECVTEXT, 3));
		}
	}

	/**
	 * The server is BLOCKING, so each receive waits for the whole file before the client's next
	 * send starts its thread. The files therefore can't interleave.
	 */
	@Test
	public void filesCrossIntact() throws Exception
	{
		moosockTestFrame server = new moosockTestFrame(1, CRunmoosock.BLOCKING);
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		connect(server, client);
		// The lone CR inside the line shows that only LF ends a line, and that a CR not directly
		// before it is kept.
		byte first[] = new byte[3000], second[] = new byte[500], line[] = "one\rline".getBytes("ISO-8859-1");
		new Random(1).nextBytes(first);
		new Random(2).nextBytes(second);
		String received = folder.getRoot() + "/received", receivedLine = folder.getRoot() + "/line";
		client.act(moosockActs.ACT_MS_SENDBINARY, folder.getRoot() + "/missing"); // sends nothing
		client.act(moosockActs.ACT_MS_SENDBINARY, file("first", first));
		server.act(moosockActs.ACT_MS_RECVBINARY, received, first.length);
		client.act(moosockActs.ACT_MS_SENDBINARY, file("second", second));
		server.act(moosockActs.ACT_MS_APPENDBINARY, received, second.length);
		// first followed by second, which proves that the append kept the earlier bytes.
		byte both[] = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		assertArrayEquals(both, Files.readAllBytes(new File(received).toPath()));
		client.act(moosockActs.ACT_MS_SENDBINARYLINE, file("line", line));
		server.act(moosockActs.ACT_MS_RECVBINARYLINE, receivedLine);
		assertArrayEquals(line, Files.readAllBytes(new File(receivedLine).toPath()));
	}

	/**
	 * newFile fails on a name already taken, so each name is used once per test.
	 */
	String file(String name, byte data[]) throws IOException
	{
		File f = folder.newFile(name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	@Test
	public void disconnectAndDeleteSocket() throws Exception
	{
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		try (ServerSocket peer = peer()) {
			client.act(moosockActs.ACT_MS_CONNECT, LOOPBACK, peer.getLocalPort());
			assertTrue(moosockTestFrame.frames(3000, () -> client.count(moosockCnds.CND_MS_ONCONNECT) == 1));
			client.act(moosockActs.ACT_MS_DISCONNECT);
			assertTrue(moosockTestFrame.frames(3000, () -> client.count(moosockCnds.CND_MS_ONDISCONNECT) == 1));
			assertFalse(client.cnd(moosockCnds.CND_MS_ISCONNECTED));
			// Deletes the selected socket, leaving none to select.
			client.act(moosockActs.ACT_MS_DELETESOCKET2);
			assertEquals("0", client.exp(moosockExpr.EXP_MS_COUNTSOCKETS));
			assertEquals("", client.exp(moosockExpr.EXP_MS_GETPROPERTY, "id"));
		}
	}

	@Test(timeout = 10000)
	public void blockingTimeoutAndDisconnectInsideOnReceived() throws Exception
	{
		moosockTestFrame server = new moosockTestFrame(1, CRunmoosock.BLOCKING);
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		connect(server, client);
		// Only 2 of the 10 requested bytes will come, so the receive below returns through its 300
		// ms read timeout. The 290 bound allows for clock granularity.
		client.act(moosockActs.ACT_MS_SENDTEXT, "ab");
		server.act(moosockActs.ACT_MS_SETTIMEOUT, 300);
		long start = System.currentTimeMillis();
		assertEquals("ab", server.exp(moosockExpr.EXP_MS_RECVTEXT, 10));
		long waited = System.currentTimeMillis() - start;
		assertTrue(waited >= 290 && waited < 3000);
		// Disconnects from within the receive event, and checks that On disconnect is still
		// generated once.
		server.on(moosockCnds.CND_MS_ONRECEIVED, () -> server.act(moosockActs.ACT_MS_DISCONNECT));
		client.act(moosockActs.ACT_MS_SENDTEXTLINE, "bye");
		assertTrue(moosockTestFrame.frames(3000, () -> server.count(moosockCnds.CND_MS_ONDISCONNECT) == 1));
	}

	@Test
	public void selectByIndexAndByProperty() throws Exception
	{
		moosockTestFrame object = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		object.act(moosockActs.ACT_MS_LISTEN, freePort());
		object.act(moosockActs.ACT_MS_LISTEN, freePort());
		object.act(moosockActs.ACT_MS_SELECTSOCKET, 0);
		object.act(moosockActs.ACT_MS_SETPROPERTY, "team", "red");
		object.act(moosockActs.ACT_MS_SETPROPERTY, "role", "client"); // a fixed key is not set
		assertEquals("red", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "team"));
		assertEquals("server", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "role"));
		// Only indexes 0 and 1 exist, so 2 selects none.
		object.act(moosockActs.ACT_MS_SELECTSOCKET, 2);
		assertEquals("", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "id"));
		object.act(moosockActs.ACT_MS_SELECTSOCKET, 1);
		assertEquals("2", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "id"));
		// Finds the first socket whose team is red, index 0 with id 1.
		object.act(moosockActs.ACT_MS_SELECTPROP, "team", "red");
		assertEquals("1", object.exp(moosockExpr.EXP_MS_GETPROPERTY, "id"));
	}

	@Test
	public void addressesAndByteCounts() throws Exception
	{
		moosockTestFrame server = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		moosockTestFrame client = new moosockTestFrame(1, CRunmoosock.NONBLOCKING);
		int port = connect(server, client);
		assertEquals(String.valueOf(port), client.exp(moosockExpr.EXP_MS_GETPORT));
		assertEquals(LOOPBACK, client.exp(moosockExpr.EXP_MS_GETLOCALIP));
		assertEquals(LOOPBACK, client.exp(moosockExpr.EXP_MS_GETREMOTEIP));
		client.act(moosockActs.ACT_MS_SENDTEXTLINE, "hello");
		// "hello" plus CR LF is 7 bytes. The NONBLOCKING send adds to its count on its own thread
		// after flushing, possibly after the server's event, so the wait covers both.
		assertTrue(moosockTestFrame.frames(3000, () -> server.count(moosockCnds.CND_MS_ONRECEIVED) == 1
			&& client.exp(moosockExpr.EXP_MS_TOTALOUTBYTECOUNT).equals("7")));
		// Reading the line adds all 7 bytes, CR and LF included, to the server's input count.
		server.exp(moosockExpr.EXP_MS_RECVTEXTLINE);
		assertEquals("7 0 7", counts(client));
		assertEquals("7 7 0", counts(server));
	}

	/**
	 * Total, input and output counts, space-separated; for these tests total is input plus output.
	 */
	static String counts(moosockTestFrame object)
	{
		return object.exp(moosockExpr.EXP_MS_TOTALBYTECOUNT) + " " + object.exp(moosockExpr.EXP_MS_TOTALINBYTECOUNT) + " "
			+ object.exp(moosockExpr.EXP_MS_TOTALOUTBYTECOUNT);
	}
}
