package app.datastore

public class DataState<T>(
    public val value: T,
    private val valueHash: Int,
    version: Int,
) : ValueBase<T>(version) {

    // Checks that the value was not mutated since its hash was recorded.
    internal fun checkImmutable() {
        // Only catches mutations that change hashCode, so identity-hash types never fail here.
        check(this.value.hashCode() == valueHash) {
            "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
        }
    }
}
