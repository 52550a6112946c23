package app.result

/**
 * What a failed [Outcome] tells about its failure.
 */
interface OutcomeDetail
