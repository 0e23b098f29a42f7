/*
 * Checks that QueueReader.getMsg blocks. A read started on another thread waits until a message is
 * written to the same named queue and then returns that very message. A second pending read
 * returns null once the reader is shut down.
 */
package com.cs.software.engine.queue;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cs.software.api.MessageIntf;
import com.cs.software.engine.DataFlowMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class QueueMgrTest {

	/**
	 * Runs getMsg on the common pool so the test thread can write or shut down while the read
	 * waits. Checked exceptions are rethrown unchecked because a Supplier cannot throw them.
	 */
	private CompletableFuture<MessageIntf> read(QueueReader aReader) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return aReader.getMsg();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void readerBlocksUntilMessageOrShutdown() throws Exception {
		QueueMgr qm = QueueMgr.getInstance();
		qm.createQueue("i4test");
		QueueReader reader = qm.getQueueReader("i4test", 1, null);
		CompletableFuture<MessageIntf> first = read(reader);
		// The pause lets the read reach its waiting state before anything is put, so the test
		// exercises the blocking path.
		Thread.sleep(200);
		MessageIntf msg = new DataFlowMessage();
		qm.getQueueWriter("i4test").putMsg(msg);
		assertSame(msg, first.get(5, TimeUnit.SECONDS));

		CompletableFuture<MessageIntf> blocked = read(reader);
		Thread.sleep(200);
		reader.shutdown();
		assertNull(blocked.get(5, TimeUnit.SECONDS));
	}
}
