/*
 * Loads every PNG found in an asset folder on an IO coroutine, decodes each into a bitmap and
 * appends the results to a Compose-observable list. generateGridItems appends empty placeholder
 * cells to the same list. Both only add, so calling loadData twice, or mixing the two methods,
 * grows the list rather than replacing it.
 */
package com.bradatra.leltekultrasound.flutter.dialog.views.bodymark

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateListOf
import com.symetec.us.modules.ILogger
import com.bradatra.leltekultrasound.ApplicationInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BodyMarkViewState {
    val gridItems = mutableStateListOf<BordMarkGridItem>()

    fun loadData(path: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val assetManager = ApplicationInitializer.getInstance().assets
                val files = assetManager.list(path)
                // A missing or empty folder leaves the list untouched.
                if (files.isNullOrEmpty()) return@launch

                val items = mutableListOf<BordMarkGridItem>()

                for (file in files) {
                    // Subfolders and other files are skipped because their names don't end in png.
                    if (file.endsWith("png")) {
                        val fullPath = "$path/$file"
                        val inputStream = assetManager.open(fullPath)
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        items.add(BordMarkGridItem(bitmap, fullPath))
                        inputStream.close()
                    }
                }

                // Items are gathered off-thread and added in one batch on the main thread, so
                // observers see a single update.
                withContext(Dispatchers.Main) { gridItems.addAll(items) }
            } catch (e: Exception) {
                // Any failed open or decode is only logged, and all items gathered so far are
                // dropped.
                ILogger.e(e, "BodyMarkViewState")
            }
        }
    }

    fun generateGridItems(count: Int) {
        val items = (1..count).map { BordMarkGridItem(null, null) }
        gridItems.addAll(items)
    }
}
