package com.pos.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pos.core.data.AddonGroupInput
import com.pos.core.data.ImportPreview
import com.pos.core.data.OptionInput
import com.pos.core.data.Role
import com.pos.core.data.StockUse
import com.pos.core.db.Category
import com.pos.core.db.Dining_table
import com.pos.core.db.Inventory_item
import com.pos.core.db.Menu_item
import java.math.BigDecimal

/** The Menu tab's icon in the top bar. */
internal val MenuIcon: ImageVector get() = Icons.Outlined.RestaurantMenu

/** The GST slabs offered for an item, in basis points. */
private val GST_SLABS = listOf(0L, 500L, 1200L, 1800L, 2800L, 4000L)

/**
 * Menu tab (manager and up). [PosState.menuSection] 1: categories and items with their sizes, add-ons,
 * recipes, stock, photos and GST, and the menu import; 2: the seating (tables by floor / area).
 */
@Composable
fun MenuScreen(state: PosState) {
    LaunchedEffect(Unit) { state.reloadManagement() }
    TabPage(Strings.TAB_MENU, spacing = 10, head = {
        Gap(16)
        Choice(listOf(1 to Strings.CATEGORIES, 2 to Strings.TABLES), state.menuSection) { state.menuSection = it }
    }) {
        if (state.menuSection == 2) SeatingSection(state) else ItemsSection(state)
    }
}

// ── Categories and items ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ItemsSection(state: PosState) {
    val filterCategory = remember { mutableStateOf<Long?>(null) }
    val editItem = remember { mutableStateOf<Menu_item?>(null) }
    val recipeItem = remember { mutableStateOf<Menu_item?>(null) }
    val editCategory = remember { mutableStateOf<Category?>(null) }
    var newItem by remember { mutableStateOf(false) }
    var newCategory by remember { mutableStateOf(false) }
    var optionsItem by remember { mutableStateOf<Menu_item?>(null) }
    var gstAll by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }

    val categories = state.allCategories
    val categoryNames = categories.associate { it.id to it.name }
    val q = search.trim()
    val items = state.allMenuItems.filter { item ->
        (filterCategory.value == null || item.category_id == filterCategory.value) &&
            (q.isEmpty() || item.name.contains(q, ignoreCase = true) ||
                item.short_code.orEmpty().equals(q, ignoreCase = true) || item.num_code == q)
    }

    // The setup checklist's menu chip pulses these add and import buttons.
    FlowRow(
        Modifier.highlightWhen(state, PosState.HL_MENU_ADD),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BigButton(Strings.ADD_CATEGORY, { newCategory = true })
        BigButton(Strings.ADD_ITEM, { newItem = true }, enabled = categories.isNotEmpty(), primary = true)
        Field(search, { search = it }, Strings.SEARCH_ITEMS, Modifier.width(260.dp))
        BigButton(
            Strings.IMPORT_MENU,
            { pickFile(Strings.CHOOSE_MENU_FILE, setOf("xlsx", "csv"), previewImportAction(state)) },
            Modifier.testTag(Tags.IMPORT_MENU),
        )
        BigButton(Strings.IMPORT_TEMPLATE, { state.saveMenuTemplate() })
        if (state.can(Role.OWNER)) BigButton(Strings.GST_ALL_ITEMS, { gstAll = true }, Modifier.testTag(Tags.GST_ALL))
    }

    // Category filter chips; the picked category can be edited.
    Row(verticalAlignment = Alignment.CenterVertically) {
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item(key = "all") { CategoryChip(Strings.ALL, filterCategory.value == null) { filterCategory.value = null } }
            items(categories.size, key = ItemsKeyForIndex({ (it as Category).id }, categories)) { index ->
                with(CategoryFilterChipContent(categories, filterCategory)) { invoke(index) }
            }
        }
        categories.firstOrNull { it.id == filterCategory.value }?.let { c ->
            Gap()
            ActiveText(c.active)
            TextButton(editCategoryAction(c, editCategory)) { Text(Strings.EDIT + " · " + c.name) }
        }
    }

    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val wide = maxWidth >= 760.dp
        Column(Modifier.fillMaxSize()) {
            if (wide) ItemsHeader()
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (wide) 0.dp else 6.dp)) {
                items(
                    count = items.size,
                    key = ItemsKeyForIndex({ (it as Menu_item).id }, items),
                    contentType = ItemsContentTypeForIndex(ItemsNoContentType, items),
                ) { index ->
                    if (wide) ItemsManagerItemContentAt(this, index, items, categoryNames, state, editItem, recipeItem)
                    else MenuItemRowAt(this, index, items, state, categoryNames, editItem, recipeItem)
                }
            }
        }
    }

    if (newCategory || editCategory.value != null) {
        CategoryDialog(state, editCategory.value, filterCategory) { newCategory = false; editCategory.value = null }
    }
    if (newItem || editItem.value != null) {
        ItemEditor(state, editItem.value, filterCategory.value, recipeItem, { optionsItem = it }) {
            newItem = false
            editItem.value = null
        }
    }
    recipeItem.value?.let { RecipeDialog(state, it) { recipeItem.value = null } }
    optionsItem?.let { OptionsDialog(state, it) { optionsItem = null } }
    state.importPreview?.let { ImportPreviewDialog(state, it) }
    if (gstAll) GstAllDialog(state) { gstAll = false }
}

