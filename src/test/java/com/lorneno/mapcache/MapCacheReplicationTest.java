/*
 * Checks replication end to end in one JVM. TestPeer listens at the configured peer address and
 * records each message, and the tests replay those bytes through ReadMapCacheImpl, which applies
 * them to the same static cache map a second node would use. The tests cover message order and
 * content, async sending, the reply to a starting node and the class filter on received data.
 */
package com.lorneno.mapcache;

import static com.lorneno.mapcache.constant.MapCacheConstant.MAPCACHEINSTANSEKEY;
import static com.lorneno.mapcache.constant.MapCacheConstant.ACTION.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorneno.mapcache.constant.MapCacheConstant.ACTION;

import java.io.File;
import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 本节点与对端在同一JVM中：对端收到的数据再交给 ReadMapCacheImpl，即另一节点的处理
 */
public class MapCacheReplicationTest {

	private static TestPeer peer;

	@BeforeClass
	public static void bindPeer() throws Exception {
		peer = TestPeer.bind();
	}

	@Before
	public void reset() {
		peer.received.clear();
		// Resetting to zero returns the node to cluster mode, so changes are sent again.
		MapCache.getTimeOutCount().set(0);
	}

	/** 缓存的数据(不含实例)，缓存不存在时为null */
	private static String state(String key) {
		Map<Object, Object> map = MapCache.getMapCache().get(key);
		if (map == null) {
			return null;
		}
		assertTrue(map.get(MAPCACHEINSTANSEKEY) instanceof MapCache);
		// TreeMap sorts the keys so the string is stable, for example {a=1, b=2}.
		Map<Object, Object> data = new TreeMap<Object, Object>(map);
		data.remove(MAPCACHEINSTANSEKEY);
		return data.toString();
	}

	@Test
	public void eachChangeIsSentAndThePeerAppliesIt() throws Exception {
		MapCache m = MapCache.getMapCache("r", 1);
		// Cache r has a 1-minute limit, so this second lookup refreshes it and sends
		// UPDATEINSTANCE.
		MapCache.getMapCache("r");
		m.put("a", 1);
		m.put("b", 2);
		m.remove("a");
		m.clear();
		m.removeMapCache();

		ACTION[] actions = { NEWINSTANCE, UPDATEINSTANCE, PUTREALCACHE,
				PUTREALCACHE, REMOVEREALCACHE, CLEARREALCACHE, REMOVEMAPCACHE };
		String[] states = { "{}", "{}", "{a=1}", "{a=1, b=2}", "{b=2}", "{}", null };
		ReadMapCacheImpl node = new ReadMapCacheImpl();
		// Each message is checked for its action and then applied. states[i] is the cache after
		// message i, and it is null once REMOVEMAPCACHE has dropped the cache.
		for (int i = 0; i < actions.length; i++) {
			byte[] b = peer.take();
			assertEquals(actions[i], ((MapCache) TestPeer.read(b)).getAction());
			node.readCache(b);
			assertEquals(states[i], state("r"));
		}
	}

	@Test
	public void aReceivedCacheSendsItsChangesAtOnceToo() throws Exception {
		MapCache.getMapCache("back");
		byte[] b = peer.take();
		// Emptying the local map makes the received instance the one installed. Its put must reach
		// the peer before returning, because the serialized sync flag stays true.
		MapCache.getMapCache().clear();
		new ReadMapCacheImpl().readCache(b);
		MapCache.getMapCache("back").put("a", 1);
		assertEquals("put 返回时对端应已收到", 1, peer.received.size());
	}

	@Test
	public void asyncTransferDoesNotWaitForThePeerAndSendsEachChangeInOrder() throws Exception {
		MapCache m = MapCache.getMapCache("async");
		peer.take();
		m.setSyncTransferData(false);
		// The latch blocks the peer inside readCache, so the worker thread stalls on its first
		// send.
		peer.hold = new CountDownLatch(1);
		m.put("a", 1);
		m.put("b", 2);
		m.remove("a");
		// Three changes returned while nothing arrived, so the callers did not wait for the peer.
		assertTrue(peer.received.isEmpty());
		peer.hold.countDown();
		// Order and keys show that each queued copy kept the key of its own change.
		for (String sent : new String[] { "PUTREALCACHE a", "PUTREALCACHE b", "REMOVEREALCACHE a" }) {
			MapCache r = (MapCache) TestPeer.read(peer.take());
			assertEquals(sent, r.getAction() + " " + r.getRealCacheKey());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void startingPeerGetsAllCachesBackAndTheirMapIsMergedIn() throws Exception {
		MapCache.getMapCache("all").put("a", 1);
		peer.received.clear();
		// Simulates stand-alone mode. The "call server" request from a starting node must reset
		// the count to 0 and get every cache sent back.
		MapCache.getTimeOutCount().set(5);
		new ReadMapCacheImpl().readCache(TestPeer.bytes("call server"));
		assertEquals(0, MapCache.getTimeOutCount().get());

		byte[] all = peer.take();
		assertEquals(1, ((Map<String, Map<Object, Object>>) TestPeer.read(all)).get("all").get("a"));
		MapCache.getMapCache().clear();
		new ReadMapCacheImpl().readCache(all);
		assertEquals("{a=1}", state("all"));

		// 只收允许的类
		Map<String, Object> foreign = new HashMap<String, Object>();
		// java.io.File is outside the allowed package prefixes, so reading must fail with
		// InvalidClassException and add nothing.
		foreign.put("file", new File("x"));
		try {
			new ReadMapCacheImpl().readCache(TestPeer.bytes(foreign));
			fail("收下了不允许的类");
		} catch (InvalidClassException e) {
		}
		assertNull(MapCache.getMapCache().get("file"));
	}
}
