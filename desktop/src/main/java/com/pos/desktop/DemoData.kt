/*
 * Populates an empty PosRepository with a demo outlet, then replays a week of trading through it.
 * The local Stock and Dish holders keep the ids the repository returns. Inventory must therefore
 * exist before recipes and option stock uses refer to it, and dishes must exist before customer
 * prices and bills name them. All history goes through `past`, a repository whose clock reads the
 * mutable `pastNow`, so each write is stamped with whatever `pastNow` holds at that call. Each
 * history day draws from its own date-seeded Random, so the bills for a given calendar date come
 * out the same on every seed.
 */
package com.pos.desktop

import com.pos.core.data.AddonGroupInput
import com.pos.core.data.GstMode
import com.pos.core.data.OptionInput
import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.data.PaymentMode
import com.pos.core.data.PosRepository
import com.pos.core.data.StockEntryType
import com.pos.core.data.StockUse
import kotlin.random.Random

/**
 * Durations in milliseconds, added to the epoch-millisecond day start that dayRange returns.
 */
private const val HOUR = 3600_000L
private const val MINUTE = 60_000L
/**
 * firstDay is today minus this many days and the loop runs 0 until this, so the history covers
 * firstDay through yesterday and leaves today empty.
 */
private const val HISTORY_DAYS = 7L

/**
 * Seeds a demo "Chai Corner" shop: inventory, menu, tables, waiters, regular customers and a
 * week of synthetic bills written through a clock-shifted repository. Does nothing if the
 * repository already has categories.
 */
