// Stand-in for the QPOS vendor SDK's trade starter of the UART flavour (com.gardazo.xpos.EmvTrader):
// no UART reader is attached here, so no trade starts.
package com.gardazo.xpos;

public class EmvTrader {
    private final Service service;

    public EmvTrader(Service service) {
        this.service = service;
    }

    /** Whether the reader took the trade: never, without a UART reader. */
    public boolean startEmvTrade(Vpos vpos, String amount, int timeout, String responseData, String terminalTime,
                                 String pendingData, String keyData, int tryCount, QPOSService.CardTradeMode cardTradeMode,
                                 String transactionCode, String terminalType, String keyIndex) {
        return false;
    }
}
