/*
 * Empty class with no members beyond its type.
 */
package org.ixbefen.models;

public class Model {
}