/** Column titles over the items table, in the row's widths. */
@Composable
private fun ItemsHeader() = Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
    listOf(
        Strings.OPTION_NAME to 3f, Strings.CODES to 1f, Strings.CATEGORY to 2f,
        Strings.PRICE_COL to 1.4f, Strings.GST to 1f, Strings.ACTIVE to 1f,
    ).forEach { (title, weight) ->
        Text(title, Modifier.weight(weight), fontWeight = FontWeight.SemiBold, color = Palette.muted)
    }
    Spacer(Modifier.width(200.dp))
}

@Composable
private fun CategoryDialog(state: PosState, existing: Category?, filterCategory: MutableState<Long?>, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    val nextSort = (state.allCategories.maxOfOrNull { it.sort_order } ?: 0L) + 1
    var sort by remember { mutableStateOf((existing?.sort_order ?: nextSort).toString()) }
    var active by remember { mutableStateOf(existing?.active != 0L) }
    val sortNo = sort.trim().toLongOrNull()
    EditDialog(Strings.EDIT_CATEGORY, name.isNotBlank() && sortNo != null, onDismiss, {
        if (state.succeeded { state.saveCategory(existing, name.trim(), sortNo!!, active) }) {
            // A new category is picked, so its items can be added straight away.
            if (existing == null) {
                state.allCategories.lastOrNull { it.name.equals(name.trim(), ignoreCase = true) }
                    ?.let { filterCategoryAction(it, filterCategory)() }
            }
            onDismiss()
        }
    }) {
        Field(name, { name = it }, Strings.NAME, testTag = Tags.NAME)
        Field(sort, { sort = it.filter(Char::isDigit) }, Strings.SORT_NO, numeric = true)
        CheckRow(Strings.ACTIVE, active) { active = it }
    }
}

