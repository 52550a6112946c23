// Stand-in for the QPOS vendor SDK's EMV step of the UART flavour (com.gardazo.xpos.DoEmvApp): no
// UART reader is attached here, so starting it does nothing.
package com.gardazo.xpos;

public class DoEmvApp {

    public void start(String tradeAmount, String transactionCode, String terminalTime, String terminalType, Vpos vpos,
                      String amount) {
    }
}
