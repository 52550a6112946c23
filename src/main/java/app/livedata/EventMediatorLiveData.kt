package app.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Live data from which you can dispatch an event.
 * mergeSources() only triggers the lambda if this live data was dispatched between changes of data
 */
class EventMediatorLiveData<T> : MediatorLiveData<T>() {

	private val event = ViewModelEvent()
	/**
	 * Built once here, so every mergeSources call shares the same event.
	 */
	private val mediator = this.mediateEvent(event)

	fun fire() {
		event.dispatch()
	}

	/**
	 * Sources are observed all the time, but onChanged runs only after fire().
	 */
	fun <A, B> mergeSources(sourceA: LiveData<A>, sourceB: LiveData<B>, mustEmit: (A, B) -> Boolean, onChanged: (A, B) -> Unit) {
		mediator.mergeInto(sourceA, sourceB, mustEmit, onChanged)
	}

}
