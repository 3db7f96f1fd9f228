/*
 * Tests the MVI model base classes using small types. A Log state grows through Add results, Run
 * effects emit items after virtual delays, and Go intents carry their own plan. Each test
 * dispatches intents, drives the virtual clock of runTest, and then checks one of: the state's
 * item list, the state each actor saw when it started, elapsed virtual time, or collected events.
 * Main is swapped for an UnconfinedTestDispatcher around every test, so runTest shares its
 * scheduler and virtual clock.
 */
package kim.bat.utils.mvi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

private data class Log(val items: List<String> = emptyList()) : IUiState
private data class Add(val item: String) : IUiResult

/**
 * The steps are (delay in ms, item) pairs. The key only matters when Simple is built with keyed =
 * true.
 */
private data class Run(val key: String, val steps: List<Pair<Long, String>>) : IUiEffect

/** An intent that is its own action and spells out the plan it asks for. */
private data class Go(
    val results: List<String> = emptyList(),
    val effects: List<Run> = emptyList(),
    val policy: EffectPolicy = EffectPolicy.Parallel
) : IUiIntentAction

/**
 * Builds a new Log rather than changing prev, so Log([a]) reduced with Add(b) gives Log([a, b]).
 */
private val appendReducer = object : IUiReducer<Log, Add> {
    override fun reduce(prev: Log, result: Add) = Log(prev.items + result.item)
}

/** Emits each step's item after the step's delay. */
private val stepActor = object : IUiActor<Run, Add> {
    // The flow is cold, so nothing is delayed until it is collected. Delays use virtual time under
    // runTest, and an effect with no steps emits nothing.
    override fun execute(effect: Run): Flow<Add> = flow {
        for ((ms, item) in effect.steps) {
            delay(ms)
            emit(Add(item))
        }
    }
}

private class Simple(private val keyed: Boolean = false) : SimpleMVIModel<Go, Run, Add, Log>(Log()) {
    /**
     * Each entry is the state's items at the moment execute was called, which shows whether
     * immediate results were reduced before an effect started.
     */
    val startedWith = mutableListOf<List<String>>()
    override val reducer = appendReducer
    override val actor = object : IUiActor<Run, Add> {
        override fun execute(effect: Run): Flow<Add> {
            // Reads the state when execute is called, before the returned flow is collected.
            startedWith += stateFlow.value.items
            return stepActor.execute(effect)
        }
    }

    override fun plan(action: Go) = Plan(action.results.map(::Add), action.effects, action.policy)
    /**
     * The unkeyed case falls back to the base key. The replace and queue checks dispatch Run
     * effects with different keys yet expect them to interact, so they rely on that base key
     * treating them alike.
     */
    override fun effectKey(effect: Run): Any = if (keyed) effect.key else super.effectKey(effect)
}

private data class Typed(val text: String) : IUiIntent
private data class Upper(val text: String) : IUiAction

/**
 * The mapper turns each Typed intent into the Upper action that plan receives.
 */
private class Mapping(mapper: ((Typed) -> Upper)?) : MVIModel<Typed, Upper, Run, Add, Log, EmptyEvent>(Log(), mapper) {
    override val reducer = appendReducer
    override val actor = stepActor

    override fun plan(action: Upper) = Plan<Add, Run>(listOf(Add(action.text)))
}

private data class Note(val text: String) : IUiEvent

private class Events : EventMVIModel<Go, Run, Add, Log, Note>(Log()) {
    override val reducer = appendReducer
    override val actor = stepActor

    override fun plan(action: Go) = Plan<Add, Run>(action.results.map(::Add))
    /**
     * Only items starting with "!" become events; null means the result raises none.
     */
    override fun eventOf(result: Add) = if (result.item.startsWith("!")) Note(result.item) else null
}

@OptIn(ExperimentalCoroutinesApi::class)
class MVIModelTest {

    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun run(key: String, vararg steps: Pair<Long, String>) = Run(key, steps.toList())

    @Test
    fun dispatchReducesImmediateResultsInOrderBeforeEffects() = runTest {
        val m = Simple()
        // Two immediate results, plus one effect that adds "c" after 10 ms.
        m.dispatch(Go(listOf("a", "b"), listOf(run("e", 10L to "c"))))
        assertEquals(listOf("a", "b"), m.stateFlow.value.items)
        // The actor started with [a, b] already in the state, so results were reduced first.
        assertEquals(listOf(listOf("a", "b")), m.startedWith)
        advanceUntilIdle()
        assertEquals(listOf("a", "b", "c"), m.stateFlow.value.items)
    }

