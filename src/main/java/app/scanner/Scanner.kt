package app.scanner

/**
 * The scanner interfaces, declared in app.viewmodel3, under the package their users import. A
 * nested class can't be reached through an alias: users of ScannerService.Factory import
 * app.viewmodel3.ScannerService.
 */
typealias Scanner = app.viewmodel3.Scanner
/**
 * These are aliases, not copies: a change in app.viewmodel3 changes them too.
 */
typealias ScannerService = app.viewmodel3.ScannerService
typealias ScannerInstaller = app.viewmodel3.ScannerInstaller
