package app.inject

/**
 * Kinds of definition the injector can register: singleton, factory or scoped.
 */
internal enum class Kind {
    Singleton,
    Factory,
    Scoped
}
