package payment.card

/**
 * A payment card of the QPOS wiring; it carries no data of its own.
 */
class PaymentCard