/** Adds ([existing] null) or edits a menu item; the photo and stock parts act at once on a saved item. */
@Composable
private fun ItemEditor(
    state: PosState,
    existing: Menu_item?,
    defaultCategory: Long?,
    recipeItem: MutableState<Menu_item?>,
    onSizes: (Menu_item) -> Unit,
    onDismiss: () -> Unit,
) {
    val live = existing?.let { e -> state.allMenuItems.firstOrNull { it.id == e.id } ?: e }
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var categoryId by remember {
        mutableStateOf(existing?.category_id ?: defaultCategory ?: state.allCategories.firstOrNull()?.id)
    }
    var price by remember { mutableStateOf(existing?.price_paise?.takeIf { it > 0 }?.let(::rupeesText).orEmpty()) }
    var online by remember { mutableStateOf(existing?.online_price_paise?.let(::rupeesText).orEmpty()) }
    var gst by remember { mutableStateOf(existing?.tax_rate_bp ?: state.lastItemGstBp) }
    var includesTax by remember { mutableStateOf(existing?.price_includes_tax == 1L) }
    var food by remember { mutableStateOf(existing?.food_type ?: "VEG") }
    var code by remember { mutableStateOf(existing?.short_code.orEmpty()) }
    var numCode by remember { mutableStateOf(existing?.num_code.orEmpty()) }
    var hsn by remember { mutableStateOf(existing?.hsn.orEmpty()) }
    var favourite by remember { mutableStateOf(existing?.is_favorite == 1L) }
    var openPrice by remember { mutableStateOf(existing?.open_price == 1L) }
    var active by remember { mutableStateOf(existing?.active != 0L) }

    // A blank price is 0: an item with sizes takes its price from them.
    val pricePaise = if (price.isBlank()) 0L else parseRupees(price)
    val onlinePaise = if (online.isBlank()) null else parseRupees(online)
    val onlineOk = online.isBlank() || onlinePaise != null
    val codeOk = code.isBlank() || code.trim().first().isLetter()
    val canSave = name.isNotBlank() && categoryId != null && pricePaise != null && onlineOk && codeOk

    fun edited() = Menu_item(
        existing?.id ?: 0, categoryId!!, name.trim(), pricePaise!!, onlinePaise, gst, if (includesTax) 1 else 0, food,
        code.trim().ifBlank { null }, numCode.trim().ifBlank { null }, hsn.trim(), if (favourite) 1 else 0,
        if (openPrice) 1 else 0, existing?.image, existing?.track_stock ?: 0, if (active) 1 else 0, existing?.sort_order ?: 0,
    )

    // The saved item, or null when PosState refused it (and showed why).
    fun save(): Menu_item? =
        if (existing == null) state.createMenuItem(edited())
        else if (state.succeeded { state.saveMenuItem(existing, edited()) }) state.allMenuItems.firstOrNull { it.id == existing.id }
        else null

    EditDialog(Strings.EDIT_ITEM, canSave, onDismiss, { if (save() != null) onDismiss() }) {
        Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Field(name, { name = it }, Strings.NAME, testTag = Tags.NAME)
            Dropdown(Strings.CATEGORY, state.allCategories.map { it.id to it.name }, categoryId, Modifier.testTag(Tags.PICK_CATEGORY)) {
                categoryId = it
            }
            Field(price, { price = it }, Strings.PRICE, testTag = Tags.PRICE, numeric = true,
                error = if (pricePaise == null) Strings.INVALID_NUMBER else null)
            Text(Strings.PRICE_OPTIONAL_WITH_SIZES, fontSize = 12.sp, color = Palette.muted)
            Field(online, { online = it }, Strings.ONLINE_PRICE, testTag = Tags.ONLINE_PRICE, numeric = true,
                error = if (!onlineOk) Strings.INVALID_NUMBER else null)
            Dropdown(Strings.GST_RATE, (GST_SLABS + gst).distinct().sorted().map { it to Strings.percentBp(it) }, gst,
                Modifier.testTag(Tags.PICK_GST)) { gst = it }
            CheckRow(Strings.PRICE_INCLUDES_TAX, includesTax) { includesTax = it }
            Choice(listOf("VEG" to Strings.VEG, "NON_VEG" to Strings.NON_VEG, "EGG" to Strings.EGG), food) { food = it }
            Field(code, { code = it }, Strings.CODE, testTag = Tags.LETTER_CODE,
                error = if (!codeOk) Strings.CODE_STARTS_WITH_LETTER else null)
            Field(numCode, { numCode = it.filter(Char::isDigit) }, Strings.NUM_CODE, testTag = Tags.NUM_CODE, numeric = true)
            Field(hsn, { hsn = it }, Strings.HSN, testTag = Tags.HSN)
            CheckRow(Strings.FAVOURITE, favourite) { favourite = it }
            CheckRow(Strings.OPEN_PRICE, openPrice, Tags.OPEN_PRICE) { openPrice = it }
            CheckRow(Strings.ACTIVE, active) { active = it }
            if (live != null) {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (live.image != null) ItemPhoto(state, live.image, Modifier.size(72.dp).testTag(Tags.ITEM_PHOTO), 8)
                    else Text(Strings.NO_PHOTO, Modifier.testTag(Tags.ITEM_PHOTO), color = Palette.muted)
                    Gap()
                    BigButton(
                        if (live.image == null) Strings.ADD_PHOTO else Strings.CHANGE_PHOTO,
                        { choosePhotoFile { file -> state.importPhoto(file)?.let { state.setItemPhoto(live.id, it) } } },
                        Modifier.testTag(Tags.ADD_PHOTO),
                    )
                    if (live.image != null) {
                        TextButton({ state.setItemPhoto(live.id, null) }, Modifier.testTag(Tags.REMOVE_PHOTO)) { Text(Strings.REMOVE) }
                    }
                }
                HorizontalDivider()
                CheckRow(Strings.TRACK_STOCK, live.track_stock == 1L, Tags.TRACK_STOCK) { state.setTrackStock(live.id, it) }
                Text(Strings.TRACK_STOCK_NOTE, fontSize = 12.sp, color = Palette.muted)
                TextButton({ onDismiss(); recipeItemAction(live, recipeItem)() }) { Text(Strings.ACTION_RECIPE) }
            }
            BigButton(
                Strings.SAVE_AND_ADD_SIZES,
                { save()?.let { onDismiss(); onSizes(it) } },
                Modifier.testTag(Tags.SAVE_AND_SIZES),
                enabled = canSave,
            )
        }
    }
}

