/*
 * Declares an empty final class with no members or behavior.
 */
package com.dralanor.huipinyouxuan;

public final class EmptyHolder {}
