package app.resource

/**
 * Unpacks configuration bundles; the bundle store holds it but calls no member yet.
 */
class ZipFileHandler