/** The stock one plate of [item] uses, taken out when a bill is settled. */
@Composable
private fun RecipeDialog(state: PosState, item: Menu_item, onDismiss: () -> Unit) {
    var version by remember { mutableStateOf(0) }
    val lines = remember(item.id, version) { state.recipe(item.id) }
    var pick by remember { mutableStateOf<Long?>(null) }
    var qty by remember { mutableStateOf("") }
    val stock = state.allInventory.filter { it.active == 1L }
    val unit = stock.firstOrNull { it.id == pick }?.unit.orEmpty()
    val qtyMilli = parseMilli(qty)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.recipeFor(item.name)) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(Strings.RECIPE_NOTE, fontSize = 13.sp, color = Palette.muted)
                if (lines.isEmpty()) Text(Strings.NO_RECIPE)
                lines.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(line.name, Modifier.weight(1f))
                        Text(Strings.qty(line.qty_milli, line.unit))
                        TextButton({ state.removeRecipeLine(item.id, line.inventory_item_id); version++ }) { Text(Strings.REMOVE) }
                    }
                }
                HorizontalDivider()
                if (stock.isEmpty()) {
                    Text(Strings.NO_STOCK_YET_ADD_IN_INVENTORY, color = Palette.muted)
                } else {
                    Dropdown(Strings.PICK_STOCK, stock.map { it.id to it.name }, pick, Modifier.testTag(Tags.PICK_INVENTORY)) { pick = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val qtyLabel = if (unit.isBlank()) Strings.QTY_PER_PLATE else Strings.withUnit(Strings.QTY_PER_PLATE, unit)
                        Field(qty, { qty = it }, qtyLabel, Modifier.width(200.dp),
                            testTag = Tags.STOCK_QTY, numeric = true,
                            error = if (qty.isNotBlank() && qtyMilli == null) Strings.INVALID_NUMBER else null)
                        Gap()
                        BigButton(Strings.ADD_LINE, {
                            state.setRecipeLine(item.id, pick!!, qtyMilli!!)
                            version++
                            qty = ""
                        }, Modifier.testTag(Tags.ITEM_STOCK_ADD), enabled = pick != null && qtyMilli != null)
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(Strings.CLOSE) } },
    )
}

/** An add-on group being edited: Min / Max as typed, and its add-ons. */
private data class GroupDraft(val name: String, val min: String, val max: String, val addons: List<OptionDraft>)

