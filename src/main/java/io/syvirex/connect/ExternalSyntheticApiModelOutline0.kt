/*
 * Declares an empty class with no fields, methods or behavior.
 */
package io.syvirex.connect

class ExternalSyntheticApiModelOutline0
