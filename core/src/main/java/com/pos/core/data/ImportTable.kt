package com.pos.core.data

/** A sheet read from a .xlsx or .csv file: the header row and the rows below it, cells as text. */
data class ImportTable(val header: List<String>, val rows: List<List<String>>)