/** Sizes and add-on groups of [item], each option with the stock one sale of it uses. */
@Composable
private fun OptionsDialog(state: PosState, item: Menu_item, onDismiss: () -> Unit) {
    val saved = remember(item.id) { state.options(item.id) }
    val uses = remember(item.id) { state.optionStock(item.id) }
    fun draft(kind: String, id: Long, name: String, price: Long, online: Long?): OptionDraft {
        val use = uses.firstOrNull { it.option_kind == kind && it.option_id == id }
        return OptionDraft(name, rupeesText(price), online?.let(::rupeesText).orEmpty(), use?.inventory_item_id,
            use?.let { milliText(it.qty_milli) } ?: "1")
    }
    val sizes = remember(item.id) {
        mutableStateListOf<OptionDraft>().apply {
            addAll(saved.variants.map { draft("VARIANT", it.id, it.name, it.price_paise, it.online_price_paise) })
        }
    }
    val groups = remember(item.id) {
        mutableStateListOf<GroupDraft>().apply {
            addAll(saved.groups.map { g ->
                GroupDraft(g.name, g.min_select.toString(), g.max_select.toString(),
                    saved.addons.filter { it.group_id == g.id }.map { draft("ADDON", it.id, it.name, it.price_paise, it.online_price_paise) })
            })
        }
    }
    val sizeInputs = sizes.map { it.input() }
    val groupInputs = groups.map { g ->
        val min = g.min.trim().ifBlank { "0" }.toLongOrNull()
        val max = g.max.trim().ifBlank { "0" }.toLongOrNull()
        val addons = g.addons.map { it.input() }
        if (min == null || max == null || null in addons) null else AddonGroupInput(g.name.trim(), min, max, addons.filterNotNull())
    }
    val canSave = null !in sizeInputs && null !in groupInputs
    val stock = state.allInventory

    WideDialog(Strings.optionsFor(item.name), onDismiss, buttons = {
        TextButton(onDismiss) { Text(Strings.CANCEL) }
        Button(
            onClick = {
                if (state.succeeded { state.saveOptions(item.id, sizeInputs.filterNotNull(), groupInputs.filterNotNull()) }) onDismiss()
            },
            enabled = canSave,
            modifier = Modifier.testTag(Tags.SAVE_OPTIONS),
        ) { Text(Strings.SAVE) }
    }) {
        Text(Strings.OPTION_STOCK_NOTE, fontSize = 12.sp, color = Palette.muted)
        SectionTitle(Strings.VARIATION)
        // Every option row, sizes first, gets the next number for its stock picker's tag.
        var row = 0
        sizes.forEachIndexed { i, d ->
            OptionRow(d, row++, Strings.SIZE_NAME_HINT, stock, { sizes[i] = it }, { sizes.removeAt(i) })
        }
        BigButton(Strings.ADD_SIZE, { sizes += OptionDraft("", "", "") })
        SectionTitle(Strings.ADD_ONS)
        groups.forEachIndexed { gi, g ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(g.name, { groups[gi] = g.copy(name = it) }, Strings.ADDON_GROUP, Modifier.width(220.dp))
                Field(g.min, { groups[gi] = g.copy(min = it.filter(Char::isDigit)) }, Strings.MIN_SELECT, Modifier.width(110.dp), numeric = true)
                Field(g.max, { groups[gi] = g.copy(max = it.filter(Char::isDigit)) }, Strings.MAX_SELECT, Modifier.width(170.dp), numeric = true)
                Text(Strings.groupRule(g.min.toLongOrNull() ?: 0, g.max.toLongOrNull() ?: 0), color = Palette.muted)
                TextButton({ groups.removeAt(gi) }) { Text(Strings.REMOVE) }
            }
            g.addons.forEachIndexed { ai, a ->
                OptionRow(a, row++, Strings.OPTION_NAME, stock,
                    { groups[gi] = g.copy(addons = g.addons.toMutableList().also { list -> list[ai] = it }) },
                    { groups[gi] = g.copy(addons = g.addons.filterIndexed { j, _ -> j != ai }) })
            }
            BigButton(Strings.ADD_ADDON, { groups[gi] = g.copy(addons = g.addons + OptionDraft("", "", "")) })
        }
        BigButton(Strings.ADD_GROUP, { groups += GroupDraft("", "0", "0", emptyList()) })
    }
}

