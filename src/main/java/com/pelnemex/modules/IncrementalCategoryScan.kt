/*
 * Hands an incremental scan of one category to the module's file scanner.
 */
package com.pelnemex.modules

internal suspend fun incrementalCategoryScan(module: FileManagerModule, category: String) {
    module.fileScanner.performIncrementalScan(category)
}
