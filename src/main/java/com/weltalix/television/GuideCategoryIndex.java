/*
 * Declares an empty, package-private final class with no fields or methods.
 */
package com.weltalix.television;
final class GuideCategoryIndex {}
