/*
 * Names the reader's card insertion status in this package; an alias, so both names are one type.
 */
package app.transaction.insertion

typealias CardInsertionStatus = pos.reader.CardInsertionStatus
