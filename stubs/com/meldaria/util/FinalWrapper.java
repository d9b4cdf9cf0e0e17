/* Stand-in for the host platform's holder that carries a value out of an anonymous block. */
package com.meldaria.util;

public class FinalWrapper<T> {

    private T wrapperReference;

    public T getWrapperReference() {
        return wrapperReference;
    }

    public void setWrapperReference(T wrapperReference) {
        this.wrapperReference = wrapperReference;
    }
}
