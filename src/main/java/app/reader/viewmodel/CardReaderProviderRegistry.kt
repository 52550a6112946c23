/*
 * A view model factory that also accepts further factories through register.
 */
package app.reader.viewmodel

interface CardReaderProviderRegistry : CardReaderViewModelFactory {
  fun register(factory: CardReaderViewModelFactory)
}
