package kim.bat.utils.mvi

/**
 * 用户动作标记接口。
 *
 * 用于标记触发状态流转的行为类型，通常由应用侧自定义实现，
 * 例如按钮点击、下拉刷新等。库本身不感知具体语义。
 */
interface IUiAction
