/*
 * Adds no members; it inherits all behaviour from Settings unchanged.
 */
package org.cynono.aeyes;

public final class SettingsPrev extends Settings {
}
