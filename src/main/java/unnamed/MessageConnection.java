/*
 * Carries protocol messages between the game and the server over repeated HTTP POSTs. open makes
 * one ACTIVE exchange to take the session. send posts a message, and receive takes from the
 * incoming queue or, when it is empty, polls with ACTIVE. Every request runs in exchange under
 * wireLock, so only one is in flight and session is read and written in order; the answers are
 * decoded there and queued. The first network failure goes through fail, which reports it and
 * closes the connection, and a closed connection makes no further requests.
 */
package unnamed;

import com.game.chess.MainChess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Polling connection to the game server on port 5129. Each request is an HTTP POST through the
 * phone's own HTTP, which an operator gateway carries, with one message; the answer holds what
 * the server has queued for this client, one message a line. The first answer hands out a
 * session, which goes back with every later request.
 */
public final class MessageConnection {

	private static final int PORT = 5129;

	private final MainChess game;
	private final String url;
	/**
	 * Host and port for the gateway to forward to, or null without a gateway.
	 */
	private final String gatewayHost;
	/**
	 * Milliseconds to wait after a poll that brought nothing.
	 */
	private final long pollWait;
	private final ObjectQueue incoming = new ObjectQueue(256);
	private final Object wireLock = new Object();
	private String session;
	private volatile boolean closed = false;

	private MessageConnection(MainChess game, String host, boolean gatewayEnabled,
			boolean slowMode) {
		this.game = game;
		// Requests go to the root path on PORT of the given host.
		this.url = "http://" + host + ":" + PORT + "/";
		this.gatewayHost = gatewayEnabled ? host + ":" + PORT : null;
		// Slow mode waits 3000 ms after an empty poll instead of 500 ms.
		this.pollWait = slowMode ? 3000L : 500L;
	}

	/**
	 * Reaches the server once, which also takes the session. Throws when the server can't be
	 * reached.
	 */
	public static MessageConnection open(MainChess game, String host, boolean gatewayEnabled,
			boolean slowMode) throws IOException {
		MessageConnection connection = new MessageConnection(game, host, gatewayEnabled, slowMode);
		connection.exchange(new MapMessage(ProtocolFields.GENERIC_ACTIVE_FIELDS));
		game.onConnectionOpen();
		return connection;
	}

	/**
	 * A failing network is reported once through showNetworkError. After close nothing is sent.
	 */
	public void send(Message msg) {
		try {
			// Only a MapMessage can be encoded; any other Message fails this cast with a
			// ClassCastException, which is not caught here.
			exchange((MapMessage) msg);
		} catch (IOException e) {
			fail(e);
		}
	}

	/**
	 * The next queued message. With none queued it polls with ACTIVE; when that brings nothing it
	 * waits pollWait and returns null.
	 */
	public Message receive() {
		Message next = take();
		// After close it returns without polling, even when nothing is queued.
		if (next != null || this.closed) {
			return next;
		}
		try {
			exchange(new MapMessage(ProtocolFields.GENERIC_ACTIVE_FIELDS));
		} catch (IOException e) {
			fail(e);
			return null;
		}
		next = take();
		if (next == null) {
			try {
				Thread.sleep(this.pollWait);
			} catch (InterruptedException e) {
			}
		}
		return next;
	}

	public void close() {
		// Once closed is set, later calls return here, so onConnectionClose is not called again.
		if (this.closed) {
			return;
		}
		this.closed = true;
		this.game.onConnectionClose();
	}

	private Message take() {
		synchronized (this.incoming) {
			return (Message) this.incoming.dequeue();
		}
	}

	private void fail(IOException e) {
		if (this.closed) {
			return;
		}
		this.game.showNetworkError(e);
		close();
	}

	private void exchange(MapMessage msg) throws IOException {
		synchronized (this.wireLock) {
			// Checked inside the lock, so a request that waited on another one is dropped if the
			// connection closed in the meantime.
			if (this.closed) {
				return;
			}
			HttpConnection http = null;
			InputStream in = null;
			try {
				http = (HttpConnection) Connector.open(this.url);
				http.setRequestMethod(HttpConnection.POST);
				http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				if (this.gatewayHost != null) {
					http.setRequestProperty("X-Online-Host", this.gatewayHost);
				}
				if (this.session != null) {
					http.setRequestProperty("X-Session", this.session);
				}
				byte[] body = msg.encode().getBytes("UTF-8");
				OutputStream out = http.openOutputStream();
				out.write(body);
				out.close();
				if (http.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode());
				}
				// An answer without this header keeps the old session.
				String given = http.getHeaderField("X-Session");
				if (given != null) {
					this.session = given;
				}
				in = http.openInputStream();
				ByteArrayBuilder data = new ByteArrayBuilder();
				byte[] chunk = new byte[1023];
				int n;
				while ((n = in.read(chunk)) > 0) {
					byte[] part = new byte[n];
					System.arraycopy(chunk, 0, part, 0, n);
					data.append(part);
				}
				// The whole body is gathered before decoding, so a multi-byte UTF-8 character
				// split across two reads still decodes whole.
				String text = new String(data.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf('\n', start);
					if (end < 0) {
						end = text.length();
					}
					// Empty lines are skipped: "A\n\nB" yields two messages, and a last line
					// without a newline is still decoded.
					if (end > start) {
						MapMessage received = MapMessage.decode(text.substring(start, end));
						synchronized (this.incoming) {
							this.incoming.enqueue(received);
						}
					}
					start = end + 1;
				}
			} catch (IllegalArgumentException e) {
				// A line that fails to decode fails the whole exchange; messages already queued
				// from earlier lines of the same answer stay queued.
				throw new IOException(e.getMessage());
			} finally {
				// Stream and connection are closed both when the exchange succeeds and when it
				// throws.
				if (in != null) {
					in.close();
				}
				if (http != null) {
					http.close();
				}
			}
		}
	}
}
