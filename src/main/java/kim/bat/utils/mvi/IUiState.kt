package kim.bat.utils.mvi

/**
 * UI 状态标记接口。
 *
 * 约定由应用层实现为不可变对象，UI 仅依赖此状态进行渲染。
 */
interface IUiState
