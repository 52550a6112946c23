package printers.config

/**
 * Adds a family's printers to the printers service being built.
 */
interface PrinterInstaller {
    /**
     * Installers add to the builder they are given and return nothing.
     */
    fun install(builder: PrinterConfig.PrinterBuilder)
}
