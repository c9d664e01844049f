/*
 * A fixed-capacity list in a ring buffer: element i lives in slot (head + i) % capacity. Removing
 * index 0 only advances head, while other inserts and removes shift the elements between the index
 * and the end. Every structural change bumps modCount for AbstractList's iterators.
 */
package net.lanlero.andmultiwiiconf;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A fixed-capacity list kept in a ring buffer, so removing the oldest element (index 0) and
 * adding a new one at the end moves no elements. Adding to a full list throws.
 */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {
	private final Object[] buffer;
	private int head = 0;
	private int size = 0;

	public CircularArrayList(int capacity) {
		buffer = new Object[capacity];
	}

	private int slot(int index) {
		// With capacity 4 and head 3, index 2 maps to slot (3 + 2) % 4 = 1.
		return (head + index) % buffer.length;
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
	}

	@Override
	public int size() {
		return size;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		checkIndex(index);
		return (E) buffer[slot(index)];
	}

	@Override
	public E set(int index, E element) {
		E old = get(index);
		buffer[slot(index)] = element;
		return old;
	}

	@Override
	public void add(int index, E element) {
		if (size == buffer.length) throw new IllegalStateException("List is full: " + size);
		if (index < 0 || index > size) throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
		// Shifts from the end down to index, so no element is overwritten before it has moved.
		for (int i = size; i > index; i--) buffer[slot(i)] = buffer[slot(i - 1)];
		buffer[slot(index)] = element;
		size++;
		modCount++;
	}

	@Override
	public E remove(int index) {
		E old = get(index);
		if (index == 0) {
			// The freed slot is nulled so the list keeps no reference to the removed element.
			buffer[head] = null;
			head = slot(1);
		} else {
			for (int i = index; i < size - 1; i++) buffer[slot(i)] = buffer[slot(i + 1)];
			buffer[slot(size - 1)] = null;
		}
		size--;
		modCount++;
		return old;
	}
}
