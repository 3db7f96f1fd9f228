package kim.bat.utils.mvi

/**
 * 用户意图标记接口。
 *
 * 表示来自 UI 的“希望发生什么”。可由 UI 层直接构造。
 */
interface IUiIntent