/** One size or add-on: name, prices, and the stock item (with quantity) one sale of it uses. */
@Composable
private fun OptionRow(
    d: OptionDraft,
    row: Int,
    nameLabel: String,
    stock: List<Inventory_item>,
    onChange: (OptionDraft) -> Unit,
    onRemove: () -> Unit,
) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Field(d.name, { onChange(d.copy(name = it)) }, nameLabel, Modifier.width(200.dp))
    Field(d.price, { onChange(d.copy(price = it)) }, Strings.ROW_PRICE, Modifier.width(110.dp), numeric = true,
        error = if (d.price.isNotBlank() && parseRupees(d.price) == null) Strings.INVALID_NUMBER else null)
    Field(d.online, { onChange(d.copy(online = it)) }, Strings.ROW_ONLINE_PRICE, Modifier.width(110.dp), numeric = true,
        error = if (d.online.isNotBlank() && parseRupees(d.online) == null) Strings.INVALID_NUMBER else null)
    Dropdown(Strings.STOCK_ITEM, listOf<Pair<Long?, String>>(null to Strings.NONE) + stock.map { it.id to it.name }, d.stockId,
        Modifier.testTag(Tags.sizeStock(row))) { onChange(d.copy(stockId = it)) }
    if (d.stockId != null) {
        val unit = stock.firstOrNull { it.id == d.stockId }?.unit.orEmpty()
        Field(d.stockQty, { onChange(d.copy(stockQty = it)) }, Strings.withUnit(Strings.QTY_SHORT, unit), Modifier.width(120.dp),
            numeric = true, error = if (parseMilli(d.stockQty) == null) Strings.INVALID_NUMBER else null)
    }
    TextButton(onRemove) { Text(Strings.REMOVE) }
}

/** The option to save, or null while a number in it doesn't read. A blank price is 0, a blank online price none. */
private fun OptionDraft.input(): OptionInput? {
    val pricePaise = if (price.isBlank()) 0L else parseRupees(price) ?: return null
    val onlinePaise = if (online.isBlank()) null else parseRupees(online) ?: return null
    val uses = stockId?.let { listOf(StockUse(it, parseMilli(stockQty) ?: return null)) }.orEmpty()
    return OptionInput(name.trim(), pricePaise, onlinePaise, uses)
}

/** The previewed menu file: what it will add, the rows it skips, and the Import button. */
@Composable
private fun ImportPreviewDialog(state: PosState, preview: ImportPreview) {
    val close = { state.importPreview = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(Strings.importTitle(state.importFileName)) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (preview.missingColumns.isNotEmpty()) {
                    Text(Strings.importMissing(preview.missingColumns.joinToString(", ")), color = Palette.danger)
                }
                Text(Strings.importSummary(preview.categories, preview.items, preview.sizes), fontWeight = FontWeight.SemiBold)
                Text(Strings.IMPORT_NOTE, fontSize = 13.sp, color = Palette.muted)
                if (preview.skipped.isNotEmpty()) {
                    SectionTitle(Strings.IMPORT_SKIPPED)
                    preview.skipped.forEach { Text(Strings.skippedRow(it.line, it.why), fontSize = 13.sp) }
                }
                if (preview.unusedColumns.isNotEmpty()) {
                    SectionTitle(Strings.IMPORT_UNUSED)
                    Text(preview.unusedColumns.joinToString(", "), fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { state.confirmImport() },
                enabled = preview.rows.isNotEmpty() && preview.missingColumns.isEmpty(),
                modifier = Modifier.testTag(Tags.CONFIRM_IMPORT),
            ) { Text(Strings.IMPORT) }
        },
        dismissButton = { TextButton(close) { Text(Strings.CANCEL) } },
    )
}

