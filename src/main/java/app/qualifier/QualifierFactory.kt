package app.qualifier

/** Convenience alias — identical to [qualifierOf]. */
fun named(name: String): Qualifier =
    Qualifier(name)

/** Create a [Qualifier] from a string name. */
fun qualifierOf(name: String): Qualifier =
    Qualifier(name)
