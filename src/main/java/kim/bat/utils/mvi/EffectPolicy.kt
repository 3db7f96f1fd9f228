package kim.bat.utils.mvi

/**
 * Internal, so code outside this module cannot name these policies.
 */
internal enum class EffectPolicy {
    Parallel,
    ReplaceByKey,
    QueueByKey
}
