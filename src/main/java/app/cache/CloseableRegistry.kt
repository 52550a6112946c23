/*
 * Holds AutoCloseable values under string keys and closes them all together when close runs.
 * Adding after close closes the new value at once, and replacing a key closes the old value. The
 * volatile flag is read outside the lock, while the map is only touched inside it.
 */
package app.cache

class CloseableRegistry {
	private val lock: Any = Object()

	@Volatile
	private var closed = false

	private val keyedCloseables: MutableMap<String, AutoCloseable> =
		linkedMapOf()

	private val closeables: MutableSet<AutoCloseable> =
		linkedSetOf()

	fun addKeyed(key: String, closeable: AutoCloseable) {
		if (closed) {
			closeValue(closeable)
			return
		}

		// a value replaced under the same key gets closed
		synchronized(lock) {
			keyedCloseables.put(key, closeable)
		}?.apply { closeValue(this) }
	}

	fun <T : AutoCloseable> getKeyed(key: String): T? {
		synchronized(lock) {
			return keyedCloseables[key] as T?
		}
	}

	fun close() {
		if (closed) return

		closed = true
		synchronized(lock) {
			keyedCloseables.values.forEach { closeValue(it) }
			closeables.forEach { closeValue(it) }
			closeables.clear()
		}
	}

	private fun closeValue(it: AutoCloseable?) {
		if (it is AutoCloseable) closeResource(it)
	}

	/**
	 * A checked failure from close is rethrown wrapped in RuntimeException, so callers of addKeyed
	 * and close see it.
	 */
	fun closeResource(closeable: AutoCloseable?) {
		closeable?.apply {
			try {
				close()
			} catch (e: Exception) {
				throw RuntimeException(e)
			}
		}
	}


}
