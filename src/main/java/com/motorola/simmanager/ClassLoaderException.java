/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.motorola.simmanager;

class ClassLoaderException extends Exception {
    public ClassLoaderException(String message) {
        super(message);
    }
}
