package kim.bat.utils.mvi

import kotlinx.coroutines.flow.Flow

/**
 * 执行器接口：将 [IUiEffect] 转换为 [IUiResult] 的异步流。
 *
 * 典型实现会根据 Effect 的种类选择对应的 UseCase/Repository 并在返回的 [Flow] 中发射结果/错误等。
 */
interface IUiActor<E : IUiEffect, R : IUiResult> {
    /**
     * One effect may yield any number of results, including none.
     */
    fun execute(effect: E): Flow<R>
}
