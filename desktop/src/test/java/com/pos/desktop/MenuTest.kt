/*
 * Covers the Menu screen's jobs through a PosState from TestSession, with init onboarding an owner
 * and logging in with the only login user. One test edits a price and bills the item, one previews
 * and imports a CSV menu, and one attaches a photo and renders BillingScreen to find it on the
 * item's tile. Items are created from a full Menu_item value through createMenuItem, which hands
 * back the saved item used afterwards.
 */
package com.pos.desktop

import com.pos.core.data.OrderType
import com.pos.core.data.OutletProfile
import com.pos.core.db.Menu_item
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The Menu screen's jobs through [PosState] as [startSession] builds it. */
class MenuTest {

    private val session = TestSession("menu-test")
    private val state = session.state

    init {
        session.onboard(OutletProfile("Menu Cafe"), "Owner", "1234", askPinOnStart = false)
        // Right after onboarding the owner is the only login user.
        check(state.login(state.loginUsers.single().id, "1234"))
    }

    @AfterEach
    fun close() = session.close()

    @Test
    fun `an edited price is what the next bill charges`() {
        state.saveCategory(null, "Tea", 1, true)
        val tea = state.allCategories.single { it.name == "Tea" }
        // checkNotNull fails the test if creation returns nothing; the returned item carries the
        // id used below.
        val chai = checkNotNull(state.createMenuItem(
            Menu_item(0, tea.id, "Chai", 2_000, null, 0, 0, "VEG", "CH", null, "", 0, 0, null, 0, 1, 0),
        ))

        // Saving from the old item to the edited copy reports no error.
        state.saveMenuItem(chai, chai.copy(price_paise = 2_500))
        assertFalse(state.messageIsError)

        state.chooseOrderType(OrderType.TAKEAWAY)
        state.add(state.menu.single { it.id == chai.id })
        // One chai at the edited price comes to 2500 paise.
        assertEquals(2_500L, state.totals.totalPaise)
    }

    @Test
    fun `a small menu file is previewed, then imported`() {
        val csv = File(session.dir, "menu.csv")
        // A header and three rows, the last with no price.
        csv.writeText(
            "Item Name,Category,Price,Veg/Non-Veg\n" +
                "Masala Chai,Chai,20,Veg\n" +
                "Egg Roll,Snacks,50,Egg\n" +
                "Cutting,Chai,,Veg\n",
        )

        state.previewImport(csv)
        val preview = checkNotNull(state.importPreview)
        assertEquals(listOf("Masala Chai", "Egg Roll"), preview.rows.map { it.name })
        assertEquals(listOf(4), preview.skipped.map { it.line })
        assertEquals("menu.csv", state.importFileName)

        state.confirmImport()
        // Confirming clears the preview.
        assertNull(state.importPreview)
        assertEquals(Strings.imported(2, 2, 0, 0), state.message)
        val byName = state.allMenuItems.associateBy { it.name }
        assertEquals(setOf("Masala Chai", "Egg Roll"), byName.keys)
        // Price 50 is read as rupees, 5000 paise, and the Egg type is stored as EGG.
        assertEquals(5_000L, byName.getValue("Egg Roll").price_paise)
        assertEquals("EGG", byName.getValue("Egg Roll").food_type)
        // Categories named in the file are created.
        assertEquals(setOf("Chai", "Snacks"), state.allCategories.map { it.name }.toSet())
    }

    @Test
    fun `an item's photo shows on its Billing tile`() {
        state.saveCategory(null, "Tea", 1, true)
        val tea = state.allCategories.single { it.name == "Tea" }
        val chai = checkNotNull(state.createMenuItem(
            Menu_item(0, tea.id, "Chai", 2_000, null, 0, 0, "VEG", "CH", null, "", 0, 0, null, 0, 1, 0),
        ))
        // An 8×8 PNG written into the test folder.
        val png = File(session.dir, "chai.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // checkNotNull fails the test if the import yields nothing to attach.
        state.setItemPhoto(chai.id, checkNotNull(state.importPhoto(png)))

        TestScene { BillingScreen(state) }.use { screen ->
            assertEquals(1, screen.tagged(Tags.tilePhoto(chai.id)).size)
        }
    }
}
