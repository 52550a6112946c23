package app.livedata

import androidx.lifecycle.Observer
import androidx.lifecycle.LiveData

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

	fun <T> addRegistration(liveData: LiveData<T>, observer: Observer<T>) {
		registrations.add(Registration(liveData, observer))
	}

	fun removeAllObservers() {
		registrations.forEach { it.unregister() }
		registrations.clear()
	}

	fun <T> observe(liveData: LiveData<T>, observer: (t: T?) -> Unit) {
		// wraps the function in an observer
		addRegistration(liveData, Observer { observer(it) })
	}

	class Registration<T>(val liveData: LiveData<T>, val observer: Observer<T>) {
		init {
			// Registration starts as soon as the object is built, with no lifecycle owner to stop
			// it.
			liveData.observeForever(observer)
		}

		fun unregister() {
			liveData.removeObserver(observer)
		}
	}

}
