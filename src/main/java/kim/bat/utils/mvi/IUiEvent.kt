package kim.bat.utils.mvi

/**
 * 一次性事件标记接口。
 *
 * 用于向 UI 发送不可丢失的单次事件（如 Toast、导航、消费后应清空的“有效值”等）。
 */
interface IUiEvent
