/*
 * A ViewModel base that turns each dispatched intent into an action, asks the subclass's plan for
 * results to apply at once and effects to run, and folds every result into one state through the
 * reducer. Effects run in viewModelScope through the actor, and each result they emit takes the
 * same applyResult path as immediate results. An effect key, by default the effect's class, groups
 * effects so a later one can cancel an earlier one or wait behind it. Views read state with
 * onState and one-shot events with onEvent.
 */
package kim.bat.utils.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

abstract class MVIModel<I : IUiIntent, A : IUiAction, E : IUiEffect, R : IUiResult, S : IUiState, V : IUiEvent>(
    initialState: S,
    private val intentMapper: ((I) -> A)? = null
) : ViewModel() {

    private val scope = viewModelScope

    private val _state = MutableStateFlow(initialState)
    val stateFlow: StateFlow<S> = _state.asStateFlow()

    /**
     * Events wait in the buffer until a collector takes them, so none is lost while nobody
     * collects; each event reaches one collector.
     */
    private val _events = Channel<V>(
        capacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val eventsFlow: Flow<V> = _events.receiveAsFlow()

    /**
     * Receives the current state and a result and returns the next state; it may be called more
     * than once per result, because MutableStateFlow.update retries on contention.
     */
    protected abstract val reducer: IUiReducer<S, R>
    protected abstract val actor: IUiActor<E, R>

    fun dispatch(intent: I) {
        val action = toAction(intent)
        handle(action)
    }

    /**
     * A given mapper always wins; without one the intent must itself be an IUiAction and is cast
     * unchecked, otherwise error() throws IllegalStateException.
     */
    protected open fun toAction(intent: I): A {
        intentMapper?.let { mapper -> return mapper(intent) }

        return when (intent) {
            is IUiAction -> @Suppress("UNCHECKED_CAST") (intent as A)
            else -> error(
                "MVIModel需要intentMapper：当 Intent 与 Action 不同类型时必须提供映射"
            )
        }
    }

    protected abstract fun plan(action: A): Plan<R, E>

    /**
     * The default null means no result ever produces an event.
     */
    protected open fun eventOf(result: R): V? = null

    /**
     * With the default, two effects of the same class share a key whatever their fields hold.
     */
    protected open fun effectKey(effect: E): Any = effect::class

    protected data class Plan<R, E>(
        val immediateResults: List<R> = emptyList(),
        val effects: List<E> = emptyList(),
        val policy: EffectPolicy = EffectPolicy.Parallel
    )

    /**
     * Immediate results are reduced before any effect launches, and one policy covers every effect
     * in the plan.
     */
    private fun handle(action: A) {
        val p = plan(action)
        p.immediateResults.forEach { applyResult(it) }

        for (e in p.effects) {
            when (p.policy) {
                EffectPolicy.Parallel -> launchEffect(key = null, effect = e, replace = false, queue = false)
                EffectPolicy.ReplaceByKey -> launchEffect(key = effectKey(e), effect = e, replace = true, queue = false)
                EffectPolicy.QueueByKey -> launchEffect(key = effectKey(e), effect = e, replace = false, queue = true)
            }
        }
    }

    /**
     * keyedJobs keeps the latest job per key; keyedQueues keeps effects waiting under QueueByKey.
     */
    private val keyedJobs = mutableMapOf<Any, Job>()
    private val keyedQueues = mutableMapOf<Any, ArrayDeque<E>>()

    private fun launchEffect(key: Any?, effect: E, replace: Boolean, queue: Boolean) {
        val runEffect: suspend (E) -> Unit = { e ->
            actor.execute(e).collect { applyResult(it) }
        }

        // Parallel effects are not tracked, so nothing can cancel them individually.
        if (key == null) {
            scope.launch { runEffect(effect) }
            return
        }

        val existing = keyedJobs[key]
        if (replace) {
            // Cancel the running effect for this key and drop anything queued behind it
            if (existing?.isActive == true) existing.cancel()
            keyedQueues.remove(key)
            val job = scope.launch { runEffect(effect) }
            keyedJobs[key] = job
            // Only clear the slot if no newer job has taken it; then start what queued behind it
            job.invokeOnCompletion { scope.launch { if (keyedJobs[key] === job) { keyedJobs.remove(key); startNextQueuedEffect(key) } } }
            return
        }

        // Example: X1 and X2 share a key and X1 is running, so X2 is appended here; when X1
        // completes, its handler runs X2.
        if (queue) {
            keyedQueues.getOrPut(key) { ArrayDeque() }.also { q ->
                if (existing?.isActive == true) {
                    q.addLast(effect)
                    return
                }
            }

            val job = scope.launch { runEffect(effect) }
            keyedJobs[key] = job
            job.invokeOnCompletion { scope.launch { startNextQueuedEffect(key) } }
            return
        }

        // Tracks the job without cancelling an existing one, and clears the slot only while it
        // still holds this job.
        val job = scope.launch { runEffect(effect) }
        keyedJobs[key] = job
        job.invokeOnCompletion { scope.launch { if (keyedJobs[key] === job) keyedJobs.remove(key) } }
    }

    /**
     * Runs one queued effect and chains itself on that effect's completion; an empty deque removes
     * the queue, and removes the job slot unless its job is still active.
     */
    private fun startNextQueuedEffect(key: Any) {
        val q = keyedQueues[key] ?: return
        val next = q.removeFirstOrNull()
        if (next == null) {
            keyedQueues.remove(key)
            if (keyedJobs[key]?.isActive != true) keyedJobs.remove(key)
            return
        }

        val job = scope.launch {
            actor.execute(next).collect { applyResult(it) }
        }
        keyedJobs[key] = job
        job.invokeOnCompletion { scope.launch { startNextQueuedEffect(key) } }
    }

    private fun applyResult(r: R) {
        _state.update { s -> reducer.reduce(s, r) }
        val event = eventOf(r)
        if (event != null) {
            // Fall back to a suspending send when the buffer is full
            if (_events.trySend(event).isFailure) {
                scope.launch { _events.send(event) }
            }
        }
    }

    /**
     * Without isRepeat, equal consecutive mapped values are skipped: map { count } over counts 1,
     * 1, 2 calls block with 1 and then 2. Collection ends when the returned Job or the ViewModel
     * is cancelled.
     */
    fun <R2> onState(
        map: suspend S.() -> R2,
        isRepeat: Boolean = false,
        block: (R2) -> Unit
    ): Job {
        return scope.launch {
            val f = stateFlow.map(map).let { flow ->
                if (!isRepeat) flow.distinctUntilChanged() else flow
            }
            f.collect { block(it) }
        }
    }

    /**
     * Each event goes to only one of the active collectors, so a second onEvent caller competes
     * with the first.
     */
    fun onEvent(block: (V) -> Unit): Job {
        return scope.launch {
            eventsFlow.collect { block(it) }
        }
    }

}
