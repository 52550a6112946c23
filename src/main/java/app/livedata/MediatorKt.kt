/*
 * Helpers that combine several LiveData sources through a MediatorLiveData. observeSources is the
 * core. It adds an observer to every source that reads all the sources' current values into one
 * list and hands that list to onChanged when mustEmit accepts it. observeTwo, observeTwoFiltered
 * and observeThree turn typed lambdas into list-taking ones by position. The notNull predicates
 * are ready-made mustEmit filters.
 */
package app.livedata

import androidx.lifecycle.Observer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map as lifecycleMap
import androidx.lifecycle.switchMap as lifecycleSwitchMap

typealias SingleParamFunction<T, R> = (T)->R

typealias DoubleParamFunction<A, B, R> = (A, B)->R

typealias TripleParamFunction<A, B, C, R> = (A, B, C)->R

/**
 * The import aliases let these extensions call the androidx versions instead of resolving to
 * themselves.
 */
fun <X, Y> LiveData<X>.map(transformation: SingleParamFunction<X, Y>): LiveData<Y> = lifecycleMap(transformation)

fun <X, Y> LiveData<X>.switchMap(transformation: SingleParamFunction<X, LiveData<Y>?>): LiveData<Y> = lifecycleSwitchMap(transformation)

fun <T> MediatorLiveData<T>.mediateEvent(event: ViewModelEvent): EventRouter<T> = EventRouter(this, event)

/**
 * These fit the mustEmit parameters of observeTwoFiltered and observeThree.
 */
val notNull2: DoubleParamFunction<Any?, Any?, Boolean> = { any1, any2 -> isNotNull2(any1, any2) }

val notNull3: TripleParamFunction<Any?, Any?, Any?, Boolean> = { any1, any2, any3 -> isNotNull3(any1, any2, any3) }

val notNull4: (Any?, Any?, Any?, Any?) -> Boolean = { any1, any2, any3, any4 -> allNotNull(any1, any2, any3, any4) }

val notNull5: (Any?, Any?, Any?, Any?, Any?) -> Boolean = { any1, any2, any3, any4, any5 -> isNotNull5(any1, any2, any3, any4, any5) }

val notNull6: (Any?, Any?, Any?, Any?, Any?, Any?) -> Boolean = { any1, any2, any3, any4, any5, any6 -> allNotNull(any1, any2, any3, any4, any5, any6) }

val notNull7: (Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Boolean = { any1, any2, any3, any4, any5, any6, any7 -> allNotNull(any1, any2, any3, any4, any5, any6, any7) }

fun isNotNull2(a: Any?, b: Any?) = a != null && b != null

fun isNotNull3(a: Any?, b: Any?, c: Any?) = a != null && b != null && c != null

fun isNotNull5(a: Any?, b: Any?, c: Any?, d: Any?, e: Any?) = a != null && b != null && c != null && d != null && e != null

// Whenever any source changes, passes the current values of all sources to onChanged if mustEmit accepts them
fun <T> observeSources(livedata: MediatorLiveData<T>, sources: List<LiveData<*>>, mustEmit: (List<*>) -> Boolean, onChanged: (List<*>) -> Unit, onLongerUnusable: (() -> Unit)? = null): Unit {
    // Each source gets its own observer doing the same work, so a change in any one source
    // re-reads all of them; with notNull2, A=1 and B=null emit nothing until B becomes 2, then [1,
    // 2] passes.
    sources.forEach { val fo: Observer<Any?> = Observer<Any?> {
        // Values come back in the order of sources, which the index-based casts in testPair and
        // testTriple depend on.
        val map = sources.map { source -> source.value }
        if(mustEmit.invoke(map))
            onChanged(map)
        else
            onLongerUnusable?.invoke()
    }
    // A LiveData listed twice gets a second, different observer, which MediatorLiveData.addSource
    // rejects with IllegalArgumentException.
    livedata.addSource(it, fo) }
}

fun <T, A, B, C> MediatorLiveData<T>.observeThree(sourceA: LiveData<A>, sourceB: LiveData<B>, sourceC: LiveData<C>, mustEmit: TripleParamFunction<A, B, C, Boolean>, onChanged: TripleParamFunction<A, B, C, Unit>) =
        observeSources(this, listOf(sourceA, sourceB, sourceC),
                { args -> testTriple(mustEmit, args) }, { args -> invokeTriple(onChanged, args) })

/**
 * The notNull2 filter runs before onChanged, so both values are non-null by the time the !! casts
 * run.
 */
fun <T, A, B> MediatorLiveData<T>.observeTwo(sourceA: LiveData<A>, sourceB: LiveData<B>, onChanged: (A, B) -> Unit) =
        this.observeTwoFiltered(sourceA, sourceB, notNull2) { valueA, valueB -> onChanged(valueA!!, valueB!!) }

fun <T, A, B> MediatorLiveData<T>.observeTwoFiltered(sourceA: LiveData<A>, sourceB: LiveData<B>, mustEmit: (A, B) -> Boolean, onChanged: (A, B) -> Unit) =
        observeSources(this, listOf(sourceA, sourceB),
                { args -> testPair(mustEmit, args) }, { args -> invokePair(onChanged, args) })

/**
 * postValue sets the value later on the main thread, and several posts before that keep only the
 * last one.
 */
fun <T> MediatorLiveData<T>.forwardTo(source: LiveData<T>) {
    addSource(source, Observer<T> {
        postValue(it)
    })
}

/**
 * These casts are unchecked because of type erasure, so a mismatched value fails only where it is
 * used as A, B or C.
 */
internal fun <A, B> testPair(function: (A, B) -> Boolean, list: List<*>) : Boolean = function(list[0] as A, list[1] as B)
internal fun <A, B, C> testTriple(function: (A, B, C) -> Boolean, list: List<*>) : Boolean = function(list[0] as A, list[1] as B, list[2] as C)
internal fun <A, B> invokePair(function: (A, B) -> Unit, list: List<*>) = function(list[0] as A, list[1] as B)
internal fun <A, B, C> invokeTriple(function: (A, B, C) -> Unit, list: List<*>) = function(list[0] as A, list[1] as B, list[2] as C)

/**
 * Returns true when given no arguments.
 */
internal fun allNotNull(vararg list: Any?) = !list.contains(null)
