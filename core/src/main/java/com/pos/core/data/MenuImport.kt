package com.pos.core.data

import org.dhatim.fastexcel.reader.CellType
import org.dhatim.fastexcel.reader.ReadableWorkbook
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/** A sheet's cells as text: the header row and the rows under it; `rows[i]` is row `firstLine + i` of the sheet. */
data class ImportTable(val header: List<String>, val rows: List<List<String>>, val firstLine: Int = 2)

/** One usable menu row. Null fields were left empty: a new item takes the default, an existing one keeps its value. */
data class ImportRow(
    val line: Int, val name: String, val category: String, val pricePaise: Long,
    val shortCode: String? = null, val numCode: String? = null, val foodType: String? = null,
    val taxRateBp: Long? = null, val hsn: String? = null, val variation: String? = null,
    val onlinePricePaise: Long? = null,
)

data class SkippedRow(val line: Int, val why: String)

/** What an import would do; nothing is saved until `PosRepository.importMenu(rows, actor)`. */
data class ImportPreview(
    val rows: List<ImportRow>,
    val skipped: List<SkippedRow> = emptyList(),
    val unusedColumns: List<String> = emptyList(),
    val missingColumns: List<String> = emptyList(),
) {
    val categories: Int get() = rows.map { it.category.lowercase() }.distinct().size
    val items: Int get() = rows.map { it.category.lowercase() to it.name.lowercase() }.distinct().size
    val sizes: Int get() = rows.count { it.variation != null }
}

data class MenuImportResult(
    val categoriesCreated: Int, val itemsCreated: Int, val itemsUpdated: Int, val sizesSaved: Int,
    /** (item name, item id) of every imported item, for attaching photos. */
    val itemIds: List<Pair<String, Long>>,
)

/** Reads a menu sheet (.xlsx or .csv; the app's template or another billing software's export). */
object MenuImport {

    private enum class Col(val title: String, vararg val names: String) {
        NAME("Item Name", "itemname", "name", "item", "dishname"),
        CATEGORY("Category", "category", "categoryname", "itemcategory"),
        PRICE("Price", "price", "rate", "itemprice", "baseprice", "dineinprice"),
        SHORT_CODE("Short Code", "shortcode", "code", "lettercode"),
        NUM_CODE("Number Code", "numbercode", "numcode", "itemnumber"),
        FOOD("Veg/Non-Veg", "vegnonveg", "foodtype", "attributes", "dietary", "type"),
        GST("GST %", "gst", "gstrate", "tax", "taxrate"),
        HSN("HSN", "hsn", "hsncode", "hsnsac", "sac"),
        VARIATION("Variation", "variation", "variant", "size"),
        ONLINE("Online Price", "onlineprice", "deliveryprice"),
    }

    private val REQUIRED = listOf(Col.NAME, Col.CATEGORY, Col.PRICE)
    private val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png")

    /** The first sheet of an .xlsx, or a .csv, as text; the header is the first row that has any text. */
    fun readTable(file: File): ImportTable {
        val lines: List<Pair<Int, List<String>>> = when (file.extension.lowercase()) {
            "xlsx" -> readXlsx(file)
            "csv" -> parseCsv(file.readText().removePrefix("\uFEFF")).mapIndexed { i, r -> i + 1 to r }
            else -> throw IllegalArgumentException("Choose an Excel .xlsx or a .csv file")
        }.filter { (_, r) -> r.any { it.isNotBlank() } }
        require(lines.isNotEmpty()) { "The file is empty" }
        val (headerLine, header) = lines.first()
        val rows = ArrayList<List<String>>()
        for ((line, r) in lines.drop(1)) {
            while (headerLine + 1 + rows.size < line) rows += emptyList<String>()
            rows += r
        }
        return ImportTable(header, rows, headerLine + 1)
    }

    private fun readXlsx(file: File): List<Pair<Int, List<String>>> = ReadableWorkbook(file).use { wb ->
        wb.firstSheet.openStream().use { stream ->
            stream.map { row ->
                row.rowNum to (0 until row.cellCount).map { i ->
                    val cell = row.getCell(i)
                    when (cell?.type) {
                        null, CellType.EMPTY -> ""
                        CellType.NUMBER -> cell.asNumber().stripTrailingZeros().toPlainString()
                        else -> (cell.text ?: cell.rawValue ?: "")
                    }.trim()
                }
            }.toList()
        }
    }

