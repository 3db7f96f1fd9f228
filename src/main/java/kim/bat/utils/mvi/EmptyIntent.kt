/*
 * Stateless singleton IUiIntent that carries no data of its own.
 */
package kim.bat.utils.mvi

object EmptyIntent : IUiIntent
