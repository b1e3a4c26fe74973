/*
 * Declares a package-private class with no fields or methods.
 */
package com.motorola.simmanager;

class ExtClassLoader {
}
