// Stand-in for the QPOS vendor SDK's amount keyboard of the UART flavour
// (com.gardazo.xpos.KeyboardController): no UART reader, so no keyboard is ever ready.
package com.gardazo.xpos;

public class KeyboardController {
    private final Service service;

    public KeyboardController(Service service) {
        this.service = service;
    }

    public boolean checkReady() {
        return false;
    }

    public void prepare() {
    }
}
