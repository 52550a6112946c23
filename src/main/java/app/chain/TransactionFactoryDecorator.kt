package app.chain

import app.factory.TransactionFactory

/**
 * A transaction factory that wraps another one; the dependency module chains the registered
 * decorators around the default factory.
 */
interface TransactionFactoryDecorator : TransactionFactory {
    /**
     * Sets the factory this decorator wraps.
     */
    fun attach(factory: TransactionFactory)
}
