package app.livedata

import androidx.lifecycle.B_2
import androidx.lifecycle.x_2

/**
 * Registers observers on LiveData with observeForever and keeps the registrations.
 *
 * val observerRegistry = ObserverRegistry()
 * observerRegistry.observe(liveData) { someFunction(it) }
 */
class ObserverRegistry {

	/**
	 * Holds every registration so the observers stay reachable.
	 */
	val registrations : MutableList<Registration<*>> = ArrayList()

	fun <T> addRegistration(liveData: x_2<T>, observer: B_2<T>) {
		registrations.add(Registration(liveData, observer))
	}

	fun <T> observe(liveData: x_2<T>, observer: (t: T?) -> Unit) {
		// wraps the function in an observer
		addRegistration(liveData, B_2 { observer(it) })
	}

	class Registration<T>(val liveData: x_2<T>, val observer: B_2<T>) {
		init {
			// Registration starts as soon as the object is built, with no lifecycle owner to stop
			// it.
			liveData.j(observer)
		}
	}

}
