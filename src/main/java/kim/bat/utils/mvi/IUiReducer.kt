package kim.bat.utils.mvi

/**
 * 归约器接口：将 [IUiResult] 应用到当前 [IUiState] 并生成新的状态。
 */
interface IUiReducer<S : IUiState, R : IUiResult> {
    /**
     * 将结果归约为新的状态。
     *
     * @param prev 旧状态
     * @param result 执行结果
     * @return 新状态
     */
    fun reduce(prev: S, result: R): S
}
