/*
 * A fixed-capacity circular FIFO of objects. head and tail wrap modulo the array length, and count
 * tells full from empty because head equals tail in both cases.
 */
package unnamed;

public final class ObjectQueue {

	private Object[] items;
	private int head;
	private int tail;
	private int count;

	public final boolean isEmpty() {
		return this.count <= 0;
	}

	public final boolean isFull() {
		return this.count >= this.items.length;
	}

	public final void enqueue(Object value) {
		// Nulls are refused so that a null returned by dequeue can only mean the queue is empty.
		if (value == null) {
			throw new IllegalArgumentException("newValue");
		}
		if (isFull()) {
			throw new IllegalStateException("queue full!");
		}
		this.items[this.tail] = value;
		this.tail = ((this.tail + 1) % this.items.length);
		this.count += 1;
	}

	public final Object dequeue() {
		if (isEmpty()) {
			// An empty queue returns null here instead of throwing.
			return null;
		} else {
			Object result = this.items[this.head];
			this.head = ((this.head + 1) % this.items.length);
			this.count -= 1;
			return result;
		}
	}

	public ObjectQueue(int queueSize) {
		this.items = new Object[queueSize];
		this.head = 0;
		this.tail = 0;
		this.count = 0;
	}
}
