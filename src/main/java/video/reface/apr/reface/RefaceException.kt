/*
 * Abstract base exception with no message or cause; subclasses differ by type.
 */
package video.reface.apr.reface

abstract class RefaceException : Exception()
