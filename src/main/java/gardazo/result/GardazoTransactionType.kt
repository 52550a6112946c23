package gardazo.result

/**
 * Transaction types the device accepts with the amount.
 */
enum class GardazoTransactionType {
    /**
     * Declaration order fixes each ordinal; inserting a constant renumbers every constant after
     * it.
     */
    Goods,
    Services,
    Cash,
    Cashback,
    Inquiry,
    Transfer,
    Admin,
    CashDeposit,
    Payment,
    PublicBankOfChinaLOG,
    Sale,
    Preuth,
    ECQ_DesignatedLoad,
    ECQ_UndesignatedLoad,
    ECQ_CashLoad,
    ECQ_CashLoadVoid,
    ECQ_InquireLog,
    Refund,
    UpdatePin
}

/**
 * The name the device adapters give the transaction type.
 */
typealias TransactionData = GardazoTransactionType
