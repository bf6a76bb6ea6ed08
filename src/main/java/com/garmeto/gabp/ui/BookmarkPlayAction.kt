package com.garmeto.gabp.ui

import com.garmeto.gabp.AppViewModel
import com.garmeto.gabp.data.Bookmark

/** Bookmark popup "play from here" action. */
internal fun bookmarkPlayAction(
    vm: AppViewModel,
    id: String,
    bm: Bookmark,
): () -> Unit = { vm.play(id, bm.t) }