@Suppress("LongMethod", "LongParameterList")
fun seedChaiShopDemo(repo: PosRepository) {
    // Any existing category turns the whole function into a no-op, so a second run after a
    // completed seed adds nothing.
    if (repo.categories().isNotEmpty()) return

    // ── Outlet identity (no GST — a small tea stall) ──────────────────────────────────────
    repo.saveOutletProfile(
        OutletProfile("Chai Corner", "Shop 4, Main Market", "9800000000", footer = "Thank you! Phir aana chai pe :)"),
        "Owner",
    )
    repo.setGstMode(GstMode.NONE, "Owner")

    // ── Inventory (quantities in thousandths of the unit) ─────────────────────────────────
    class Stock(
        val name: String,
        val unit: String,
        val low: Long,
        val refillTo: Long,
    ) {
        // Filled from addInventoryItem below and stays 0 until then, so every recipe, pack or
        // stock call must come after that loop.
        var id = 0L
    }
    // Values are in thousandths of the unit: milk is flagged low at 5_000 (5 L) and brought back
    // to 30_000 (30 L) by the opening count and the morning purchase.
    val milk = Stock("Milk", "L", 5_000, 30_000)
    val tea = Stock("Tea Leaves", "kg", 500, 3_000)
    val sugar = Stock("Sugar", "kg", 2_000, 10_000)
    val ginger = Stock("Ginger (Adrak)", "kg", 200, 1_000)
    val coffee = Stock("Coffee Powder", "kg", 200, 1_000)
    val maggi = Stock("Maggi Packets", "pcs", 20_000, 60_000)
    val bread = Stock("Bread Slices", "pcs", 20_000, 80_000)
    val potato = Stock("Potato", "kg", 3_000, 15_000)
    val cheese = Stock("Cheese Slices", "pcs", 10_000, 40_000)
    val kulhad = Stock("Kulhad (cups)", "pcs", 50_000, 300_000)
    val water = Stock("Water Bottles", "pcs", 12_000, 48_000)
    val oil = Stock("Cooking Oil", "L", 2_000, 5_000)
    val poha = Stock("Poha", "kg", 1_000, 5_000)
    val kulhadSmall = Stock("Kulhad small", "pcs", 30_000, 200_000)
    val kulhadMedium = Stock("Kulhad medium", "pcs", 30_000, 300_000)
    val kulhadLarge = Stock("Kulhad large", "pcs", 30_000, 400_000)
    val allStocks =
        listOf(milk, tea, sugar, ginger, coffee, maggi, bread, potato, cheese, kulhad, water, oil, poha, kulhadSmall, kulhadMedium, kulhadLarge)
    // Only name, unit and the low threshold are registered; refillTo stays local and feeds only
    // the opening count and the purchase sizes below.
    allStocks.forEach { it.id = repo.addInventoryItem(it.name, it.unit, it.low) }
    // Purchase pack sizes.
    repo.setInventoryPack(water.id, "crate", 24_000, "Owner") // 1 crate = 24 bottles
    repo.setInventoryPack(maggi.id, "box", 48_000, "Owner") // 1 box = 48 packets

    // ── Menu ──────────────────────────────────────────────────────────────────────────────
    data class Dish(
        val name: String,
        val price: Long,
        val code: String,
        val recipe: List<Pair<Stock, Long>>,
        val tax: Long = 500,
        val incl: Boolean = true,
        val fav: Boolean = false,
        val sizes: List<Pair<String, Long>> = emptyList(), // size → price
        val addons: List<AddonGroupInput> = emptyList(),
        val openPrice: Boolean = false,
        val online: Long? = null, // price for online orders, if set
    ) {
        // Set from addMenuItem in the menu loop; dish(name) lookups later read it for prices,
        // customer overrides and bill lines.
        var id = 0L
    }

    // kulhad stock drawn per cup size
    val kulhadBySize = mapOf("Small" to kulhadSmall, "Medium" to kulhadMedium, "Large" to kulhadLarge)
    // Shared chai recipe with fixed tea and sugar plus the given milk and any extras. For example
    // chai(120, ginger to 4) gives milk 120, tea 5, sugar 10 and ginger 4 in thousandths, i.e. 120
    // ml of milk and 4 g of ginger.
    fun chai(
        milkMl: Long,
        vararg extra: Pair<Stock, Long>,
    ) = listOf(milk to milkMl, tea to 5L, sugar to 10L) + extra

    val chaiSizes = listOf("Small" to 2_000L, "Medium" to 3_000L, "Large" to 4_000L) // ₹20/₹30/₹40
    // Option prices use the same paise scale as dishes, so each spice extra adds 500 (₹5) and Less
    // Sugar adds nothing.
    val chaiAddons =
        listOf(
            AddonGroupInput(
                "Extras",
                0,
                0,
                listOf(
                    OptionInput("Extra Adrak", 500),
                    OptionInput("Extra Elaichi", 500),
                    OptionInput("Less Sugar", 0),
                ),
            ),
        )
    // Extra Cheese carries no stock use here; the saveOptions step attaches one cheese slice to it
    // by name.
    val maggiAddons =
        listOf(
            AddonGroupInput(
                "Extras",
                0,
                0,
                listOf(OptionInput("Extra Cheese", 2_000), OptionInput("Extra Butter", 1_000)),
            ),
        )
    // Pick exactly 3 snacks, each at no extra charge.
    val platterChoice =
        listOf(
            AddonGroupInput(
                "Choose any 3 snacks",
                3,
                3,
                listOf("Samosa", "Kachori", "Vada Pav", "Bread Pakoda", "Bun Maska").map { OptionInput(it, 0) },
            ),
        )

    // LinkedHashMap keeps insertion order, so categories get positions 1 to 6 in the order
    // written, and numeric codes follow the same order down the menu.
    val menu: LinkedHashMap<String, List<Dish>> =
        linkedMapOf(
            "Chai Corner Special" to
                listOf(
                    Dish(
                        "Special Masala Chai",
                        2_000,
                        "SMC",
                        chai(120, ginger to 4),
                        fav = true,
                        sizes = chaiSizes,
                        addons = chaiAddons,
                    ),
                    Dish("Kesar Chai", 5_000, "KS", chai(150)),
                    Dish("Chai Bun Maska Combo", 4_500, "CBM", chai(100), fav = true),
                    Dish("Snack Platter (any 3)", 9_000, "SP", listOf(oil to 40), addons = platterChoice),
                ),
            "Chai" to
                listOf(
                    Dish("Cutting Chai", 1_000, "CC", listOf(milk to 60, tea to 3, sugar to 8), fav = true, online = 1_500),
                    Dish("Masala Chai", 2_000, "MC", chai(100, ginger to 3), fav = true, sizes = chaiSizes, addons = chaiAddons),
                    Dish("Adrak Chai", 2_000, "AC", chai(100, ginger to 5)),
                    Dish("Elaichi Chai", 2_000, "EC", chai(100)),
                    Dish("Gud Chai", 2_500, "GC", listOf(milk to 100, tea to 5)),
                    Dish("Kulhad Chai", 3_000, "KC", chai(120, kulhad to 1_000), fav = true, online = 4_000),
                    Dish("Tandoori Chai", 4_000, "TC", chai(150, kulhad to 1_000)),
                    Dish("Lemon Tea", 2_000, "LT", listOf(tea to 3, sugar to 10)),
                ),
            // "Packaged Drink (MRP)" is an open-price, no-stock SKU (no recipe).
            "Coffee & Cold" to
                listOf(
                    Dish("Hot Coffee", 4_000, "HC", listOf(milk to 150, coffee to 5, sugar to 10)),
                    Dish("Cold Coffee", 7_000, "CF", listOf(milk to 250, coffee to 8, sugar to 20), fav = true, online = 9_000),
                    Dish("Iced Tea", 6_000, "IT", listOf(tea to 5, sugar to 20)),
                    // Inclusive-tax demo: 18% GST included in the price.
                    Dish("Mineral Water", 2_000, "MW", listOf(water to 1_000), tax = 1_800, incl = true),
                    Dish("Packaged Drink (MRP)", 0, "PD", emptyList(), tax = 1_800, incl = true, openPrice = true),
                ),
            "Snacks" to
                listOf(
                    Dish("Samosa", 1_500, "SM", listOf(potato to 60, oil to 15), fav = true, online = 2_500),
                    Dish("Kachori", 2_000, "KA", listOf(oil to 15)),
                    Dish("Bread Pakoda", 2_500, "BP", listOf(bread to 2_000, potato to 50, oil to 20)),
                    Dish("Vada Pav", 2_500, "VP", listOf(potato to 80, oil to 15)),
                    Dish("Bun Maska", 3_000, "BM", emptyList(), fav = true), // no stock tracked
                ),
            "Fast Food" to
                listOf(
                    Dish("Plain Maggi", 4_000, "PM", listOf(maggi to 1_000)),
                    Dish("Masala Maggi", 5_000, "MM", listOf(maggi to 1_000), fav = true, addons = maggiAddons, online = 6_500),
                    Dish("Cheese Maggi", 6_000, "CM", listOf(maggi to 1_000, cheese to 1_000), addons = maggiAddons),
                    Dish("Veg Sandwich", 5_000, "VS", listOf(bread to 2_000, potato to 40)),
                    Dish("Grilled Cheese Sandwich", 8_000, "GS", listOf(bread to 2_000, cheese to 1_000)),
                ),
            "Breakfast" to
                listOf(
                    Dish("Poha", 3_000, "PO", listOf(poha to 80, oil to 10)),
                    Dish("Aloo Paratha", 5_000, "AP", listOf(potato to 120, oil to 15)),
                ),
        )

    // One counter spans all categories, so numeric codes are unique across the menu: the first
    // dish gets "1" and the last of the 29 dishes gets "29".
    var numCode = 0
    // ci is zero-based, hence ci + 1 as the category position.
    menu.entries.forEachIndexed { ci, (catName, dishes) ->
        val catId = repo.addCategory(catName, ci + 1L)
        dishes.forEach { d ->
            d.id =
                repo.addMenuItem(
                    catId,
                    d.name,
                    d.price,
                    d.tax,
                    d.incl,
                    code = d.code,
                    numCode = (++numCode).toString(),
                    fav = d.fav,
                    online = d.online,
                )
            // Recipe rows are per unit sold; dishes with an empty recipe, such as Bun Maska and
            // the open-price drink, get no rows and draw no stock.
            d.recipe.forEach { (s, q) -> repo.setRecipe(d.id, s.id, q) }
            if (d.openPrice) repo.setOpenPrice(d.id, true, "Owner")
            // Options are saved only for dishes that declare sizes or add-ons; the platter
            // qualifies through its add-on group alone.
            if (d.sizes.isNotEmpty() || d.addons.isNotEmpty()) {
                repo.saveOptions(
                    d.id,
                    sizes =
                        d.sizes.map { (name, price) ->
                            // each cup size draws one kulhad of its own size
                            val s = kulhadBySize[name]
                            // Every name in chaiSizes has a kulhad entry, so each size draws 1_000
                            // (one piece) of its own cup. A size name missing from the map would
                            // get no stock use.
                            OptionInput(name, price, uses = if (s != null) listOf(StockUse(s.id, 1_000)) else emptyList())
                        },
                    addons =
                        d.addons.map { g ->
                            g.copy(
                                addons =
                                    g.addons.map { o ->
                                        if (o.name == "Extra Cheese") {
                                            // The match is on the option name, so both dishes
                                            // using maggiAddons get the cheese draw and no other
                                            // option does.
                                            o.copy(uses = listOf(StockUse(cheese.id, 1_000)))
                                        } else {
                                            o
                                        }
                                    },
                            )
                        },
                    "Owner",
                )
            }
        }
    }

    val allDishes = menu.values.flatten()
    // first throws NoSuchElementException for an unknown name, so every name in the weighted picks
    // below must match a Dish exactly.
    fun dish(name: String) = allDishes.first { it.name == name }

    // ── Tables ────────────────────────────────────────────────────────────────────────────
    val tables = (1..4).map { repo.addTable("T" + it, area = if (it <= 2) "Inside" else "Outside seating") }

    // ── Customers (regulars with phones; one with a negotiated price) ─────────────────────
    val customers =
        listOf(
            "9876543210" to "Ravi Sharma" to "Shop 12, Main Market",
            "9123456780" to "Priya Verma" to "Office 3rd floor, City Tower",
            "9988776655" to "Amit Jain" to "Near Bus Stand",
            "9090909090" to "Sunita Devi" to "Gali No. 4",
            "9812345678" to "Rahul Office" to "Tech Park Block B",
        ).map { (pb, addr) -> repo.saveCustomer(pb.first, pb.second, addr, "Owner") }

    // ── Waiters & bill notes ──────────────────────────────────────────────────────────────
    val waiters = listOf("Raju", "Sonu", "Pinky").map { repo.addWaiter(it, "", "Owner") }
    // Drawn uniformly for about 6 percent of history bills.
    val notes = listOf("Kam meetha", "Parcel alag alag pack karna", "Jaldi chahiye")

    // ── No GST on any item ────────────────────────────────────────────────────────────────
    repo.setAllItemsGst(0, "Owner")

    // Aggregator commission in basis points: Swiggy 20%, Zomato 22%.
    repo.setCommissionBp(OrderType.SWIGGY, 2000, "Owner")
    // Commission is in basis points, so 2200 means 22 percent of the order.
    repo.setCommissionBp(OrderType.ZOMATO, 2200, "Owner")

    // Negotiated price override: the last regular pays a special price for two dishes.
    repo.setCustomerPrice(customers.last(), dish("Cutting Chai").id, 800, "Owner")
    // Both overrides go to the last customer in the list. Prices are in paise, so Cutting Chai
    // drops from 1_000 to 800 for that customer.
    repo.setCustomerPrice(customers.last(), dish("Kulhad Chai").id, 2_500, "Owner")

    // ── Clock-shifted repository for writing past-dated history ──────────────────────────
    val firstDay = repo.today().minusDays(HISTORY_DAYS)
    // Opening counts are stamped two hours into the first day, before that day's morning purchase
    // at two and a half hours.
    var pastNow = repo.dayRange(firstDay).first + 2 * HOUR
    // The lambda captures the variable, not its current value, so every later assignment to
    // pastNow changes the time seen by the following past writes.
    val past = repo.withClock { pastNow }

    // Opening counts on the first history day.
    allStocks.forEach { past.recordStock(it.id, StockEntryType.OPENING, it.refillTo, "opening count", "Owner") }

    // ── 7 days of business ────────────────────────────────────────────────────────────────
    val hourWeights = linkedMapOf(7 to 6, 8 to 10, 9 to 10, 10 to 7, 11 to 5, 12 to 5, 13 to 5, 14 to 4, 15 to 5, 16 to 8, 17 to 10, 18 to 10, 19 to 8, 20 to 6, 21 to 4)
    // Draws r in [0, total) and subtracts each weight in turn until r goes below 0. With weights
    // 50, 30, 12, 8 and r = 65, the first step leaves 15 and the second leaves -15, so key 1 is
    // returned. A list whose weights sum to 0 makes nextInt throw.
    fun <T> weighted(
        rnd: Random,
        m: List<Pair<T, Int>>,
    ): T {
        val total = m.sumOf { it.second }
        var r = rnd.nextInt(total)
        return m.first { (_, w) -> r -= w; r < 0 }.first
    }

    for (i in 0 until HISTORY_DAYS) {
        val day = firstDay.plusDays(i)
        // The same rnd must drive every draw below, including tables.random, for a date's bills to
        // repeat.
        val rnd = Random(day.toEpochDay()) // day-seeded → stable across re-seeds
        val dayStart = repo.dayRange(day).first

        // Morning purchase tops up anything low going into the day (milk every day).
        pastNow = dayStart + 2 * HOUR + 30 * MINUTE
        // Items missing from the day's stock report are treated as zero on hand.
        val closingById = repo.stockForDay(day).associate { it.item.id to it.closing }
        allStocks.forEach { s ->
            val left = closingById[s.id] ?: 0L
            // Milk is refilled every day; other items only when below twice their low mark. For
            // example, sugar at 3_000 is under 2 × 2_000, so 7_000 is bought to reach 10_000; at
            // 5_000 nothing is bought.
            if (s === milk || left < s.low * 2) {
                // buy is zero or negative when stock already sits at or above refillTo, which can
                // happen for milk, and then no entry is written.
                val buy = s.refillTo - left
                if (buy > 0) past.recordStock(s.id, StockEntryType.PURCHASE, buy, "morning purchase", "Owner")
            }
        }

        // java.time DayOfWeek runs from Monday = 1 to Sunday = 7, so 6 and 7 are Saturday and
        // Sunday.
        val weekend = day.dayOfWeek.value >= 6
        // Weekends get 95 to 114 bills and weekdays 70 to 89.
        val billCount = (if (weekend) 95 else 70) + rnd.nextInt(20)
        // Each time is a weighted hour minus 4, plus up to 55 minutes; hour 8 lands between 4:00
        // and 4:55 after dayStart. Sorting makes the bills advance through the day in order.
        val times = List(billCount) { dayStart + (weighted(rnd, hourWeights.toList()) - 4) * HOUR + rnd.nextLong(55 * MINUTE) }.sorted()

        times.forEachIndexed { idx, t ->
            pastNow = t
            // Every fifth bill, starting with the day's first, is rung up by Owner.
            val cashier = if (idx % 5 == 0) "Owner" else "Cashier"
            // About a quarter of bills are dine-in, and only those get a table, covers and a
            // waiter.
            val isDineIn = rnd.nextInt(100) < 25
            val bill = past.createBill(if (isDineIn) OrderType.DINE_IN else OrderType.TAKEAWAY, if (isDineIn) tables.random(rnd) else null, cashier)
            if (isDineIn) {
                // Covers range from 1 to 4, with 2 the most likely.
                past.setCovers(bill, 1 + weighted(rnd, listOf(0 to 35, 1 to 40, 2 to 15, 3 to 10)).toLong(), cashier)
                past.setWaiter(bill, waiters[rnd.nextInt(waiters.size)], cashier)
            }
            if (rnd.nextInt(100) < 6) past.setNote(bill, notes[rnd.nextInt(notes.size)], cashier)

            // 1–4 cups of one chai, with an occasional size and extras
            val cups = 1 + weighted(rnd, listOf(0 to 50, 1 to 30, 2 to 12, 3 to 8))
            val chai = dish(weighted(rnd, listOf("Cutting Chai" to 30, "Masala Chai" to 25, "Special Masala Chai" to 10, "Chai Bun Maska Combo" to 5, "Adrak Chai" to 15, "Kulhad Chai" to 12, "Elaichi Chai" to 6, "Tandoori Chai" to 5, "Gud Chai" to 4, "Lemon Tea" to 3)))
            val chaiOpt = repo.options(chai.id)
            // Indexes 0 to 2 assume three variants, which chaiSizes provides; chai dishes without
            // sizes pass a null size.
            val size = chaiOpt.variants.takeIf { it.isNotEmpty() }?.get(weighted(rnd, listOf(0 to 55, 1 to 30, 2 to 15)))
            // Each add-on is included independently with a 15 percent chance, so a line may carry
            // none, some or all of them.
            val addonIds = chaiOpt.addons.filter { rnd.nextInt(100) < 15 }.map { it.id }
            // cups is 1 to 4, and half of all draws give a single cup.
            past.addItem(bill, chai.id, cups.toLong(), size?.id, addonIds)
            // about half the bills also carry a food item
            if (rnd.nextInt(100) < 55) {
                val food = dish(weighted(rnd, listOf("Samosa" to 20, "Bun Maska" to 14, "Masala Maggi" to 12, "Bread Pakoda" to 10, "Vada Pav" to 10, "Veg Sandwich" to 8, "Kachori" to 8, "Poha" to 7, "Cheese Maggi" to 5, "Grilled Cheese Sandwich" to 4, "Plain Maggi" to 3, "Aloo Paratha" to 3)))
                val foodAddons = repo.options(food.id).addons.filter { rnd.nextInt(100) < 20 }.map { it.id }
                // The food quantity is 1 or 2, with 1 three times as likely; no size is passed.
                past.addItem(bill, food.id, 1 + weighted(rnd, listOf(0 to 75, 1 to 25)).toLong(), null, foodAddons)
            }
            // About 15 percent of bills add one drink, passing only the bill and item id.
            if (rnd.nextInt(100) < 15) past.addItem(bill, dish(weighted(rnd, listOf("Cold Coffee" to 40, "Hot Coffee" to 25, "Mineral Water" to 25, "Iced Tea" to 10))).id)

            // The KOT goes out one minute after the bill opens. Then every pending KOT, not just
            // this bill's, is marked ready, so none carry over to the next bill.
            pastNow += MINUTE
            past.sendKot(bill, cashier)
            past.pendingKots().forEach { past.markKotReady(it.kotId, cashier) }
            // Settlement comes 4 to 8 minutes after the KOT.
            pastNow += 4 * MINUTE + rnd.nextLong(4 * MINUTE)

            // About 2 percent of bills are cancelled after their KOT. return@forEachIndexed skips
            // the discount and payment and moves on to the next time slot.
            if (rnd.nextInt(100) < 2) {
                past.cancelBill(bill, "customer left", "Owner")
                return@forEachIndexed
            }
            if (rnd.nextInt(100) < 4) past.setDiscount(bill, 1_000, "Owner") // ₹10 goodwill

            // ~10% of bills bind to a regular; ~35% of those settle on khata instead of cash
            val reg = if (rnd.nextInt(100) < 10) customers[rnd.nextInt(customers.size)] else null
            // About 10 percent of bills are bound to a random regular, which opens the khata
            // branch below.
            if (reg != null) past.setBillCustomer(bill, reg, cashier)

            // Payments use total_paise as read after every edit above; if bill returns null, the
            // bill stays unsettled.
            past.bill(bill)?.let { b ->
                val payments =
                    when {
                        // About 35 percent of bills bound to a regular record the whole total as
                        // DUE.
                        reg != null && rnd.nextInt(100) < 35 -> mapOf(PaymentMode.DUE to b.total_paise)
                        else ->
                            when (weighted(rnd, listOf(0 to 60, 1 to 36, 2 to 2, 3 to 2))) {
                                // Weights give UPI 60, cash 36, card 2 and a cash/UPI split 2 out
                                // of 100. In the split, UPI takes the odd paisa, so 2_501 becomes
                                // 1_250 cash and 1_251 UPI.
                                0 -> mapOf(PaymentMode.UPI to b.total_paise)
                                1 -> mapOf(PaymentMode.CASH to b.total_paise)
                                2 -> mapOf(PaymentMode.CARD to b.total_paise)
                                else -> mapOf(PaymentMode.CASH to b.total_paise / 2, PaymentMode.UPI to b.total_paise - b.total_paise / 2)
                            }
                    }
                past.settle(bill, payments, cashier)
            }
        }

        // Occasional spoilage
        if (rnd.nextInt(100) < 40) {
            // Spoilage happens on about 40 percent of days and is stamped 18 hours after dayStart.
            pastNow = dayStart + 18 * HOUR
            // The negative quantity is 500 to 1_499 thousandths, i.e. roughly 0.5 to 1.5 L of
            // milk.
            past.recordStock(milk.id, StockEntryType.WASTAGE, -(500 + rnd.nextLong(1_000)), "milk spoiled", "Owner")
        }
    }

    // ── Yesterday's two delivery-app orders, settled online ───────────────────────────────
    listOf(
        Triple(OrderType.SWIGGY, "5617", listOf("Cold Coffee" to 2L, "Samosa" to 2L)),
        Triple(OrderType.ZOMATO, "ZM2291", listOf("Masala Maggi" to 1L, "Kulhad Chai" to 2L)),
    ).forEachIndexed { idx, (type, orderId, items) ->
        pastNow = repo.dayRange(repo.today().minusDays(1)).first + 15 * HOUR + idx * 20 * MINUTE
        // Both orders fall on yesterday, from 15 hours after its start and 20 minutes apart, and
        // have no table.
        val bill = past.createBill(type, null, "Cashier")
        past.setAggregatorOrderId(bill, orderId, "Cashier")
        items.forEach { (name, qty) -> past.addItem(bill, dish(name).id, qty) }
        past.setCharges(bill, 0, 1_000, "Cashier")
        past.sendKot(bill, "Cashier")
        // As in the history loop, all pending KOTs are marked ready before settling.
        past.pendingKots().forEach { past.markKotReady(it.kotId, "Cashier") }
        pastNow += 6 * MINUTE
        // Paid in full as ONLINE; if bill returns null, 0 is passed as the amount.
        past.settle(bill, mapOf(PaymentMode.ONLINE to (past.bill(bill)?.total_paise ?: 0L)), "Cashier")
    }
}
