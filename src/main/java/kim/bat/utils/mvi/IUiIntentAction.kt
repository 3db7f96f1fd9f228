package kim.bat.utils.mvi

/**
 * 外部意图与动作的统一标记接口（IUiIntent + IUiAction）。
 *
 * 若需要，Model 实现可仅通过此单一接口泛型来简化签名。
 */
interface IUiIntentAction : IUiIntent, IUiAction
