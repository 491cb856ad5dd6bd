package com.pos.desktop

import com.pos.core.data.PosRepository

/**
 * Adapts seedDemoDataIfEmpty into a singleton callback that takes a PosRepository.
 */
private object DemoDataSeedCallback : (PosRepository) -> Unit {
    override fun invoke(repository: PosRepository) {
        seedDemoDataIfEmpty(repository)
    }
}
