// Stand-in for the UI engine (FIFO queue), written from the app's callers.
package com.dalnorix.xul.Utils;

import java.util.ArrayDeque;

public class XulCircleQueue<T> {
	private final ArrayDeque<T> _items = new ArrayDeque<T>();

	public boolean add(T item) {
		return _items.add(item);
	}

	public boolean isEmpty() {
		return _items.isEmpty();
	}

	public T peek() {
		return _items.peek();
	}

	public T poll() {
		return _items.poll();
	}
}
