/*
 * Sets a handled flag on a set of LiveData sources, one per createSource() call, each with its own
 * id. dispatch() marks the sources handled one by one, and markHandled(id) resets a single source.
 * The loop stops once every source reads handled.
 */
package app.livedata

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData

class ViewModelEvent {

	private var nextId = 0
	private var stopped = false
	private var dispatching = false

	private val sources = ArrayList<MutableLiveData<EventValue>>()

	fun dispatch() {
		if (dispatching) {
			throw IllegalArgumentException("ViewModelEvent.call() is forbidden to be called inside a LiveData observation / addsource / transformation / etc. Otherwise it can easily lead to an infinite loop")
		}

		stopped = false
		dispatching = true
		// stops early once markHandled() has seen every source handled
		run exit@ { this.sources.all {
				if (stopped) return@exit
				val currentValue = it.value!!
				// Setting value notifies active observers right away, so markHandled can set
				// stopped before the next source.
				it.value = currentValue.withHandled()
				return@all true
			}
		}
		dispatching = false

	}

	fun markHandled(id: Int) {
		sources.singleOrNull {
			it.value != null && it.value!!.id == id
		}?.let {
			val currentValue = it.value!!
			it.value = currentValue.withUnhandled()
		}
		// With no sources, 0 >= 0 sets stopped.
		if (sources.count { v -> v.value?.handled == true } >= sources.size) {
			stopped = true
		}

	}

	fun createSource(): LiveData<EventValue> {
		val result = MutableLiveData<EventValue>().apply {
			value = EventValue(nextId, false)
		}
		sources.add(result)
		nextId++
		return result
	}

	class EventValue(
			val id: Int,
			var handled: Boolean
	) {

		fun withHandled(): EventValue{
			return EventValue(id, true)
		}

		fun withUnhandled(): EventValue{
			return EventValue(id, false)
		}

		fun isHandled() = handled

	}

}
