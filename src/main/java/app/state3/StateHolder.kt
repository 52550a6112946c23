package app.state3

interface StateHolder<T> {
    val state: State
    object StateGuard {
        /**
         * func runs only while the holder's state is active. Otherwise selfDead is returned and
         * func is never invoked.
         */
        fun <T> selectIfActive(holder: StateHolder<T>, selfDead: T, func: () -> T): T
            = if (holder.state.isActive()) func() else selfDead
    }
}
