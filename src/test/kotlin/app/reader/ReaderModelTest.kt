/*
 * Checks reader model types as plain values, without Android: ReaderError equality, ScanState
 * contents and what its toString leaves out, CardBrand network names, swipe card chip detection
 * and withPin, and firmware Version ordering. Each test builds values and compares them directly;
 * none touches a device.
 */
package app.reader

import app.card.CardBrand
import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.reader.pos.Version
import app.state2.ScanState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import reader.error.ReaderError
import reader.error.ReaderErrorType

class ReaderModelTest {

    @Test
    fun readerErrorsBuiltByNameCompareByTypeAndMessage() {
        // Named and positional construction give equal errors with equal hash codes, and both the
        // type and the message take part in equality.
        val named = ReaderError(type = ReaderErrorType.EmvError, message = "ChipCard is missing")

        assertEquals(ReaderError(ReaderErrorType.EmvError, "ChipCard is missing"), named)
        assertEquals(ReaderError(ReaderErrorType.EmvError, "ChipCard is missing").hashCode(), named.hashCode())
        assertEquals(ReaderErrorType.EmvError, named.type)
        assertNotEquals(ReaderError(ReaderErrorType.EmvError), named)
        assertNotEquals(ReaderError(ReaderErrorType.Other, "ChipCard is missing"), named)
    }

    @Test
    fun scanStatesCarryItemsAndMissingPermissionsButLogOnlyTheCount() {
        val found = ScanState.SuccessState(listOf("MPOS-1", "SR-2"), scanning = true)
        val failure = ScanState.ScanFailure<String>(ScanState.ErrorType.PermissionNotGiven(listOf("BLUETOOTH_SCAN")))

        assertEquals(listOf("MPOS-1", "SR-2"), found.list)
        // toString must not contain the device names themselves; per the test name, only their
        // count is logged.
        assertFalse(found.toString().contains("MPOS-1"))
        assertEquals(ScanState.ErrorType.PermissionNotGiven(listOf("BLUETOOTH_SCAN")), failure.type)
        assertNotEquals(ScanState.ErrorType.PermissionNotGiven(listOf("BLUETOOTH_CONNECT")), failure.type)
    }

    @Test
    fun cardBrandsReadTheNetworkNamesAndWriteThemBack() {
        // Network names are matched as given: "master" maps to MASTERCARD, while the enum name
        // "MASTERCARD" falls to UNKNOWN.
        assertEquals(CardBrand2.MASTERCARD, CardBrand("master").type)
        assertEquals(CardBrand2.UNKNOWN, CardBrand("MASTERCARD").type)
        // Every brand except UNKNOWN maps to a network and back to itself; UNKNOWN has no network,
        // so fromNetwork returns null.
        CardBrand2.values().filter { it != CardBrand2.UNKNOWN }.forEach {
            assertEquals(it, CardBrand.fromNetwork(it)!!.type)
        }
        assertNull(CardBrand.fromNetwork(CardBrand2.UNKNOWN))
    }

    @Test
    fun swipedCardsTellTheirChipByServiceCodeAndKeepTheirDataThroughThePin() {
        fun swipe(serviceCode: String?) = CardData.SwipeCardData("476173******0119", "2812", "ANA", serviceCode, EncryptedCardData("track"), null, true)
        // Service codes "201" and "620" report a chip; "101" and a missing service code do not.
        assertTrue(swipe("201").hasChip && swipe("620").hasChip)
        assertFalse(swipe("101").hasChip || swipe(null).hasChip)

        val read = ReadCardResult.SwipeCardRead(swipe("201"), DateTime(1000))
        val withPin = read.withPin(EncryptedCardData("pin", "ksn"))
        // withPin sets only the PIN data; the fallback flag and the track data carry over
        // unchanged.
        assertEquals(EncryptedCardData("pin", "ksn"), withPin.card.pinData)
        assertTrue(withPin.card.fallback)
        assertEquals(EncryptedCardData("track"), withPin.card.trackData)
        // Reads of the same card at DateTime(1000) and DateTime(2000) compare equal, so the read
        // time is not part of equality.
        assertEquals(read, ReadCardResult.SwipeCardRead(swipe("201"), DateTime(2000)))
    }

    @Test
    fun firmwareVersionsCompareNumericallyAndIgnoreNulPadding() {
        // Trailing NUL characters are ignored when comparing.
        assertEquals(0, Version("4.0.0\u0000\u0000").compareTo(Version("4.0.0")))
        // A leading letter is skipped and parts compare as numbers, so 4.10.0 ranks above 4.9.9
        // even though "10" sorts before "9" as text.
        assertTrue(Version("C4.10.0") > Version("4.9.9"))
        assertTrue(Version("3.2.0") < Version("4.0.0"))
        // A null version equals "0.0".
        assertEquals(Version(null), Version("0.0"))
    }
}