    @Test
    fun intentIsMappedToTheActionPlanReceives() = runTest {
        val m = Mapping { Upper(it.text.uppercase()) }
        m.dispatch(Typed("x"))
        assertEquals(listOf("X"), m.stateFlow.value.items)
        // With no mapper, dispatching an intent that is not its own action is expected to throw.
        assertThrows(IllegalStateException::class.java) { Mapping(null).dispatch(Typed("x")) }
    }

    @Test
    fun everyResultOfAnEffectIsReduced() = runTest {
        val m = Simple()
        // "many" emits twice while "none" has no steps, so only x and y arrive.
        m.dispatch(Go(effects = listOf(run("many", 10L to "x", 10L to "y"), run("none"))))
        advanceUntilIdle()
        assertEquals(listOf("x", "y"), m.stateFlow.value.items)
    }

    @Test
    fun policiesRunReplaceAndQueueEffects() = runTest {
        // Parallel: two effects of 100 ms each finish together.
        val parallel = Simple()
        val start = currentTime
        parallel.dispatch(Go(effects = listOf(run("a", 100L to "a"), run("b", 100L to "b"))))
        advanceUntilIdle()
        // Run one after the other, the two effects would take 200 ms; 100 ms shows they
        // overlapped.
        assertEquals(100L, currentTime - start)
        assertEquals(listOf("a", "b"), parallel.stateFlow.value.items)

        // ReplaceByKey: the newer effect cancels the running one before it emits.
        val replace = Simple()
        replace.dispatch(Go(effects = listOf(run("old", 100L to "old")), policy = EffectPolicy.ReplaceByKey))
        // At 50 ms "old" is still inside its delay, so cancelling it drops its only emission.
        advanceTimeBy(50)
        replace.dispatch(Go(effects = listOf(run("new", 100L to "new")), policy = EffectPolicy.ReplaceByKey))
        advanceUntilIdle()
        assertEquals(listOf("new"), replace.stateFlow.value.items)

        // QueueByKey: same-key effects run one at a time, in arrival order.
        val queue = Simple()
        // Run in parallel, these would finish second, third, first; the queue keeps arrival order.
        for ((name, ms) in listOf("first" to 100L, "second" to 10L, "third" to 10L)) {
            queue.dispatch(Go(effects = listOf(run(name, ms to name)), policy = EffectPolicy.QueueByKey))
        }
        advanceUntilIdle()
        assertEquals(listOf("first", "second", "third"), queue.stateFlow.value.items)

        // An overridden effectKey keeps different keys apart under both policies.
        val keyed = Simple(keyed = true)
        keyed.dispatch(Go(effects = listOf(run("k1", 100L to "k1")), policy = EffectPolicy.ReplaceByKey))
        keyed.dispatch(Go(effects = listOf(run("k2", 100L to "k2")), policy = EffectPolicy.ReplaceByKey))
        // k1 and k2 were not cancelled even though both use ReplaceByKey, so they are still
        // running.
        val queuedFrom = currentTime
        keyed.dispatch(Go(effects = listOf(run("k3", 100L to "k3")), policy = EffectPolicy.QueueByKey))
        keyed.dispatch(Go(effects = listOf(run("k4", 100L to "k4")), policy = EffectPolicy.QueueByKey))
        advanceUntilIdle()
        // k3 and k4 are queued under different keys, so they run side by side and also end at 100
        // ms.
        assertEquals(100L, currentTime - queuedFrom)
        assertEquals(listOf("k1", "k2", "k3", "k4"), keyed.stateFlow.value.items)
    }

    @Test
    fun eventsReachCollectorsInOrderAndWaitForOne() = runTest {
        val m = Events()
        // No collector exists yet, so this event must be held until one subscribes.
        m.dispatch(Go(listOf("!early")))
        val got = mutableListOf<Note>()
        m.onEvent { got += it }
        // "b" raises no event, so only the "!" items are expected after "!early".
        m.dispatch(Go(listOf("!a", "b", "!c")))
        advanceUntilIdle()
        assertEquals(listOf(Note("!early"), Note("!a"), Note("!c")), got)
    }

    @Test
    fun onStateSkipsEqualValuesUnlessRepeat() = runTest {
        val m = Simple()
        val distinct = mutableListOf<Boolean>()
        val repeated = mutableListOf<Boolean>()
        m.onState({ items.isEmpty() }) { distinct += it }
        m.onState({ items.isEmpty() }, isRepeat = true) { repeated += it }
        m.dispatch(Go(listOf("a")))
        m.dispatch(Go(listOf("b")))
        // The first value true arrives on subscribe. After "a" it turns false, and after "b" it is
        // still false, so that equal value is skipped here but repeated below.
        assertEquals(listOf(true, false), distinct)
        assertEquals(listOf(true, false, false), repeated)
    }
}
