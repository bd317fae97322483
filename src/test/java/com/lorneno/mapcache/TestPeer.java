/*
 * Receives cache messages over RMI at the peer address and queues the raw bytes for the tests. It
 * also offers Java serialization helpers to read and build messages. The hold latch lets a test
 * block delivery to show that async sends do not wait.
 */
package com.lorneno.mapcache;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 测试用对端节点：绑定在对端地址 rmi://localhost:10111/ReadMapCache，保存收到的数据
 */
public class TestPeer extends UnicastRemoteObject implements ReadMapCache {

	private static final long serialVersionUID = 1L;

	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	/** 不为null时，收下数据前先等它(最多5秒) */
	public volatile CountDownLatch hold;

	private TestPeer() throws RemoteException {
		super();
	}

	public static TestPeer bind() throws Exception {
		TestPeer peer = new TestPeer();
		// Port 10111 is the port of the configured peer address, and the name matches the one the
		// client looks up.
		LocateRegistry.createRegistry(10111).bind("ReadMapCache", peer);
		return peer;
	}

	@Override
	public void readCache(byte[] b) throws IOException {
		try {
			if (hold != null) {
				// After 5 s the timed await returns and the message goes through anyway, so a
				// missing countDown does not block the sender indefinitely.
				hold.await(5, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		received.add(b);
	}

	public byte[] take() throws InterruptedException {
		// Waiting up to 5 s covers async sends still queued on the worker thread; an empty poll
		// fails the test.
		byte[] b = received.poll(5, TimeUnit.SECONDS);
		assertNotNull("对端没有收到数据", b);
		return b;
	}

	public static Object read(byte[] b) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}

	public static byte[] bytes(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(o);
		os.close();
		return bos.toByteArray();
	}
}
