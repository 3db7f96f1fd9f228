/*
 * Stateless singleton IUiEvent; SimpleMVIModel fixes its event type to this object.
 */
package kim.bat.utils.mvi

object EmptyEvent : IUiEvent
