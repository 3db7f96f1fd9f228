package kim.bat.utils.mvi

/**
 * 执行结果/领域结果标记接口。
 *
 * 由 Actor 执行后输出，供 Reducer 归约为最终状态。
 */
interface IUiResult
