package app.resource

/**
 * Checks the names of the files unpacked from a configuration bundle.
 */
interface FileNameValidator

class DefaultFileNameValidator : FileNameValidator
