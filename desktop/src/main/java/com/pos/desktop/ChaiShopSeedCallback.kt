/*
 * Adapts seedChaiShopDemo into a singleton callback that takes a PosRepository.
 */
package com.pos.desktop

import com.pos.core.data.PosRepository

private object ChaiShopSeedCallback : (PosRepository) -> Unit {
    override fun invoke(repository: PosRepository) {
        seedChaiShopDemo(repository)
    }
}
