package kim.bat.utils.mvi

/**
 * 简化版 MVI 协调器：适用于不需要一次性事件流的页面，事件类型固定为 [EmptyEvent]。
 */
abstract class SimpleMVIModel<I : IUiIntentAction, E : IUiEffect, R : IUiResult, S : IUiState>(
    initialState: S
) : MVIModel<I, I, E, R, S, EmptyEvent>(initialState)
