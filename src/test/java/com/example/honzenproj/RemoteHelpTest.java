/*
 * Checks the remote-help relay: ActivitySetRemoteService connects to a TCP server the test opens
 * on the loopback address, passes the server's bytes to the ECU and the ECU's reply back, and
 * switches its link button between connect and disconnect. The test plays the helper by accepting
 * the socket, writing a frame and reading until the expected reply turns up.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.Host;

/** The relay between the helper's TCP server (the test's own, on 127.0.0.1) and the ECU. */
@RunWith(RobolectricTestRunner.class)
public class RemoteHelpTest {

	/**
	 * Fills in the loopback host and the given port and presses the link button; an empty port is
	 * the failure case.
	 */
	private static ActivitySetRemoteService openWith(String port) {
		ActivitySetRemoteService remote = Robolectric.buildActivity(ActivitySetRemoteService.class).setup().get();
		((EditText) remote.findViewById(R.id.edit0_remote_service)).setText("127.0.0.1");
		((EditText) remote.findViewById(R.id.edit1_remote_service)).setText(port);
		remote.findViewById(R.id.button_remote_service_link).performClick();
		return remote;
	}

	@Test
	public void relaysBothWaysThenDisconnects() throws Exception {
		Host host = TestLink.linked(true);
		host.ecu.varying = false;
		host.ecu.meas[0] = 2000;
		// Port 0 lets the system pick a free port; the backlog is one and the socket is bound to
		// loopback only.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ActivitySetRemoteService remote = openWith(String.valueOf(server.getLocalPort()));
			// accept blocks until the app connects, and the five-second read timeout keeps a
			// missing reply from hanging the test.
			Socket helper = server.accept();
			helper.setSoTimeout(5000);
			assertTrue(TestLink.toast("远程服务器连接成功"));
			TextView link = remote.findViewById(R.id.button_remote_service_link);
			assertEquals("断开", link.getText().toString());

			helper.getOutputStream().write(new byte[] {(byte) 0xF2, (byte) 0xF9, 0x0B});
			InputStream in = helper.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] reply = {(byte) 0xFE, 0x01, (byte) 0xFA, 0x05};
			// Bytes are read one at a time until the reply sequence appears anywhere in what has
			// been read, since other bytes may come before it; ISO-8859-1 maps each byte to one
			// char, so the search is byte-exact.
			while (!new String(got.toByteArray(), "ISO-8859-1").contains(new String(reply, "ISO-8859-1"))) {
				got.write(in.read());
			}
			assertArrayEquals(new byte[] {(byte) 0xF2, (byte) 0xF9, 0x0B}, host.ecu.frames.get(host.ecu.frames.size() - 1));

			ListView list = remote.findViewById(R.id.ListView_fragment1);
			// While relaying, the measurement list still shows the pushed value, formatted with
			// two decimals.
			assertTrue(Host.runUntil(() -> "2000.00".equals(((TextView) list.getChildAt(0)
					.findViewById(R.id.Item_Value_Disp)).getText().toString()), 3000));

			link.performClick();
			assertTrue(TestLink.toast("已断开远程连接"));
			assertEquals("连接", link.getText().toString());
			// After disconnect the app must close the socket: read returns -1 at end of stream,
			// while a socket left open makes the read fail on the timeout.
			int left = 0;
			while (left != -1) {
				left = in.read();
			}
		}
	}

	@Test
	public void emptyPortGivesFailureToast() {
		TestLink.linked(true);
		ActivitySetRemoteService remote = openWith("");
		assertTrue(TestLink.toast("远程服务器连接失败"));
		// A failed connect leaves the button on its connect label.
		assertEquals("连接", ((TextView) remote.findViewById(R.id.button_remote_service_link)).getText().toString());
	}
}
