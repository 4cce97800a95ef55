/* Stand-in for Chaquopy's PyObject (see Python.java): a module, or the str() of a call's result. */
package com.chaquo.python;

public class PyObject {
    private final String module;
    private final String text;

    PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    public PyObject callAttr(String key, Object... args) {
        // The result keeps only the str() text, unlike Chaquopy's live Python object.
        return new PyObject(null, Python.getInstance().call(module, key, args));
    }

    @Override
    public String toString() {
        return text;
    }
}
