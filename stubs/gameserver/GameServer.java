package gameserver;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the game server, which is not rebuilt here: a WebSocket server on loopback that
 * accepts the sub-protocol brain_burst, inflates each binary frame a client sends and keeps its
 * text in arrival order, and sends the JSON it is given, gzipped, to the connected clients. It
 * has no game rules.
 */
public class GameServer extends WebSocketServer {
	/** The sub-protocol each accepted connection asked for, in order. */
	public final List<String> protocols = new CopyOnWriteArrayList<String>();
	/** The inflated text of each frame the clients sent, in order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final CountDownLatch started = new CountDownLatch(1);

	public GameServer(int port) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
				Collections.<Draft>singletonList(new Draft_6455(Collections.<IExtension>emptyList(),
						Collections.<IProtocol>singletonList(new Protocol("brain_burst")))));
		setReuseAddr(true);
	}

	public void startAndWait() throws InterruptedException {
		start();
		started.await(5, TimeUnit.SECONDS);
	}

	/** Sends the JSON, gzipped, as one binary frame to every connected client. */
	public void push(String json) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(json.getBytes(StandardCharsets.UTF_8));
		}
		broadcast(bytes.toByteArray());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		protocols.add(handshake.getFieldValue("Sec-WebSocket-Protocol"));
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		byte[] data = new byte[message.remaining()];
		message.get(data);
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
