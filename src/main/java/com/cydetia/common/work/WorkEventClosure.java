/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.cydetia.common.work;

class WorkEventClosure {
}