    private fun parseCsv(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                quoted -> cell.append(c)
                c == ',' -> { row += cell.toString().trim(); cell.clear() }
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += cell.toString().trim(); cell.clear(); rows += row; row = ArrayList()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString().trim(); rows += row }
        return rows
    }

    /** Checks every row; the ones that can't be imported are listed with the reason. Saves nothing. */
    fun preview(table: ImportTable): ImportPreview {
        val cols = HashMap<Col, Int>()
        val unused = ArrayList<String>()
        table.header.forEachIndexed { i, h ->
            val key = h.lowercase().filter { it.isLetterOrDigit() }
            val col = Col.entries.firstOrNull { key in it.names && it !in cols }
            if (col != null) cols[col] = i else if (h.isNotBlank()) unused += h
        }
        val missing = REQUIRED.filter { it !in cols }.map { it.title }
        if (missing.isNotEmpty()) return ImportPreview(emptyList(), unusedColumns = unused, missingColumns = missing)

        val rows = ArrayList<ImportRow>()
        val skipped = ArrayList<SkippedRow>()
        val codeOwner = HashMap<String, Pair<String, String>>()
        val seen = HashSet<String>()
        table.rows.forEachIndexed { index, cells ->
            if (cells.all { it.isBlank() }) return@forEachIndexed
            val line = table.firstLine + index
            fun cell(c: Col) = cols[c]?.let { cells.getOrNull(it) }?.trim().orEmpty()
            try {
                val name = cell(Col.NAME).also { require(it.isNotEmpty()) { "No item name" } }
                val category = cell(Col.CATEGORY).also { require(it.isNotEmpty()) { "No category" } }
                val price = rupees(cell(Col.PRICE), "Price") ?: throw IllegalArgumentException("No price")
                val online = rupees(cell(Col.ONLINE), "Online price")
                val gst = cell(Col.GST).removeSuffix("%").trim().takeIf { it.isNotEmpty() }?.let { g ->
                    val bp = g.toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()
                    require(bp != null && bp in 0..10_000) { "GST % \"$g\" should be a number from 0 to 100" }
                    bp
                }
                val food = cell(Col.FOOD).takeIf { it.isNotEmpty() }?.let { f ->
                    foodType(f) ?: throw IllegalArgumentException("Veg/Non-Veg \"$f\" should be Veg, Non-veg or Egg")
                }
                val short = cell(Col.SHORT_CODE).uppercase().takeIf { it.isNotEmpty() }
                val num = cell(Col.NUM_CODE).takeIf { it.isNotEmpty() }
                checkCodes(short, num)
                val variation = cell(Col.VARIATION).takeIf { it.isNotEmpty() }
                val itemKey = "${category.lowercase()}|${name.lowercase()}"
                require(seen.add("$itemKey|${variation?.lowercase()}")) {
                    "$name${variation?.let { " ($it)" }.orEmpty()} is listed twice"
                }
                listOfNotNull(short, num).forEach { code ->
                    val (ownerKey, ownerName) = codeOwner.getOrPut(code.lowercase()) { itemKey to name }
                    require(ownerKey == itemKey) { "Code $code is already used by $ownerName" }
                }
                rows += ImportRow(line, name, category, price, short, num, food, gst,
                    cell(Col.HSN).takeIf { it.isNotEmpty() }, variation, online)
            } catch (e: IllegalArgumentException) {
                skipped += SkippedRow(line, e.message ?: "Can't read this row")
            }
        }
        return ImportPreview(rows, skipped, unused)
    }

    /** Pictures in the sheet's folder, keyed by [photoKey] of their file name (e.g. "Masala Chai.jpg"). */
    fun photosNextTo(file: File): Map<String, File> =
        (file.absoluteFile.parentFile?.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in PHOTO_EXTENSIONS }
            .associateBy { photoKey(it.nameWithoutExtension) }

    /** An item or file name reduced to lower-case letters and digits, so "Masala Chai" matches "masala-chai.jpg". */
    fun photoKey(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }

    /** "VEG", "NON_VEG" or "EGG" for the ways sheets and screens write them; null for anything else. */
    internal fun foodType(text: String): String? = when (text.lowercase().filter { it.isLetter() }) {
        "veg", "vegetarian", "v" -> "VEG"
        "nonveg", "nonvegetarian", "nv" -> "NON_VEG"
        "egg", "eggetarian" -> "EGG"
        else -> null
    }

    /** A short code starts with a letter; a number code is digits only. */
    internal fun checkCodes(shortCode: String?, numCode: String?) {
        require(shortCode == null || shortCode.first().isLetter()) {
            "Start with a letter, like MC. Numbers only? Use Number code."
        }
        require(numCode == null || numCode.all { it.isDigit() }) { "Number code $numCode should be digits only" }
    }

    /** Rupees as typed ("₹1,250.50", "Rs 20") in paise; null when empty. */
    private fun rupees(text: String, what: String): Long? {
        if (text.isEmpty()) return null
        val clean = text.replace(Regex("^(₹|rs\\.?|inr)", RegexOption.IGNORE_CASE), "").replace(",", "").trim()
        val paise = clean.toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)
        require(paise != null && paise >= BigDecimal.ZERO) { "$what \"$text\" is not a price" }
        return paise.toLong()
    }
}
