package com.pos.desktop

class ItemsContentTypeIndexA(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an out-of-range index; contentType may return null here.
        val item = items[index]
        return contentType(item)
    }
}
