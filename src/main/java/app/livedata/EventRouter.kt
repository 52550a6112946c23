package app.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class EventRouter<T>(val mediatorLiveData: MediatorLiveData<T>, val event: ViewModelEvent) {

	fun <A, B> mergeInto(sourceA: LiveData<A>, sourceB: LiveData<B>, mustEmit: (A, B) -> Boolean, onChanged: (A, B) -> Unit) {
		// The event source comes first, so eventValue is the first argument.
		return mediatorLiveData.observeThree(
				event.createSource(), sourceA, sourceB,
				{ eventValue, _, _ -> eventValue != null },
				{ eventValue, a, b ->
					// only reacts while the event is fired, then marks this source as handled
					if (eventValue!!.isHandled()) {
						// Resets this source to unhandled so later changes in a or b are ignored
						// until the next fire().
						event.markHandled(eventValue.id)
						if (mustEmit(a, b)) {
							onChanged(a, b)
						}
					}
				})
	}

}
