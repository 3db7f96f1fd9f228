/*
 * Declares three effect policy constants, with no behaviour of their own here.
 */
package kim.bat.utils.mvi

enum class EffectPolicy {
    Parallel,
    ReplaceByKey,
    QueueByKey
}
