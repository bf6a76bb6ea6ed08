package com.garmeto.gabp.ui

/** Default content type: none for every item. */
private object NoContentType : (Any?) -> Nothing? {
    /**
     * With a null type for every item, all items share one reuse pool.
     */
    override fun invoke(b: Any?): Nothing? = null
}
