package com.fenvanix.moscow;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two pending intents replace each other.
 */
public class IdGenerator
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	public static int next() {
		return last.incrementAndGet();
	}
}
