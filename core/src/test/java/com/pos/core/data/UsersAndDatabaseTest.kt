/*
 * Tests user sign-in, PIN approval, discount caps and database persistence through PosRepository.
 * Each test builds its own TestDb on a new temporary file, so the tests share no state and can run
 * in any order.
 */
package com.pos.core.data

import com.pos.core.db.PosDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.time.LocalDate

class UsersAndDatabaseTest {

    @Test
    fun `PIN sign-in takes the right PIN and refuses a wrong one or an inactive user`() {
        val t = TestDb()
        // The padded name comes back as "Asha" at sign-in, so addUser trims names.
        val owner = t.repo.addUser(" Asha ", Role.OWNER, "1234", "Asha")
        val cashier = t.repo.addUser("Ravi", Role.CASHIER, "1111", "Asha")

        assertEquals("Asha", t.repo.login(owner, "1234")?.name)
        assertNull(t.repo.login(owner, "9999"))
        // The stored pin_hash must differ from the plain PIN.
        assertNotEquals("1234", t.repo.allUsers().first().pin_hash)

        t.repo.updateUser(cashier, "Ravi", Role.CASHIER, false, "Asha")
        assertNull(t.repo.login(cashier, "1111"))
        // users() lists only active users; Ravi is inactive after the update above.
        assertEquals(listOf("Asha"), t.repo.users().map { it.name })
        // Changing the owner's role to manager throws an IllegalStateException.
        assertThrows<IllegalStateException> { t.repo.updateUser(owner, "Asha", Role.MANAGER, true, "Asha") }
        // A PIN with a non-digit character is refused.
        assertThrows<IllegalArgumentException> { t.repo.addUser("Mina", Role.CASHIER, "12a4", "Asha") }
        // "1234" already belongs to Asha, so the same PIN under another name is refused.
        assertThrows<IllegalArgumentException> { t.repo.addUser("Mina", Role.CASHIER, "1234", "Asha") }
    }

    @Test
    fun `approval needs a PIN of the role floor or above`() {
        val t = TestDb()
        t.repo.addUser("Asha", Role.OWNER, "1234", "Asha")
        t.repo.addUser("Mohan", Role.MANAGER, "2222", "Asha")
        val cashier = t.repo.addUser("Ravi", Role.CASHIER, "1111", "Asha")
        t.repo.setUserMaxDiscount(cashier, 500, "Asha")

        // A cashier's PIN is below the MANAGER floor, so approval returns null.
        assertNull(t.repo.approve("1111", Role.MANAGER))
        assertEquals("Mohan", t.repo.approve("2222", Role.MANAGER)?.name)
        assertNull(t.repo.approve("2222", Role.OWNER))
        assertEquals("Asha", t.repo.approve("1234", Role.OWNER)?.name)
        // 500 basis points is a 5% cap for this cashier; the approved manager gets 10,000, which
        // is 100%.
        assertEquals(500L, t.repo.maxDiscountBp(t.repo.login(cashier, "1111")!!))
        assertEquals(10_000L, t.repo.maxDiscountBp(t.repo.approve("2222", Role.MANAGER)!!))
    }

    @Test
    fun `a new file gets the schema and a reopen keeps the data`() {
        val t = TestDb()
        t.repo.saveOutletProfile(OutletProfile("Chai Corner", "Main Market", "9800000000"), "Asha")
        t.repo.setCommissionBp(OrderType.SWIGGY, 2000, "Asha")
        // The driver is closed before the same file is opened again.
        t.driver.close()

        val again = PosRepository(PosDatabase(PosRepository.openDriver(File(t.dir, "pos.db").path)))
        assertEquals("Chai Corner", again.outletProfile().name)
        assertEquals(2000L, again.commissionBp(OrderType.SWIGGY))
        // An order type with no commission set reads as 0.
        assertEquals(0L, again.commissionBp(OrderType.DINE_IN))
        assertTrue(again.hasOutletData())
        assertFalse(TestDb().repo.hasOutletData())
    }

    @Test
    fun `a backup is written under the day's name and opens with the data`() {
        val t = TestDb()
        t.repo.addUser("Asha", Role.OWNER, "1234", "Asha")
        val day = LocalDate.of(2026, 6, 20)
        val file = PosRepository.backup(t.driver, File(t.dir, "backups"), day)
        assertEquals("pos-2026-06-20.db", file.name)
        // A second backup on the same day must not throw.
        PosRepository.backup(t.driver, File(t.dir, "backups"), day)

        val restored = PosRepository(PosDatabase(PosRepository.openDriver(file.path)))
        assertEquals(listOf("Asha"), restored.users().map { it.name })
    }
}
