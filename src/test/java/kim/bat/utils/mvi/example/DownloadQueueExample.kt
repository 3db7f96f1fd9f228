/*
 * A sample program that downloads the files named on the command line. Each argument becomes a
 * Download intent, and plan checks the current state: a known name gives a Refused result, while a
 * new one gives an immediate Queued result plus a Fetch effect under QueueByKey. The actor waits,
 * then reports a Fetched size, and the reducer moves the name from queued to done. eventOf turns
 * Fetched and Refused into notices, which main prints alongside every state until the queue
 * empties.
 */
package kim.bat.utils.mvi.example

import kim.bat.utils.mvi.EffectPolicy
import kim.bat.utils.mvi.EventMVIModel
import kim.bat.utils.mvi.IUiActor
import kim.bat.utils.mvi.IUiEffect
import kim.bat.utils.mvi.IUiEvent
import kim.bat.utils.mvi.IUiIntentAction
import kim.bat.utils.mvi.IUiReducer
import kim.bat.utils.mvi.IUiResult
import kim.bat.utils.mvi.IUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/**
 * A caller of the library: each command-line argument asks to download one file. Downloads share
 * one queue (QueueByKey), so they run one at a time; asking twice for the same file is refused with
 * an event.
 */
data class Download(val name: String) : IUiIntentAction

data class Fetch(val name: String) : IUiEffect

sealed interface DownloadResult : IUiResult
data class Queued(val name: String) : DownloadResult
data class Fetched(val name: String, val bytes: Int) : DownloadResult
data class Refused(val name: String) : DownloadResult

data class Downloads(val queued: List<String> = emptyList(), val done: Map<String, Int> = emptyMap()) : IUiState

data class Notice(val text: String) : IUiEvent

class DownloadModel : EventMVIModel<Download, Fetch, DownloadResult, Downloads, Notice>(Downloads()) {
    override val reducer = object : IUiReducer<Downloads, DownloadResult> {
        override fun reduce(prev: Downloads, result: DownloadResult) = when (result) {
            is Queued -> prev.copy(queued = prev.queued + result.name)
            is Fetched -> Downloads(prev.queued - result.name, prev.done + (result.name to result.bytes))
            is Refused -> prev
        }
    }

    /** Pretends to download: waits, then reports a size. */
    override val actor = object : IUiActor<Fetch, DownloadResult> {
        override fun execute(effect: Fetch) = flow {
            delay(300)
            // The size is the name's length times 1024, so "a.txt" gives 5 × 1024 = 5120.
            emit(Fetched(effect.name, effect.name.length * 1024))
        }
    }

    override fun plan(action: Download): Plan<DownloadResult, Fetch> {
        val state = stateFlow.value
        // The check reads the state at plan time. Queued is reduced during dispatch, as the tests
        // expect, so a repeated argument is refused.
        if (action.name in state.queued || action.name in state.done) return Plan(listOf(Refused(action.name)))
        // Effects share one queue, so three files take about 3 × 300 = 900 ms.
        return Plan(listOf(Queued(action.name)), listOf(Fetch(action.name)), EffectPolicy.QueueByKey)
    }

    override fun eventOf(result: DownloadResult) = when (result) {
        is Fetched -> Notice("downloaded ${result.name} (${result.bytes} bytes)")
        is Refused -> Notice("skipped ${result.name}: already asked for")
        is Queued -> null
    }
}

fun main(args: Array<String>) = runBlocking(Dispatchers.Main) {
    val model = DownloadModel()
    val watchers = listOf(
        model.onState({ this }) { println("state: $it") },
        model.onEvent { println("event: ${it.text}") }
    )
    args.forEach { model.dispatch(Download(it)) }
    // Waits for the first state with an empty queue. With no arguments, that is the initial state.
    println("final: ${model.stateFlow.first { it.queued.isEmpty() }}")
    watchers.forEach { it.cancel() }
}
