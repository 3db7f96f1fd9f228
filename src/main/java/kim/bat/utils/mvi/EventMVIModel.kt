package kim.bat.utils.mvi

/**
 * 带一次性事件的 MVI 协调器基类，外部意图与动作使用同一类型 I。
 *
 * 泛型含义：
 * - I: 外部意图对象类型（实现 [IUiIntentAction]）
 * - E: Effect 类型（实现 [IUiEffect]）
 * - R: Result 类型（实现 [IUiResult]）
 * - S: 状态类型（实现 [IUiState]）
 * - V: 事件类型（实现 [IUiEvent]）
 */
abstract class EventMVIModel<I : IUiIntentAction, E : IUiEffect, R : IUiResult, S : IUiState, V : IUiEvent>
    (initialState: S) : MVIModel<I, I, E, R, S, V>(initialState)
