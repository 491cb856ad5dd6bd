/*
 * Checks the menu import path end to end. MenuImport.readTable turns a CSV or XLSX file into an
 * ImportTable, MenuImport.preview splits it into importable rows, skipped rows with reasons, and
 * column findings, and the repository's importMenu writes those rows. Each test builds its own
 * TestDb, so no state passes between tests. The last test covers matching photos beside a sheet
 * and the ImageStore, which copies images in under its own names.
 */
package com.pos.core.data

import org.dhatim.fastexcel.Workbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class MenuImportTest {

    @Test
    fun `a csv menu previews its bad rows and imports sizes into the existing item`() {
        val t = TestDb()
        val chai = t.repo.addCategory("chai", 1)
        val old = t.repo.addMenuItem(chai, "Masala Chai", 1_500, 0, true)
        // The existing item gets an add-on group first, so the import can show that it replaces
        // sizes but keeps add-ons; the Adrak check below proves this.
        t.repo.saveOptions(old, emptyList(), listOf(AddonGroupInput("Extras", 0, 0, listOf(OptionInput("Adrak", 500)))), "Asha")
        val csv = File(t.dir, "menu.csv").apply {
            writeText(
                "\uFEFFItem Name,Category,Price (₹),Short Code,Number Code,Veg/Non-Veg,GST %,Variation,Online Price,Notes\r\n" +
                    "Masala Chai,Chai,20,MC,1,Veg,5,Small,30,\r\n" +
                    "Masala Chai,Chai,30,MC,1,Veg,5,Medium,,\r\n" +
                    "\"Egg Roll, Large\",Snacks,\"₹1,050.50\",er,2,Egg,,,,\"says \"\"hot\"\"\"\r\n" +
                    "Samosa,Snacks,abc,SM,3,Veg,,,,\r\n" +
                    ",,,,,,,,,\r\n" +
                    "Vada Pav,Snacks,25,MC,4,Veg,,,,\r\n",
            )
        }

        val preview = MenuImport.preview(MenuImport.readTable(csv))
        assertEquals(listOf(5, 7), preview.skipped.map { it.line })
        assertEquals("Code MC is already used by Masala Chai", preview.skipped[1].why)
        assertEquals(listOf("Notes"), preview.unusedColumns)
        // This is two categories (Chai and Snacks), two items (Masala Chai and Egg Roll, Large)
        // and two sizes from the two Masala Chai rows.
        assertEquals(listOf(2, 2, 2), listOf(preview.categories, preview.items, preview.sizes))

        val r = t.repo.importMenu(preview.rows, "Asha")
        // Chai matches the existing "chai" category, so only Snacks is created. Masala Chai is
        // updated and Egg Roll is new.
        assertEquals(listOf(1, 1, 1, 2), listOf(r.categoriesCreated, r.itemsCreated, r.itemsUpdated, r.sizesSaved))
        val chaiItem = t.repo.allMenuItems().first { it.id == old }
        // The item takes the first size's numbers: ₹20 becomes 2_000 paise, the ₹30 online price
        // becomes 3_000, and GST 5 % becomes 500 basis points.
        assertEquals(
            listOf(2_000L, 3_000L, 500L, "MC"),
            listOf(chaiItem.price_paise, chaiItem.online_price_paise, chaiItem.tax_rate_bp, chaiItem.short_code),
        )
        val o = t.repo.options(old)
        assertEquals(listOf("Small" to 2_000L, "Medium" to 3_000L), o.variants.map { it.name to it.price_paise })
        assertEquals(listOf("Adrak"), o.addons.map { it.name })
        val roll = t.repo.allMenuItems().first { it.name == "Egg Roll, Large" }
        // "₹1,050.50" loses its rupee sign and thousands comma to give 105_050 paise, and the food
        // type and code are upper-cased.
        assertEquals(listOf(105_050L, "EGG", "ER"), listOf(roll.price_paise, roll.food_type, roll.short_code))
        assertTrue("Egg Roll, Large" to roll.id in r.itemIds)

        // Importing the same sheet again updates and duplicates nothing.
        val again = t.repo.importMenu(preview.rows, "Asha")
        assertEquals(listOf(0, 0, 2), listOf(again.categoriesCreated, again.itemsCreated, again.itemsUpdated))
        assertEquals(2, t.repo.allMenuItems().size)
    }

    @Test
    fun `an xlsx menu reads numbers and line numbers, and missing columns are named`() {
        val t = TestDb()
        val xlsx = File(t.dir, "menu.xlsx")
        xlsx.outputStream().use { out ->
            val wb = Workbook(out, "test", "1.0")
            val ws = wb.newWorksheet("Menu")
            listOf("Item Name", "Category", "Price", "GST %", "Number Code").forEachIndexed { c, h -> ws.value(0, c, h) }
            ws.value(1, 0, "Cold Coffee"); ws.value(1, 1, "Drinks"); ws.value(1, 2, 70); ws.value(1, 3, 18); ws.value(1, 4, 7)
            ws.value(3, 1, "Drinks"); ws.value(3, 2, 10)
            ws.value(4, 0, "Lassi"); ws.value(4, 1, "Drinks"); ws.value(4, 2, 45.5); ws.value(4, 3, 150)
            wb.finish()
        }

        val preview = MenuImport.preview(MenuImport.readTable(xlsx))
        assertEquals(listOf(SkippedRow(4, "No item name")), preview.skipped.take(1))
        assertEquals(5, preview.skipped[1].line)
        assertEquals(ImportRow(2, "Cold Coffee", "Drinks", 7_000, numCode = "7", taxRateBp = 1_800), preview.rows.single())
        t.repo.importMenu(preview.rows, "Asha")
        assertEquals("Cold Coffee", t.repo.findByCode("7")?.name)

        val bad = MenuImport.preview(ImportTable(listOf("Name", "Cost"), listOf(listOf("Tea", "10"))))
        // "Name" is accepted for the item name, so only Category and Price are reported missing,
        // and no rows come out.
        assertEquals(listOf("Category", "Price"), bad.missingColumns)
        assertTrue(bad.rows.isEmpty())
        // An .xls file is refused whatever it holds.
        assertThrows<IllegalArgumentException> { MenuImport.readTable(File(t.dir, "menu.xls").apply { writeText("x") }) }
    }

    @Test
    fun `photos next to the sheet match item names and the store takes only JPG or PNG`() {
        val t = TestDb()
        // A hyphen and an upper-case extension in the file name still match the item name's key.
        val png = File(t.dir, "Masala-Chai.PNG").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)) }
        File(t.dir, "notes.txt").writeText("hello")
        // menu.csv itself need not exist; only its folder is searched, and notes.txt is left out.
        val photos = MenuImport.photosNextTo(File(t.dir, "menu.csv"))
        assertEquals(mapOf(MenuImport.photoKey("Masala Chai") to png), photos)

        val store = ImageStore(File(t.dir, "images"))
        val name = store.import(png)
        assertTrue(name.endsWith(".png") && store.has(name))
        // Importing the same file twice returns the same stored name.
        assertEquals(name, store.import(png))
        assertTrue(store.file(name).readBytes().contentEquals(png.readBytes()))
        assertThrows<IllegalArgumentException> { store.import(File(t.dir, "notes.txt")) }
        // Names that climb out of the images folder are neither found nor written.
        assertFalse(store.has("../pos.db"))
        assertThrows<IllegalArgumentException> { store.save("../evil.png", byteArrayOf(1)) }
    }
}
