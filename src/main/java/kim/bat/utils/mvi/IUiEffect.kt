package kim.bat.utils.mvi

/**
 * 副作用声明接口。
 *
 * 将“需要异步或外部资源完成的动作”抽象为 Effect，交由 [IUiActor] 执行。
 */
interface IUiEffect