/** One GST rate stamped on every item (owner). */
@Composable
private fun GstAllDialog(state: PosState, onDismiss: () -> Unit) {
    var rate by remember { mutableStateOf(state.lastItemGstBp) }
    EditDialog(Strings.GST_ALL_ITEMS, true, onDismiss, { if (state.succeeded { state.setAllItemsGst(rate) }) onDismiss() }) {
        Dropdown(Strings.GST_RATE, (GST_SLABS + rate).distinct().sorted().map { it to Strings.percentBp(it) }, rate,
            Modifier.testTag(Tags.PICK_GST)) { rate = it }
        Text(Strings.gstAllConfirm(Strings.percentBp(rate)), Modifier.testTag(Tags.GST_HINT), color = Palette.muted)
    }
}

// ── Seating ──────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.SeatingSection(state: PosState) {
    var adding by remember { mutableStateOf(false) }
    var newTable by remember { mutableStateOf(false) }
    var editTable by remember { mutableStateOf<Dining_table?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BigButton(Strings.ADD_SEATING, { adding = true }, Modifier.testTag(Tags.ADD_SEATING), primary = true)
        BigButton(Strings.ADD_TABLE, { newTable = true })
    }
    if (state.allTables.isEmpty()) {
        SectionTitle(Strings.NO_TABLES_TITLE)
        Text(Strings.NO_TABLES_NOTE, color = Palette.muted)
    }
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
        state.allTables.groupBy { it.area.trim().ifBlank { Strings.NO_AREA } }.forEach { (area, tables) ->
            SectionTitle(area)
            tables.forEach { t ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.name, Modifier.weight(2f), fontWeight = FontWeight.Medium)
                    Row(Modifier.weight(1f)) { ActiveText(t.active) }
                    TextButton({ editTable = t }) { Text(Strings.EDIT) }
                }
                HorizontalDivider()
            }
        }
    }
    if (adding) AddSeating(state) { adding = false }
    if (newTable || editTable != null) TableDialog(state, editTable) { newTable = false; editTable = null }
}

@Composable
private fun TableDialog(state: PosState, existing: Dining_table?, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var area by remember { mutableStateOf(existing?.area.orEmpty()) }
    var active by remember { mutableStateOf(existing?.active != 0L) }
    EditDialog(Strings.EDIT_TABLE, name.isNotBlank(), onDismiss, {
        if (state.succeeded { state.saveTable(existing, name.trim(), active, area.trim()) }) onDismiss()
    }) {
        Field(name, { name = it }, Strings.NAME, testTag = Tags.NAME)
        Field(area, { area = it }, Strings.AREA)
        CheckRow(Strings.ACTIVE, active) { active = it }
    }
}

// ── Small pieces ─────────────────────────────────────────────────────────────

@Composable
private fun CheckRow(label: String, checked: Boolean, tag: String? = null, onChange: (Boolean) -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, if (tag != null) Modifier.testTag(tag) else Modifier)
        Text(label)
    }

/** A dialog wider than an AlertDialog allows, for the rows of the sizes / add-ons editor. */
@Composable
private fun WideDialog(
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
        Modifier.fillMaxWidth(0.95f).widthIn(max = 980.dp).heightIn(max = 680.dp).card(16, 8).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Palette.onSurface)
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), content = buttons)
    }
}

/** Runs [action] and tells whether it went through; PosState shows a refusal through warn. */
private inline fun PosState.succeeded(action: () -> Unit): Boolean {
    message = null
    action()
    return !messageIsError
}

/** Paise as the user types rupees: 2000 gives "20", 2050 gives "20.5" (the same hundredths as basis points). */
private fun rupeesText(paise: Long): String = bpToInput(paise)

/** Thousandths of a unit as typed: 1500 gives "1.5". */
private fun milliText(milli: Long): String = BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString()

/** A typed quantity above 0 (at most three decimals) in thousandths; null otherwise. */
private fun parseMilli(text: String): Long? =
    text.trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 3 }?.movePointRight(3)?.toLong()
