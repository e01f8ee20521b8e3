// Stand-in for the vendor IPC router Epona (com.oplus.epona): a call names a component and an
// action and is answered by the provider that the vendor OS registered for that component. The
// host has no vendor services, so no component is registered and every call answers with an
// unsuccessful response, as the router does for an unknown component.
package com.oplus.epona;

public final class Epona {
    private Epona() {
    }

    public static Call newCall(Request request) {
        return new Call(request);
    }
}
