package app.syvonor

import pin.PinDecider

object BinModule {

    /**
     * Every resolution of PinDecider creates a new BinAmountChecker that shares this one table
     * instance.
     */
    fun createModule(binTable: BinTable): S8.a_2 {
        // Registers BinAmountChecker as a factory for PinDecider, qualified by its own type
        val declaration: (S8.a_2) -> Unit = { module ->
            val definition: (W8.a_2, T8.a_2) -> PinDecider = { _, _ -> BinAmountChecker(binTable) }
            val beanDefinition = N8.a_2(
                V8.c_2.e.a(),
                PinDecider::class,
                U8.d_2(BinAmountChecker::class),
                definition,
                N8.d_2.Factory,
                emptyList()
            )
            val instanceFactory = Q8.a_2(beanDefinition)
            module.f(instanceFactory)
            N8.e_2(module, instanceFactory)
        }
        // The module is built from the declaration lambda above, which registers the factory.
        return X8.c_2.b(false, declaration, 1, null)
    }
}
