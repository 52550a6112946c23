/*
 * Writes a PaymentPlan as a JSON object holding its installment count under installments and its
 * code under code; a null plan yields an empty object rather than JSON null.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addNumber
import telmetec.addString
import payment.gateway.PaymentPlan
import java.lang.reflect.Type

internal class InstallmentsSerializer : JsonSerializer<PaymentPlan> {
    override fun serialize(paymentPlan: PaymentPlan?,
        type: Type?,
        context: JsonSerializationContext?): JsonElement {
        val json = JsonObject()

        paymentPlan?.let {
            json.addNumber("installments", it.installments)
            json.addString("code", it.code)
        }

        return json
    }

    companion object
}
