/*
 * Checks that Success is the right side and Failure the left, that equality depends on the side as
 * well as the value, and that a Failure prints as Either.Left with its value.
 */
package either

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EitherTest {

    @Test
    fun successAndFailureStandForAnyEitherOfTheirSide() {
        val results: List<Either<Exception, String>> =
            listOf(Either.Success("controller"), Either.Failure(IllegalStateException("busy")))

        assertTrue(results[0].isRight && !results[0].isLeft)
        assertTrue(results[1].isLeft && !results[1].isRight)
        assertEquals(Either.Success("controller"), results[0])
        assertNotEquals(Either.Failure("controller") as Any, Either.Success("controller") as Any)
        assertEquals("Either.Left(1)", Either.Failure(1).toString())
    }
}
