/*
 * Builds coroutine scopes for this package, running on the main dispatcher unless another is
 * passed.
 */
package kim.bat.utils.mvi

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 生成一个使用 SupervisorJob、绑定到指定调度器（默认 Main）的协程作用域。
 */
internal fun newScope(dispatcher: CoroutineDispatcher = Dispatchers.Main): CoroutineScope {
    // SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
    return CoroutineScope(SupervisorJob() + dispatcher)
}
